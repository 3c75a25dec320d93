package com.mivorio.dev809073.app926648;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
	public Audio492261Test() {
		super(Audio492261.class);
	}

	@Test
	public void listShowsTracksWithFeedExpanded() {
		assertEquals(Arrays.asList("Tone in A", "Tone in C", "Live radio", "Track one", "Episode 1", "Episode 2"), trackTitles());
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
	public void shareSendsTheTrack() throws Exception {
		longPress(4, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Episode 1 http://localhost:18080/files/track2.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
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
	public void trackInfoShowsFileTags() throws Exception {
		DataSource source = DataSource.toDataSource("http://localhost:18080/files/track1.mp3");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		longPress(3, "Track info");
		assertEquals("Artist", dialogText(R.id.artist_text).getText().toString());
		assertEquals("Album 1999", dialogText(R.id.album_text).getText() + " " + dialogText(R.id.year_text).getText());
	}

	@Test
	public void setAsNotificationSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		longPress(0, "Set as notification sound");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		longPress(2, "Set as alarm sound");
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadStoresTheFileAndDeleteRemovesIt() throws Exception {
		String url = "http://localhost:18080/files/track1.mp3";
		longPress(3, "Download");
		File file = new File(cache.getCachedPath(url));
		assertTrue(file.exists());
		longPress(3, "Delete download");
		await(() -> !file.exists());
	}

	@Test
	public void downloadAndPlayPlaysTheTrack() throws Exception {
		longPress(3, "Download and play");
		assertTrue(cache.isCached("http://localhost:18080/files/track1.mp3"));
		assertEquals("Track one", player.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
	}
}
