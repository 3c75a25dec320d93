/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, driven by
 * LOAD, EXPAND and SAVE intents. CANCEL is acted on in onStartCommand, which runs on the main
 * thread. Each step records a PlaylistStatus both in a field and under the "STATUS" key in private
 * shared preferences, so static helpers can read it from any context. Outcomes are announced
 * through local broadcasts. The loaded or expanded playlist is held in the static currentPlaylist,
 * which EXPAND and SAVE read. A LOAD or setCurrentPlaylist must therefore come first.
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

public class Audio492261_PlaylistManager extends IntentService
{
	/**
	 * This is static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio492261_PlaylistManager()
	{
		super("Audio492261_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.action.LOAD", null, context, Audio492261_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the age check in loadPlaylist. An intent lacking this extra
		// instead gets a one-day limit.
		intent.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		this.playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.playlistLoader != null)
		{
			PlaylistStatus errorStatus;
			try
			{
				// The time is taken before loading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, fileName);
				if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
				{
					long age = now - this.playlistLoader.timestamp;
					// With a one-day limit, a timestamp two days old gives STALE and null. A
					// timestamp in the future (negative age) is also treated as stale.
					if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				// A cancelled open returns null with the status left as the caller set it; a
				// failed one ends ERROR_LOADING.
				if (this.playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager", Context.MODE_PRIVATE);
		// The stored string must be a PlaylistStatus constant name, as setStatus writes it.
		if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
			return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return defaultStatus;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist or a null or empty file name skips saving and ends in ERROR_SAVING with
		// an error broadcast. An IOException during save ends the same way.
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
		{
			setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null)
				return;
			try
			{
				this.playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME", fileName);
				this.broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// The broadcast carries the current status field, so callers set the status before calling
		// this.
		intent.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null)
			intent.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// An in-flight load or save is cancelled only when the status is not SAVING.
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isLoading()) || (this.playlistLoader.isSaving())))
			this.playlistLoader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
			this.playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored before the extras are checked, so an empty file name passes
				// through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((fileName != null) && (!"".equals(fileName)))
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation by the service flag, the loader or the expander wins over any
					// load result and ends in CANCELLED_LOADING.
					if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME", fileName);
							loadedIntent.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcaster.sendBroadcast(loadedIntent);
							return;
						}
						// This is reached for a null result that was not cancelled. The status
						// sent is STALE, NOT_FOUND, ERROR_LOADING or whatever loadPlaylist left.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory("android.intent.category.DEFAULT");
						notLoadedIntent.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME", fileName);
						this.broadcaster.sendBroadcast(notLoadedIntent);
						return;
					}
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if ("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null)
				{
					String playlistId = sourcePlaylist.id;
					boolean saveAfterExpanding = false;
					// The four ids name parallel string-array resources passed to expand, and they
					// default to 0 when absent.
					int filesResId = intent.getIntExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME");
					// A null file name passes this check. savePlaylist then rejects it with
					// ERROR_SAVING.
					if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
						saveAfterExpanding = true;
					Playlist expandedPlaylist;
					// A CANCEL already received stops expansion before any resources are read.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						expandedPlaylist = null;
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (this.playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = this.playlistExpander;
								// The source playlist's metadata is copied onto the expander
								// before expand, so the built playlist carries it.
								expander.cacheKey = sourcePlaylist.cacheKey;
								expander.artist = sourcePlaylist.artist;
								expander.year = sourcePlaylist.year;
								expander.album = sourcePlaylist.album;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}
					// A cancel during expansion discards the result and skips saving.
					if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null)
					{
						// On success the status becomes EXPANDED, AudioService is notified,
						// currentPlaylist is replaced and a broadcast is sent. An optional save
						// then overwrites the status with SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcaster.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, fileName);
							return;
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// This is reached when no playlist is loaded, so the error broadcast carries
				// neither a file name nor a playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if ("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever currentPlaylist holds at the time, including null, which
				// savePlaylist turns into ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME"));
				return;
			}
			if ("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The cancelled flag is never cleared. Any later LOAD or EXPAND this instance still
		// handles ends as cancelled, while SAVE does not check it.
		if ((intent != null) && ("com.mivorio.dev809073.app926648.Audio492261.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			this.cancelled = true;
			if (this.playlistLoader != null)
				this.playlistLoader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			if (this.playlistExpander != null)
				this.playlistExpander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued through super and later reaches onHandleIntent, where
		// its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
