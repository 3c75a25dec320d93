/*
 * Holds the per-URL CacheItem records of one cache file. Reads go through getItem, which returns a
 * shared empty item for unknown URLs without storing it. Writes go through record, which creates
 * the entry on first write. The map is saved whole with Java serialization. Both listeners are
 * transient, so a loaded map has none until they are assigned, and setStatus calls its listener
 * outside the lock.
 */
package com.mivorio.dev809073.app926648;

import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * The cache records of one cache file, keyed by URL. Shared between threads, so every access is
 * synchronized; saved to and loaded from a file by Java serialization.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean deleted);
    }

    /**
     * A shared map with no delete listener; it starts without records.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Folder of the downloaded files, set by AudioCacheService.onCreate.
     */
    static String directory = "";

    private final HashMap<String, CacheItem> items = new HashMap<>();
    transient DeleteListener deleteListener;
    transient StatusListener statusListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads an object written by save; if the file holds another type, the cast throws
     * ClassCastException. The finally block closes the stream on every path.
     */
    static AudioCacheMap load(File file) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }

    synchronized void save(File file) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            out.writeObject(this);
        } finally {
            out.close();
        }
    }

    /**
     * Only synchronized methods call this, so the map is locked while the entry is created.
     */
    private CacheItem record(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Copies the other map's records in, replacing records of the same URL.
     */
    synchronized void merge(AudioCacheMap other) {
        // putAll stores references to other's CacheItem objects, so later changes to a merged
        // record show in both maps.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized boolean isSaved(String url) {
        return items.containsKey(url);
    }

    synchronized boolean isCached(String url) {
        return getItem(url).downloaded;
    }

    /**
     * The file of the URL in the cache directory, or "" when it has no file name.
     */
    synchronized String getPath(String url) {
        String filename = getItem(url).filename;
        // Example: directory "/data/cache" and filename "a.mp3" give "/data/cache/a.mp3".
        return filename.isEmpty() ? "" : new File(directory, filename).getPath();
    }

    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    synchronized void setDownloaded(String url, boolean downloaded) {
        record(url).downloaded = downloaded;
    }

    synchronized void setProgress(String url, int progress) {
        record(url).progress = progress;
    }

    synchronized void setFileName(String url, String filename) {
        record(url).filename = filename;
    }

    void setStatus(String url, CacheItem.CacheState status) {
        synchronized (this) {
            record(url).state = status;
        }
        // Read into a local after the lock is released, so the callback runs without the map's
        // lock and uses a single listener even if the field changes meanwhile.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    String getDirectory() {
        return directory;
    }

    /**
     * The URL's hash keeps equal file names of different URLs apart.
     */
    String createFileName(String url) {
        // Example: a URL whose hashCode is 255 and whose guessed name is song.mp3 gives
        // "ff_song.mp3"; a negative hash gives eight hex digits.
        return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }
}
