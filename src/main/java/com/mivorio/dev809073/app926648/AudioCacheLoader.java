/*
 * Deserializes one cache file on the IntentService worker thread and registers the result with
 * AudioCacheService under the file's name. The outcome becomes the suffix of a local broadcast
 * action. putExtras copies every extra of the request, so receivers can tell which file and
 * request it was.
 */
package com.mivorio.dev809073.app926648;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Loads the cache file FILENAME, registers its map with AudioCacheService and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // Nothing is registered when loading fails, and a missing file is reported apart from
            // other failures.
            AudioCacheService.registerMap(filename, AudioCacheMap.load(getFileStreamPath(filename)));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.mivorio.dev809073.app926648.AudioCacheLoader.broadcast." + result).putExtras(intent));
    }
}
