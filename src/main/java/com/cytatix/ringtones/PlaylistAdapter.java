/*
 * Backs a list view with the tracks of a playlist that can be swapped at runtime. Rows are
 * inflated once and reused through a RowViews holder stored in the view tag. The current-track
 * icon is read from Playlist.isCurrentIndex on each bind.
 */
package com.cytatix.ringtones;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks: an icon on the current track, the title and the description.
 */
public final class PlaylistAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Makes the list view rebind its rows for the new playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With no playlist the list is empty, so getView is never called for a null playlist.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the playlist changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        RowViews row;
        // Only a new row is inflated and has its children looked up; a recycled row reuses the
        // holder in its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.audio_list_item, parent, false);
            row = new RowViews();
            row.iconView = (ImageView) view.findViewById(R.id.icon);
            row.titleView = (TextView) view.findViewById(R.id.title);
            row.detailView = (TextView) view.findViewById(R.id.detail);
            view.setTag(row);
        } else {
            row = (RowViews) view.getTag();
        }
        // Not null, because getView is called only for positions below getCount.
        AudioItem item = getItem(position);
        // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned in every row.
        row.iconView.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        row.titleView.setText(item.getTitle());
        row.detailView.setText(item.getDescription());
        return view;
    }
}
