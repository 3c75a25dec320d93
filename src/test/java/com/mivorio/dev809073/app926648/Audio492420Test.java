package com.mivorio.dev809073.app926648;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio492420 as a user meets it: its list (the feed expanded from the stand-in content server),
 * playback through AudioService, the mode buttons, sharing, track info, sounds and downloads.
 * Services run when the app starts them; bound services answer with their own binders.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio492420Test {
	private static final String REMOTE = "http://localhost:18080/files/track1.mp3";
	private static final ContentServer server = new ContentServer(18080);
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService audio;
	private AudioCacheService cache;
	private ActivityController<Audio492420> controller;
	private Audio492420 screen;

	@BeforeClass
	public static void startServer() throws Exception {
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Lookups, deletes and cache checks finish before the test goes on.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AudioCacheService.registerMap("audio_cache.dat", null);
		audio = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.mivorio.dev809073.app926648.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audio.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.mivorio.dev809073.app926648.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		open();
	}

	/** Ends the screen and the services, whose receivers outlive the test otherwise. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		audio.onDestroy();
		cache.onDestroy();
	}

	/** Opens the screen and lets the playlist manager load the list, or expand it when nothing is saved. */
	private void open() throws Exception {
		controller = Robolectric.buildActivity(Audio492420.class).setup();
		screen = controller.get();
		runServices();
	}

	/** Runs what the app started, as the system would, until nothing is left. */
	@SuppressWarnings("unchecked")
	private void runServices() throws Exception {
		idle();
		for (Intent request; (request = shadowOf(app).getNextStartedService()) != null; idle()) {
			Class<?> type = Class.forName(request.getComponent().getClassName());
			if (type == AudioService.class)
				audio.onStartCommand(request, 0, 1);
			else if (type == AudioCacheService.class)
				cache.onStartCommand(request, 0, 1);
			else {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(Robolectric.buildService((Class<IntentService>) type, request).create().get(), request);
			}
		}
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int index) {
		screen.trackList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		screen.trackList.layout(0, 0, 480, 2000);
		return screen.trackList.findViewHolderForAdapterPosition(index).itemView;
	}

	private String rowTitle(int index) {
		return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		runServices();
	}

	/** Long-presses a row and picks the entry with that title from its context menu. */
	private void longPress(int index, int title) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
				screen.onContextItemSelected(menu.getItem(i));
				runServices();
				return;
			}
		throw new AssertionError("no entry " + screen.getString(title) + " for row " + index);
	}

	private String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsTracksWithTheFeedExpanded() throws Exception {
		assertEquals(6, screen.trackList.getAdapter().getItemCount());
		assertEquals("Square song", rowTitle(0));
		assertEquals("Episode 1", rowTitle(3));
		assertEquals("Album radio", rowTitle(5));
	}

	@Test
	public void theListIsReloadedFromItsSavedFileOnTheNextStart() throws Exception {
		controller.pause().stop().destroy();
		// Without the server the feed could not be expanded again.
		server.stop();
		try {
			open();
		} finally {
			server.start();
		}
		assertEquals("Episode 2", rowTitle(4));
	}

	@Test
	public void tappingATrackPlaysItThroughAudioService() throws Exception {
		row(2).performClick();
		runServices();
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
		assertEquals(REMOTE, audio.getCurrentItem().url);
		assertEquals("Remote song", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void controlsPauseResumeAndStep() throws Exception {
		row(0).performClick();
		runServices();
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
		click(R.id.next);
		assertEquals("Triangle song", audio.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Square song", audio.getCurrentItem().title);
	}

	@Test
	public void nextWithoutAPlaylistSaysSo() throws Exception {
		controller = Robolectric.buildActivity(Audio492420.class).setup();
		screen = controller.get();
		screen.findViewById(R.id.next).performClick();
		assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shuffleAndRepeatToastAndAreKept() throws Exception {
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		open();
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTrackText() throws Exception {
		longPress(2, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Remote song " + REMOTE), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoOfTheStreamShowsItsStatus() throws Exception {
		longPress(5, R.string.audio_context_menu_track_info);
		assertTrue(dialogText(R.id.title_text).endsWith("Song Title"));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Waves");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		longPress(0, R.string.audio_context_menu_track_info);
		assertEquals("Square song", dialogText(R.id.title_text));
		assertEquals("The Waves", dialogText(R.id.artist_text));
		assertEquals("2001", dialogText(R.id.year_text));
	}

	@Test
	public void setAsRingtoneMakesTheTrackTheDefault() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		longPress(0, R.string.audio_context_menu_ringtone);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void liveStreamCannotBeARingtone() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		longPress(5, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadStoresTheTrackAndOffersItsDeletion() throws Exception {
		longPress(2, R.string.cache_menu_download);
		assertTrue(cache.isCached(REMOTE));
		longPress(2, R.string.cache_menu_delete_download);
		assertEquals(false, cache.isCached(REMOTE));
	}

	@Test
	public void downloadAndPlayPlaysTheDownload() throws Exception {
		longPress(2, R.string.cache_menu_download_and_play);
		assertTrue(cache.isCached(REMOTE));
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
		assertEquals("Remote song", audio.getCurrentItem().title);
		assertEquals(false, audio.isStreaming());
	}
}
