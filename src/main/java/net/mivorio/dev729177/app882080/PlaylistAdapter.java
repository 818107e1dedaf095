/*
 * Binds a Playlist to RecyclerView rows built from a caller-supplied layout, which must contain
 * the row_title and row_description TextViews. Each Holder wires its row's tap and context-menu
 * creation to the two listeners, passing the row's current adapter position. The listeners map
 * that position back through getItem. setPlaylist swaps the data and rebinds every row, which also
 * moves the activated highlight to the new current index.
 */
package net.mivorio.dev729177.app882080;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a Playlist as rows of title and description, the current item activated. A tap and a
 * long-press are handed to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {

    /** Receives a tap on a row. */
    public interface ItemClickListener {
        /**
         * The position is whatever getAdapterPosition reported, which can be
         * RecyclerView.NO_POSITION while the data is changing.
         */
        void onItemClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface ItemContextListener {
        /**
         * Called while Android builds the context menu for a long-pressed row; the listener adds
         * the items.
         */
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayout;
    /**
     * May be null; in that case the adapter reports no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextListener contextListener, Playlist playlist, @LayoutRes int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh instead of fine-grained notifications, since the old and new lists are
        // not compared.
        notifyDataSetChanged();
    }

    /**
     * Invalid positions, NO_POSITION included, give null through Playlist.getItem.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, so RecyclerView adds the row itself while the parent's
        // layout params still apply.
        return new Holder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;
        // An empty or missing title shows the track_has_no_title string, so no row is left blank.
        holder.title.setText(title != null && !title.isEmpty()
                ? title : context.getString(R.string.track_has_no_title));
        holder.description.setText(description);
        // An empty description is hidden with GONE rather than INVISIBLE, so the row shrinks to
        // the title alone.
        holder.description.setVisibility(description != null && !description.isEmpty()
                ? View.VISIBLE : View.GONE);
        // This runs only when the row is bound, so after changing the current index the caller
        // must notify the adapter (for example through setPlaylist) to move the highlight.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /** One row: its title and description views, wired to the two listeners. */
    public class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        /**
         * Listeners are attached once per view holder and read the position at event time, so
         * recycled rows report their current position instead of the one they were created at.
         */
        Holder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is passed on unchecked; the receiver must cope with
                    // NO_POSITION.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v,
                        ContextMenu.ContextMenuInfo menuInfo) {
                    contextListener.onItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
