/*
 * Drives AudioCacheService and its worker services under Robolectric against a local content
 * server on port 18082, with a fresh service for each test. The framework does not run the
 * requests the service starts. runNext and handle take them off the application's started-service
 * queue and call onHandleIntent on the test thread, and idling the main looper then delivers what
 * they posted. The tests cover refused content, cache-file switches, autoplay, offline starts,
 * saves, deletes, restarts and cancels.
 */
package com.mivorio.dev809073.app926648;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String URL = "http://localhost:18082/files/track1.mp3";
	private final ContentServer server = new ContentServer(18082);
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	private void startService() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@Before
	public void setUp() throws Exception {
		// Registering null under the cache name before each test keeps a map from an earlier test
		// from being seen.
		AudioCacheService.registerMap("audio_cache.dat", null);
		server.start();
		startService();
	}

	@After
	public void tearDown() {
		// Every test must leave controller on a live service, because it is destroyed here.
		controller.destroy();
		server.stop();
	}

	/** Runs the next service request the app started, as the system would. */
	private void runNext() throws Exception {
		handle(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// Idling delivers what the request posted to the main thread, its broadcasts among them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a request on its service's worker, leaving the results it broadcasts undelivered. */
	private static void handle(Intent request) throws Exception {
		// onHandleIntent is protected, hence the reflection. The service named by the request's
		// component is built with that request and created before the call. When nothing was
		// started, the request is null and this throws.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(Robolectric.buildService((Class<IntentService>) Class.forName(request.getComponent().getClassName()), request).create().get(), request);
	}

	private void download(String url) throws Exception {
		// runNext then runs the request this start put on the queue.
		service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 1);
		runNext();
	}

	@Test
	public void htmlAnswerIsRefused() throws Exception {
		String url = "http://localhost:18082/page.html";
		final List<Intent> errors = new ArrayList<>();
		IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_AUDIOCACHE_ERROR);
		// The filter names CATEGORY_DEFAULT, so it also matches broadcasts sent with that
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent);
			}
		}, filter);
		download(url);
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
		// The refused answer leaves no file at the path the URL would be cached under.
		assertFalse(new File(service.getCachedPath(url)).exists());
		assertEquals(url, errors.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
		// The message extra is read by its full name and must mention the refused text/html type.
		assertTrue(errors.get(0).getStringExtra("com.mivorio.dev809073.app926648.extra.ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void failedDownloadOfTheCacheFileLeftCanBeAskedForAgain() throws Exception {
		String url = "http://localhost:18082/page.html";
		service.switchTo("first.dat");
		runNext();
		service.download(url);
		Intent fetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Switching cache files between starting the fetch and running it makes the fetch's
		// failure arrive for a file that is no longer active.
		service.switchTo("second.dat");
		handle(fetch);
		shadowOf(Looper.getMainLooper()).idle();
		// Even after that failure, the service still leaves the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// A second request must start a new FileDownloader, so the earlier failed request does not
		// block the URL.
		service.download(url);
		assertEquals(FileDownloader.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void downloadIntoAFolderTakesTheNameOfItsAddress() throws Exception {
		File folder = new File(service.getFilesDir(), "audio");
		// The folder must exist, because the downloader gets it as EXTRA_TO_PATH and names the
		// file after the URL's last segment, track1.mp3.
		folder.mkdirs();
		handle(new Intent(service, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, URL).putExtra(AudioCacheService.EXTRA_TO_PATH, folder.getPath()));
		assertTrue(new File(folder, "track1.mp3").exists());
	}

	@Test
	public void downloadAndPlayOfCachedTrackPlays() throws Exception {
		download(URL);
		Intent play = new Intent("com.mivorio.dev809073.app926648.audio.action.PLAY", null, service, AudioService.class);
		// The second request sets AUTOPLAY with a PendingIntent that starts AudioService with the
		// PLAY action, using start id 2.
		service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, URL)
				.putExtra("com.mivorio.dev809073.app926648.extra.AUTOPLAY", true)
				.putExtra("com.mivorio.dev809073.app926648.extra.AUTOPLAY_INTENT", PendingIntent.getService(service, 1, play, 0)), 0, 2);
		// The URL is already cached, so the next started service is that PLAY request and not
		// another download.
		assertEquals(play.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
	}

	@Test
	public void offlineDownloadLeavesNoNotification() {
		// With no active network, the download request is made while the device is offline.
		shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, URL), 0, 1);
		// The test passes if no foreground notification was ever posted, or if the one posted was
		// taken down.
		assertTrue(shadowOf(service).getLastForegroundNotification() == null || shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadsBeforeACacheFileIsChosenCarryOverIntoIt() throws Exception {
		// This download finishes while no cache file has been chosen.
		download(URL);
		service.switchTo("audio_cache.dat");
		// runNext runs the request that switchTo started.
		runNext();
		assertTrue(service.isCached(URL));
	}

	@Test
	public void statusChangedWhileTheCacheIsSavedIsSavedAgain() throws Exception {
		service.switchTo("audio_cache.dat");
		runNext();
		download(URL);
		Thread.sleep(5);
		// The finished download's save writes the file; the change comes before its result does.
		handle(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// The state changes after the save ran but before its result reaches the service.
		service.setItemStatus(URL, CacheItem.CacheState.READY);
		shadowOf(Looper.getMainLooper()).idle();
		// With ONLY_IF_CHANGED set, a new AudioCacheSaver start shows the change was not counted
		// as saved.
		service.onStartCommand(new Intent("com.mivorio.dev809073.app926648.AudioCache.action.SAVE_CACHE")
				.putExtra("com.mivorio.dev809073.app926648.extra.ONLY_IF_CHANGED", true), 0, 2);
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void deleteEndingAfterTheServiceStillDeletes() throws Exception {
		download(URL);
		File file = new File(service.getCachedPath(URL));
		assertTrue(service.deleteItem(URL));
		controller.destroy();
		// Polls up to 250 × 20 ms, 5 s in all, for the file to go after the service is destroyed,
		// then idles for anything posted.
		for (int i = 0; i < 250 && file.exists(); i++)
			Thread.sleep(20);
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		// Restarted so that tearDown's destroy acts on a live service.
		startService();
	}

	@Test
	public void cacheSurvivesRestart() throws Exception {
		service.switchTo("audio_cache.dat");
		runNext();
		download(URL);
		// The second runNext runs the request that the download left queued, before the service is
		// destroyed.
		runNext();
		controller.destroy();
		// With the map dropped, the new service can only learn about the URL from the cache file.
		AudioCacheService.registerMap("audio_cache.dat", null);
		startService();
		service.switchTo("audio_cache.dat");
		runNext();
		assertTrue(service.isCached(URL));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(URL).state);
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		final CountDownLatch started = new CountDownLatch(1), go = new CountDownLatch(1);
		// The test waits up to 5 s on started and releases go only after all four requests have
		// reached the downloader.
		HttpServer slow = AudioScreenTest.slowServer(started, go);
		String url = "http://localhost:" + slow.getAddress().getPort() + "/big.mp3";
		final List<Intent> cancels = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.mivorio.dev809073.app926648.FileDownloader.broadcast.CANCELLED");
		filter.addAction("com.mivorio.dev809073.app926648.FileDownloader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				cancels.add(intent);
			}
		}, filter);
		service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 1);
		// One downloader gets both requests through onStartCommand, as the system delivers them.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
		// The download request that the service started is handed to this downloader with start id
		// 1.
		downloader.get().onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
		assertTrue(started.await(5, TimeUnit.SECONDS));
		// A cancel for another download is dropped, one without extras cancels whatever runs.
		Intent cancel = new Intent("com.mivorio.dev809073.app926648.FileDownloader.action.CANCEL", null, service, FileDownloader.class);
		downloader.get().onStartCommand(new Intent(cancel).putExtra(AudioCacheService.EXTRA_FROM_URI, URL), 0, 2);
		service.cancelDownload(url);
		// The request that cancelDownload starts goes to the same downloader, with start id 3.
		downloader.get().onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 3);
		downloader.get().onStartCommand(cancel, 0, 4);
		go.countDown();
		// mServiceLooper is the IntentService worker's private looper, and idling it runs the work
		// queued on it.
		Field worker = IntentService.class.getDeclaredField("mServiceLooper");
		worker.setAccessible(true);
		shadowOf((Looper) worker.get(downloader.get())).idle();
		shadowOf(Looper.getMainLooper()).idle();
		downloader.destroy();
		slow.stop(0);
		assertFalse(new File(service.getCachedPath(url)).exists());
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
		// Exactly one CANCELLED or ERROR broadcast means the download ended once, by the cancel.
		assertEquals(1, cancels.size());
	}
}
