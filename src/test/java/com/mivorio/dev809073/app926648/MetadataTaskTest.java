package com.mivorio.dev809073.app926648;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
	private final List<Object> results = new ArrayList<>();

	private final MetadataTask.ResultListener listener = new MetadataTask.ResultListener() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			results.add(info);
		}

		@Override
		public void onError(String url, int code) {
			results.add(url + " " + code);
		}
	};

	private void run(TrackInfoTask<?> task) throws Exception {
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamStatusPageIsRead() throws Exception {
		ContentServer server = new ContentServer(18081);
		server.start();
		try {
			MetadataTask task = new MetadataTask(listener);
			task.execute("http://localhost:18081/stream");
			run(task);
		} finally {
			server.stop();
		}
		assertEquals(1, results.size());
		TrackInfo info = (TrackInfo) results.get(0);
		assertEquals("Song Title", info.getStreamTitle());
		assertEquals("3 1 7 100 5 128", info.currentListeners + " " + info.online + " " + info.peakListeners + " "
				+ info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
	}

	@Test
	public void streamWithoutStatusPageGivesErrorThenEmpty() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/live";
		try {
			MetadataTask task = new MetadataTask(listener);
			task.execute(url);
			run(task);
		} finally {
			server.stop(0);
		}
		assertEquals(url + " -3", results.get(0));
		assertSame(TrackInfo.empty(), results.get(1));
	}

	@Test
	public void assetTagsAreRead() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 10);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		AssetInfoTask task = new AssetInfoTask(new PlaylistLoadCallback() {
			@Override
			public void onTrackDetails(TrackDetails details) {
				results.add(details.artist + "/" + details.album + "/" + details.year);
			}
		});
		task.execute(asset);
		run(task);
		assertEquals("Artist/Album/1999", results.get(0));
	}
}
