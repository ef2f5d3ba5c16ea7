/*
 * Shows one row per Playlist entry and reports row taps and context-menu requests by adapter
 * position through the two listener interfaces. Highlighting is worked out only at bind time from
 * the playlist's current index and playbackState. After either one changes, the owner must notify
 * the adapter before the rows follow. setPlaylist swaps the whole list and redraws every row.
 */
package com.mivorio.dev842139.app993482;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in the screen's row layout (row_title, row_description); the current
 * track's row is activated while it plays or is paused, and selected too while paused. Taps and
 * long presses go to the screen.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.Row> {
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it; it may be null, and then the list shows no rows.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole data set may change, so every row is rebound, its highlight included.
        notifyDataSetChanged();
    }

    /** The AudioItem of the row; null for none. */
    public Object getItem(int position) {
        // Unlike onBindViewHolder, this tolerates a null playlist.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row's layout params are built for it.
        return new Row(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        // playlist is non-null here: without one getItemCount returns 0 and no row is bound.
        AudioItem item = playlist.getItem(position);
        // A null or empty title falls back to the URL, so an entry with title "" and url
        // "bonus.mp3" shows "bonus.mp3".
        row.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        row.description.setText(item.description);
        // Stopped clears the highlight even on the current index; Playing gives activated only,
        // and Paused gives activated and selected.
        boolean current = playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped;
        row.itemView.setActivated(current);
        row.itemView.setSelected(current && playlist.playbackState == AudioService.PlaybackState.Paused);
    }

    final class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        Row(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time rather than captured at bind, so it follows later
            // moves; it is RecyclerView.NO_POSITION while the row has no adapter position.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
