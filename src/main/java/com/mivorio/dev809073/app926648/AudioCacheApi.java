/*
 * Declares the per-URL cache operations: reading an item, its cached flag and local path, setting
 * its status, progress and downloaded flag, and starting, cancelling or deleting downloads.
 */
package com.mivorio.dev809073.app926648;

import android.app.PendingIntent;

/**
 * The cache calls a screen makes on the bound AudioCacheService. Items are keyed by their URL.
 */
public interface AudioCacheApi {
    boolean deleteItem(String fromUri);

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    CacheItem getItem(String fromUri);

    boolean isCached(String fromUri);

    String getCachedPath(String fromUri);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemProgress(String url, int progress);

    void setItemFlag(String fromUri, boolean downloaded);

    void cancelDownload(String fromUri);
}
