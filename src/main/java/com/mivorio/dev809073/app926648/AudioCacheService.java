/*
 * Keeps per-file maps of URL-keyed audio items, downloads audio into the app's files/audio folder
 * through a separate FileDownloader service, and reads and writes those maps through loader, saver
 * and updater services. One map is current (cache, owned by currentFilename); the others sit in a
 * static registry keyed by cache filename. Requests arrive as onStartCommand intents or
 * AudioCacheApi calls, and the services answer with local broadcasts that four inner receivers
 * match against savingFilename, loadingFilename, currentFilename and the pending URL set before
 * updating items and rebroadcasting to clients. Timestamps decide whether the current map needs
 * saving, and a download counter holds the service in the foreground until the last download ends,
 * which triggers a save.
 */
package com.mivorio.dev809073.app926648;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A background service which maintains separate audio caches for multiple files.
 *
 * Items in a cache change state from {@link CacheItem.CacheState#READY} ->
 * {@link CacheItem.CacheState#QUEUED} ->
 * {@link CacheItem.CacheState#DOWNLOADING} ->
 * {@link CacheItem.CacheState#DOWNLOADED}
 * usually after completing a download.
 *
 * The user can also cancel the download then the state changes to {@link CacheItem.CacheState#CANCELLED}
 *
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry of every known map, keyed by cache filename. Being static, it outlives a single
     * service instance within the process. registerMap creates it lazily and getCacheMap reads it,
     * and registerMap removes a key rather than storing a null value.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    // key == filename of each audio cache
    // value == audio cache item maps

    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDeleted(String fromUri, String path, boolean deleted) {
            // Turns delete results reported by a map into client broadcasts: DELETED with the URL
            // and path on success, or ERROR carrying the localized "unable to delete" text for
            // that path on failure.
            if (deleted) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map that every AudioCacheApi call reads and writes. The field initializer already wires
     * it to deleteListener before onCreate runs. onDestroy sets it to null, after which the query
     * methods return their fallbacks.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Set in onCreate. All traffic with the saver, loader, updater and downloader, and every
     * client broadcast, goes through this in-process manager, so none of it leaves the app.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Name of the cache file that cache belongs to, empty until switchTo or a load selects one.
     * startDownload tags each download with it, and FileDownloaderReceiver compares that tag
     * against it to decide whether a result belongs to the current map.
     */
    private String currentFilename = "";
    /**
     * Filename of the save in flight, or empty when none; it is null until onCreate. startSaver
     * drops a second save for the same name while this matches, and saver broadcasts for any other
     * name are ignored.
     */
    private String savingFilename;
    /**
     * lastChangeTime is stamped by every status change on the current map and by each load result.
     * lastSaveTime is stamped by a finished save, and hasChanges compares the two. saveStartTime
     * keeps the moment the running save began, so a finished save is dated to its start.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Filename of the load in flight. startLoader skips a repeat request for it, and the
     * CANCELLED, FILE_NOT_FOUND and ERROR loader results are matched against it.
     */
    private String loadingFilename;
    /**
     * Filename to load once the running save ends. Each saver result starts its loader when
     * non-empty and then clears it, and startLoader and a LOADED result clear it when they handle
     * the same name.
     */
    private String pendingFilename = "";

    private NotificationManager notificationManager;

    /**
     * Count of downloads holding the foreground notification. Every download handed to the
     * FileDownloader adds one. Each finish path subtracts one and clamps at zero. Reaching zero saves
     * and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * URLs of downloads this service is tracking. addPending creates the set lazily, and each
     * finish path sets it back to null once it is empty, so null means none is pending.
     */
    private Set<String> pendingDownloads;


    /**
     * Handles the three outcomes of a save. Each outcome is acted on only when its filename
     * matches savingFilename. It then clears savingFilename so a later save of that file can
     * start, and starts any load queued in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Stamping lastSaveTime with the save's start makes hasChanges false until the next
            // status change; changes made while the save ran still count.
            if ("com.mivorio.dev809073.app926648.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a save starts at t=1000 and a status change lands at t=1500. When SAVED
                // arrives, lastSaveTime becomes 1000, and 1500 > 1000 keeps hasChanges true.
                if (filename != null && filename.equals(savingFilename)) {
                    // file saved - status change is handled in the listener
                    lastSaveTime = saveStartTime;

                    broadcastSaved(filename);

                    savingFilename = "";

                    if (pendingFilename != null && !pendingFilename.isEmpty()) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev809073.app926648.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed saves leave lastSaveTime untouched, so the changes that
                // prompted the save still count and the next saveIfChanged tries again.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingFilename != null && !pendingFilename.isEmpty()) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev809073.app926648.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // broadcastError sends ERROR with an empty EXTRA_FILE, so clients cannot tell
                    // from it which cache file failed to save.
                    broadcastError();

                    savingFilename = "";

                    if (pendingFilename != null && !pendingFilename.isEmpty()) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Handles loader results. A result carrying MERGE_AND_DELETE, the flag preload sets, is folded
     * into the current map. An unflagged result selects that file's map only when it names
     * currentFilename, and a load for any other file is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev809073.app926648.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && !filename.isEmpty()) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // mergeAndDeleteCache returns false when the file is current or has no
                    // registered map, and then neither the change stamp nor the LOADED broadcast
                    // happens.
                    if (mergeAndDelete) {
                        // merge the loaded cache with the current one and delete its file
                        if (mergeAndDeleteCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // new file content, select it
                        selectCache(filename, true);

                        // A queued request for this same file is dropped, because this load
                        // already delivered it.
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // A load counts as a change, so hasChanges turns true and the next
                        // saveIfChanged writes the selected or merged map back.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // loadingFilename is cleared only after selectCache. If no map was
                        // registered, selectCache's startLoader call sees this name still loading
                        // and does nothing, so the same load does not start again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev809073.app926648.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load this service last started is reported. A cancel for any other
                // filename is dropped without a broadcast.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev809073.app926648.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // item not found
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // The stored flag makes later preload calls for this filename return without
                // starting the loader.
                if (mergeAndDelete) {
                    // remember that this file does not exist

                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev809073.app926648.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Preload failures are ignored entirely. Only a failure of the tracked load
                // reaches clients.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Saves the current map under currentFilename only when hasChanges is true. With no current
     * filename, startSaver ignores the request.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFilename, cache);
        }
    }


    /**
     * Stores a "notfound_" flag for the filename in the service's private preferences, the same
     * key preload reads. apply() writes it in the background. Null and empty names are skipped, so
     * no flag is ever stored under the bare prefix.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * The intent carries only the filename, and the map is first published in the registry under
     * that name. A request for the file already being saved is dropped rather than queued.
     * saveStartTime is stamped just before the start so that SAVED can date the save.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, cache);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }


    /**
     * Makes filename's map current. A registered map is reused and given this service's listeners.
     * Otherwise the outgoing map is either replaced by an empty one or, with merge, kept. Either
     * way the resulting map is registered under the new name and a load of the file is started.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            // With merge, the gathered map is kept and merged into the file's map once it loads.
            if (!merge) {
                cache = new AudioCacheMap(deleteListener);
            }
            // The status listener is attached in both branches, so status changes on the new
            // current map keep stamping lastChangeTime and reaching clients.
            cache.statusListener = cacheStatusListener;
            registerMap(filename, cache);
            startLoader(filename);
        } else {
            // restore a cache from before

            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = cacheStatusListener;

            // The identity check stops a map from being merged into itself when the registered map
            // is already the current one.
            if (merge && cache != null && cacheMap != cache) {
                cacheMap.merge(cache);
            }

            cache = cacheMap;
        }

        // currentFilename changes only after the map is chosen, so downloads started from here on
        // are tagged with the new name.
        currentFilename = filename;
    }


    /**
     * Merges the already loaded cache of the given file with the current cache, makes the result
     * current and deletes the given file.
     * @return true if a loaded cache was found for the file
     */
    private boolean mergeAndDeleteCache(String filename) {
        // The current file is excluded, because continuing would delete its own file and drop its
        // registry entry.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap cacheMap = getCacheMap(filename);
            if (cacheMap != null) {
                cacheMap.deleteListener = deleteListener;
                cacheMap.statusListener = cacheStatusListener;

                if (cacheMap != cache && cache != null) {
                    // Items of the map used so far are merged into the loaded map. The loaded map
                    // then becomes current and is registered under currentFilename, so the
                    // preloaded content now lives under the current name. With an empty
                    // currentFilename, registerMap skips the registration.
                    cacheMap.merge(cache);
                }

                cache = cacheMap;
                registerMap(currentFilename, cache);

                // getFileStreamPath resolves the name inside the app's private files directory.
                // The deletion runs as a FileDeleteTask whose callback ignores the result.
                File audioCacheFile = getFileStreamPath(filename);
                String path = audioCacheFile.getAbsolutePath();
                if (audioCacheFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean deleted) {}
                    });
                    task.execute(path);
                }

                // the file is gone now, don't try to preload it again
                markNotFound(this, filename);

                // remove from our caches map
                if (filename.length() > 0 && cacheMaps != null) {
                    // After removal, getCacheMap(filename) returns null. The map object stays
                    // reachable under currentFilename.
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }


    /**
     * A null map removes the filename's entry, and null or empty filenames are ignored.
     * ConcurrentHashMap allows reads and writes from different threads without extra locking.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }


    /**
     * Returns null for a null or empty name, before anything is registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;

        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }

        return cacheMap;
    }


    /**
     * Both times start at zero, so a fresh service reports no changes until the first status
     * change or load. Example: lastChangeTime 2000 with lastSaveTime 2000 is false, and 2001 is
     * true.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }


    /**
     * Builds the download notification once and reuses it. Later callers set only text or
     * progress, so earlier values persist: a progress bar set by a PROGRESS broadcast is still on
     * the builder when startDownload next builds with empty text. The channel id matches the
     * channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    // Set the small icon
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    private NotificationCompat.Builder notificationBuilder;


    /**
     * When filename differs from currentFilename, startSaver registers the current map under that
     * other name and saves it there.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }


    /**
     * Asks the updater to record a finished download in the cache file it belongs to.
     */
    private void startUpdater(String cacheFilename, String key, String path, Intent source) {
        // All three values must be non-empty, otherwise nothing is sent to the updater.
        if (cacheFilename != null && !cacheFilename.isEmpty()
                && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.mivorio.dev809073.app926648.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            // The broadcast's extras are copied first, so anything it carries, such as the
            // autoplay flag and PendingIntent, goes along. The three puts below then override any
            // same-named keys.
            if (source != null) {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.mivorio.dev809073.app926648.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            intent.putExtra(EXTRA_KEY, key);
            intent.putExtra(EXTRA_PATH, path);
            ContextCompat.startForegroundService(this, intent);
        }
    }


    /**
     * Being a set, it holds a URL added twice only once, so a single finish path empties it.
     */
    private void addPending(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }


    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must exist before any receiver is registered below.
        // AudioCacheMap.directory is static, so setting it here affects every map in the process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkPrefs.init(this);
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so the channel is created only there. Low
        // importance, no badge, no lights, no vibration and hiding on the lock screen keep
        // download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer already made a map, so this replaces only a null map or the shared
        // EMPTY one. Either way the map then gets cacheStatusListener, so its changes stamp
        // lastChangeTime.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }

        cache.statusListener = cacheStatusListener;

        // set up FileDownloader receiver
        if (downloaderReceiver == null) {
            // Each receiver is registered once per instance. The null checks prevent a second
            // registration, and onDestroy sets the fields back to null after unregistering.
            IntentFilter filter = new IntentFilter("com.mivorio.dev809073.app926648.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev809073.app926648.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev809073.app926648.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev809073.app926648.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev809073.app926648.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // set up Saver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev809073.app926648.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev809073.app926648.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev809073.app926648.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Once the saver receiver exists, savingFilename starts empty rather than null.
                savingFilename = "";
            }
        }

        // set up Loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev809073.app926648.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev809073.app926648.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev809073.app926648.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev809073.app926648.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // set up Updater receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev809073.app926648.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev809073.app926648.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev809073.app926648.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }


    @Override
    public void onDestroy() {
        // unregister FileDownloader receiver
        if (downloaderReceiver != null) {
            // All receivers are removed before the final save and before cache is cleared, so no
            // late broadcast reaches a null cache. As a result, this instance does not receive the
            // saver's reply to the save that saveIfChanged starts below.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // With cache null, every AudioCacheApi query returns its fallback, and deleteItem,
        // startDownload and cancelDownload start nothing.
        cache = null;

        super.onDestroy();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents are dispatched by action string, and an action matching none of the branches is
        // ignored.
        String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
            // do nothing
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename falls back to the current one. If both are empty, startSaver
            // receives an empty name and does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Example: with ONLY_IF_CHANGED true while lastChangeTime and lastSaveTime are both
            // 2000, nothing is saved. Without the extra, the save is attempted regardless, subject
            // to startSaver's checks.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // startLoader skips an empty name and a name already being loaded.
            startLoader(filename);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(url);
        }
        // START_NOT_STICKY: if the process is killed, Android does not recreate the service until
        // a new start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes Android call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * Removes the downloaded file of a cached item. It returns true when the delete task started,
     * when the item's file is already gone, or when the item has no path. It returns false for a
     * null cache, an empty URL, an uncached item, or when NetworkPrefs.isAvailable() is false. In
     * the task case, the item is reset to not downloaded and READY only after the delete succeeds.
     */
    @Override
    public final boolean deleteItem(String fromUri) {
        boolean started;

        if (cache != null && fromUri != null && !fromUri.isEmpty()) {

            if (NetworkPrefs.isAvailable()) {
                if (cache.isCached(fromUri)) {
                    final String path = cache.getPath(fromUri);
                    if (path != null && !path.isEmpty()) {
                        File audioFile = new File(path);

                        if (audioFile.exists()) {
                            final String url = fromUri;
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean deleted) {
                                    if (deleted) {
                                        // Reads the cache field when the delete completes, so
                                        // after a switch this updates whichever map is current
                                        // then; after onDestroy there is none.
                                        if (cache != null) {
                                            cache.setDownloaded(url, false);
                                            cache.setStatus(url, CacheItem.CacheState.READY);
                                        }
                                        broadcastDeleted(url, path);
                                    } else {
                                        // unable to delete the file
                                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                            started = true;
                        } else {
                            // When the file is already gone, the item is reset at once and, unlike
                            // the task path, no DELETED broadcast is sent.
                            started = true;
                            // no file

                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    } else {
                        // An item with an empty path still reports true, although nothing changes.
                        started = true;
                        // no file
                    }
                } else {
                    started = false;
                    // no item
                }
            } else {
                started = false;
            }
        } else {
            // invalid or no requested item
            started = false;
        }

        return started;
    }


    /**
     * Shorthand for startDownload without overwrite, autoplay or a PendingIntent.
     */
    @Override
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }


    /**
     * Returns true when the URL is already being downloaded, when a cached file already exists, or
     * when a new download was handed to FileDownloader. Returns false for a null cache, an empty
     * URL, or when NetworkPrefs.isAvailable() is false and no usable copy exists.
     */
    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean started;

        // The pending check comes before the null checks, so a tracked URL returns true even after
        // onDestroy cleared cache.
        if (isPending(fromUri)) {
            // already downloading this item
            return true;
        }

        if (cache != null && fromUri != null && !fromUri.isEmpty()) {
            // need to play or download

            // unless overwriting, see if we first need to check on cached copies for this item
            if (!overwrite) {
                // Without overwrite, a cached entry whose file still exists is reused: status
                // READY, an ALREADY_IN_CACHE broadcast with URL and path, and autoplay sent. If
                // the file is missing, control falls through to a fresh download.
                if (cache.isCached(fromUri)) {
                    // the item is already cached, verify that the file and item are ok
                    String path = cache.getPath(fromUri);
                    File audioFile = new File(path);
                    if (audioFile.exists()) {
                        // item is cached to file, good to go
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        // signal the already-in-cache event
                        Intent done = new Intent();
                        done.setAction(AudioCacheService.BROADCAST_AUDIOCACHE_ALREADY_IN_CACHE);
                        done.addCategory(Intent.CATEGORY_DEFAULT);
                        done.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                        done.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                        broadcastManager.sendBroadcast(done);
                        if (autoplay && autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                        started = true;
                        return started;
                    }
                }
            }

            started = false;

            // When unavailable, the method returns false and leaves the item's status as it was.
            if (NetworkPrefs.isAvailable()) {
                // queue the file for download
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // start downloading
                File audioPath = new File(cache.getDirectory());
                // mkdirs does nothing when the folder already exists, and its result is not
                // checked.
                audioPath.mkdirs();
                // A file name is created and stored for the URL before getPath is read below, so
                // TO_PATH names the new file.
                String fileName = cache.createFileName(fromUri);
                cache.setFileName(fromUri, fileName);

                Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
                i.putExtra("com.mivorio.dev809073.app926648.extra.FROM_URI", fromUri);
                i.putExtra("com.mivorio.dev809073.app926648.extra.TO_PATH", cache.getPath(fromUri));
                i.putExtra("com.mivorio.dev809073.app926648.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the current cache filename. If the result arrives after a
                // switch, FileDownloaderReceiver sees a different name and passes the result to
                // the updater for the tagged file.
                i.putExtra("com.mivorio.dev809073.app926648.extra.AUDIO_CACHE_FILENAME", currentFilename);
                i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    i.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // overwrite has already been applied above, so the downloader always receives
                // false.
                i.putExtra(EXTRA_OVERWRITE, false);

                // Responses typed text/html are listed as unacceptable to the downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                i.putStringArrayListExtra("com.mivorio.dev809073.app926648.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count rises before the downloader starts. startForeground uses the same
                // notification id that PROGRESS updates later post to.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(i);

                addPending(fromUri);

                started = true;
            }
        } else {
            // no requested item
            started = false;
        }

        return started;
    }


    /**
     * Asks the loader to read another cache file flagged MERGE_AND_DELETE, so that
     * mergeAndDeleteCache folds it into the current map when the LOADED result arrives and then
     * deletes it. Files flagged not found and the current file are skipped. A null filename throws
     * NullPointerException at the length check.
     */
    public final void preload(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notfound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notfound) {
                // preload does not set loadingFilename, so it never blocks startLoader for the
                // same name.
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);
                }
            }
        }
    }


    /**
     * Example: switching from "a" to "b" registers and saves the map for "a", then
     * selectCache("b", false) reuses a registered "b" map, or starts empty and loads "b". When
     * there is no current filename yet, merge is true, so items gathered before any file was
     * chosen carry over into "b". Switching to the current file returns at once.
     */
    public final void switchTo(String filename) {
        if (filename.length() > 0) {
            boolean merge;

            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                merge = false;
                if (currentFilename != null && currentFilename.length() > 0) {
                    // Registering before the switch keeps the outgoing map reachable through
                    // getCacheMap under its name after selectCache replaces cache, so switching
                    // back reuses it.
                    registerMap(currentFilename, cache);
                    saveCache(currentFilename);
                } else {
                    merge = true;
                }
            } else {
                // With cache null there is nothing to carry over, so selectCache creates a fresh
                // map for the file.
                merge = false;
            }

            selectCache(filename, merge);
        }
    }


    /**
     * False for a null URL or when no download is pending.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }


    /**
     * Returns CacheItem.empty() once cache is null.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(fromUri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }


    /**
     * False once cache is null.
     */
    public final boolean isItemSaved(String fromUri) {
        boolean saved;
        if (cache != null) {
            saved = cache.isSaved(fromUri);
        } else {
            saved = false;
        }
        return saved;
    }


    /**
     * False once cache is null.
     */
    @Override
    public final boolean isCached(String fromUri) {
        boolean cached;
        if (cache != null) {
            cached = cache.isCached(fromUri);
        } else {
            cached = false;
        }
        return cached;
    }


    /**
     * Returns an empty path once cache is null.
     */
    @Override
    public final String getCachedPath(String fromUri) {
        String path;

        if (cache != null) {
            path = cache.getPath(fromUri);
        } else {
            path = "";
        }
        return path;
    }

    /**
     * Does nothing once cache is null.
     */
    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }


    @Override
    public final void setItemProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }


    @Override
    public final void setItemFlag(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }


    /**
     * Actions handled by onStartCommand. START and SET_ITEM are accepted there but do nothing.
     */
    private static final String ACTION_START = "com.mivorio.dev809073.app926648.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev809073.app926648.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev809073.app926648.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev809073.app926648.AudioCache.action.SET_ITEM";

    public static final String ACTION_DOWNLOAD = "com.mivorio.dev809073.app926648.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev809073.app926648.AudioCache.action.DELETE";

    /**
     * Extra keys. Several also label the intents sent to the downloader, saver, loader and
     * updater, so those components must use the same strings.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev809073.app926648.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev809073.app926648.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev809073.app926648.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev809073.app926648.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev809073.app926648.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev809073.app926648.extra.OVERWRITE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev809073.app926648.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev809073.app926648.extra.MERGE_AND_DELETE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev809073.app926648.extra.TIMESTAMP";
    private static final String EXTRA_KEY = "com.mivorio.dev809073.app926648.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev809073.app926648.extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev809073.app926648.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev809073.app926648.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev809073.app926648.extra.ERROR_MESSAGE";

    // broadcasts for the caller
    public static final String BROADCAST_AUDIOCACHE_STATUS_CHANGE = "com.mivorio.dev809073.app926648.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Carries CacheState.name(), so a receiver can turn it back with CacheState.valueOf.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev809073.app926648.extra.STATUS";
    public static final String BROADCAST_AUDIOCACHE_DOWNLOADING = "com.mivorio.dev809073.app926648.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_AUDIOCACHE_ALREADY_IN_CACHE = "com.mivorio.dev809073.app926648.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_AUDIOCACHE_DOWNLOADED = "com.mivorio.dev809073.app926648.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_AUDIOCACHE_DELETED = "com.mivorio.dev809073.app926648.AudioCache.broadcast.DELETED";
    public static final String EXTRA_FILE = "com.mivorio.dev809073.app926648.extra.FILE";
    public static final String BROADCAST_AUDIOCACHE_ERROR = "com.mivorio.dev809073.app926648.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_AUDIOCACHE_CANCELLED = "com.mivorio.dev809073.app926648.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_AUDIOCACHE_SAVED = "com.mivorio.dev809073.app926648.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_AUDIOCACHE_LOADED = "com.mivorio.dev809073.app926648.AudioCache.broadcast.LOADED";

    /**
     * Optional extra listener that cacheStatusListener forwards every status change to when it is
     * set.
     */
    private StatusListener statusListener;
    /**
     * Attached to whichever map is current, in onCreate, selectCache and mergeAndDeleteCache. Each
     * change stamps lastChangeTime first, so hasChanges turns true, then broadcasts STATUS_CHANGE
     * to clients.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatus(url, status);

            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    };


    /**
     * Client broadcasts go out through the local manager with CATEGORY_DEFAULT, and this one names
     * the cache file in EXTRA_FILENAME.
     */
    final void broadcastLoaded(String filename) {
        Intent done = new Intent();
        done.setAction(AudioCacheService.BROADCAST_AUDIOCACHE_LOADED);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(done);
    }


    final void broadcastSaved(String filename) {
        Intent done = new Intent();
        done.setAction(BROADCAST_AUDIOCACHE_SAVED);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(done);
    }


    final void broadcastCancelled(String filename) {
        Intent done = new Intent();
        done.setAction(BROADCAST_AUDIOCACHE_CANCELLED);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(done);
    }


    /**
     * loadingFilename is set before the start so that loader results can be matched. A
     * pendingFilename naming the same file is cleared, since this load covers it.
     */
    final void startLoader(String filename) {
        if (filename != null && !filename.isEmpty()) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intent);

                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }


    /**
     * URL goes under EXTRA_FROM_URI and the local path under EXTRA_TO_PATH, the same layout as
     * DOWNLOADED and DOWNLOADING.
     */
    final void broadcastDeleted(String url, String path) {
        Intent done = new Intent();
        done.setAction(AudioCacheService.BROADCAST_AUDIOCACHE_DELETED);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
        done.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(done);
    }


    final void broadcastDownloaded(String url, String path) {
        Intent done = new Intent();
        done.setAction(AudioCacheService.BROADCAST_AUDIOCACHE_DOWNLOADED);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
        done.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(done);
    }


    /**
     * Alert clients that this item is now being downloaded by sending a downloading broadcast
     *
     * @param fromUri the uri of the item being downloaded
     * @param toPath the local path where we are downloading to
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_AUDIOCACHE_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * The URL goes under EXTRA_FILE here rather than EXTRA_FROM_URI.
     */
    private void broadcastStatus(String fromUri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_AUDIOCACHE_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * ERROR with an empty EXTRA_FILE and no message text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_AUDIOCACHE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * The message goes under EXTRA_ERROR_MESSAGE and the URL under EXTRA_FILE.
     */
    final void broadcastErrorMessage(String url, String msg) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_AUDIOCACHE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
        intent.putExtra(AudioCacheService.EXTRA_FILE, url);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Cancel downloading a file, or remove it from the download queue
     * @param fromUri identifies the requested download
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && !fromUri.isEmpty()) {
            CacheItem.CacheState s = cache.getStatus(fromUri);
            // Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast
            // later updates the status and releases the foreground count in
            // FileDownloaderReceiver.
            if (s == CacheItem.CacheState.QUEUED || s == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev809073.app926648.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev809073.app926648.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }


    /**
     * Routes downloader results. A result updates the current map when its tagged filename equals
     * currentFilename (active) or when the current map already has the URL saved. Results that
     * count as a download also release one unit of activeDownloads, and finished downloads tagged
     * for another file go to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev809073.app926648.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while "a" was current finishes after switchTo("b").
            // active is false, so unless the "b" map has the URL saved, its status is left alone
            // and the updater records the file in "a".
            boolean active = filename != null && filename.equals(currentFilename);

            if ("com.mivorio.dev809073.app926648.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && !fromUri.isEmpty()) {

                    if (active || cache.isSaved(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // file downloading, update status
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // The set ignores a URL that startDownload already added.
                        addPending(fromUri);

                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.mivorio.dev809073.app926648.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && !fromUri.isEmpty()) {

                    if (active || cache.isSaved(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The downloaded flag is set before the DOWNLOADED status change that
                        // clients are told about.
                        cache.setDownloaded(fromUri, true);

                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean startPlaying = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (startPlaying) {
                            PendingIntent p = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (p != null) {
                                try {
                                    p.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Computed before the URL leaves the pending set, because isPending would
                        // be false afterwards. Example: active false but URL pending gives true,
                        // so the count still drops.
                        boolean download = active || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // When the last download ends, the count is clamped at zero, the map is
                        // saved if changed, and the notification is removed together with the
                        // foreground state.
                        if (download) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This also runs when the block above handled the result, for a file that is
                    // not current but whose URL is saved in the current map, so the tagged file
                    // gets the update too.
                    if (!active) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        startUpdater(filename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.mivorio.dev809073.app926648.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && !fromUri.isEmpty()) {

                    if (active || cache.isSaved(fromUri)) {
                        final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        String displayName = "";
                        if (toPath != null) {
                            displayName = toPath;

                            // Example: "x/y/song.mp3" shows as "song.mp3". A backslash is searched
                            // for only when there is no forward slash, and a path with neither is
                            // shown whole.
                            int slash = displayName.lastIndexOf('/');
                            if (slash < 0) {
                                slash = displayName.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                displayName = displayName.substring(slash + 1);
                            }
                        }

                        // Both byte counts default to 0 when missing and are cast to int for
                        // setProgress.
                        Notification n = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.mivorio.dev809073.app926648.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && !fromUri.isEmpty()) {

                    if (active || cache.isSaved(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }

                    // Unlike DOWNLOADED, the URL leaves the pending set only when the result
                    // counts as a download; one from another cache file still does.
                    boolean download = active || isPending(fromUri);

                    if (download) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev809073.app926648.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && !fromUri.isEmpty()) {

                    // A supplied message is forwarded to clients, otherwise the generic ERROR is
                    // sent.
                    if (active || cache.isSaved(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && !message.isEmpty()) {
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }
                    }

                    boolean download = active || isPending(fromUri);

                    if (download) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    private void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_AUDIOCACHE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, message);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Handles the updater's replies for downloads recorded into a cache file that was not current.
     * Only URLs still pending release a unit of activeDownloads. SAVED sends autoplay and
     * broadcasts DOWNLOADED whether or not the URL is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev809073.app926648.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // item updated

                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && !fromUri.isEmpty()) {

                    String toPath = intent.getStringExtra(EXTRA_PATH);

                    boolean startPlaying = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (startPlaying) {
                        PendingIntent p = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (p != null) {
                            try {
                                p.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // isPending returning true guarantees pendingDownloads is non-null here.
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev809073.app926648.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && !fromUri.isEmpty()) {
                    // A URL already released by FileDownloaderReceiver is no longer pending, so it
                    // is not subtracted a second time.
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev809073.app926648.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
