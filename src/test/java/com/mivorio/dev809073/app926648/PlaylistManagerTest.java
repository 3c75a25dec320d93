/*
 * Calls the playlist manager services' onHandleIntent directly under Robolectric, with intents
 * shaped the way the screens build them. Each result is judged in two ways: by the local
 * broadcasts the managers send, and by their static current playlist and status accessors. A test
 * must call listen before handling any intent, and must idle the main looper before comparing the
 * shared broadcasts list.
 */
package com.mivorio.dev809073.app926648;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers' SAVE/LOAD and EXPAND requests, as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys are this prefix plus a name such as FILENAME or FILES_RES_ID; the SAVE and EXPAND
	 * intents are assembled by hand with them, so the names must match the keys the managers read.
	 */
	private static final String EXTRA = "com.mivorio.dev809073.app926648.PlaylistManager.extra.";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Received broadcasts in arrival order, each cut down to its action's last segment, so
	 * toString reads like [PLAYLIST_SAVED, PLAYLIST_LOADED].
	 */
	private final List<String> broadcasts = new ArrayList<>();

	private void listen(String prefix, String... names) {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : names)
			filter.addAction(prefix + "broadcast." + name);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// An action ending in broadcast.PLAYLIST_SAVED is stored as PLAYLIST_SAVED, the
				// text after the last dot.
				broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	@Test
	public void savedPlaylistLoadsBack() {
		// The four parallel arrays give file, title, description and type per track, so this
		// playlist holds one bundled asset and one live stream entry.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.cacheKey = "Audio492261/playlist_926648_809073_492261";
		expander.id = Audio492261.class.getName();
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist saved = expander.expand(new String[] {"tone1.wav", "http://localhost:18080/stream"}, new String[] {"Tone", "Radio"},
				new String[] {"A tone", "A stream"}, new String[] {"asset", "stream"}).build();
		String prefix = Audio492261_PlaylistManager.getActionPrefix();
		listen(prefix, "PLAYLIST_SAVED", "PLAYLIST_LOADED", "ERROR");
		// create() runs the service's onCreate; the handler is then called directly, so each
		// request completes on the test thread before the next line runs.
		Audio492261_PlaylistManager manager = Robolectric.buildService(Audio492261_PlaylistManager.class).create().get();

		// saved is made current for SAVE to write, then cleared, so whatever LOAD leaves current
		// can only come from the file, as assertNotSame checks.
		Audio492261_PlaylistManager.setCurrentPlaylist(saved);
		manager.onHandleIntent(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "Audio492261_playlist.json"));
		Audio492261_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(Audio492261_PlaylistManager.createLoadIntent(context, "Audio492261_playlist.json"));
		// Local broadcasts are delivered through the main looper, so the receiver sees them only
		// once the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED]", broadcasts.toString());
		Playlist loaded = Audio492261_PlaylistManager.getCurrentPlaylist();
		assertNotSame(saved, loaded);
		assertTrue(loaded.isSameAs(saved));
		assertEquals("Audio492261 ALL_TRACKS 2", loaded.folder + " " + loaded.repeatMode + " " + loaded.size());
		assertEquals(0, loaded.indexOf(saved.getItem(0)));
		assertTrue(loaded.getItem(0).isAsset());
		assertTrue(loaded.getItem(1).source.isLiveStream());
	}

	@Test
	public void unreadablePlaylistFileIsALoadingError() throws Exception {
		// Mode 0 is MODE_PRIVATE; the unparsable text lands in the app's own files, which the load
		// intents name by file name alone.
		try (OutputStream out = context.openFileOutput("bad.json", 0)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		// All four managers read the same file; each status is read back from the application
		// context after the service calls have returned.
		Robolectric.buildService(Audio492261_PlaylistManager.class).create().get().onHandleIntent(Audio492261_PlaylistManager.createLoadIntent(context, "bad.json"));
		Robolectric.buildService(Audio492273_PlaylistManager.class).create().get().onHandleIntent(Audio492273_PlaylistManager.createLoadIntent(context, "bad.json"));
		Robolectric.buildService(Audio492419_PlaylistManager.class).create().get().onHandleIntent(Audio492419_PlaylistManager.createLoadIntent(context, "bad.json"));
		Robolectric.buildService(Audio492420_PlaylistManager.class).create().get().onHandleIntent(Audio492420_PlaylistManager.createLoadIntent(context, "bad.json"));
		ContextWrapper app = RuntimeEnvironment.getApplication();
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio492261_PlaylistManager.getStatus(app));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio492273_PlaylistManager.getStatus(app));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio492419_PlaylistManager.getStatus(app));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio492420_PlaylistManager.readStatus(app));
	}

	@Test
	public void feedIsExpandedIntoTracks() throws Exception {
		// An empty AUTOMATIC playlist is made current; expansion must keep its identity, which
		// isSameAs checks below.
		Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(context);
		placeholder.cacheKey = "Audio492273/playlist_926648_809073_492273";
		placeholder.creationMode = Playlist.CreationMode.AUTOMATIC;
		placeholder.id = "com.mivorio.dev809073.app926648.Audio492273";
		Playlist source = placeholder.build();
		Audio492273_PlaylistManager.setCurrentPlaylist(source);
		listen(Audio492273_PlaylistManager.getActionPrefix(), "PLAYLIST_EXPANDED", "ERROR");
		Audio492273_PlaylistManager manager = Robolectric.buildService(Audio492273_PlaylistManager.class).create().get();

		// The server is up only for the handler call, where the feed is fetched; stopping it in
		// finally frees port 18080 even when the call throws.
		ContentServer server = new ContentServer(18080);
		server.start();
		try {
			manager.onHandleIntent(new Intent(Audio492273_PlaylistManager.ACTION_EXPAND_PLAYLIST)
					.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio492273_track_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio492273_track_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio492273_track_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio492273_track_types));
		} finally {
			server.stop();
		}
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[PLAYLIST_EXPANDED]", broadcasts.toString());
		Playlist expanded = Audio492273_PlaylistManager.getCurrentPlaylist();
		assertTrue(expanded.isSameAs(source));
		assertEquals("Example podcast, Example Author, Music, Audio492273", expanded.title + ", " + expanded.author + ", "
				+ expanded.category + ", " + expanded.folder);
		// The feed's two episodes take its place, before the other four entries.
		assertEquals(6, expanded.size());
		// Index 1 is the feed's second item, whose enclosure URL points at the server's port and
		// which is marked for download.
		assertEquals("Episode 2", expanded.getItem(1).title);
		assertEquals("http://localhost:18080/files/track3.mp3", expanded.getUri(1));
		assertTrue(expanded.getItem(1).isDownloadable());
	}
}
