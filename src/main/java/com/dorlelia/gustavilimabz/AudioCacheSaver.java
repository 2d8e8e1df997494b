/*
 * On the IntentService worker thread, writes the map that AudioCacheService holds under the
 * FILENAME extra to that index file, then broadcasts locally an action ending in SAVED or ERROR
 * along with the file name. It enters the foreground in onCreate, before any intent is handled,
 * with a notification on the audio_cache channel.
 */
package com.dorlelia.gustavilimabz;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a registered cache map as its index file. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.dorlelia.gustavilimabz.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a service started as a foreground service in the foreground, as the system asks. */
    static void promote(Service service) {
        // The notification uses a fixed id, so each call updates the same notification.
        service.startForeground(R.id.audio_cache_saver_notification,
                new Notification.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        promote(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        // When no map is registered under the name, nothing is written and the answer is ERROR.
        if (map != null) {
            try {
                map.write(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent answer = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
