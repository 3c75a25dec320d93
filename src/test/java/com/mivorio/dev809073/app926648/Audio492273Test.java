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
 * Audio492273, the podcast screen, through its own playlist manager and track-info helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio492273Test extends AudioScreenTest<Audio492273> {
	public Audio492273Test() {
		super(Audio492273.class);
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
	public void trackInfoShowsFileTags() throws Exception {
		DataSource source = DataSource.toDataSource("http://localhost:18080/files/track1.mp3");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		longPress(4, "Track info");
		assertEquals("Artist 1999", dialogText(R.id.artist_text).getText() + " " + dialogText(R.id.year_text).getText());
		assertEquals(View.GONE, dialogText(R.id.album_text).getVisibility());
	}

	@Test
	public void refreshExpandsTheFeedAgain() throws Exception {
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertEquals(Audio492273_PlaylistManager.ACTION_EXPAND_PLAYLIST, shadowOf(app).peekNextStartedService().getAction());
		runServices();
		assertEquals(PlaylistStatus.SAVED, Audio492273_PlaylistManager.getStatus(screen));
		assertEquals(6, trackTitles().size());
	}

	@Test
	public void setAsSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		longPress(3, "Set as alarm sound");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		longPress(5, "Set as notification sound");
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadStoresTheFileAndDeleteRemovesIt() throws Exception {
		longPress(4, "Download");
		File file = new File(cache.getCachedPath("http://localhost:18080/files/track1.mp3"));
		assertTrue(file.exists());
		longPress(4, "Delete download");
		await(() -> !file.exists());
	}
}
