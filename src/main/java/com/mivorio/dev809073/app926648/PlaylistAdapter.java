/*
 * Binds a Playlist to RecyclerView rows and looks up each track's download state in the shared
 * audio cache on every bind, so a row is only as fresh as the last notify call. The playlist may
 * be null, which gives an empty list, and setPlaylist swaps it and redraws every row. Each
 * RowHolder turns its adapter position into the index the two listeners receive. The long-press
 * menu adds download entries whose group ids tell the selecting screen which action was picked.
 */
package com.mivorio.dev809073.app926648;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one track a row: the title and, on the current track, a mark for the
 * playlist's playback state. A tap on a row goes to the ItemClickListener, a long press builds the
 * row's context menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int index);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	/**
	 * playlist may be null, and rowLayout is the layout inflated for every row; it must hold
	 * row_title, row_current and row_state, because the holder writes to all three without a
	 * check.
	 */
	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The item at position, or null. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Only positions below getItemCount are bound, and that count is 0 for a null playlist, so
		// playlist is non-null here.
		holder.title.setText(playlist.getItem(position).title);
		// A non-current row gets an empty mark, so a recycled holder never keeps the mark of the
		// row it showed before; Paused gets U+2016, and every other state of the current track,
		// Stopped included, gets U+25B6.
		if (!playlist.isCurrentIndex(position))
			holder.current.setText("");
		else
			holder.current.setText(playlist.playbackState == AudioService.PlaybackState.Paused ? "\u2016" : "\u25B6");
		CacheItem cached = cacheItem(playlist.getItem(position));
		// Downloaded wins over the state: a record that is downloaded and DOWNLOADING shows the
		// downloaded text, and 0 means the row shows no text.
		int mark = cached.downloaded ? R.string.cache_state_downloaded : cached.state == CacheItem.CacheState.DOWNLOADING ? R.string.status_downloading : 0;
		holder.state.setText(mark != 0 ? inflater.getContext().getString(mark) : "");
	}

	/** The item's record in the shared cache that AudioCacheService keeps. */
	private static CacheItem cacheItem(AudioItem item) {
		// When the service returns no map, the empty record stands in, so callers read downloaded
		// and state without a null check.
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		return cache != null ? cache.getItem(item.url) : CacheItem.empty();
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView current;
		final TextView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			current = (TextView) row.findViewById(R.id.row_current);
			state = (TextView) row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
			// or rebound, and it is passed on as it is.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int index = getAdapterPosition();
			menuListener.onCreateItemContextMenu(menu, index);
			AudioItem item = playlist.getItem(index);
			if (item == null || !item.isDownloadable())
				return;
			// The download entries (groups 11-19 of the screens' onContextItemSelected) that fit the
			// item's state in the shared cache and the playlist's playback state.
			CacheItem cached = cacheItem(item);
			// current means the row's track is loaded in the player: it is the current index and
			// playback is not Stopped.
			boolean current = playlist.isCurrentIndex(index) && playlist.playbackState != AudioService.PlaybackState.Stopped;
			// A queued or running download offers only cancel, and a finished download offers no
			// download entry at all.
			if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, index, 0, R.string.cache_menu_cancel_download);
			} else if (!cached.downloaded) {
				menu.add(11, index, 0, R.string.cache_menu_download_and_play);
				menu.add(12, index, 0, R.string.cache_menu_download);
			}
			// Pause is offered only for the current track while Playing; otherwise play is
			// offered, in group 15 when the file is downloaded and in 14 when it is not.
			if (current && playlist.playbackState == AudioService.PlaybackState.Playing)
				menu.add(16, index, 0, R.string.cache_menu_pause);
			else
				menu.add(cached.downloaded ? 15 : 14, index, 0, R.string.cache_menu_play);
			if (current)
				menu.add(17, index, 0, R.string.stop);
			// Reset appears only when there is a position to reset: the track is current, or its
			// cached progress is above 0.
			if (current || cached.progress > 0)
				menu.add(18, index, 0, R.string.cache_menu_reset_position);
			if (cached.downloaded)
				menu.add(19, index, 0, R.string.cache_menu_delete_download);
		}
	}
}
