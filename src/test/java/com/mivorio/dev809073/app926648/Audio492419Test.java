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

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio492419 as a user meets it: the list from its arrays (the feed expanded from the stand-in
 * content server), playback through AudioService, the controls and the long-press entries.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio492419Test extends AudioScreenTest<Audio492419> {
	private static final String FILE = "http://localhost:18080/files/track1.mp3";

	public Audio492419Test() {
		super(Audio492419.class);
	}

	private View row(int index) {
		list().scrollToPosition(index);
		shadowOf(Looper.getMainLooper()).idle();
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private String title() {
		return text(screen.findViewById(R.id.music_controls), R.id.track_title);
	}

	private String info(int id) throws Exception {
		TextView text = dialogText(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	/** Points row 1 (a live stream) at a server without a status page, answering after delayMillis. */
	private HttpServer streamWithoutStatusPage(long delayMillis) throws Exception {
		HttpServer icecast = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		icecast.createContext("/", exchange -> {
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		icecast.start();
		((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(1)).url = "http://localhost:" + icecast.getAddress().getPort() + "/live";
		return icecast;
	}

	@Test
	public void listShowsTracksWithFeedExpandedAndRefreshes() throws Exception {
		List<String> tracks = Arrays.asList("Station one", "Station two", "Station jingle", "Hour chime", "Recorded show",
				"Episode 1", "Episode 2");
		assertEquals(tracks, trackTitles());
		MenuItem refresh = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(tracks, trackTitles());
	}

	@Test
	public void tappingTrackPlaysIt() throws Exception {
		row(4).performClick();
		runServices();
		assertTrue(player.isPlaying());
		assertEquals(FILE, player.getCurrentItem().url);
		assertEquals("Recorded show", title());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void controlsPauseAndChangeTrack() throws Exception {
		row(2).performClick();
		runServices();
		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		assertEquals("Hour chime", title());
		click(R.id.prev);
		assertEquals("Station jingle", title());
		assertTrue(player.isPlaying());
		shadowOf(screen).clickMenuItem(R.id.stop);
		runServices();
		assertTrue(player.isStopped());
	}

	@Test
	public void seekBarFollowsPlayerAndDragSeeks() throws Exception {
		row(4).performClick();
		runServices();
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(60000, bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, player.getPosition());
		assertEquals("0:30", text(screen.findViewById(R.id.music_controls), R.id.time_current));
	}

	@Test
	public void nextBeforePlaylistLoadedGivesError() {
		ActivityController<Audio492419> fresh = Robolectric.buildActivity(Audio492419.class).setup();
		fresh.get().findViewById(R.id.next).performClick();
		assertEquals("No playlist is loaded", ShadowToast.getTextOfLatestToast());
		fresh.pause().stop().destroy();
	}

	@Test
	public void shuffleAndRepeatShowToastAndAreKept() throws Exception {
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(Audio492419.class).setup();
		screen = controller.get();
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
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
	public void shareSendsTrackText() throws Exception {
		longPress(4, "Share");
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Recorded show " + FILE, share.getStringExtra(Intent.EXTRA_TEXT));
		row(4).performClick();
		runServices();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(share.getStringExtra(Intent.EXTRA_TEXT), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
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
		Path saved = screen.getFileStreamPath("Audio492419_playlist.json").toPath();
		Files.write(saved, new String(Files.readAllBytes(saved), "UTF-8").replace("Station one", "Saved station").getBytes("UTF-8"));
		controller = Robolectric.buildActivity(Audio492419.class).setup();
		screen = controller.get();
		runServices();
		tracks.set(0, "Saved station");
		assertEquals(tracks, trackTitles());
	}

	@Test
	public void trackInfoOfStreamShowsStatusPage() throws Exception {
		longPress(0, "Track info");
		assertEquals("Station one\n\nSong Title", info(R.id.title_text));
		assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
				info(R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfAssetAndFileShowsTags() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Chime Maker");
		ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shows");
		ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		longPress(3, "Track info");
		assertEquals("Chime Maker", info(R.id.artist_text));
		ShadowDialog.getLatestDialog().dismiss();
		longPress(4, "Track info");
		assertEquals("Recorded show", info(R.id.title_text));
		assertEquals("Shows 2001", info(R.id.album_text) + " " + info(R.id.year_text));
	}

	@Test
	public void cancellingProgressStopsLookup() throws Exception {
		HttpServer icecast = streamWithoutStatusPage(1000);
		try {
			longPress(1, "Track info");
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
			longPress(1, "Track info");
			assertEquals("Station two", info(R.id.title_text));
			assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
			ShadowDialog.getLatestDialog().dismiss();
			longPress(1, "Track info");
			assertNull(screen.infoTask);
		} finally {
			icecast.stop(0);
		}
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("Station two", info(R.id.title_text));
	}

	@Test
	public void rotationKeepsTrackInfo() throws Exception {
		longPress(0, "Track info");
		String status = info(R.id.shoutcast_text);
		screen = controller.recreate().get();
		assertEquals(status, info(R.id.shoutcast_text));
	}

	@Test
	public void setAsSoundsMakesTrackTheDefault() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		longPress(2, "Set as ringtone");
		longPress(2, "Set as notification sound");
		longPress(3, "Set as alarm sound");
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
		longPress(3, "Set as alarm sound");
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
	public void setAsSoundRefusesStreamAndMissingStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		longPress(0, "Set as alarm sound");
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		longPress(2, "Set as alarm sound");
		assertEquals("No external storage: the track can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadStoresFileAndMarksRow() throws Exception {
		longPress(4, "Download");
		assertTrue(new File(cache.getCachedPath(FILE)).length() > 0);
		assertEquals("Downloaded", text(row(4), R.id.row_state));
	}

	@Test
	public void downloadAndPlayPlaysDownloadedFile() throws Exception {
		longPress(4, "Download and play");
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
		assertEquals("Recorded show", title());
	}

	@Test
	public void deleteRemovesDownload() throws Exception {
		longPress(4, "Download");
		File file = new File(cache.getCachedPath(FILE));
		longPress(4, "Delete download");
		await(() -> !cache.isCached(FILE));
		assertFalse(file.exists());
	}

	@Test
	public void resetPositionSetsSavedPositionToZero() throws Exception {
		cache.setItemProgress(FILE, 5000);
		longPress(4, "Reset position");
		assertEquals(0, cache.getItem(FILE).progress);
	}
}
