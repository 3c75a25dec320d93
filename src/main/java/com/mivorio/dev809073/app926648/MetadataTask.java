/*
 * Requests the /7.html page from the host of a stream URL with a browser User-Agent, parses it
 * into TrackInfo in the background and reports on the UI thread. doInBackground leaves either info
 * or an error code in fields that onPostExecute then reads.
 */
package com.mivorio.dev809073.app926648;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast v1 status page (/7.html) of a live stream's server, off the UI thread.
 */
final class MetadataTask extends TrackInfoTask<String> {

	/** Both calls arrive on the UI thread; a failure gives onError, then onTrackInfo(TrackInfo.empty()). */
	interface ResultListener {
		void onTrackInfo(TrackInfo info);

		/** code -1: the answer is not a status line; -3: HTTP error, no status page; -2: I/O error. */
		void onError(String url, int code);
	}

	// v1 servers give the status page only to a browser.
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
	private static final int TIMEOUT_MS = 15000;

	private final ResultListener listener;
	private String url;
	private TrackInfo info;
	private int error;

	MetadataTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... urls) {
		url = urls[0];
		try {
			// The absolute path replaces the stream's path but keeps its scheme, host and port, so
			// a stream at /live on port 8000 is queried at /7.html on port 8000.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = -3;
					return null;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder page = new StringBuilder();
				// Lines are joined with no separator before parsing.
				for (String line; (line = reader.readLine()) != null; )
					page.append(line);
				info = TrackInfo.parse(page.toString());
				if (info == null)
					error = -1;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = -2;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// error stays 0 only when parsing succeeded, so a null info always comes with one of the
		// codes set above.
		if (info == null) {
			listener.onError(url, error);
			info = TrackInfo.empty();
		}
		listener.onTrackInfo(info);
	}
}
