/*
 * A serializable per-URL cache record whose public fields callers set directly.
 */
package com.mivorio.dev809073.app926648;

import java.io.Serializable;

/**
 * The cache record of one URL: its state, whether its file is downloaded, the file name in the
 * cache directory and the saved play position in ms.
 */
public class CacheItem implements Serializable {
    /**
     * Fixed so records serialized earlier still deserialize; changing it makes them unreadable.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String filename = "";
    public int progress;

    /**
     * A fresh record: NONE, not downloaded, empty file name, progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
