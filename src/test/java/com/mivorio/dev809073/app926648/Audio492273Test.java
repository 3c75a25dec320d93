package com.mivorio.dev809073.app926648;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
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

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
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
 * Audio492273, the podcast screen, through its own playlist manager and track-info helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio492273Test extends AudioScreenTest<Audio492273> {
	private static final String FILE = "http://localhost:18080/files/track1.mp3";
	/** Set by a test whose download runs on the downloader's own thread. */
	private ServiceController<FileDownloader> downloader;

	public Audio492273Test() {
		super(Audio492273.class);
	}

	/** A request for that downloader goes to its onStartCommand, as the system delivers it. */
	@Override
	void runServices() throws Exception {
		Intent request = shadowOf(app).peekNextStartedService();
		if (downloader != null && request != null && request.getComponent().getClassName().equals(FileDownloader.class.getName()))
			downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		super.runServices();
	}

	private AudioItem item(int index) {
		return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(index);
	}

	/** A server on a free loopback port; row's item is pointed at path on it. */
	private HttpServer serveRow(int row, String path, HttpHandler handler) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", handler);
		server.start();
		item(row).url = "http://localhost:" + server.getAddress().getPort() + path;
		return server;
	}

	/** Points the live stream (row 5) at a server without a status page, answering after delayMillis. */
	private HttpServer streamWithoutStatusPage(long delayMillis) throws Exception {
		return serveRow(5, "/live", exchange -> {
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
	}

	@Test
	public void startShowsTheFeedAndPlaysATappedTrack() throws Exception {
		assertEquals("Podcasts", screen.getTitle().toString());
		assertEquals(Arrays.asList("Episode 1", "Episode 2", "Intro", "Outro", "Bonus episode", "Podcast live"), trackTitles());
		list().findViewHolderForAdapterPosition(2).itemView.performClick();
		runServices();
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		assertEquals("Intro", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void controlsDriveThePlayer() throws Exception {
		list().findViewHolderForAdapterPosition(2).itemView.performClick();
		runServices();
		click(R.id.pause);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		click(R.id.next);
		assertEquals("Outro", player.getCurrentItem().title);
		click(R.id.prev);
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		assertEquals("Intro", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		shadowOf(screen).clickMenuItem(R.id.stop);
		runServices();
		assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
	}

	@Test
	public void shuffleAndRepeatAreToastedAndKept() throws Exception {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(Audio492273.class).setup();
		screen = controller.get();
		runServices();
		list().findViewHolderForAdapterPosition(2).itemView.performClick();
		runServices();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
	}

	@Test
	public void shareSendsTheTrack() throws Exception {
		longPress(4, "Share");
		assertEquals("Listening to Bonus episode http://localhost:18080/files/track1.mp3",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		list().findViewHolderForAdapterPosition(4).itemView.performClick();
		runServices();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Bonus episode " + FILE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsStreamStatusAndKeepsItOnRotation() throws Exception {
		longPress(5, "Track info");
		assertEquals("Podcast live\n\nSong Title", dialogText(R.id.title_text).getText().toString());
		String status = dialogText(R.id.shoutcast_text).getText().toString();
		assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps", status);
		screen = controller.recreate().get();
		assertEquals(status, dialogText(R.id.shoutcast_text).getText().toString());
	}

	@Test
	public void trackInfoShowsAssetAndFileTags() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		longPress(2, "Track info");
		assertEquals("Tones", dialogText(R.id.album_text).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		DataSource source = DataSource.toDataSource("http://localhost:18080/files/track1.mp3");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		longPress(4, "Track info");
		assertEquals("Artist 1999", dialogText(R.id.artist_text).getText() + " " + dialogText(R.id.year_text).getText());
		assertEquals(View.GONE, dialogText(R.id.album_text).getVisibility());
	}

	@Test
	public void refreshExpandsTheFeedAgain() throws Exception {
		MenuItem refresh = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		assertEquals(Audio492273_PlaylistManager.ACTION_EXPAND_PLAYLIST, shadowOf(app).peekNextStartedService().getAction());
		runServices();
		assertEquals(PlaylistStatus.SAVED, Audio492273_PlaylistManager.getStatus(screen));
		assertEquals(6, trackTitles().size());
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void setAsSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		longPress(3, "Set as alarm sound");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		longPress(2, "Set as ringtone");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		longPress(5, "Set as notification sound");
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		longPress(2, "Set as notification sound");
		assertEquals("No external storage: the track can't be set as notification sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadStoresTheFileAndDeleteRemovesIt() throws Exception {
		longPress(4, "Download");
		File file = new File(cache.getCachedPath("http://localhost:18080/files/track1.mp3"));
		assertTrue(file.exists());
		assertEquals("Downloaded", ((TextView) list().findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.row_state)).getText().toString());
		longPress(4, "Delete download");
		await(() -> !file.exists());
	}

	@Test
	public void seekBarFollowsThePlayerAndDragSeeks() throws Exception {
		list().findViewHolderForAdapterPosition(4).itemView.performClick();
		runServices();
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(60000, bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, player.getPosition());
		assertEquals("0:30", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void nextBeforeAPlaylistIsLoadedSaysSo() {
		ActivityController<Audio492273> fresh = Robolectric.buildActivity(Audio492273.class).setup();
		fresh.get().findViewById(R.id.next).performClick();
		assertEquals("No playlist is loaded", ShadowToast.getTextOfLatestToast());
		fresh.pause().stop().destroy();
	}

	@Test
	public void submenusSetShuffleAndRepeat() throws Exception {
		list().findViewHolderForAdapterPosition(2).itemView.performClick();
		runServices();
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
	}

	@Test
	public void listSurvivesRotationAndIsReloadedFromItsSavedFile() throws Exception {
		List<String> tracks = trackTitles();
		screen = controller.recreate().get();
		runServices();
		assertEquals(tracks, trackTitles());
		controller.pause().stop().destroy();
		runServices();
		// Marked, so the next start shows whether its list came from the saved file.
		Path saved = screen.getFileStreamPath("Audio492273_playlist.json").toPath();
		Files.write(saved, new String(Files.readAllBytes(saved), "UTF-8").replace("Bonus episode", "Saved episode").getBytes("UTF-8"));
		controller = Robolectric.buildActivity(Audio492273.class).setup();
		screen = controller.get();
		runServices();
		tracks.set(4, "Saved episode");
		assertEquals(tracks, trackTitles());
	}

	@Test
	public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
		HttpServer icecast = streamWithoutStatusPage(1000);
		try {
			longPress(5, "Track info");
			TrackInfoTask task = screen.pendingTask;
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(task.isCancelled());
			assertNull(screen.pendingTask);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			icecast.stop(0);
		}
	}

	@Test
	public void streamWithoutStatusPageFailsOnceAndIsNotAskedAgain() throws Exception {
		HttpServer icecast = streamWithoutStatusPage(0);
		try {
			longPress(5, "Track info");
			assertEquals("Podcast live", dialogText(R.id.title_text).getText().toString());
			assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
			ShadowDialog.getLatestDialog().dismiss();
			longPress(5, "Track info");
			assertNull(screen.pendingTask);
		} finally {
			icecast.stop(0);
		}
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Podcast live", dialogText(R.id.title_text).getText().toString());
	}

	@Test
	public void setAsSoundAsksForWriteSettingsFirst() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		longPress(2, "Set as notification sound");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		runServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void downloadAndPlayPlaysTheDownload() throws Exception {
		longPress(4, "Download and play");
		assertTrue(cache.isCached(FILE));
		assertEquals("Bonus episode", player.getCurrentItem().title);
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		CountDownLatch started = new CountDownLatch(1), go = new CountDownLatch(1);
		// 3 MiB, held back after the headers until the cancel is delivered.
		HttpServer slow = serveRow(4, "/big.mp3", exchange -> {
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
		String url = item(4).url;
		downloader = Robolectric.buildService(FileDownloader.class).create();
		try {
			// Started as the screen's Download does, but run on the downloader's thread.
			cache.download(url);
			runServices();
			assertTrue(started.await(5, TimeUnit.SECONDS));
			longPress(4, "Cancel download");
			go.countDown();
			await(() -> cache.getItem(url).state == CacheItem.CacheState.CANCELLED);
		} finally {
			downloader.destroy();
			slow.stop(0);
		}
		assertFalse(new File(cache.getCachedPath(url)).exists());
	}

	@Test
	public void resetPositionSetsTheSavedPositionToZero() throws Exception {
		cache.setItemProgress(FILE, 5000);
		longPress(4, "Reset position");
		assertEquals(0, cache.getItem(FILE).progress);
	}
}
