package com.mivorio.dev809073.app926648;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.IntentService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio492261 as a user meets it: the list from its arrays (the feed expanded by the stand-in
 * content server), playback through AudioService, the controls and the long-press entries.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio492261Test extends AudioScreenTest<Audio492261> {
	private static final String FILE = "http://localhost:18080/files/track1.mp3";

	public Audio492261Test() {
		super(Audio492261.class);
	}

	private AudioItem item(int index) {
		return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(index);
	}

	/** Points the live stream (row 2) at a server without a status page, answering after delayMillis. */
	private HttpServer streamWithoutStatusPage(long delayMillis) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		item(2).url = "http://localhost:" + server.getAddress().getPort() + "/live";
		return server;
	}

	@Test
	public void listShowsTracksWithFeedExpandedAndRefreshes() throws Exception {
		List<String> tracks = Arrays.asList("Tone in A", "Tone in C", "Live radio", "Track one", "Episode 1", "Episode 2");
		assertEquals(tracks, trackTitles());
		MenuItem refresh = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(tracks, trackTitles());
	}

	@Test
	public void listSurvivesRotationAndIsReloadedFromSavedFile() throws Exception {
		List<String> tracks = trackTitles();
		screen = controller.recreate().get();
		runServices();
		assertEquals(tracks, trackTitles());
		controller.pause().stop().destroy();
		runServices();
		// Marked, so the next start shows whether its list came from the saved file.
		Path saved = screen.getFileStreamPath("Audio492261_playlist.json").toPath();
		Files.write(saved, new String(Files.readAllBytes(saved), "UTF-8").replace("Tone in A", "Saved tone").getBytes("UTF-8"));
		controller = Robolectric.buildActivity(Audio492261.class).setup();
		screen = controller.get();
		runServices();
		tracks.set(0, "Saved tone");
		assertEquals(tracks, trackTitles());
	}

	@Test
	public void tappingATrackPlaysIt() throws Exception {
		list().findViewHolderForAdapterPosition(1).itemView.performClick();
		runServices();
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		assertEquals("Tone in C", player.getCurrentItem().title);
		assertEquals("Tone in C", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void controlsDriveThePlayer() throws Exception {
		list().findViewHolderForAdapterPosition(0).itemView.performClick();
		runServices();
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		click(R.id.next);
		assertEquals("Tone in C", player.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Tone in A", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		shadowOf(screen).clickMenuItem(R.id.stop);
		runServices();
		assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
	}

	@Test
	public void seekBarFollowsPlayerAndDragSeeks() throws Exception {
		list().findViewHolderForAdapterPosition(3).itemView.performClick();
		runServices();
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(60000, bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, player.getPosition());
		assertEquals("0:30", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void nextBeforePlaylistLoadedGivesError() {
		ActivityController<Audio492261> fresh = Robolectric.buildActivity(Audio492261.class).setup();
		fresh.get().findViewById(R.id.next).performClick();
		assertEquals("No playlist is loaded", ShadowToast.getTextOfLatestToast());
		fresh.pause().stop().destroy();
	}

	@Test
	public void shuffleAndRepeatAreToastedAndKept() throws Exception {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(Audio492261.class).setup();
		screen = controller.get();
		runServices();
		list().findViewHolderForAdapterPosition(0).itemView.performClick();
		runServices();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
	}

	@Test
	public void submenusSetShuffleAndRepeat() throws Exception {
		list().findViewHolderForAdapterPosition(0).itemView.performClick();
		runServices();
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
	}

	@Test
	public void shareSendsTheTrack() throws Exception {
		longPress(4, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Episode 1 http://localhost:18080/files/track2.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
		list().findViewHolderForAdapterPosition(4).itemView.performClick();
		runServices();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(sent.getStringExtra(Intent.EXTRA_TEXT), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsStreamStatus() throws Exception {
		longPress(2, "Track info");
		assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
				dialogText(R.id.shoutcast_text).getText().toString());
		assertEquals("Live radio\n\nSong Title", dialogText(R.id.title_text).getText().toString());
	}

	@Test
	public void rotationKeepsTrackInfo() throws Exception {
		longPress(2, "Track info");
		String status = dialogText(R.id.shoutcast_text).getText().toString();
		screen = controller.recreate().get();
		assertEquals(status, dialogText(R.id.shoutcast_text).getText().toString());
	}

	@Test
	public void trackInfoShowsAssetAndFileTags() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		DataSource source = DataSource.toDataSource(FILE);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		longPress(0, "Track info");
		assertEquals("Tone Maker", dialogText(R.id.artist_text).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		longPress(3, "Track info");
		assertEquals("Artist", dialogText(R.id.artist_text).getText().toString());
		assertEquals("Album 1999", dialogText(R.id.album_text).getText() + " " + dialogText(R.id.year_text).getText());
	}

	@Test
	public void cancellingProgressStopsLookup() throws Exception {
		HttpServer server = streamWithoutStatusPage(1000);
		try {
			longPress(2, "Track info");
			TrackInfoTask task = screen.pendingTask;
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(task.isCancelled());
			assertNull(screen.pendingTask);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void streamWithoutStatusPageFailsOnceAndIsNotAskedAgain() throws Exception {
		HttpServer server = streamWithoutStatusPage(0);
		try {
			longPress(2, "Track info");
			assertEquals("Live radio", dialogText(R.id.title_text).getText().toString());
			assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
			ShadowDialog.getLatestDialog().dismiss();
			longPress(2, "Track info");
			assertNull(screen.pendingTask);
		} finally {
			server.stop(0);
		}
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Live radio", dialogText(R.id.title_text).getText().toString());
	}

	@Test
	public void setAsSoundsMakesTrackTheDefault() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		longPress(0, "Set as ringtone");
		longPress(0, "Set as notification sound");
		longPress(1, "Set as alarm sound");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void setAsSoundAsksForWriteSettingsFirst() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		longPress(1, "Set as ringtone");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		runServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void setAsSoundRefusesStreamAndMissingStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		longPress(2, "Set as alarm sound");
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		longPress(0, "Set as notification sound");
		assertEquals("No external storage: the track can't be set as notification sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadMarksTheRowAndDeleteRemovesIt() throws Exception {
		longPress(3, "Download");
		File file = new File(cache.getCachedPath(FILE));
		assertTrue(file.exists());
		assertEquals("Downloaded", ((TextView) list().findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.row_state)).getText().toString());
		longPress(3, "Delete download");
		await(() -> !file.exists());
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		CountDownLatch started = new CountDownLatch(1), go = new CountDownLatch(1);
		// 3 MiB, held back after the headers until the cancel is delivered.
		HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		slow.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 3 << 20);
			started.countDown();
			try {
				go.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			exchange.getResponseBody().write(new byte[3 << 20]);
			exchange.close();
		});
		slow.start();
		String url = item(3).url = "http://localhost:" + slow.getAddress().getPort() + "/big.mp3";
		// One downloader gets both requests through onStartCommand, as the system delivers them.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
		cache.download(url);
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		assertTrue(started.await(5, TimeUnit.SECONDS));
		// Picked by hand: longPress would run the CANCEL as a new download, not hand it to the running downloader.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().findViewHolderForAdapterPosition(3).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals("Cancel download"))
				screen.onContextItemSelected(menu.getItem(i));
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		go.countDown();
		Field worker = IntentService.class.getDeclaredField("mServiceLooper");
		worker.setAccessible(true);
		shadowOf((Looper) worker.get(downloader.get())).idle();
		shadowOf(Looper.getMainLooper()).idle();
		downloader.destroy();
		slow.stop(0);
		assertFalse(new File(cache.getCachedPath(url)).exists());
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
	}

	@Test
	public void resetPositionSetsSavedPositionToZero() throws Exception {
		cache.setItemProgress(FILE, 5000);
		list().findViewHolderForAdapterPosition(3).itemView.performClick();
		runServices();
		player.seekTo(30000);
		longPress(3, "Reset position");
		assertTrue(player.getPosition() < 1000);
		assertEquals(0, cache.getItem(FILE).progress);
	}

	@Test
	public void downloadAndPlayPlaysTheTrack() throws Exception {
		longPress(3, "Download and play");
		assertTrue(cache.isCached(FILE));
		assertEquals("Track one", player.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
	}
}
