/*
 * Runs playlist loading, expansion and saving as queued background work, records progress as a
 * status held in a field and persisted to SharedPreferences, and reports results through local
 * broadcasts. onStartCommand handles cancel requests on the main thread at once, while
 * onHandleIntent works through load, expand and save intents one at a time on the worker thread. A
 * load reads a saved playlist through PlaylistLoader, rejects it if too old, and stores it in the
 * static currentPlaylist. An expand builds a larger playlist on top of currentPlaylist from
 * string-array resources through PlaylistExpander, and can then save it. The static status helpers
 * let other components query progress without binding.
 */
package com.mivorio.dev809073.app926648;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.mivorio.dev809073.app926648.Playlist.PlaylistExpander;
import com.mivorio.dev809073.app926648.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio492420_PlaylistManager extends IntentService {
	
	// PlaylistManager actions
	private static final String ACTION_PREFIX =
			"com.mivorio.dev809073.app926648.Audio492420.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Cancel is intercepted in onStartCommand rather than queued work, so it can reach an
	 * operation that is already running on the worker thread.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Action parameters
	private static final String PARAM_PREFIX =
			"com.mivorio.dev809073.app926648.PlaylistManager.";
	public static final String PARAM_MAX_AGE_MILLISECS = PARAM_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String PARAM_FILENAME = PARAM_PREFIX + "extra.FILENAME";
	public static final String PARAM_FILES_RES_ID = PARAM_PREFIX + "extra.FILES_RES_ID";
	public static final String PARAM_TITLES_RES_ID = PARAM_PREFIX + "extra.TITLES_RES_ID";
	public static final String PARAM_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String PARAM_TRACK_TYPES_RES_ID = PARAM_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String PARAM_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Broadcast actions
	private static final String BCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Broadcasts go only through LocalBroadcastManager, so receivers must register with it; each
	 * one carries CATEGORY_DEFAULT.
	 */
	public static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";

	// Broadcast parameter names
	public static final String PARAM_STATUS = PARAM_PREFIX + "extra.STATUS";
	public static final String PARAM_PLAYLIST_ID = PARAM_PREFIX + "extra.PLAYLIST_ID";

	// SharedPrefs file name and key
	private static final String PREFS_NAME = "com.mivorio.dev809073.app926648.Audio492420.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	// Current operating status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Cancellation support
	private volatile boolean cancelRequested;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the operation in progress.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	// Used for in-process notifications
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives any one service instance; replaced after a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist;

	public Audio492420_PlaylistManager() {
		super("Audio492420_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and also as saving below, because an expansion may end with
	 * a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			if (prefs.contains(KEY_STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio492420_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		// A zero age disables the staleness check in loadPlaylist, whereas a missing extra
		// defaults to one day.
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);    // No age limit
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader that is saving is not cancelled, so a save in progress is allowed to finish;
		// the expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isLoading() || loader.isSaving()))
				loader.loadMode = PlaylistLoader.LoadMode.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();

			// The cancel intent is still passed to super and queued, but onHandleIntent matches no
			// branch for it, so it has no further effect there.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;

				if (loader != null)
					loader.loadMode = PlaylistLoader.LoadMode.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);  // One day by default
				Playlist playlist = null;

				if (TextUtils.isEmpty(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Sets the loader field and writes a status such as NOT_FOUND, STALE or FRESH.
				playlist = loadPlaylist(filename, maxAgeMillis);  // May block

				// The result is discarded if any cancellation arrived while loading, even if the
				// load finished.
				if (cancelRequested ||
					((loader != null) && loader.isCancelled()) ||   // Request to terminate loading/expanding was given so bail
					((expander != null) && expander.isCancelled())) {
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {

					if (playlist != null) {
						Intent bcast = new Intent();
						bcast.setAction(BCAST_PLAYLIST_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						bcast.putExtra(PARAM_FILENAME, filename);
						bcast.putExtra(PARAM_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcast);
					}

					return;
				}

				// The playlist is null without cancellation, so status is the reason written by
				// loadPlaylist, for example NOT_FOUND or STALE.
				Intent bcast = new Intent();
				bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra(PARAM_STATUS, status.name());
				bcast.putExtra(PARAM_FILENAME, filename);
				broadcastManager.sendBroadcast(bcast);
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				Playlist expanded = null;

				if (current != null) {
					String basePlaylistId = current.id;
					// Each id goes straight to getStringArray, so callers must supply all four.
					int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(PARAM_FILENAME);

					// Only an empty filename blocks this; a null filename still passes and is then
					// rejected by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(filename) &&
									intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

					if (cancelRequested) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null) {
						Resources res = getResources();

						if (res != null) {
							expander = new PlaylistExpander(current.id, current.title);

							if (expander != null) {

								final String[] fileSpecs = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descsResId);
								final String[] trackTypes = res.getStringArray(typesResId);

								// Metadata is copied from the base playlist so the expanded
								// playlist keeps it.
								expander.cacheKey = current.cacheKey;
								expander.author = current.author;
								expander.imageUrl = current.imageUrl;
								expander.album = current.album;
								expander.category = current.category;

								// May block
								expanded = expander.expand(fileSpecs, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expansion is never
					// published.
					if ((expander != null) && expander.isCancelled()) {  // Request to terminate was given so bail
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
						return;
					}

					if (expanded != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the expanded playlist before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(expanded);
					}
					else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
						return;
					}

					if (expanded != null) {
						Intent bcast = new Intent();
						bcast.setAction(BCAST_PLAYLIST_EXPANDED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						bcast.putExtra(PARAM_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(bcast);
					}

					// Status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expanded, filename);
				}
				else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

				return;
			}

			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			if (ACTION_SAVE.equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(PARAM_FILENAME));
				return;
			}
		}
	}

	// May block
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {

			try {
				// Taken before the load so that the time spent loading does not add to the saved
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);    // May block

				// A cancelled load returns null without a new status; onHandleIntent then writes
				// CANCELLED_LOADING.
				if (loader.hasFailed())
					writeStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())   // Cancelled or failed
					return null;

				// Example: maxAgeMillis 86,400,000 (one day) and a playlist saved 90,000,000 ms
				// ago gives an age above the limit, so STALE. A negative age, meaning a timestamp
				// in the future, is rejected as well.
				long savedAgeMillis = now - loader.timestamp;

				// Reject playlists older than the maximum age, if one is given
				if ((maxAgeMillis > 0) && ((savedAgeMillis < 0) || (savedAgeMillis > maxAgeMillis))) {
					writeStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.createPlaylist(this);

				writeStatus(PlaylistStatus.FRESH);
				// AudioService is told of the playlist here, before onHandleIntent stores it in
				// currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fnfe) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			writeStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see that a save is running and leave it
			// alone.
			loader = new PlaylistLoader(playlist);

			if (loader != null) {

				try {
					loader.save(this, filename);
					writeStatus(PlaylistStatus.SAVED);
					Intent bcast = new Intent();
					bcast.setAction(BCAST_PLAYLIST_SAVED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra(PARAM_FILENAME, filename);
					broadcastManager.sendBroadcast(bcast);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Reached only when save threw an IOException.
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously on the worker thread before the following broadcast is sent.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status comes from the field, so callers write the status first, as every call site does.
	 */
	private void broadcastError(String filename, String basePlaylistId) {
		Intent bcast = new Intent();
		bcast.setAction(BCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(PARAM_STATUS, status.name());

		if (filename != null)
			bcast.putExtra(PARAM_FILENAME, filename);

		if (basePlaylistId != null)
			bcast.putExtra(PARAM_PLAYLIST_ID, basePlaylistId);

		broadcastManager.sendBroadcast(bcast);
	}
}
