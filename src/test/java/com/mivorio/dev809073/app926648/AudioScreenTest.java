/*
 * Drives a playlist screen end to end under Robolectric, with the app's services and the local
 * content server in place. setUp starts the server, makes every media source report a 60-second
 * track, creates AudioService and AudioCacheService, and registers their binders so the screen's
 * bindService calls reach these same instances before the screen is built. Robolectric only queues
 * the service intents the screen sends, so runServices drains that queue by hand, handing each
 * intent to the matching live service, and tests call it after every user action. Subclasses
 * supply the screen class, the adapter positions of its asset, stream and file rows, the expected
 * titles and infoTask; helpers such as play, longPress and await turn taps, context menu picks and
 * waits for background threads into single calls.
 */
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
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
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
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs an audio screen as the app joins it: the stand-in content server, AudioService and
 * AudioCacheService bound, the service requests the screen sends carried out as the system would.
 * Each job is tested here, on every screen, through the rows of its asset, live stream and remote file.
 */
@SuppressWarnings("unchecked")
public abstract class AudioScreenTest<T extends MivorioActivity> {
	/**
	 * The remote file's URL as ContentServer serves it; its port must match the one the server
	 * below is built with, and tests compare player, cache and share text against it.
	 */
	static final String FILE = "http://localhost:18080/files/track1.mp3";
	private final Class<T> screenClass;
	/** The screen's first asset row (the next row is an asset too), its live stream and its remote file (FILE). */
	private final int asset, stream, file;
	/** The titles the screen lists, the feed expanded. */
	private final List<String> tracks;
	/**
	 * A fixed port, so only one such server can run at a time; tearDown stops it to free the port
	 * for the next test.
	 */
	private final ContentServer server = new ContentServer(18080);
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The one instance of each service: the bindings and runServices both hand out these objects,
	 * so assertions on them see everything the screen asked for.
	 */
	AudioService player;
	AudioCacheService cache;
	/**
	 * Replaced whenever a test rebuilds the screen; tearDown destroys whichever controller is
	 * current.
	 */
	ActivityController<T> controller;
	T screen;
	/** A downloader kept running, as the system keeps one, so that a cancel reaches its download. */
	private ServiceController<FileDownloader> downloader;

	/**
	 * The indexes are adapter positions in the expanded list, and asset + 1 must also be a valid
	 * asset row since several tests play or set it. Arrays.asList gives a fixed-size view of the
	 * varargs array, which the tests only read.
	 */
	AudioScreenTest(Class<T> screenClass, int asset, int stream, int file, String... tracks) {
		this.screenClass = screenClass;
		this.asset = asset;
		this.stream = stream;
		this.file = file;
		this.tracks = Arrays.asList(tracks);
	}

	/** The screen's running track-info lookup. */
	abstract TrackInfoTask infoTask();

	@Before
	public void setUp() throws Exception {
		// The shared cache map is static: no download of an earlier test is left in it.
		AudioCacheService.registerMap("audio_cache.dat", null);
		// Started before any service or the screen exists, so it answers whatever requests they
		// make during setup.
		server.start();
		// MediaInfo(60000, 0): every source lasts 60000 ms and prepares with no delay, which is
		// why the seek bar's max is 60000 and a seek to 59000 ends a track two seconds later.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		player = Robolectric.setupService(AudioService.class);
		cache = Robolectric.setupService(AudioCacheService.class);
		// Maps the service's start action to the binder of the instance already created, so the
		// screen binds to player instead of getting a new service; this has to happen before
		// buildActivity, since the screen is set up right after.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.mivorio.dev809073.app926648.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), player.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev809073.app926648.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		// setup() takes the screen through create, start and resume.
		controller = Robolectric.buildActivity(screenClass).setup();
		screen = controller.get();
		// Carries out what the screen sent while starting, so every test begins with the list
		// loaded.
		runServices();
	}

	/** Ends the screen and the services, whose receivers outlive the test otherwise. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		player.onDestroy();
		cache.onDestroy();
		server.stop();
	}

	/** Runs the service requests the app sent, as the system would, until none is left. */
	void runServices() throws Exception {
		// Idling first runs posted main-thread work that may itself start services.
		shadowOf(Looper.getMainLooper()).idle();
		Intent request;
		// getNextStartedService removes each intent it returns, so the loop ends once the queue is
		// empty.
		while ((request = shadowOf(app).getNextStartedService()) != null) {
			Class<?> type = Class.forName(request.getComponent().getClassName());
			if (type == AudioService.class) {
				player.onStartCommand(request, 0, 0);
			} else if (type == AudioCacheService.class) {
				cache.onStartCommand(request, 0, 0);
			} else if (type == FileDownloader.class && downloader != null) {
				downloader.get().onStartCommand(request, 0, 1);
			} else if (IntentService.class.isAssignableFrom(type)) {
				// onHandleIntent is protected, so it is reached by reflection; each request gets a
				// freshly built service and is handled synchronously on the test thread, so its
				// work is finished when invoke returns. Intents for any other type are dropped.
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(Robolectric.buildService((Class<IntentService>) type, request).create().get(), request);
			}
			// Lets results posted to the main looper run; they may queue further requests, which
			// the next pass of the loop picks up.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A server on a free loopback port answering every request with handler. */
	static HttpServer server(HttpHandler handler) throws IOException {
		// Port 0 lets the system choose a free port, read back later through
		// getAddress().getPort(); a backlog of 0 means the system default. With no executor set,
		// handlers run on the server's own dispatcher thread.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	/** A server sending 3 MiB of audio, held back after the headers (started) until go. */
	static HttpServer slowServer(CountDownLatch started, CountDownLatch go) throws IOException {
		// 3 << 20 is 3 × 1048576 = 3145728 bytes, sent as a fixed Content-Length so the client
		// expects the whole body.
		return server(exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 3 << 20);
			// Counted down only after the headers are out, so a caller that awaits started knows
			// the download is already in flight.
			started.countDown();
			try {
				// The wait is capped at 5 s; after that the body is written whether or not go was
				// released.
				go.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.getResponseBody().write(new byte[3 << 20]);
			exchange.close();
		});
	}

	/** Points the live stream at a server without a status page, answering after delayMillis. */
	private HttpServer streamWithoutStatusPage(long delayMillis) throws Exception {
		// Every path answers 404 with no body (length -1) after the delay; the cancel test passes
		// 1000 ms so the lookup is still waiting when it cancels.
		HttpServer icecast = server(exchange -> {
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		// Changes the stream row's item in the adapter, so that row's lookups go to this server;
		// the caller must stop the returned server.
		item(stream).url = "http://localhost:" + icecast.getAddress().getPort() + "/live";
		return icecast;
	}

	RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	/**
	 * Reads the adapter rather than the laid-out views, so rows scrolled out of sight are counted
	 * too.
	 */
	List<String> trackTitles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getItemCount(); i++)
			titles.add(((PlaylistAdapter) list().getAdapter()).getItem(i).title);
		return titles;
	}

	/**
	 * The stream and cancel tests assign url through the item this returns, which redirects the
	 * screen's own row.
	 */
	private AudioItem item(int index) {
		return ((PlaylistAdapter) list().getAdapter()).getItem(index);
	}

	private View row(int index) {
		// findViewHolderForAdapterPosition returns null for a position that isn't laid out, so the
		// row is scrolled into view and the layout is run first.
		list().scrollToPosition(index);
		shadowOf(Looper.getMainLooper()).idle();
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		// Runs the request the click sent before the caller asserts on the services.
		runServices();
	}

	/** Long-presses a row and picks the entry with that title from its context menu. */
	void longPress(int index, String entry) throws Exception {
		// Filled by the row's own createContextMenu, so it holds exactly the entries the screen
		// offers for that row.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().scrollToPosition(index);
		// Moves the main looper's clock ahead 100 ms, so work posted with a short delay has run
		// before the holder is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list().findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
		// Entries are matched by their shown title; if none matches, nothing is selected and the
		// test goes on to fail at its assertions.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(entry))
				screen.onContextItemSelected(menu.getItem(i));
		runServices();
	}

	/** Lets background tasks run until done holds. */
	void await(BooleanSupplier done) throws Exception {
		// At most 250 polls of 20 ms, about 5 s in all; idling between polls delivers the results
		// background threads posted to the main looper.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if done still doesn't hold after the last poll.
		assertTrue(done.getAsBoolean());
	}

	/** The view of the dialog showing once the track-info lookup is done. */
	TextView dialogText(int id) throws Exception {
		// Only a showing support AlertDialog counts, so a dialog of another kind shown while the
		// lookup runs, or a dismissed earlier one, isn't taken for the result.
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
	}

	/** The text of the track-info dialog's view, empty while hidden. */
	private String info(int id) throws Exception {
		TextView text = dialogText(id);
		// GONE and INVISIBLE both read as "", so concatenations such as artist + " " + album stay
		// comparable.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	private void play(int index) throws Exception {
		row(index).performClick();
		runServices();
	}

	@Test
	public void listShowsTracksWithFeedExpandedAndRefreshes() throws Exception {
		// Clicking refresh expands its action view at once, and runServices must collapse it again
		// by finishing the reload, after which the same titles show.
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
		// recreate() rebuilds the screen as a rotation would; the list must come back unchanged
		// without reloading.
		screen = controller.recreate().get();
		runServices();
		assertEquals(tracks, trackTitles());
		controller.pause().stop().destroy();
		// Carries out what the destroyed screen sent before its saved file is read.
		runServices();
		// Marked, so the next start shows whether its list came from the saved file.
		Path saved = screen.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json").toPath();
		// String.replace changes every occurrence of the remote row's title in the JSON, which
		// marks the file so its contents can be recognized in the next screen's list.
		Files.write(saved, new String(Files.readAllBytes(saved), "UTF-8").replace(tracks.get(file), "Saved track").getBytes("UTF-8"));
		controller = Robolectric.buildActivity(screenClass).setup();
		screen = controller.get();
		runServices();
		// Safe to change, since trackTitles returns a new ArrayList: the new screen must show the
		// marked title, which proves it read the file.
		tracks.set(file, "Saved track");
		assertEquals(tracks, trackTitles());
	}

	@Test
	public void tappingATrackPlaysIt() throws Exception {
		play(file);
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		// The remote row plays its URL unchanged.
		assertEquals(FILE, player.getCurrentItem().url);
		assertEquals(tracks.get(file), player.getCurrentItem().title);
		assertEquals(tracks.get(file), text(screen.findViewById(R.id.music_controls), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playWaitingForThePlaylistStartsOnceItIsExpanded() throws Exception {
		// Extra keys are the package name plus "extra." plus the key.
		String p = "com.mivorio.dev809073.app926648.extra.";
		// The player gets a playlist built without expanding, then a play request for Episode 2 of
		// the screen's playlist; indexOf gives -1 if the screen has no such title.
		player.setPlaylist(new Playlist.PlaylistExpander(app).build());
		player.onStartCommand(new Intent("com.mivorio.dev809073.app926648.audio.action.PLAY").putExtra(p + "PLAYLIST_ID", screenClass.getName())
				.putExtra(p + "TRACK_INDEX", tracks.indexOf("Episode 2"))
				.putExtra(p + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, new Intent(app, AudioService.class), 0)), 0, 1);
		// Only the screen's refresh delivers the expanded list, and the pending play must then
		// start on the track it named.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		runServices();
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		assertEquals("Episode 2", player.getCurrentItem().title);
	}

	@Test
	public void controlsDriveThePlayer() throws Exception {
		// The asset row is used so that next lands on asset + 1, another asset, and prev returns
		// to it.
		play(asset);
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		click(R.id.next);
		assertEquals(tracks.get(asset + 1), player.getCurrentItem().title);
		assertEquals(tracks.get(asset + 1), text(screen.findViewById(R.id.music_controls), R.id.track_title));
		click(R.id.prev);
		assertEquals(tracks.get(asset), player.getCurrentItem().title);
		assertEquals(tracks.get(asset), text(screen.findViewById(R.id.music_controls), R.id.track_title));
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		// Stop lives in the options menu rather than the controls, so runServices is called by
		// hand.
		shadowOf(screen).clickMenuItem(R.id.stop);
		runServices();
		assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
	}

	@Test
	public void seekBarFollowsPlayerAndDragSeeks() throws Exception {
		play(file);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// 60000 is the duration that setUp's media info provider gives every source.
		assertEquals(60000, bar.getMax());
		// fromUser is true, so the listener treats the change as a drag and seeks the player.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, player.getPosition());
		// The current-time label shows m:ss, so 30000 ms reads "0:30".
		assertEquals("0:30", text(screen.findViewById(R.id.music_controls), R.id.time_current));
	}

	@Test
	public void nextBeforePlaylistLoadedGivesError() {
		// A second screen whose start-up requests are never carried out, because runServices isn't
		// called; it is destroyed here since tearDown only ends the main controller.
		ActivityController<T> fresh = Robolectric.buildActivity(screenClass).setup();
		fresh.get().findViewById(R.id.next).performClick();
		assertEquals("No playlist is loaded", ShadowToast.getTextOfLatestToast());
		fresh.pause().stop().destroy();
	}

	@Test
	public void shuffleAndRepeatAreToastedAndKept() throws Exception {
		// From the starting state one repeat click gives ONE_TRACK and the next gives ALL_TRACKS;
		// the new screen below must keep both modes and apply them to the player when it plays.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(screenClass).setup();
		screen = controller.get();
		runServices();
		play(asset);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
	}

	@Test
	public void submenusSetShuffleAndRepeat() throws Exception {
		play(asset);
		// No runServices between clicks, so these asserts pass only if the menu sets the modes on
		// the bound player directly; the last repeat choice wins.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
	}

	@Test
	public void shareSendsTheTrack() throws Exception {
		longPress(file, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text is "Listening to " plus the title, a space and the URL.
		assertEquals("Listening to " + tracks.get(file) + " " + FILE, sent.getStringExtra(Intent.EXTRA_TEXT));
		play(file);
		// The share menu item, applied to the current track, must send the same text as the row's
		// context menu.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(sent.getStringExtra(Intent.EXTRA_TEXT), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsStreamStatus() throws Exception {
		longPress(stream, "Track info");
		// The lines come from the stream's status page on ContentServer; the title view shows the
		// row title, a blank line and the stream's current song.
		assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps", info(R.id.shoutcast_text));
		assertEquals(tracks.get(stream) + "\n\nSong Title", info(R.id.title_text));
	}

	@Test
	public void rotationKeepsTrackInfo() throws Exception {
		longPress(stream, "Track info");
		String status = info(R.id.shoutcast_text);
		// runServices isn't called: the rebuilt screen must show the finished lookup again by
		// itself.
		screen = controller.recreate().get();
		assertEquals(status, info(R.id.shoutcast_text));
	}

	@Test
	public void trackInfoShowsAssetAndFileTags() throws Exception {
		// Every source opened by file descriptor, as asset tracks are, is keyed as "asset", so the
		// metadata added under that key reaches the asset rows; the remote file is keyed by its
		// URL.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		longPress(asset, "Track info");
		assertEquals(tracks.get(asset), info(R.id.title_text));
		assertEquals("Tone Maker Tones", info(R.id.artist_text) + " " + info(R.id.album_text));
		// Dismissed first so that dialogText waits for the second lookup's dialog and doesn't read
		// this one.
		ShadowDialog.getLatestDialog().dismiss();
		longPress(file, "Track info");
		assertEquals(tracks.get(file), info(R.id.title_text));
		assertEquals("Artist 1999", info(R.id.artist_text) + " " + info(R.id.year_text));
		// FILE has no album tag, so its album view is hidden rather than left blank.
		assertEquals(View.GONE, dialogText(R.id.album_text).getVisibility());
	}

	@Test
	public void rotationDuringAnAssetLookupShowsItsInfo() throws Exception {
		// A no-op executor swallows the lookup task, so it never runs before the rotation; reset
		// restores the normal executor for the rebuilt screen's lookup.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		longPress(asset, "Track info");
		ShadowPausedAsyncTask.reset();
		screen = controller.recreate().get();
		// The system restores the progress dialog (3) before the playlist is back; Robolectric's doesn't.
		screen.showDialog(3);
		runServices();
		assertEquals(tracks.get(asset), info(R.id.title_text));
	}

	@Test
	public void cancellingProgressStopsLookup() throws Exception {
		// The 1000 ms delay keeps the lookup waiting on the server long enough for the cancel to
		// land first.
		HttpServer icecast = streamWithoutStatusPage(1000);
		try {
			longPress(stream, "Track info");
			// Taken before the cancel, since infoTask() returns null afterwards.
			TrackInfoTask task = infoTask();
			// At this point the latest dialog is the lookup's progress dialog.
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(task.isCancelled());
			assertNull(infoTask());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			icecast.stop(0);
		}
	}

	@Test
	public void streamWithoutStatusPageFailsOnceAndIsNotAskedAgain() throws Exception {
		// A 404 status page leaves only the row title and a failure toast.
		HttpServer icecast = streamWithoutStatusPage(0);
		try {
			longPress(stream, "Track info");
			assertEquals(tracks.get(stream), info(R.id.title_text));
			await(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
			ShadowDialog.getLatestDialog().dismiss();
			longPress(stream, "Track info");
			// The second lookup starts no task: the failure is remembered and the dialog shows at
			// once.
			assertNull(infoTask());
		} finally {
			icecast.stop(0);
		}
		// The server is already stopped here, so the second dialog needed no request, and only the
		// first lookup toasted.
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals(tracks.get(stream), info(R.id.title_text));
	}

	@Test
	public void setAsSoundsMakesTrackTheDefault() throws Exception {
		// Both mounted external storage and the write permission are needed before a track can be
		// set as a sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		longPress(asset, "Set as ringtone");
		longPress(asset, "Set as notification sound");
		// The alarm is taken from the second asset row, so both asset rows are copied out.
		longPress(asset + 1, "Set as alarm sound");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void setAsSoundAsksForWriteSettingsFirst() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
		// MODE_ERRORED on the write-settings app op makes the screen ask before it writes.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		longPress(asset + 1, "Set as alarm sound");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Once the op is allowed, delivering RESULT_OK to the screen must finish the alarm it had
		// put off.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		runServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void setAsSoundRefusesStreamAndMissingStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Of the preconditions, a live stream is refused first, even with storage mounted.
		longPress(stream, "Set as alarm sound");
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		longPress(asset, "Set as notification sound");
		assertEquals("No external storage: the track can't be set as notification sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadStoresFileAndMarksRow() throws Exception {
		longPress(file, "Download");
		// The cached copy has to exist and be non-empty, not only be listed in the cache.
		assertTrue(new File(cache.getCachedPath(FILE)).length() > 0);
		assertEquals("Downloaded", text(row(file), R.id.row_state));
	}

	@Test
	public void reopenedScreenDropsTheMarkOfADownloadWhoseFileIsGone() throws Exception {
		// Requires a row titled "Episode 1" from the expanded feed.
		int episode = trackTitles().indexOf("Episode 1");
		longPress(file, "Download");
		longPress(episode, "Download");
		assertTrue(new File(cache.getCachedPath(FILE)).delete());
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(screenClass).setup();
		screen = controller.get();
		runServices();
		// The new screen checks its downloads in the background, so the cleared mark is awaited;
		// the other download's file still exists and keeps its mark.
		await(() -> text(row(file), R.id.row_state).isEmpty());
		assertEquals("Downloaded", text(row(episode), R.id.row_state));
		longPress(file, "Download");
		assertEquals("Downloaded", text(row(file), R.id.row_state));
	}

	@Test
	public void deleteRemovesDownload() throws Exception {
		longPress(file, "Download");
		File downloaded = new File(cache.getCachedPath(FILE));
		assertTrue(downloaded.exists());
		longPress(file, "Delete download");
		// Deleting runs in the background, so both the cache entry and the file are awaited.
		await(() -> !cache.isCached(FILE) && !downloaded.exists());
	}

	@Test
	public void downloadAndPlayPlaysTheDownload() throws Exception {
		longPress(file, "Download and play");
		assertTrue(cache.isCached(FILE));
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		// Not streaming means the player plays the downloaded copy.
		assertFalse(player.isStreaming());
		assertEquals(tracks.get(file), player.getCurrentItem().title);
		assertEquals(tracks.get(file), text(screen.findViewById(R.id.music_controls), R.id.track_title));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		CountDownLatch started = new CountDownLatch(1), go = new CountDownLatch(1);
		HttpServer slow = slowServer(started, go);
		// Points the remote row at the slow server and keeps the URL for the cache lookups below.
		String url = item(file).url = "http://localhost:" + slow.getAddress().getPort() + "/big.mp3";
		// With a downloader held, runServices sends both the download and the cancel to this one
		// instance.
		downloader = Robolectric.buildService(FileDownloader.class).create();
		try {
			longPress(file, "Download");
			// Waits until the headers are sent, so the cancel arrives mid-download.
			assertTrue(started.await(5, TimeUnit.SECONDS));
			longPress(file, "Cancel download");
			// Releases the server thread so it finishes its write and the stop below doesn't hang
			// on it.
			go.countDown();
			await(() -> cache.getItem(url).state == CacheItem.CacheState.CANCELLED);
		} finally {
			// Runs even when an assertion fails; stop(0) closes the server without waiting.
			downloader.destroy();
			slow.stop(0);
		}
		// A cancelled download leaves no file behind.
		assertFalse(new File(cache.getCachedPath(url)).exists());
	}

	@Test
	public void leftFileResumesWhereLeftUntilResetOrPlayedToItsEnd() throws Exception {
		play(file);
		// Leaving the file at 33 s stores that position; the stream's position is never kept, so
		// it starts again at 0.
		player.seekTo(33000);
		play(stream);
		player.seekTo(20000);
		play(file);
		assertEquals(33, player.getPosition() / 1000);
		play(stream);
		assertEquals(0, player.getPosition() / 1000);
		longPress(file, "Reset position");
		play(file);
		assertEquals(0, player.getPosition() / 1000);
		// The track lasts 60 s, so two more seconds play it to its end, which must stop or move on
		// and reset the saved position to 0.
		player.seekTo(59000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(player.isPlaying() && FILE.equals(player.getCurrentItem().url));
		assertEquals(0, cache.getItem(FILE).progress);
	}

	@Test
	public void resetPositionSetsSavedPositionToZero() throws Exception {
		// A stored position of 5000 ms, overwritten by the seek and then reset while the track is
		// playing.
		cache.setItemProgress(FILE, 5000);
		play(file);
		player.seekTo(30000);
		longPress(file, "Reset position");
		// Resetting the playing track also moves the player back, not just the stored value.
		assertTrue(player.getPosition() < 1000);
		assertEquals(0, cache.getItem(FILE).progress);
	}
}
