/*
 * Tests AudioService on its own, with a two-track asset playlist of one-second tones. setUp
 * registers a local broadcast receiver that records every state change and now-playing text in
 * order, so each test can compare the whole sequence the service announced. send delivers a start
 * command carrying a track index, then idles the main looper so preparation and the broadcasts it
 * triggers have finished before the assertions.
 */
package com.mivorio.dev809073.app926648;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.mivorio.dev809073.app926648.";

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Each entry is the STATE extra when present, else the now-playing text, in arrival order.
	 */
	private final List<String> states = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String state = intent.getStringExtra(P + "extra.STATE");
				states.add(state != null ? state : intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
			}
		}, filter);
		// The asset tracks: one second each, prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// MediaInfo(1000, 0): each track lasts 1000 ms and prepares at once.
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		// The screen's class name given here is what the notification test expects as the
		// component it reopens.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio492261.class.getName(), "Music");
		// Set by hand so the deferred-play test can tell the loaded playlist by it.
		expander.cacheKey = "Audio492261/playlist_926648_809073_492261";
		// Four parallel arrays with one entry per track: file names, titles, a blank entry and the
		// string "asset".
		playlist = expander.expand(new String[]{"tone1.wav", "tone2.wav"}, new String[]{"Tone in A", "Tone in C"},
				new String[]{"", ""}, new String[]{"asset", "asset"}).build();
		service = Robolectric.setupService(AudioService.class);
	}

	private void send(String action, int trackIndex) {
		service.onStartCommand(new Intent(action, null, context, AudioService.class).putExtra(P + "extra.TRACK_INDEX", trackIndex), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playStartsTheTrackOfItsIndex() {
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);
		// Trace: Preparing, then the now-playing text of track 1, then Playing once the zero-delay
		// preparation completes.
		assertEquals("[Preparing, Tone in C, Playing]", states.toString());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertEquals(1000, service.getDuration());
		// The playback notification reopens the playlist's screen.
		Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audio492261.class.getName(), open.getComponent().getClassName());
		assertEquals(true, open.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void repeatAllWrapsAtTheEndOfTheLastTrack() {
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);
		// 1100 ms passes the 1000 ms end of the second and last track, so ALL_TRACKS wraps to
		// index 0 and keeps playing.
		shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void deferredPlayLoadsItsPlaylistThroughTheManager() throws Exception {
		// Saved under the file name the manager's load intent below reads.
		new Playlist.PlaylistLoader(playlist).save(context, "Audio492261_playlist.json");
		Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", playlist.id)
				.putExtra(P + "extra.TITLE", "Tone in C")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
						Audio492261_PlaylistManager.createLoadIntent(context, "Audio492261_playlist.json"), 0));
		// The service has no playlist, so it fires the load intent; Robolectric only queues it,
		// and the manager is then run by hand.
		service.onStartCommand(play, 0, 1);
		Intent load = shadowOf(context).getNextStartedService();
		Robolectric.buildService(Audio492261_PlaylistManager.class, load).create().get().onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(playlist.cacheKey, service.getPlaylist().cacheKey);
		// The title is announced while the play waits for its playlist, then again as the loaded
		// track prepares and plays.
		assertEquals("[Tone in C, Preparing, Tone in C, Playing]", states.toString());
	}
}
