/*
 * Records a finished download in a cache index on a worker thread. It uses the index
 * AudioCacheService holds in memory for the intent's file name, else reads it from its file, else
 * starts an empty one of the default size. The key's entry gets the downloaded path, is marked
 * cached and DOWNLOADED, and the index is written back under the same file name. Each
 * SET_DOWNLOADED intent ends in a local SAVED or ERROR broadcast that carries back the key, path
 * and autoplay extras, so a listener can go on to play the track.
 */
package com.dorlelia.gustavilimabz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the index of the cache it was started for, when that cache is
 * not the current one. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.dorlelia.gustavilimabz.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.promote(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with another action, or none, are dropped without any broadcast.
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing index file is not an error: the entry is recorded in a fresh index
                    // instead.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setFilePath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, fileName);
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent answer = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "extra.KEY", key);
        answer.putExtra(PREFIX + "extra.PATH", path);
        answer.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        // The cast picks the Parcelable overload of putExtra for the generic getParcelableExtra
        // result.
        answer.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
