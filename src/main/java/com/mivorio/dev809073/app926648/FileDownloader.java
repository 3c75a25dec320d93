/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast. onHandleIntent reads the request extras and calls downloadFile, which
 * resolves the target path, holds a Wi-Fi lock and runs FileFetcher with a
 * BroadcastingProgressListener; onHandleIntent then sends DOWNLOADED or CANCELLED, and failures
 * send ERROR. A CANCEL action is handled at once in onStartCommand on the main thread. It is
 * matched against the URI and timestamp of the running request and sets the shared cancelled flag
 * on both the service and the current listener.
 */
package com.mivorio.dev809073.app926648;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile; they identify the request that is currently running.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    BroadcastingProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file on disk, or null for null inputs or an IOException, after ERROR has been
     * broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;
        File targetFile = new File(toPath);
        // A directory target gets a name guessed from the URL alone, since no content disposition
        // or MIME type is passed.
        if (targetFile.isDirectory()) {
            String filename = URLUtil.guessFileName(
                    fromUri,
                    null,
                    null
            );
            // This is not an IOException, so it is not caught here and escapes onHandleIntent.
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            targetFile = new File(targetFile, filename);
        }
        // Overwrite defaults to true. With it off, an existing file is returned without fetching
        // and without a DOWNLOADING broadcast, and the caller still reports DOWNLOADED.
        if (!overwrite && targetFile.exists())
            return targetFile;
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appmaker-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release below frees the lock however often
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged; the download goes on without the lock.
                    e.printStackTrace();
                }
            }
            String filename = targetFile.getAbsolutePath();
            {
                // Extras from the request are copied first so receivers can match the event to
                // their request; FROM_URI and TO_PATH are then set over them.
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev809073.app926648.FileDownloader.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    broadcast.putExtras(originalIntent.getExtras());
                broadcast.putExtra("com.mivorio.dev809073.app926648.extra.FROM_URI", fromUri);
                // The resolved absolute path, which differs from the requested TO_PATH when that
                // was a directory.
                broadcast.putExtra("com.mivorio.dev809073.app926648.extra.TO_PATH", filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            // Stored in a field so onStartCommand and onDestroy can reach the running listener and
            // flag it cancelled.
            progressListener = new BroadcastingProgressListener(fromUri, new Intent(originalIntent));
            FileFetcher.fetch(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, progressListener);
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            targetFile = null;
        } finally {
            if (wifiLock != null) {
                // Checked because acquire may have failed above.
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return targetFile;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev809073.app926648.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra("com.mivorio.dev809073.app926648.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev809073.app926648.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra("com.mivorio.dev809073.app926648.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev809073.app926648.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only inside this app's process; all status broadcasts go
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // IntentService may be destroyed while onHandleIntent still runs, so the running fetch is
        // flagged through its listener.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The flag is service-wide, so it is reset for each request; otherwise an earlier cancel
        // would stop this one.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev809073.app926648.extra.FROM_URI");
        // 0 means no timestamp; the cancel check treats it as matching anything.
        timestamp = intent.getLongExtra("com.mivorio.dev809073.app926648.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev809073.app926648.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev809073.app926648.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev809073.app926648.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev809073.app926648.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the null test, so a cancelled run reports CANCELLED even if a file came
        // back. If the fetch also threw an IOException, ERROR has already been sent as well.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        if (downloadedFile != null) {
            String filename = downloadedFile.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev809073.app926648.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcast.putExtras(intent.getExtras());
            broadcast.putExtra("com.mivorio.dev809073.app926648.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.mivorio.dev809073.app926648.extra.TO_PATH", filename);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev809073.app926648.FileDownloader.action.CANCEL")) {
                    String uri = intent.getStringExtra("com.mivorio.dev809073.app926648.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.mivorio.dev809073.app926648.extra.TIMESTAMP", 0);
                    // Only a cancel older than the running request is rejected. With a running
                    // timestamp of 500, a cancel stamped 400 fails, while 600, 500 or 0 match. If
                    // either side is 0, it always matches.
                    boolean timestampMatch = !(this.timestamp != 0 && timestamp != 0 && timestamp < this.timestamp);

                    // A null URI cancels whatever is running; an empty URI never matches.
                    if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && timestampMatch)) {
                        cancelled = true;
                        if (progressListener != null)
                            progressListener.cancelled = true;
                    }
                    // Not queued, since onHandleIntent would report it as an invalid download, and
                    // no stopSelf, which would drop queued downloads. The stopped download sends
                    // the one CANCELLED.
                    return START_NOT_STICKY;
                }
            }
        }
        // Other actions go to IntentService, which queues them for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends PROGRESS broadcasts for one fetch and carries the per-download cancel flag into
     * FileFetcher.
     */
    private final class BroadcastingProgressListener implements FileFetcher.ProgressListener {
        private String fromUri;
        private long totalBytes;
        /**
         * Set from the main thread by onStartCommand or onDestroy and read on the worker thread
         * during the fetch.
         */
        volatile boolean cancelled;
        private Intent originalIntent;

        BroadcastingProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // The larger of 5% of the total and 2 MiB. For 100 MiB, 5% is 5,242,880, so 5 MiB is
            // used; for 10 MiB, 5% is 524,288, so 2,097,152 wins. Before setTotalBytes is called,
            // the total is 0, giving 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel, no further PROGRESS is sent.
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev809073.app926648.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    broadcast.putExtras(originalIntent.getExtras());
                broadcast.putExtra("com.mivorio.dev809073.app926648.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev809073.app926648.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("com.mivorio.dev809073.app926648.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            // The cancel flag goes back to FileFetcher as the result.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
