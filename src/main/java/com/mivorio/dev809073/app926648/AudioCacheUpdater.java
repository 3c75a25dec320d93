/*
 * Marks one URL as downloaded in a named cache file. It extends the saver, so it keeps the saver's
 * foreground notification. It prefers the map AudioCacheService has registered, or else loads the
 * file or starts an empty map. It then writes the file name, the downloaded flag and the
 * DOWNLOADED status, and saves.
 */
package com.mivorio.dev809073.app926648;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one, and broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev809073.app926648.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev809073.app926648.extra.KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A map loaded here is not registered, so it is used only for this update and dropped
            // after saving.
            if (map == null) {
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            // Only the last path segment is stored; getPath later joins it with
            // AudioCacheMap.directory.
            map.setFileName(key, new File(intent.getStringExtra("com.mivorio.dev809073.app926648.extra.PATH")).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(file);
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.mivorio.dev809073.app926648.AudioCacheUpdater.broadcast." + result).putExtras(intent));
    }
}
