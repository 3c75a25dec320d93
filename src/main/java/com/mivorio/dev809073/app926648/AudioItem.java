/*
 * A track value passed between components as a Parcelable. Two items match on url plus title, not
 * on object identity. The source decides sharing, downloading and asset handling. The parcel
 * carries url, title, description and source name, then artist, album and year, and CREATOR reads
 * them back in that same order.
 */
package com.mivorio.dev809073.app926648;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its source tells where url points: a file bundled under the
 * playlist's asset folder, a live stream, or a remote file that may be downloaded.
 */
public class AudioItem implements Parcelable {

	public enum Source {
		ASSET, STREAM, FILE;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String url;
	public Source source;

	AudioItem(String url, String title, String description, Source source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** The shared "no item" sentinel; it matches no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when url is a link others can open, so it may go into share text. */
	public boolean isLinkShareable() {
		return source != Source.ASSET;
	}

	public boolean isDownloadable() {
		return source == Source.FILE;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	public boolean isSameAs(AudioItem other) {
		// A null url never matches, not even another null url. TextUtils.equals treats two null
		// titles as equal.
		return other != null && url != null && url.equals(other.url) && TextUtils.equals(title, other.title);
	}

	public static boolean isSameItem(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		// Written by name, so source must be non-null here, and valueOf on the other side needs
		// the same constant names.
		dest.writeString(source.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, so the reads follow the url, title,
			// description, source order written above.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
