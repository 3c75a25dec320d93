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
 * Audio492420 as a user meets it: its list (the feed expanded from the stand-in content server),
 * playback through AudioService, the mode buttons, sharing, track info, sounds and downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio492420Test extends AudioScreenTest<Audio492420> {
	private static final String REMOTE = "http://localhost:18080/files/track1.mp3";
	/** A downloader kept running, as the system keeps one, so that a cancel reaches its download. */
	private ServiceController<FileDownloader> downloader;

	public Audio492420Test() {
		super(Audio492420.class);
	}

	@Override
	void runServices() throws Exception {
		Intent next;
		while (downloader != null && (next = shadowOf(app).peekNextStartedService()) != null
				&& next.getComponent().getClassName().equals(FileDownloader.class.getName()))
			downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		super.runServices();
	}

	private View row(int index) {
		list().scrollToPosition(index);
		shadowOf(Looper.getMainLooper()).idle();
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	private AudioItem item(int index) {
		return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(index);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private String info(int id) throws Exception {
		TextView text = dialogText(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	/** A server on a free loopback port answering every request with handler. */
	private HttpServer server(HttpHandler handler) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	/** Points row 5 (the live stream) at a server without a status page, answering after delayMillis. */
	private HttpServer streamWithoutStatusPage(long delayMillis) throws Exception {
		HttpServer icecast = server(exchange -> {
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		item(5).url = "http://localhost:" + icecast.getAddress().getPort() + "/live";
		return icecast;
	}

	@Test
	public void listShowsTracksWithTheFeedExpandedAndRefreshes() throws Exception {
		List<String> tracks = Arrays.asList("Square song", "Triangle song", "Remote song", "Episode 1", "Episode 2", "Album radio");
		assertEquals(tracks, trackTitles());
		MenuItem refresh = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(tracks, trackTitles());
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
		Path saved = screen.getFileStreamPath("Audio492420_playlist.json").toPath();
		Files.write(saved, new String(Files.readAllBytes(saved), "UTF-8").replace("Square song", "Saved song").getBytes("UTF-8"));
		controller = Robolectric.buildActivity(Audio492420.class).setup();
		screen = controller.get();
		runServices();
		tracks.set(0, "Saved song");
		assertEquals(tracks, trackTitles());
	}

	@Test
	public void tappingATrackPlaysItThroughAudioService() throws Exception {
		row(2).performClick();
		runServices();
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		assertEquals(REMOTE, player.getCurrentItem().url);
		assertEquals("Remote song", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void controlsPauseResumeStepAndStop() throws Exception {
		row(0).performClick();
		runServices();
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		click(R.id.next);
		assertEquals("Triangle song", player.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Square song", player.getCurrentItem().title);
		shadowOf(screen).clickMenuItem(R.id.stop);
		runServices();
		assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
	}

	@Test
	public void seekBarFollowsThePlayerAndDragSeeks() throws Exception {
		row(2).performClick();
		runServices();
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(60000, bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, player.getPosition());
		assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void nextWithoutAPlaylistSaysSo() {
		ActivityController<Audio492420> fresh = Robolectric.buildActivity(Audio492420.class).setup();
		fresh.get().findViewById(R.id.next).performClick();
		assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
		fresh.pause().stop().destroy();
	}

	@Test
	public void shuffleAndRepeatToastAndAreKept() throws Exception {
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(Audio492420.class).setup();
		screen = controller.get();
		runServices();
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void submenusSetShuffleAndRepeat() throws Exception {
		row(0).performClick();
		runServices();
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
	}

	@Test
	public void shareSendsTheTrackText() throws Exception {
		longPress(2, "Share");
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Remote song " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
		row(2).performClick();
		runServices();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(share.getStringExtra(Intent.EXTRA_TEXT), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoOfTheStreamShowsItsStatus() throws Exception {
		longPress(5, "Track info");
		assertEquals("Album radio\n\nSong Title", info(R.id.title_text));
		assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
				info(R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfAnAssetAndAFileShowsTheirTags() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Waves");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remotes");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		longPress(0, "Track info");
		assertEquals("Square song", info(R.id.title_text));
		assertEquals("The Waves", info(R.id.artist_text));
		ShadowDialog.getLatestDialog().dismiss();
		longPress(2, "Track info");
		assertEquals("Remote song", info(R.id.title_text));
		assertEquals("Remotes 2001", info(R.id.album_text) + " " + info(R.id.year_text));
	}

	@Test
	public void cancellingTheProgressStopsTheLookup() throws Exception {
		HttpServer icecast = streamWithoutStatusPage(1000);
		try {
			longPress(5, "Track info");
			TrackInfoTask task = screen.infoTask;
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(task.isCancelled());
			assertNull(screen.infoTask);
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
			await(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
			longPress(5, "Track info");
			assertNull(screen.infoTask);
		} finally {
			icecast.stop(0);
		}
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Album radio", info(R.id.title_text));
	}

	@Test
	public void rotationKeepsTrackInfo() throws Exception {
		longPress(5, "Track info");
		String status = info(R.id.shoutcast_text);
		screen = controller.recreate().get();
		assertEquals(status, info(R.id.shoutcast_text));
	}

	@Test
	public void setAsSoundsMakesTheTrackTheDefault() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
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
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		longPress(1, "Set as alarm sound");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		runServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void setAsSoundRefusesTheStreamAndMissingStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		longPress(5, "Set as alarm sound");
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		longPress(0, "Set as alarm sound");
		assertEquals("No external storage: the track can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadMarksTheRowAndDeleteRemovesTheFile() throws Exception {
		longPress(2, "Download");
		File file = new File(cache.getCachedPath(REMOTE));
		assertTrue(file.length() > 0);
		assertEquals("Downloaded", text(row(2), R.id.row_state));
		longPress(2, "Delete download");
		await(() -> !cache.isCached(REMOTE));
		assertFalse(file.exists());
	}

	@Test
	public void downloadAndPlayPlaysTheDownload() throws Exception {
		longPress(2, "Download and play");
		assertTrue(cache.isCached(REMOTE));
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		assertEquals("Remote song", player.getCurrentItem().title);
		assertFalse(player.isStreaming());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		CountDownLatch started = new CountDownLatch(1), go = new CountDownLatch(1);
		// 3 MiB, held back after the headers until the cancel is delivered.
		HttpServer slow = server(exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 3 << 20);
			started.countDown();
			try {
				go.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.getResponseBody().write(new byte[3 << 20]);
			exchange.close();
		});
		String url = "http://localhost:" + slow.getAddress().getPort() + "/big.mp3";
		item(2).url = url;
		downloader = Robolectric.buildService(FileDownloader.class).create();
		try {
			longPress(2, "Download");
			assertTrue(started.await(5, TimeUnit.SECONDS));
			longPress(2, "Cancel download");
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
		cache.setItemProgress(REMOTE, 5000);
		longPress(2, "Reset position");
		assertEquals(0, cache.getItem(REMOTE).progress);
	}
}
