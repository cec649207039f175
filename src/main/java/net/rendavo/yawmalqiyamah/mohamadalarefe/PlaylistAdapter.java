/*
 * Binds a playlist's tracks to recycler rows, each showing the track title and one status label.
 * The owner passes in a click listener and a menu listener. Each row made in onCreateViewHolder
 * forwards its tap and its context-menu request to them, along with the row's adapter position.
 * Status text comes from two string arrays that are loaded once from resources and indexed by enum
 * ordinal. Replacing the playlist or the cache controller through the setters redraws every row.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title and its play or cache state. A tap opens the track;
 * a long press builds its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of a tapped row.
     */
    public interface TrackClickListener {
        void openEpisode(int index);
    }

    /**
     * Fills the context menu of a long-pressed row, given that row's adapter position.
     */
    public interface TrackMenuListener {
        void populateContextMenu(ContextMenu menu, int index);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            status = row.findViewById(R.id.row_status);
        }
    }

    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Indexed by AudioService.State ordinal, so the resource array must list its labels in the
     * enum's order.
     */
    private final String[] playerStates;
    /**
     * Indexed by CacheItem.State ordinal, so the resource array must follow that enum's order.
     */
    private final String[] cacheStates;
    private Playlist playlist;
    /**
     * May be null. Rows then show no cache state, only a player state or nothing.
     */
    private CacheController cacheController;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, CacheController cacheController, int rowLayout) {
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
        this.rowLayout = rowLayout;
        playerStates = context.getResources().getStringArray(R.array.player_state_labels);
        cacheStates = context.getResources().getStringArray(R.array.cache_state_labels);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheController(CacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    /**
     * Returns null when no playlist has been set yet.
     */
    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        // Zero without a playlist, so an adapter made before loading shows an empty list.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read from the holder at tap time rather than at creation,
                // because a recycled holder shows different rows over its life.
                clickListener.openEpisode(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        String status = "";
        // The player state wins for the current track unless the player is stopped. Otherwise a
        // cache state other than NONE is shown, and otherwise the status is blank. For example,
        // the current track while the player's state has ordinal 1 shows playerStates[1].
        if (playlist.isCurrent(position) && playlist.state != AudioService.State.Stopped) {
            status = playerStates[playlist.state.ordinal()];
        } else if (cacheController != null && cacheController.getState(item.uri) != CacheItem.State.NONE) {
            status = cacheStates[cacheController.getState(item.uri).ordinal()];
        }
        holder.status.setText(status);
    }
}
