/*
 * On the IntentService worker thread, reads the index file named by the FILENAME extra and
 * registers the resulting map with AudioCacheService under that name. It answers with a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The reply also carries back the
 * file name and the MERGE_AND_DELETE flag, which defaults to false.
 */
package com.dorlelia.gustavilimabz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache's index file and registers the map with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.dorlelia.gustavilimabz.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent answer = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "extra.FILENAME", fileName);
        answer.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
