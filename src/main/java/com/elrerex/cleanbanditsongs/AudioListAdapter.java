/*
 * Adapts a Playlist to a RecyclerView. The item count and each row's content are read from the
 * playlist on demand, so a new list reaches the rows only through setPlaylist and its full
 * refresh. Each row is inflated from the layout resource given at construction and shows the
 * track's title, an optional description and a state icon. The icon appears only at the current
 * index and follows the playlist's state field. Clicks and context-menu requests go to the two
 * listeners with the holder's live adapter position.
 */
package com.elrerex.cleanbanditsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of the track list: one per playlist entry, with its title and description, and a mark
 * on the current track that shows the playlist's state. Taps and context menus go to the screen
 * with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView stateView;
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            this.stateView = (ImageView) itemView.findViewById(R.id.row_state);
            this.titleView = (TextView) itemView.findViewById(R.id.row_title);
            this.descriptionView = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row; its views must carry the row_state, row_title and
     * row_description ids the holder looks up.
     */
    private final int rowLayout;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since nothing tells which entries of the new list differ from the
        // old one.
        notifyDataSetChanged();
    }

    /** The track at a position, or null when there is none. */
    public AudioItem getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false: the parent only supplies layout params, and RecyclerView adds the
        // view itself when it places the row.
        final ViewHolder holder = new ViewHolder(this.inflater.inflate(this.rowLayout, parent, false));

        // The position is read when the event comes, as the holder may be bound to another row by
        // then. It is RecyclerView.NO_POSITION (-1) for a holder no longer bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AudioItem item = getItem(position);

        holder.titleView.setText(item.title);
        // An empty or null description is collapsed with GONE so the row shrinks; a reused holder
        // gets VISIBLE back when its new track has one.
        if (item.description != null && item.description.length() > 0) {
            holder.descriptionView.setText(item.description);
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }

        // Holders are reused, so the mark is set for every row, not only the current one.
        if (this.playlist.isCurrentIndex(position)) {
            // Example: Paused shows the pause icon at full alpha, Stopped shows the play icon at
            // half alpha, and Playing or Preparing show the play icon at full alpha.
            final AudioService.State state = this.playlist.state;
            holder.stateView.setImageResource(state == AudioService.State.Paused ?
                    R.drawable.ic_pause_black_24dp : R.drawable.ic_play_black_24dp);
            // A stopped current track is only selected, so its mark is dimmed.
            holder.stateView.setAlpha(state == AudioService.State.Stopped ? 0.5f : 1f);
            holder.stateView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not
            // a row is current.
            holder.stateView.setVisibility(View.INVISIBLE);
        }
    }
}
