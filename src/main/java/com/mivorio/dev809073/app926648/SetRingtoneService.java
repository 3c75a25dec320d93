/*
 * Handles one request at a time on the IntentService worker. It opens the track from the app's
 * assets (under the AUDIO_FOLDER folder) or over its URL, and writes a copy into the public
 * directory that matches the ringtone type. It then registers the copy in the media store and
 * makes it the default for that type. The broadcast stays ERROR unless every step finishes, and an
 * IOException at any step leaves it so.
 */
package com.mivorio.dev809073.app926648;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to shared storage, adds it to the media store and makes it the default sound of
 * the given RingtoneManager type. Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	public static final String AUDIO_ITEM = "com.mivorio.dev809073.app926648.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.mivorio.dev809073.app926648.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.mivorio.dev809073.app926648.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.mivorio.dev809073.app926648.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.mivorio.dev809073.app926648.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		// Without RINGTONE_TYPE, the track becomes the phone ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result = ERROR;
		try
		{
			InputStream in = item.isAsset() ? getAssets().open(AudioService.assetPath(intent.getStringExtra(AUDIO_FOLDER), item.url))
					: new URL(item.url).openStream();
			// Notification and alarm have their own directories, and any other type, TYPE_RINGTONE
			// or not, goes to the ringtones directory.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The copy is named after the URL's last path segment, so .../sounds/bell.mp3 becomes
			// bell.mp3.
			String name = new File(item.url).getName();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// For the three known types exactly one of these flags is true, and any other type
			// sets none of them.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// Scoped storage: the media store makes the file in the directory and hands it out.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// The media store row comes first here, and the stream the copy is written to is
				// opened on the returned uri.
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = getContentResolver().openOutputStream(uri);
			}
			else
			{
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				// Before Q, the row points at the file by its absolute path, and that same path is
				// the key for the delete below.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// A track set before has its row already: it is replaced, not doubled.
				getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// FileOutputStream overwrites an earlier copy that has the same name in that
				// directory.
				out = new FileOutputStream(file);
			}
			// The copy goes in 8192-byte reads until read returns -1, and each write takes only
			// the n bytes actually read.
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
			out.close();
			in.close();
			// The default is set only after both streams are closed, so it never points at a
			// partly written copy.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = RINGTONE_SET;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Exactly one broadcast is sent per request, carrying either RINGTONE_SET or ERROR as its
		// action.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}
}
