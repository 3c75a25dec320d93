/*
 * Plays one Playlist at a time on a single MediaPlayer that is recreated for each new track and
 * released on stop, completion or error. Commands arrive as start intents. A PLAY for a playlist
 * the service does not hold is parked in pendingPlay until deliver hands over a playlist with that
 * id on the main thread. Every state change goes through setState, which broadcasts it, mirrors it
 * into the playlist and moves the service into or out of the foreground. Positions of remote files
 * are saved in the shared audio_cache.dat map and restored once the track is prepared.
 */
package com.mivorio.dev809073.app926648;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist handed over by setPlaylist with the framework MediaPlayer. Screens bind to it
 * and send it the command actions; it answers with local broadcasts. While playing it runs in the
 * foreground with a notification that reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Playing, Paused, Stopped, Preparing
	}

	private static final String ACTION_PLAY = "com.mivorio.dev809073.app926648.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.mivorio.dev809073.app926648.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.dev809073.app926648.audio.action.STOP";
	private static final String ACTION_PREV = "com.mivorio.dev809073.app926648.audio.action.PREV";
	private static final String ACTION_NEXT = "com.mivorio.dev809073.app926648.audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev809073.app926648.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev809073.app926648.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = "com.mivorio.dev809073.app926648.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev809073.app926648.extra.PLAYLIST_LOAD_INTENT";
	private static final String NOTIFICATION_CHANNEL = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running instance, for the static calls of the playlist managers. Read and written on the
	 * main thread only.
	 */
	private static AudioService instance;

	/**
	 * The track setAutoPlay(true) starts when nothing plays.
	 */
	public int startIndex;
	/**
	 * Null until setPlaylist or a delivered PLAY sets it; PREV, NEXT and plain PLAY are ignored
	 * until then.
	 */
	private Playlist playlist;
	/**
	 * The track play last chose; it is kept after release, so onError and savePosition can still
	 * use it.
	 */
	private AudioItem item;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private String title = "";
	private boolean streaming;
	/**
	 * A PLAY for a playlist the service does not hold yet; onPlaylistLoaded completes it.
	 */
	private Intent pendingPlay;
	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The chain of ticks ends once the state leaves Playing; setState posts it again on
			// the next Playing. Example: one POSITION_CHANGED per second while playing.
			if (isPlaying())
			{
				broadcastManager.sendBroadcast(new Intent("com.mivorio.dev809073.app926648.broadcast.POSITION_CHANGED")
						.putExtra("com.mivorio.dev809073.app926648.extra.SEEK_POSITION", player.getCurrentPosition()));
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Called by the playlist managers on their worker threads after a fresh load.
	 */
	static void onPlaylistLoaded(Playlist playlist)
	{
		deliver(playlist);
	}

	/**
	 * Called by the playlist managers on their worker threads after an expansion, with the expanded
	 * playlist.
	 */
	static void onPlaylistExpanded(Playlist playlist)
	{
		deliver(playlist);
	}

	/**
	 * Hands the playlist to a waiting PLAY of the same id, on the main thread. The PLAY waits on
	 * while the playlist lacks its track.
	 */
	private static void deliver(final Playlist loaded)
	{
		// A Handler is made per call because this static path runs on the managers' worker
		// threads; posting moves the reads of instance and pendingPlay onto the main thread, where
		// they are written.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;
				if (service != null && service.pendingPlay != null && loaded.id != null
						&& loaded.id.equals(service.pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID)))
				{
					int index = service.pendingPlay.getIntExtra(EXTRA_TRACK_INDEX, 0);
					// Example: a PLAY for index 12 and a first load of 10 tracks leave pendingPlay
					// set; an expansion to 20 tracks then plays index 12.
					if (loaded.isValidIndex(index))
					{
						// Cleared before play, so a second delivery with the same id does nothing.
						service.pendingPlay = null;
						service.setPlaylist(loaded);
						service.play(index);
					}
				}
			}
		});
	}

	/**
	 * The path of a bundled track: under the playlist's folder when it has one.
	 */
	static String assetPath(String folder, String url)
	{
		// Example: folder "rock" and url "a.mp3" give "rock/a.mp3"; a null or empty folder leaves
		// "a.mp3".
		return folder != null && !"".equals(folder) ? folder + "/" + url : url;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Cleared in onDestroy only while it still points at this instance.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// State still reads Playing or Paused here, so release saves the position before the
		// player goes.
		release();
		handler.removeCallbacks(positionUpdater);
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent is treated as an unknown action and only returns.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A PLAY with a different id reloads. A PLAY without an id, or with the held id, plays
			// from the held playlist and defaults to its current index.
			if (id != null && (playlist == null || !id.equals(playlist.id)))
				requestPlaylist(intent);
			else if (playlist != null)
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
		}
		else if (ACTION_PAUSE.equals(action))
		{
			// Ignored unless Playing, so a track that is still Preparing cannot be paused.
			if (isPlaying())
			{
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (ACTION_STOP.equals(action))
		{
			// release runs before the state becomes Stopped, so a Playing or Paused track's
			// position is saved.
			release();
			setState(PlaybackState.Stopped);
		}
		else if (ACTION_PREV.equals(action) && playlist != null)
		{
			// previous and advance move the playlist's index and report whether a track follows;
			// play then reads the new index.
			if (playlist.previous())
				play(playlist.getCurrentIndex());
		}
		else if (ACTION_NEXT.equals(action) && playlist != null)
		{
			if (playlist.advance(Playlist.AdvanceReason.MANUAL))
				play(playlist.getCurrentIndex());
		}
		// With START_NOT_STICKY the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Fires the PLAY's load intent and shows its title until the playlist arrives.
	 */
	private void requestPlaylist(Intent intent)
	{
		// Stored before send, so deliver can match the loaded playlist's id against it.
		pendingPlay = intent;
		if (intent.getStringExtra(EXTRA_TITLE) != null)
			setTitle(intent.getStringExtra(EXTRA_TITLE));
		try
		{
			((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
		}
		catch (PendingIntent.CanceledException e)
		{
			// Dropped, so a playlist arriving later cannot start this request.
			pendingPlay = null;
			sendError(getString(R.string.error_no_playlist));
		}
	}

	/**
	 * Resumes the paused track at index, or prepares that track and plays it once prepared.
	 */
	private void play(int index)
	{
		AudioItem next = playlist.getItem(index);
		// An invalid index does nothing and leaves the current track and state as they are.
		if (next == null)
			return;
		// Resuming needs Paused plus the same url and title; otherwise even the same track is
		// reopened at its saved position.
		if (isPaused() && next.isSameAs(item))
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// Releasing first saves the outgoing track's position while the state still shows it as
		// Playing or Paused.
		release();
		playlist.setCurrentIndex(index);
		item = next;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				AssetFileDescriptor fd = getAssets().openFd(assetPath(playlist.folder, item.url));
				// Offset and length are passed because a bundled file is read through an
				// AssetFileDescriptor that can cover a range of a larger file.
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
				streaming = false;
			}
			else
			{
				// A downloaded copy in the shared cache plays instead of the network source.
				AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
				// Example: with no registered cache, or with the URL not downloaded, item.url
				// streams; otherwise the local path from getPath plays.
				streaming = cache == null || !cache.isCached(item.url);
				player.setDataSource(streaming ? item.url : cache.getPath(item.url));
			}
			// Preparation is asynchronous: the state stays Preparing until onPrepared seeks and
			// starts.
			player.prepareAsync();
			setState(PlaybackState.Preparing);
			broadcastManager.sendBroadcast(new Intent("com.mivorio.dev809073.app926648.broadcast.TRACK_CHANGED"));
			setTitle(item.title);
		}
		catch (IOException e)
		{
			// A failed open takes the player-error path: release, Stopped and an error broadcast
			// that names the URL.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * Saves where a playing or paused track was left into its record in the shared cache.
	 */
	private void release()
	{
		if (player != null)
		{
			// Only a Playing or Paused track has its position saved; a Preparing player is
			// released without saving.
			if (hasTrack())
				savePosition(player.getCurrentPosition());
			player.release();
			player = null;
		}
	}

	/**
	 * Remote files keep their play position in the shared cache's records; live streams and
	 * bundled tracks keep none.
	 */
	private void savePosition(int position)
	{
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		// The cache is looked up when saving; if audio_cache.dat is not registered, the position
		// is not kept.
		if (cache != null && item.isDownloadable())
			cache.setProgress(item.url, position);
	}

	private int savedPosition()
	{
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		// Example: a remote file stopped at 90000 ms reopens at 90000; bundled tracks and streams
		// start at 0.
		return cache != null && item.isDownloadable() ? cache.getItem(item.url).progress : 0;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		broadcastManager.sendBroadcast(new Intent("com.mivorio.dev809073.app926648.broadcast.STATE_CHANGED")
				.putExtra("com.mivorio.dev809073.app926648.extra.STATE", newState.name())
				.putExtra("com.mivorio.dev809073.app926648.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
		if (newState == PlaybackState.Playing)
		{
			startForeground(NOTIFICATION_ID, buildNotification());
			// Removing the callback first keeps a single chain of ticks when Playing is set again,
			// as on resume.
			handler.removeCallbacks(positionUpdater);
			handler.post(positionUpdater);
		}
		else
		{
			// Paused keeps the notification and only leaves the foreground; Stopped removes the
			// notification as well.
			stopForeground(newState == PlaybackState.Stopped);
		}
	}

	private void setTitle(String text)
	{
		title = text != null ? text : "";
		broadcastManager.sendBroadcast(new Intent("com.mivorio.dev809073.app926648.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra("com.mivorio.dev809073.app926648.extra.NOW_PLAYING_TEXT", title));
	}

	private void sendError(String message)
	{
		broadcastManager.sendBroadcast(new Intent("com.mivorio.dev809073.app926648.broadcast.ERROR")
				.putExtra("com.mivorio.dev809073.app926648.extra.ERROR_MESSAGE", message));
	}

	private Notification buildNotification()
	{
		// Channels exist only from Android O on; creating the same channel again leaves the
		// existing one in place.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		// playlist.id serves as the activity class name, so the id must name an activity class in
		// this package.
		Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(title)
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.setOngoing(true)
				.build();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// The seek comes before start, so playback begins at the restored point; new tracks seek
		// to 0.
		mp.seekTo(savedPosition());
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * The playlist decides the next track by its repeat mode; at its end playback stops. A track
	 * played to its end starts over next time.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		release();
		// release has just saved the end position, and this overwrites it with 0.
		savePosition(0);
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
		{
			play(playlist.getCurrentIndex());
		}
		else
		{
			setState(PlaybackState.Stopped);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		release();
		setState(PlaybackState.Stopped);
		// item is the track play last set. Returning true marks the error handled, so MediaPlayer
		// does not also call onCompletion.
		sendError(getString(R.string.failed_to_open_url, item.url));
		return true;
	}

	public void setPlaylist(Playlist playlist)
	{
		// Swaps the playlist without touching the current player, state or pendingPlay.
		this.playlist = playlist;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public AudioItem getCurrentItem()
	{
		return item;
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public String getCurrentTitle()
	{
		return title;
	}

	/**
	 * In milliseconds; -1 when no track is prepared. getDuration likewise.
	 */
	public int getPosition()
	{
		// Guarded by state, so an unprepared or released player is never asked for its position.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public int getDuration()
	{
		return hasTrack() ? player.getDuration() : -1;
	}

	public boolean hasTrack()
	{
		return isPlaying() || isPaused();
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	/**
	 * True while the track comes from the network rather than from a bundled or downloaded file.
	 */
	public boolean isStreaming()
	{
		// False once the player is released, even though streaming keeps its last value.
		return player != null && streaming;
	}

	public boolean isPreparing()
	{
		return state == PlaybackState.Preparing;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public void setAutoPlay(boolean autoPlay)
	{
		// Does nothing while a track is Preparing, Playing or Paused, or before a playlist is set.
		if (autoPlay && isStopped() && playlist != null)
			play(startIndex);
	}

	public void seekTo(int position)
	{
		// A seek is dropped unless the state is Playing or Paused.
		if (hasTrack())
			player.seekTo(position);
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		// Without a playlist the defaults are SEQUENTIAL and OFF.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	/**
	 * These getters let screens build command intents without access to the private action
	 * constants.
	 */
	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPrevAction()
	{
		return ACTION_PREV;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}
}
