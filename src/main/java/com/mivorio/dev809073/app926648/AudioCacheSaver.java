/*
 * Serializes one registered cache map back to its app file on the IntentService worker thread and
 * runs in the foreground while it works. The result name is appended to the broadcast action, and
 * the request's extras are copied onto the broadcast.
 */
package com.mivorio.dev809073.app926648;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map AudioCacheService registered under FILENAME to that app file and broadcasts SAVED
 * or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started by startForegroundService; the "audio_cache" channel is made by AudioCacheService.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "SAVED";
        try {
            AudioCacheService.getCacheMap(filename).save(getFileStreamPath(filename));
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.mivorio.dev809073.app926648.AudioCacheSaver.broadcast." + result).putExtras(intent));
    }
}
