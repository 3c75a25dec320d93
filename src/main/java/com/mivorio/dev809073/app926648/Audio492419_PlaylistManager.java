/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, choosing the
 * work by the action string of each intent. Every step records a PlaylistStatus both in the status
 * field and in private shared preferences, so the static query methods can read progress from any
 * ContextWrapper without a service instance. A loaded or expanded playlist becomes the static
 * currentPlaylist, is handed to AudioService and is announced with a local broadcast. Failures
 * send an ERROR or PLAYLIST_NOT_LOADED broadcast carrying the status name. A CANCEL intent is
 * acted on in onStartCommand by flagging the running loader and expander.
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

public class Audio492419_PlaylistManager extends IntentService {
	
    private LocalBroadcastManager broadcastManager;
    
	/**
	 * Static, so it is shared by every instance and outlives a destroyed service in the same
	 * process; LOAD and EXPAND replace it, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the value last written to preferences; volatile because the worker thread writes it
	 * while onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent loader so onStartCommand and onDestroy, which run off the worker
	 * thread, can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;

	public Audio492419_PlaylistManager() {
		super("Audio492419_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted; a
	 * LOAD intent built without this extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(final Context ctx, final String fileName) {
		
		final Intent loadIntent = new Intent("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.action.LOAD", null, ctx, 
			Audio492419_PlaylistManager.class);
		
		loadIntent.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME", fileName);
		loadIntent.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return loadIntent;
	}
	
	/**
	 * Returns null on cancel, failure, stale data or an exception, leaving the reason in status;
	 * only a successful load sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader(); 
		
		if (loader != null) {
			
			try {
				
				// Taken before the load, so the age is measured from the start of the request
				// rather than from when reading finished.
				final long now = System.currentTimeMillis();

				loader.load(this, fileName);
									
				// A cancelled load returns null without changing the status, so it stays at what
				// the caller last set. A failed load returns null as ERROR_LOADING.
				if ((loader.isCancelled()) || (loader.hasFailed())) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					
					return playlist;
					
				}
				
				// check the max age of the file in milliseconds
				final long ageMillis = now - loader.timestamp;
				
				// Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms before
				// now, ageMillis exceeds the limit and the result is STALE; a timestamp later than
				// now gives a negative age and is also STALE.
				if ((maxAgeMillis > 0) && 
					((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
					
					setStatus(PlaylistStatus.STALE);
					
					return null;
					
				}
						
				// get the loaded data
				playlist = loader.createPlaylist(this);

				// Record that the loading has been completed
				setStatus(PlaylistStatus.FRESH);
				
				// Pass the playlist to the audio service
				AudioService.onPlaylistLoaded(playlist);

			}
			catch (FileNotFoundException e) {
				
				// This catch must come before the IOException one, since FileNotFoundException is
				// its subclass and would otherwise never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} 
			catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}

		}
		
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String fileName) {
		
		// A missing playlist or an empty name ends here as ERROR_SAVING with an error broadcast,
		// so callers such as the SAVE action need no checks of their own.
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			
			return;
			
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Replaces any loader left from a load; while status is SAVING, onDestroy leaves this
		// loader running.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			
			return;
			
		}
		try {
			
			loader.save(this, fileName);
			
			// Set before the broadcast so a receiver calling getStatus already sees SAVED.
			setStatus(PlaylistStatus.SAVED);
				
			final Intent saveBroadcast = new Intent();
			saveBroadcast.setAction("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.broadcast.PLAYLIST_SAVED");
			saveBroadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			saveBroadcast.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME", fileName);
				
			// Broadcast the message
			broadcastManager.sendBroadcast(saveBroadcast);
				
		} catch (IOException e) {
			
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;

		}
		
	}
	
    /**
     * Uses commit rather than apply, so the new status is on disk before the caller moves on or
     * broadcasts.
     */
    private void setStatus(final PlaylistStatus status) {
    	
		// Save locally
		this.status = status;
		
		// Save to preferences
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager", 
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
	
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				
				editor.putString("STATUS", status.name());
				
				editor.commit();
				
			}
			
		}
    	
    }
    
	/**
	 * Returns UNKNOWN when no status has ever been written; otherwise it maps the stored name back
	 * to the enum with valueOf.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctxWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get preferences
		final SharedPreferences prefs = ctxWrapper.getSharedPreferences(
			"com.mivorio.dev809073.app926648.Audio492419.PlaylistManager", Context.MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains("STATUS")) {

			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
				
		}
		
		return status;
		
	}
	
    /**
     * Reads the status field, so every caller sets the error status first; null file names or ids
     * are left out of the intent.
     */
    private void broadcastError(final String fileName, final String playlistId) {
    	
		// Create the broadcast message
		final Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.broadcast.ERROR");
		errorBroadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			errorBroadcast.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		// Broadcast the message
		broadcastManager.sendBroadcast(errorBroadcast);
    	
    }
    
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
		
	}

	/**
	 * Like the two checks below, this reads the persisted status, so it reports the last step
	 * written even when no service instance is running.
	 */
	static boolean isExpanding(final ContextWrapper ctxWrapper) {
		
		final PlaylistStatus mgrStatus = getStatus(ctxWrapper);
		
		return (mgrStatus == PlaylistStatus.EXPANDING);
  		
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctxWrapper) {
		
		final PlaylistStatus mgrStatus = getStatus(ctxWrapper);
		
		return ((mgrStatus == PlaylistStatus.LOADING) ||
				(mgrStatus == PlaylistStatus.EXPANDING));
  		
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctxWrapper) {
		
		final PlaylistStatus mgrStatus = getStatus(ctxWrapper);
		
		return ((mgrStatus == PlaylistStatus.SAVING) ||
				(mgrStatus == PlaylistStatus.EXPANDING));
  		
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		
		currentPlaylist = playlist;
		
	}

    @Override
    public void onCreate() {

    	// The broadcast manager obtained below must exist before any onHandleIntent call, since
    	// every branch may broadcast.
    	super.onCreate();
    	
        // Get the broadcast manager object
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    	
    }
    
	@Override
	public void onDestroy() {


		// A running save is not interrupted; any other pending load is stopped by switching its
		// loadMode to CANCELLED.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
		
			// If the loader is still pending or running, cancel it
			if (loader.isLoading() || loader.isSaving()) {
			
				loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				
			}
			
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			
			expander.cancel();
			
		}
		
		super.onDestroy();
		
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
				
		// IntentService can deliver a null intent when the process is restarted, so there is
		// nothing to do.
		if (intent == null) {
			
			return;
			
		}

		// This performs the background work requested

		final String action = intent.getAction();

		if ("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.action.LOAD".equals(action)) {

			// Persisted first so isLoadingOrExpanding is true for the whole load, including the
			// argument check below.
			setStatus(PlaylistStatus.LOADING);

			// Get the extras passed into the intent
			final String fileName = intent.getStringExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME");
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// passes 0.
			final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				DateUtils.DAY_IN_MILLIS);
			
			if ((fileName == null) || "".equals(fileName)) {

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
				
			}
			
			// Load the playlist
			final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
			
			// If this was cancelled or the loader or expander was cancelled, report it
			if (cancelled || ((loader != null) && loader.isCancelled()) ||
				((expander != null) && expander.isCancelled())) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;

			}
			
			// Otherwise, if the playlist was loaded
			if (playlist != null) {

				if (playlist != null) {
					
					// Create the broadcast message
					final Intent loadBroadcast = new Intent();
					loadBroadcast.setAction("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadBroadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so a receiver calling getCurrentPlaylist gets
					// the new playlist.
					currentPlaylist = playlist;
					loadBroadcast.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME", fileName);
					loadBroadcast.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

					// Broadcast the message
					broadcastManager.sendBroadcast(loadBroadcast);
					
				}
				
				return;
				
			}
			
			// Create the broadcast message
			final Intent loadBroadcast = new Intent();
			loadBroadcast.setAction("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			loadBroadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			// Holds whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
			// loader was cancelled.
			loadBroadcast.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.STATUS", status.name());
			loadBroadcast.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME", fileName);

			// Broadcast the message
			broadcastManager.sendBroadcast(loadBroadcast);
			
			return;
			
		}
		else if ("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.action.EXPAND".equals(action)) {
			
			// Persisted before the null check, so isExpanding is true until one of the exits below
			// sets a final status.
			setStatus(PlaylistStatus.EXPANDING);
			
			final Playlist playlist = currentPlaylist;
			
			// If there's no playlist to expand
			if (playlist == null) {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;

			}

			Playlist newPlaylist = null;
			
			// Get the extras passed into the intent
			final int filesId = intent.getIntExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesId = intent.getIntExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsId = intent.getIntExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesId = intent.getIntExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String destFile = intent.getStringExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME");
			// A null destFile passes the empty-string test; if SAVE_AFTER_EXPANDING is set,
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfter = (!"".equals(destFile)) && 
				intent.getBooleanExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			// Kept so the error broadcasts below name the playlist that was being expanded.
			final String oldId = playlist.id;

			if (cancelled) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;

			}
			else if (playlist != null) {

				final Resources res = getResources();
				
				if (res != null) {
    			
					// Create the expander
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					
					if (expander != null) {
						
		    			// Get the data from the resources
		    			final String[] expSrcNames = res.getStringArray(filesId);
		    			final String[] expTitles = res.getStringArray(titlesId);
		    			final String[] expDescriptions = res.getStringArray(descriptionsId);
		    			final String[] expTrackTypes = res.getStringArray(trackTypesId);

						// Copy the playlist's values to the expander
		    			expander.cacheKey = playlist.cacheKey;
		    			expander.author = playlist.author;
		    			expander.imageUrl = playlist.imageUrl;
		    			expander.description = playlist.description;
		    			expander.category = playlist.category;

		    			// Expand
						newPlaylist = expander.expand(expSrcNames, expTitles, expDescriptions, expTrackTypes).build();
		
					}

				}
    			
			}
			
			// If this was cancelled
			if ((expander != null) && expander.isCancelled()) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldId);
				return;

			}

			// If the expand didn't succeed
			if (newPlaylist == null) {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldId);
				return;
				
			}
			
			// Order matters: status, then AudioService, then currentPlaylist, then the broadcast,
			// so listeners see consistent state.
			setStatus(PlaylistStatus.EXPANDED);
				
			// Pass the expanded playlist to the audio service
			AudioService.onPlaylistExpanded(newPlaylist);
				
			if (newPlaylist != null) {
					
				// Create the broadcast message
				final Intent expandBroadcast = new Intent();
				expandBroadcast.setAction("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				expandBroadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				currentPlaylist = newPlaylist;
				expandBroadcast.putExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

				// Broadcast the message
				broadcastManager.sendBroadcast(expandBroadcast);
					
			}
				
			// Saving moves status on to SAVING and then SAVED or ERROR_SAVING, so EXPANDED is not
			// the final status in this case.
			if (saveAfter) {
					
				savePlaylist(newPlaylist, destFile);
					
			}
			
		}
		else if ("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.action.CANCEL".equals(action)) {

			// Cancelling is handled in onStartCommand
			
		}
		else if ("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.action.SAVE".equals(action)) {

			// Saves whatever playlist is current; with none loaded, savePlaylist ends as
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			final String fileName = intent.getStringExtra("com.mivorio.dev809073.app926648.PlaylistManager.extra.FILENAME");
			
			savePlaylist(currentPlaylist, fileName);

		}
		
	}

	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker, so CANCEL can reach
	 * the job in progress; super still queues the intent, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		
		if (intent == null) {
			
			return super.onStartCommand(intent, flags, startId);
			
		}

		final String action = intent.getAction();
		
		if ("com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.action.CANCEL".equals(action)) {
			
			// Checked by onHandleIntent after loadPlaylist returns and before an expansion starts.
			cancelled = true;
			
			// If there's a playlist being loaded
			if (loader != null) {

				loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				
			}

			if (expander != null) {
				
				expander.cancel();
				
			}
			
			// Stop the service
			stopSelf();

		}

		return super.onStartCommand(intent, flags, startId);

	}
	
	/**
	 * Shared prefix of the action and broadcast strings used above, so callers can build or match
	 * them.
	 */
	public static String getActionPrefix() {
		
		return "com.mivorio.dev809073.app926648.Audio492419.PlaylistManager.";
		
	}
	
}
