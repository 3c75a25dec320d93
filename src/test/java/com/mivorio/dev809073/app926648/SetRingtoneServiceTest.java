/*
 * Runs SetRingtoneService's handler directly with an AudioItem, its folder and TYPE_RINGTONE, and
 * collects which of RINGTONE_SET or ERROR it broadcasts. The tests then inspect the side effects.
 * A bundled asset must become a new media store row that is set as default ringtone. An
 * unreachable remote file must leave both the default ringtone and the media store empty.
 */
package com.mivorio.dev809073.app926648;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Application context = RuntimeEnvironment.getApplication();

	/** Runs the service with the screens' extras and returns its answers. */
	private List<String> set(AudioItem item) {
		// A fresh list per call, so each test sees only the answers to its own request.
		final List<String> answers = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getAction());
			}
		}, filter);
		Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra(SetRingtoneService.AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio492261")
				.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// The service gets the same intent at build time and in the direct handler call, so its
		// work runs synchronously on the test thread.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return answers;
	}

	@Test
	public void bundledTrackBecomesTheRingtone() throws Exception {
		// An ASSET item names a file relative to the folder extra, here the asset
		// Audio492261/tone1.wav that is opened below.
		assertEquals("[" + SetRingtoneService.RINGTONE_SET + "]", set(new AudioItem("tone1.wav", "Tone in A", "", AudioItem.Source.ASSET)).toString());
		// The default ringtone is the new media store entry, holding the track's bytes.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		// Dropping the last path segment (the row id) from the ringtone URI must leave the
		// external audio collection's path, so the ringtone is a row of that collection.
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getPath(), uri.getPath().substring(0, uri.getPath().lastIndexOf('/')));
		try (AssetFileDescriptor asset = context.getAssets().openFd("Audio492261/tone1.wav");
				InputStream in = context.getContentResolver().openInputStream(uri)) {
			assertEquals(asset.getLength(), in.available());
		}
	}

	@Test
	public void unreachableFileAddsNothing() {
		// No server listens on this port.
		assertEquals("[" + SetRingtoneService.ERROR + "]", set(new AudioItem("http://localhost:18099/files/track1.mp3", "Track one", "", AudioItem.Source.FILE)).toString());
		// The failure leaves no default ringtone and inserts no media store row.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		assertEquals(0, context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
	}
}
