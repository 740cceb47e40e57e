/*
 * Binds a Playlist to RecyclerView rows. getItemCount and onBindViewHolder read the playlist held
 * at the time of the call, and setPlaylist swaps it and redraws every row. Each RowHolder listens
 * for taps and context-menu creation on its own row and reports the adapter position to the two
 * listeners given at construction. The caller supplies the row layout, which must contain
 * row_title and row_description.
 */
package id.pritafen.laguakustikoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of title and description, the current track activated. A tap
 * on a row and its long-press context menu are handed on with the row's position.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    private final int layoutRes;
    /**
     * May be null. getItem and getItemCount then behave as if the list were empty, so no row is
     * bound.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener menuListener, Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Uses a full refresh because the new playlist may differ in size and in its current
        // index.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null when there is no playlist or no such track.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new RowHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Reached only when getItemCount was above zero, so playlist is not null here. A null item
        // clears both texts.
        AudioItem item = playlist.getItem(position);

        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // Rows are recycled, so activation is set on every bind; otherwise a reused row could stay
        // marked as current.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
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
            // getAdapterPosition is NO_POSITION while the row is being removed or the data is
            // being rebound, and taps in that state are dropped.
            int position = getAdapterPosition();

            if (position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();

            if (position != RecyclerView.NO_POSITION) {
                // The listener fills the menu. Without a position, nothing is added.
                menuListener.onItemContextMenu(menu, position);
            }
        }
    }
}
