/*
 * Feeds a RecyclerView straight from the Playlist it holds; setPlaylist swaps it and redraws every
 * row. Each row is bound by position: the track's title and description, plus a background colour
 * when the position is the playlist's current index. A tap or a context-menu request passes the
 * row's adapter position to the matching listener given at construction.
 */
package com.ixralia.asiangamemeraihbintang;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description; the current track's row is
 * marked. A tap selects the track, a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * May be null, which shows no rows.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackSelectedListener trackSelectedListener;
    private final OnContextMenuListener contextMenuListener;
    /**
     * Resolved once, in the constructor, from the app's colour resources.
     */
    private final int currentTrackColor;

    public PlaylistAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
                           OnContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.trackSelectedListener = trackSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.currentTrackColor = ContextCompat.getColor(context, R.color.current_track);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder never runs against null.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem track = playlist.getTrack(position);
        holder.title.setText(track.title);
        holder.description.setText(track.description);
        // Colour 0 is transparent. Setting it also clears the highlight on a recycled row. A new
        // current index only shows once rows are rebound, for example through setPlaylist.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? currentTrackColor : 0);
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION while the row is being removed, and
            // the listener receives that value as it is.
            trackSelectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The same position caveat as onClick applies here.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
