/*
 * Binds a Playlist to RecyclerView rows inflated from audio_track_row, showing each track's title
 * and description, and the player state on the current row. Taps and context-menu requests are
 * forwarded to the two listeners with the row's adapter position. The adapter reads the playlist
 * on every bind rather than copying it, so changes to the cursor, playerState or items appear only
 * after setPlaylist or another notify call.
 */
package com.sellerex.fatawi.ramadan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description and, on the current track, the player's state.
 * Tapping a row selects its track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface OnTrackSelectedListener {
		void onTrackSelected(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu contextMenu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackSelectedListener trackSelectedListener;
	private final OnItemContextMenuListener contextMenuListener;
	private Playlist playlist;

	public PlaylistAdapter(final Context context, final OnTrackSelectedListener trackSelectedListener, final OnItemContextMenuListener contextMenuListener, final Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.trackSelectedListener = trackSelectedListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	/**
	 * notifyDataSetChanged rebinds every row. Passing the same playlist again is also how the
	 * state mark moves after the cursor or playerState changes.
	 */
	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(final int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist shows no rows, which keeps onBindViewHolder from being called without
		// one.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		// Passing false inflates with the parent's layout params without attaching, since
		// RecyclerView attaches the row itself.
		return new ViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		final AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		holder.description.setText(item != null ? item.description : "");
		// Only the current row shows text, the enum name of playerState such as "Stopped"; every
		// other row is cleared because rows are reused.
		holder.mark.setText(playlist.isCurrentIndex(position) ? playlist.playerState.name() : "");
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final TextView mark;

		ViewHolder(final View view) {
			super(view);
			title = view.findViewById(R.id.row_title);
			description = view.findViewById(R.id.row_description);
			mark = view.findViewById(R.id.row_mark);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(final View view) {
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
			// or the data is changing, and listeners then receive -1.
			trackSelectedListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
