package com.mivorio.dev809073.app926648;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs an audio screen as the app joins it: the stand-in content server, AudioService and
 * AudioCacheService bound, the service requests the screen sends carried out as the system would.
 */
@SuppressWarnings("unchecked")
public abstract class AudioScreenTest<T extends MivorioActivity> {
	private final Class<T> screenClass;
	private final ContentServer server = new ContentServer(18080);
	final Application app = RuntimeEnvironment.getApplication();
	AudioService player;
	AudioCacheService cache;
	ActivityController<T> controller;
	T screen;

	AudioScreenTest(Class<T> screenClass) {
		this.screenClass = screenClass;
	}

	@Before
	public void setUp() throws Exception {
		// The shared cache map is static: no download of an earlier test is left in it.
		AudioCacheService.registerMap("audio_cache.dat", null);
		server.start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		player = Robolectric.setupService(AudioService.class);
		cache = Robolectric.setupService(AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.mivorio.dev809073.app926648.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), player.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev809073.app926648.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		controller = Robolectric.buildActivity(screenClass).setup();
		screen = controller.get();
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
		shadowOf(Looper.getMainLooper()).idle();
		Intent request;
		while ((request = shadowOf(app).getNextStartedService()) != null) {
			Class<?> type = Class.forName(request.getComponent().getClassName());
			if (type == AudioService.class) {
				player.onStartCommand(request, 0, 0);
			} else if (type == AudioCacheService.class) {
				cache.onStartCommand(request, 0, 0);
			} else if (IntentService.class.isAssignableFrom(type)) {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(Robolectric.buildService((Class<IntentService>) type, request).create().get(), request);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	List<String> trackTitles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getItemCount(); i++)
			titles.add(((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(i)).title);
		return titles;
	}

	void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		runServices();
	}

	/** Long-presses a row and picks the entry with that title from its context menu. */
	void longPress(int index, String entry) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().scrollToPosition(index);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list().findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(entry))
				screen.onContextItemSelected(menu.getItem(i));
		runServices();
	}

	/** Lets background tasks run until done holds. */
	void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The view of the dialog showing once the track-info lookup is done. */
	TextView dialogText(int id) throws Exception {
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
	}
}
