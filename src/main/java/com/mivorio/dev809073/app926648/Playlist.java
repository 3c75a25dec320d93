/*
 * Holds the tracks and the cursor that the player moves with advance, previous and shuffle under
 * the repeat and shuffle modes. PlaylistExpander collects tracks and metadata, possibly from
 * network feeds on a worker thread, and build copies them into a new Playlist. PlaylistLoader
 * turns a Playlist into JSON with a save timestamp and back again. Both builders keep their
 * progress in volatile flags, so another thread can poll them or cancel them.
 */
package com.mivorio.dev809073.app926648;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current index (-1 for none), its play modes, identity and
 * metadata. A screen builds it from its four parallel resource arrays through PlaylistExpander;
 * the playlist managers save and load it as JSON through PlaylistLoader.
 *
 * The track types in a screen's *_track_types array: "asset" (a file under assets/folder/),
 * "stream" (a live stream), "file" (a remote file that may be downloaded) and "feed" (an RSS 2.0
 * feed whose items with an enclosure become remote files when the list is expanded).
 */
public class Playlist {

	/**
	 * Compared with each entry of a types array; any other type is upper-cased and looked up in
	 * AudioItem.Source.
	 */
	static final String FEED = "feed";

	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	/** AUTOMATIC marks a list generated from a screen's resource arrays. */
	public enum CreationMode {AUTOMATIC}

	/** MANUAL is the user's "next"; COMPLETED is the end of a track, which ONE_TRACK repeats. */
	public enum AdvanceReason {MANUAL, COMPLETED}

	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Starts Stopped and is not written to JSON, so a loaded list is Stopped as well.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** The asset folder of the ASSET tracks. */
	public String folder;
	/** Identity: the owner's class name and the screen's key (folder/name). */
	public String id;
	/**
	 * Part of the identity isSameAs checks; build() derives folder from it.
	 */
	public String cacheKey;
	public String title;
	public String artist;
	public String album;
	public String year;
	public String imageUrl;
	public String description;
	public String author;
	public String link;
	public String category;

	/**
	 * Only this class and its nested builders add tracks; other code reads them through size and
	 * getItem.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Holds -1 or whatever setCurrentIndex stored unchecked, so getCurrentItem returns null for an
	 * out-of-range value.
	 */
	private int currentIndex = -1;

	/** Same logical list: same id and key, whatever the tracks. */
	public boolean isSameAs(Playlist other) {
		// TextUtils.equals treats two nulls as equal, so two lists with neither id nor key match.
		return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(cacheKey, other.cacheKey);
	}

	/** The same tracks in the same order, e.g. a list that shares this one's shuffle. */
	public boolean hasSameTracks(Playlist other) {
		return other != null && items.equals(other.items);
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		// Out-of-range indexes give null rather than throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int indexOf(AudioItem item) {
		// The first match wins, so duplicates of a track resolve to the lowest index; -1 when
		// absent.
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameAs(item))
				return i;
		return -1;
	}

	public int indexOfUrl(String url) {
		// The first track whose URL equals url exactly; -1 when none does.
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).url.equals(url))
				return i;
		return -1;
	}

	/** Reorders the tracks at random; the current track stays current. */
	public void shuffle() {
		// The current item is captured before shuffling and looked up afterwards, so currentIndex
		// follows the same track; with no current track the index stays as it was.
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null)
			currentIndex = items.indexOf(current);
	}

	/** Steps back; from the first track only ALL_TRACKS wraps. False when nothing changed. */
	public boolean previous() {
		// For example, with three tracks at index 0, ALL_TRACKS moves to 2 and other modes return
		// false; an empty list never wraps.
		if (currentIndex > 0)
			currentIndex--;
		else if ((repeatMode == RepeatMode.ALL_TRACKS) && (!items.isEmpty()))
			currentIndex = items.size() - 1;
		else
			return false;
		return true;
	}

	/** Steps forward; from the last track only ALL_TRACKS wraps. False when the list is at its end. */
	public boolean advance(AdvanceReason reason) {
		// A completed track under ONE_TRACK keeps its index so it plays again; a manual advance
		// moves on as usual.
		if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
			return true;
		// For example, with three tracks at index 2, ALL_TRACKS returns to 0 and OFF returns
		// false; from -1 the first step lands on 0.
		if (currentIndex + 1 < items.size())
			currentIndex++;
		else if ((repeatMode == RepeatMode.ALL_TRACKS) && (!items.isEmpty()))
			currentIndex = 0;
		else
			return false;
		return true;
	}

	/**
	 * Called before a new list is compared with the player's. The comparisons read only fields
	 * that are set when a list is built, so there is nothing to prepare.
	 */
	public static void prepare() {
	}

	/** True when a list's types name a feed, so it is built by expanding rather than from the arrays alone. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		String[] types = context.getResources().getStringArray(typesRes);
		String[] files = context.getResources().getStringArray(filesRes);
		// Pairs are scanned only up to the shorter array, so a feed type past the last file is
		// ignored.
		for (int i = 0; (i < types.length) && (i < files.length); i++)
			if (FEED.equals(types[i]))
				return true;
		return false;
	}

	/**
	 * Reads or writes a playlist as a JSON file in the app's private files. Build one with no
	 * argument to load, or with the playlist to save. loadMode may be set to CANCELLED from
	 * another thread.
	 */
	public static class PlaylistLoader {

		public enum LoadMode {IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED}

		/**
		 * Volatile so a CANCELLED written by another thread is seen by load, which checks it once
		 * reading ends.
		 */
		public volatile LoadMode loadMode = LoadMode.IDLE;
		/** The save time of the playlist loaded or saved. */
		public long timestamp;
		/**
		 * The list given for saving, or the list load produced; without one, it stays null until a
		 * load reaches DONE.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** A file that is not JSON of a playlist ends FAILED; a missing one throws FileNotFoundException. */
		public void load(Context context, String fileName) throws IOException {
			// Any exit that still shows LOADING, whether from an I/O or a JSON error, becomes
			// FAILED in the finally block.
			loadMode = LoadMode.LOADING;
			try {
				InputStream in = context.openFileInput(fileName);
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0; )
						text.write(buffer, 0, n);
				} finally {
					in.close();
				}
				// A cancel during reading skips parsing; the finally block keeps CANCELLED because
				// it only rewrites LOADING.
				if (loadMode == LoadMode.CANCELLED)
					return;
				JSONObject json = new JSONObject(text.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				loadMode = LoadMode.DONE;
			} catch (JSONException e) {
				// Swallowed so a malformed file ends as FAILED rather than throwing; I/O errors
				// still reach the caller.
				e.printStackTrace();
			} finally {
				if (loadMode == LoadMode.LOADING)
					loadMode = LoadMode.FAILED;
			}
		}

		/** The playlist load read. */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String fileName) throws IOException {
			loadMode = LoadMode.SAVING;
			// MODE_PRIVATE replaces any earlier content of the file.
			OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				long now = System.currentTimeMillis();
				// The timestamp goes into the same JSON object, and the field changes only after
				// the write returned.
				out.write(toJson(playlist).put("timestamp", now).toString().getBytes("UTF-8"));
				timestamp = now;
				loadMode = LoadMode.DONE;
			} catch (JSONException e) {
				// Rethrown as IOException so callers handle one failure type; loadMode still ends
				// FAILED.
				throw new IOException(e);
			} finally {
				out.close();
				if (loadMode == LoadMode.SAVING)
					loadMode = LoadMode.FAILED;
			}
		}

		public boolean isCancelled() {
			return loadMode == LoadMode.CANCELLED;
		}

		public boolean hasFailed() {
			return loadMode == LoadMode.FAILED;
		}

		public boolean isLoading() {
			return loadMode == LoadMode.LOADING;
		}

		public boolean isSaving() {
			return loadMode == LoadMode.SAVING;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray tracks = new JSONArray();
			// Each track keeps its source by enum name, which fromJson reads back with valueOf.
			for (AudioItem item : playlist.items)
				tracks.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description)
						.put("source", item.source.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
			// Modes are stored by name, so renaming a ShuffleMode or RepeatMode constant makes
			// load throw on files saved earlier.
			return new JSONObject().put("id", playlist.id).put("cacheKey", playlist.cacheKey).put("folder", playlist.folder)
					.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
					.put("title", playlist.title).put("artist", playlist.artist).put("album", playlist.album)
					.put("year", playlist.year).put("imageUrl", playlist.imageUrl).put("description", playlist.description)
					.put("author", playlist.author).put("link", playlist.link).put("category", playlist.category)
					.put("tracks", tracks);
		}

		// put() leaves out null values, so a missing key reads back as null.
		private static Playlist fromJson(JSONObject json) throws JSONException {
			// The current index is not saved, so a loaded list starts at -1.
			Playlist playlist = new Playlist();
			playlist.id = json.optString("id", null);
			playlist.cacheKey = json.optString("cacheKey", null);
			playlist.folder = json.optString("folder", null);
			// getString and getJSONArray throw JSONException when the key is missing, so modes and
			// tracks are required while the other fields may be absent.
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.title = json.optString("title", null);
			playlist.artist = json.optString("artist", null);
			playlist.album = json.optString("album", null);
			playlist.year = json.optString("year", null);
			playlist.imageUrl = json.optString("imageUrl", null);
			playlist.description = json.optString("description", null);
			playlist.author = json.optString("author", null);
			playlist.link = json.optString("link", null);
			playlist.category = json.optString("category", null);
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				// A track needs url and source; its other fields default to null.
				AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
						track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				playlist.items.add(item);
			}
			return playlist;
		}
	}

	/**
	 * Builds a playlist. A screen uses it on the UI thread: with setTracks for a list without
	 * feeds, or with no tracks as the placeholder a manager expands. A manager uses it on its worker
	 * thread: expand fetches the feeds, so it blocks, and cancel stops it.
	 */
	public static class PlaylistExpander {

		public String cacheKey;
		public String id;
		public CreationMode creationMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String title;
		public String artist;
		public String album;
		public String year;
		public String imageUrl;
		public String description;
		public String author;
		public String link;
		public String category;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * A screen can read pending and running while a worker runs expand, and cancel sets
		 * cancelled from any thread.
		 */
		private volatile boolean pending;
		private volatile boolean running;
		private volatile boolean cancelled;
		/**
		 * Set by a feed error and never cleared, so build() returns null for this expander from
		 * then on.
		 */
		private boolean failed;

		/**
		 * Starts with no identity and not pending, for use with setTracks.
		 */
		public PlaylistExpander(Context context) {
		}

		/** For a manager: created pending, expand starts it. */
		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
			this.pending = true;
		}

		/** Adds the tracks of four parallel string arrays; the list has no feeds, so this does not block. */
		public PlaylistExpander setTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			// Passed in resource order; the files array sets the track count, so the other three
			// arrays must be at least as long.
			return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/**
		 * Adds a track per entry of the parallel arrays; a feed entry adds its items instead and
		 * copies its channel's metadata to this expander. A feed that cannot be read makes build()
		 * return null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			pending = false;
			running = true;
			try {
				// Cancellation is checked before each entry, so a cancel stops between entries and
				// keeps the tracks added so far.
				for (int i = 0; (i < files.length) && (!cancelled); i++) {
					// For example, type "file" becomes AudioItem.Source.FILE; upper-casing in the
					// US locale gives the same name under any device language.
					if (FEED.equals(types[i]))
						readFeed(files[i]);
					else
						items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.valueOf(types[i].toUpperCase(Locale.US))));
				}
			} catch (IOException e) {
				// A failed feed stops the loop; tracks from earlier entries stay in items, but
				// build() will return null.
				e.printStackTrace();
				failed = true;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				// running is cleared on every exit, including after an error.
				running = false;
			}
			return this;
		}

		private void readFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser detect it from the XML itself.
				parser.setInput(connection.getInputStream(), null);
				AudioItem item = null;
				boolean inImage = false;
				// Cancellation is checked at each event, so a cancel mid-feed ends parsing with
				// the items finished so far.
				for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && (!cancelled); event = parser.next()) {
					String name = parser.getName();
					if (event == XmlPullParser.END_TAG) {
						// An item without an enclosure url is dropped at its end tag.
						if ("item".equals(name)) {
							if (item.url != null)
								items.add(item);
							item = null;
						} else if ("image".equals(name))
							inImage = false;
					} else if (event == XmlPullParser.START_TAG) {
						// Tags inside an open item fill that item, and channel tags apply only
						// outside items; inside an image only its url is read, so the image's
						// title never replaces the channel title.
						if ("item".equals(name))
							item = new AudioItem(null, null, null, AudioItem.Source.FILE);
						else if (item != null) {
							// The enclosure url becomes the track URL, and an item's author
							// becomes the track's artist.
							if ("enclosure".equals(name))
								item.url = parser.getAttributeValue(null, "url");
							else if ("title".equals(name))
								item.title = parser.nextText();
							else if ("description".equals(name))
								item.description = parser.nextText();
							else if ("author".equals(name))
								item.artist = parser.nextText();
						} else if ("image".equals(name))
							inImage = true;
						else if (inImage) {
							if ("url".equals(name))
								imageUrl = parser.nextText();
						} else if ("title".equals(name))
							title = parser.nextText();
						else if ("description".equals(name))
							description = parser.nextText();
						else if ("author".equals(name))
							author = parser.nextText();
						else if ("link".equals(name))
							link = parser.nextText();
						else if ("category".equals(name))
							category = parser.nextText();
					}
				}
			} finally {
				// Disconnect runs even when parsing throws or is cancelled.
				connection.disconnect();
			}
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}

		/** The list built so far, with this expander's identity, modes and metadata; null after a failed feed. */
		public Playlist build() {
			if (failed)
				return null;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.cacheKey = cacheKey;
			// For example "music/rock" gives folder "music"; "/rock" or "rock" leave folder null,
			// because text must come before the slash.
			if ((cacheKey != null) && (cacheKey.indexOf('/') > 0))
				playlist.folder = cacheKey.substring(0, cacheKey.indexOf('/'));
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.title = title;
			playlist.artist = artist;
			playlist.album = album;
			playlist.year = year;
			playlist.imageUrl = imageUrl;
			playlist.description = description;
			playlist.author = author;
			playlist.link = link;
			playlist.category = category;
			// Tracks are copied into the new list, so later expansion does not change a playlist
			// already built.
			playlist.items.addAll(items);
			return playlist;
		}
	}
}
