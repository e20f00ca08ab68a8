/*
 * Binds the rows of a RecyclerView to the tracks of a Playlist, which may be swapped or be null at
 * any time, in which case the list shows no rows. onCreateViewHolder inflates the row layout given
 * to the constructor, and each RowHolder hooks itself up as the row's click and context-menu
 * listener. onBindViewHolder then fills the text and marks the current track. Both listeners get
 * the holder's adapter position at the moment of the event, not the position it was bound with.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title (the uri when it has none) and description, the current track
 * marked. A tap goes to the ItemClickListener and a long press opens the screen's context menu
 * through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Background of the current track's row; all other rows are set to transparent.
	 */
	private static final int CURRENT_ROW_COLOR = Color.rgb(0xDD, 0xE8, 0xF2);

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	/**
	 * May be null; getItem and getItemCount then report no rows. Replaced only through
	 * setPlaylist, so the rows are always redrawn after a change.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is redrawn because the new playlist may differ in size and content from
		// the old one.
		notifyDataSetChanged();
	}

	/** @return the item of the row, or null for no playlist or an invalid position */
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		// With no playlist the list is empty, so onBindViewHolder is never called without one.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself; passing
		// the parent still lets the layout params of the row layout apply.
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// A null or empty title falls back to the uri, so an untitled row such as one with title
		// "" still shows something.
		boolean hasTitle = item.title != null && item.title.length() > 0;
		holder.title.setText(hasTitle ? item.title : item.uri);
		holder.description.setText(item.description);
		// Both cases set the typeface and the background, because holders are reused and a row
		// once bound as current must be reset when it shows another track.
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// NO_POSITION is returned when the row has been removed or the adapter's data changed
			// and layout has not yet caught up; the tap is dropped then.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
				itemClickListener.onItemClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// Same guard as onClick. With no listener or no position the menu is left as the
			// system built it.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
				contextMenuListener.onCreateContextMenu(menu, position);
			}
		}
	}
}
