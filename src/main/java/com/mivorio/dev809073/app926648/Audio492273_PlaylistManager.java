/*
 * Runs playlist work on a background worker queue: it loads a playlist from a file, expands the
 * current playlist with track arrays taken from string-array resources, and saves a playlist to a
 * file. Each request arrives as an intent whose action picks the branch in onHandleIntent, and the
 * outcome is announced through a local broadcast carrying the filename, the playlist id or the
 * status name. The current playlist lives in a static field that every instance shares. The latest
 * status is kept in a field and also written to shared preferences, so static helpers can read it
 * without a service instance. A cancel intent is handled in onStartCommand, so it can flag the
 * loader and expander while another request is still running.
 */
package com.mivorio.dev809073.app926648;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio492273_PlaylistManager extends IntentService {

    /**
     * Prefix for every action and broadcast name; the extras use a different fixed prefix, so
     * receivers must match each name exactly as declared.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev809073.app926648.Audio492273.PlaylistManager.";
    }

    /**
     * Requests that onHandleIntent accepts; CANCEL is acted on only in onStartCommand.
     */
    public static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Local broadcasts sent when a request ends; ERROR covers a missing filename, a missing
     * playlist to expand, failed saves, failed expansion and cancellation, and its EXTRA_STATUS
     * tells these cases apart.
     */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Extras read from request intents or written into broadcasts; EXTRA_STATUS holds the name of
     * a PlaylistStatus constant.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev809073.app926648.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev809073.app926648.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev809073.app926648.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev809073.app926648.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev809073.app926648.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev809073.app926648.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev809073.app926648.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev809073.app926648.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME";

    /**
     * Preferences file that setStatus writes to and the static getStatus reads from, under the
     * PREF_STATUS key.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev809073.app926648.Audio492273.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it does not depend on a single service instance: a successful load or expand sets
     * it, setCurrentPlaylist replaces it, and save and expand requests work on it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * and expander that onHandleIntent creates on its worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel request and never cleared in this class; onHandleIntent checks it after
     * loading and before expanding.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status set; broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio492273_PlaylistManager() {
        super("Audio492273_PlaylistManager");
    }

    /**
     * Builds a load request for the given file; the caller still has to start the service with it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Create intent
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio492273_PlaylistManager.class);
        // Set up parameters
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the staleness check in loadPlaylist. Without this extra, onHandleIntent
        // falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Returns the loaded playlist, or null when loading fails, is cancelled, finds no file or
     * finds data that is too old. The failure reasons are recorded through setStatus, while
     * cancellation is left for the caller to detect. The loader is kept in a field so a cancel
     * request can reach it while load runs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Create loader
        loader = new Playlist.PlaylistLoader();

        if (loader == null)
            return null;

        // Load playlist
        Playlist playlist = null;

        // The time is read before load, so the age is measured from when reading started rather
        // than after a slow read.
        try {
            // Remember time just before loading
            long now = System.currentTimeMillis();

            // Begin loading
            loader.load(this, filename);

            // If cancelled or stopped, return null; a failed load is an error
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            // A cancelled load returns null without setting a status; onHandleIntent then sees
            // loader.isCancelled and reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed())
                return null;

            // Calculate age of playlist
            long age = now - loader.timestamp;

            // If loading and playlist has expired (if appropriate),
            // return null and set status
            if (maxAgeMillis > 0l && (age < 0l || age > maxAgeMillis)) {
                // Example: now 10,000 and timestamp 4,000 give an age of 6,000, which is stale
                // when maxAgeMillis is 5,000. A negative age, meaning a timestamp later than now,
                // is stale too, and a maxAgeMillis of 0 or less skips the check.
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Get the playlist
            playlist = loader.createPlaylist(this);

            // Set status
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before the caller stores the playlist in currentPlaylist and
            // broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            // A missing file gets its own status, so receivers can tell it apart from a read
            // error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus last wrote and returns UNKNOWN if none is stored. A stored
     * name that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context
                .getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (sp != null && sp.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Replaces the shared playlist that later save and expand requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it. On success it sets SAVED and sends
     * BROADCAST_PLAYLIST_SAVED. When the playlist or filename is missing, or writing throws, it
     * sets ERROR_SAVING and sends an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set status
            setStatus(PlaylistStatus.SAVING);

            // Stored in the loader field so that a cancel request can reach it; onDestroy does not
            // cancel it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try {
                loader.save(this, filename);

                // Set status
                setStatus(PlaylistStatus.SAVED);

                // Broadcast saved message
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();

                // Set status
                setStatus(PlaylistStatus.ERROR_SAVING);

                // Broadcast error
                broadcastError(filename, null);

            }
        } else {
            // Set status
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Broadcast error
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field and the preferences. commit writes synchronously, so the stored value
     * is in place before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME,
                MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so callers must set the status first;
     * the filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last status that any instance
     * wrote, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);

        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);

        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before onHandleIntent runs, because every branch broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING the loader is left alone, so a save under way is not cut off.
        // In any other status, a loader that is still loading or saving is switched to CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }

        // A pending or running expansion is cancelled when the service is destroyed.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. Each branch sets its in-progress status
     * first, so isLoadingOrExpanding and the other helpers see it while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
       			/* Load playlist */

                // Set status
                setStatus(PlaylistStatus.LOADING);

                // Get filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Get max age
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    // Create playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the null result, because a cancelled load
                    // also returns null and must be reported as CANCELLED_LOADING rather than
                    // NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Cancelled, either during loading or immediately after
                        // Set status
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Send cancelled broadcast
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Failed to load, or stale
                        // Send failed to load broadcast
                        Intent broadcastIntent = new Intent();
                        // EXTRA_STATUS carries the reason that loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Loaded
                        if (playlist != null) {
                            // Send loaded broadcast
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Store playlist
                            currentPlaylist = playlist;

                            // Send id
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // Receivers get only the id; the playlist itself is reachable through
                            // the static currentPlaylist set just above.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Failed to load, or stale
                    // Set status
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Send error broadcast
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            /* Expand playlist */
                // Set status
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Read once, so the rest of the branch works on the same playlist even if
                // currentPlaylist is replaced meanwhile.
                Playlist oldPlaylist = currentPlaylist;
                String oldPlaylistId = null;
                Resources resources = null;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;

                boolean saveResult = false;
                String saveFilename = null;

                if (oldPlaylist == null) {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if (oldPlaylist != null)
                    oldPlaylistId = oldPlaylist.id;

                // Get supplied parameters
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                        0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                saveFilename = intent.getStringExtra(EXTRA_FILENAME);

                // For an empty filename saveResult stays false. A missing filename is null, so the
                // flag is still read, and savePlaylist later rejects the null name with
                // ERROR_SAVING.
                if (!"".equals(saveFilename)) {
                    saveResult = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                }

                // A cancel that arrived before expansion starts ends the branch before any
                // resources are read.
                if (cancelled) {
                    // Cancelled prior to beginning
                    // Set status
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // Send cancelled broadcast
                    broadcastError(null, oldPlaylistId);
                    return;
                } else if (oldPlaylist != null) {
                    resources = getResources();
                    if (resources != null) {
                        // Held in a field so that onStartCommand or onDestroy can cancel it while
                        // expand runs.
                        expander = new Playlist.PlaylistExpander(
                                oldPlaylist.id,
                                oldPlaylist.title);

                        if (expander != null) {

                            // Get arrays of file names, titles, etc
                            files = resources.getStringArray(filesResId);
                            // Each resource id comes from the intent with a default of 0, and the
                            // four arrays are passed to expand together.
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources
                                    .getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            // Carry the playlist's settings over to the expander
                            expander.cacheKey = oldPlaylist.cacheKey;
                            expander.description = oldPlaylist.description;
                            // These fields are not passed through expand, so they are copied
                            // onto the expander first.
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.author = oldPlaylist.author;
                            expander.link = oldPlaylist.link;

                            // Do the expanding
                            playlist = expander
                                    .expand(files, titles, descriptions,
                                            trackTypes).build();
                        }
                    }
                }

                // Checked before the null result, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING rather than as an error.
                if ((expander != null && expander.isCancelled())) {
                    // Rather inexplicable, but it was cancelled
                    // Set status
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // Send cancelled broadcast
                    broadcastError(null, oldPlaylistId);
                } else if (playlist == null) {
                    // Failed to expand
                    // Set status
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Send error broadcast
                    broadcastError(null, oldPlaylistId);
                } else {
                    // New playlist in hand

                    // Set status
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the new playlist, before currentPlaylist is replaced below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        // Send loaded broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Store playlist
                        currentPlaylist = playlist;

                        // Send id
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // If required, save playlist

                    if (saveResult) {
                        // Runs after the EXPANDED broadcast, on the new playlist. It sets SAVING
                        // and then SAVED or ERROR_SAVING, so the final stored status is the
                        // save's.
                        savePlaylist(playlist, saveFilename);
                    }
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
          /* Save playlist */
                // Set status
                setStatus(PlaylistStatus.SAVING);

                // Get filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save playlist
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
            /* Cancelling is handled in onStartCommand */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued. That is why a cancel can reach the
        // loader and expander while onHandleIntent is busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // Perform cancel, if appropriate
                cancelled = true;

                if (loader != null) {
                    // Switching the load mode is how the loader is told to stop; loadPlaylist and
                    // onHandleIntent then see isCancelled.
                    loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stop service
                stopSelf();
            }
        }

        // The superclass still queues the cancel intent, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
