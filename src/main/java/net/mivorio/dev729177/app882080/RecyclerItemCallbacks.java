/*
 * Adapts a cursor of RSS entries to a RecyclerView. swapCursor installs the data and the count and
 * stable ids come from it. Each holder inflates the full or compact row and keeps its thumbnail at
 * the configured aspect ratio. Binding goes through the hosting activity's ItemBindingUtils, or an
 * RssItemBindingUtils when there is none. Taps move the shared cursor to the tapped row before
 * handing it to the click or share listener.
 */
package net.mivorio.dev729177.app882080;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * RecyclerView adapter over the RSS entry cursor. Rows use rss_item or rss_item_compact, are bound
 * by the activity's ItemBindingUtils, and pass row and share taps to the listeners.
 */
public class RecyclerItemCallbacks extends RecyclerView.Adapter<RecyclerItemCallbacks.Holder> {

    /**
     * Receives the adapter's own cursor, already moved to position, so read it during the call and
     * do not keep it.
     */
    public interface ItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface ItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemShareListener shareListener;
    /**
     * Picks the layout for every holder and is also passed to the binder, so the same adapter
     * never mixes row styles.
     */
    private final boolean compact;
    private final float widthRatio;
    private final float heightRatio;
    private Cursor cursor;

    /**
     * ratio is the thumbnail's width:height, such as "16:9".
     */
    public RecyclerItemCallbacks(Context context, ItemClickListener clickListener, ItemShareListener shareListener,
                                 boolean compact, String ratio) {
        this.context = context;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        this.compact = compact;
        // ratio must hold two numbers around a colon: with no colon parts[1] throws
        // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
        String[] parts = ratio.split(":");
        widthRatio = Float.parseFloat(parts[0]);
        heightRatio = Float.parseFloat(parts[1]);
        // Ids come from the cursor's _id column in getItemId, so every cursor passed to swapCursor
        // needs that column.
        setHasStableIds(true);
    }

    /**
     * Returns the old cursor without closing it.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // The caller owns the returned cursor and must close it once nothing reads from it.
        Cursor oldCursor = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return oldCursor;
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions and a missing cursor give NO_ID rather than an exception.
        if (cursor == null || !cursor.moveToPosition(position)) return RecyclerView.NO_ID;
        return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = compact ? R.layout.rss_item_compact : R.layout.rss_item;
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // getItemCount is 0 while cursor is null, so binding only happens once a cursor is set.
        if (!cursor.moveToPosition(position)) return;
        ItemBindingUtils bindingUtils = null;
        if (context instanceof MivorioRecyclerActivity) {
            bindingUtils = ((MivorioRecyclerActivity) context).getItemBindingUtils();
        }
        // A context that is not the activity, or an activity with no binder, falls back to the
        // plain RSS binder.
        if (bindingUtils == null) bindingUtils = new RssItemBindingUtils();
        bindingUtils.bind(holder.itemView, cursor, compact);
    }

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Holder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            View share = itemView.findViewById(R.id.item_share);
            // Compact rows may lack the share button or the thumbnail, so both lookups tolerate
            // null.
            if (share != null) share.setOnClickListener(this);
            View thumb = itemView.findViewById(R.id.item_thumb);
            if (thumb != null) {
                // The height follows the width once layout has measured it.
                thumb.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    // With "16:9" a thumbnail 320 pixels wide gets round(320 * 9 / 16) = 180.
                    int height = Math.round((right - left) * heightRatio / widthRatio);
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    // The inequality stops a loop: after the posted change the next layout already
                    // has the right height and nothing more is posted. Zero width before measuring
                    // is ignored.
                    if (right > left && params.height != height) {
                        params.height = height;
                        // Posted so the new height is applied after the current layout pass rather
                        // than inside it.
                        v.post(() -> v.setLayoutParams(params));
                    }
                });
            }
        }

        @Override
        public void onClick(View view) {
            int pos = getAdapterPosition();
            // A negative position means the holder is being removed or rebound, so the tap is
            // dropped.
            if (pos < 0) return;
            cursor.moveToPosition(pos);
            if (view.getId() == R.id.item_share) {
                shareListener.onItemShare(cursor, pos);
            } else {
                clickListener.onItemClick(cursor, pos);
            }
        }
    }
}
