/*
 * Sets up a screen whose content view holds a RecyclerView with id recycler, configuring it once
 * in onCreate from a set of overridable hooks. The layout style hook picks a grid or a vertical
 * list. For a grid, the span count comes from the screen width and the span-size and span-limit
 * hooks. The decoration hooks add equal spacing around every item. The subclass's adapter is then
 * kept so that swapCursor can forward loader results to it.
 */
package net.mivorio.dev729177.app882080;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * A screen whose content is a RecyclerView (R.id.recycler): a grid or a list, item spacing, and
 * the adapter the subclass creates.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

    /**
     * Assigned once in onCreate from createAdapter(); before that it is null, and swapCursor
     * ignores calls.
     */
    private RecyclerView.Adapter adapter;

    public ItemBindingUtils getItemBindingUtils() {
        return null;
    }

    /**
     * Called once, in onCreate.
     */
    protected abstract RecyclerView.Adapter createAdapter();

    /**
     * Hands the cursor to the adapter. The old cursor is not closed: the LoaderManager owns it.
     */
    protected void swapCursor(Cursor c) {
        // A null adapter, or one that does not implement RecyclerItemCallbacks, fails the
        // instanceof test, so the cursor is silently dropped.
        if (adapter instanceof RecyclerItemCallbacks) {
            ((RecyclerItemCallbacks) adapter).swapCursor(c);
        }
    }

    protected float getDecorationSize() {
        return 4f;
    }

    /**
     * 1 = spacing of getDecorationSize() dp on every side of each item; any other type = none.
     */
    protected int getDecorationType() {
        return 1;
    }

    /**
     * Span count used when getLayoutMinSpanSize() is 0 or less.
     */
    protected int getLayoutColumns() {
        return 4;
    }

    protected int getLayoutMinSpans() {
        return 4;
    }

    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    /**
     * Smallest item width in dp.
     */
    protected float getLayoutMinSpanSize() {
        return 180f;
    }

    /**
     * Largest item width in dp; 0 = no upper bound.
     */
    protected float getLayoutMaxSpanSize() {
        return 0f;
    }

    /**
     * 0 = grid, anything else = vertical list.
     */
    protected int getLayoutStyle() {
        return 0;
    }

    /**
     * true = each item takes one span, GridLayoutManager's default.
     */
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the content view holding R.id.recycler to be in place once super.onCreate
        // returns; otherwise the cast value is null and the next call throws.
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        if (getLayoutStyle() == 0) {
            // The span count is read only here, so later configuration changes reach the grid only
            // if the activity is created again.
            recycler.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
        } else {
            recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        }
        if (getDecorationType() == 1) {
            // Converts dp to pixels for the current density, truncating toward zero; with the
            // default 4 dp at density 2.0 this gives 8 px.
            final int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    getDecorationSize(), getResources().getDisplayMetrics());
            recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Each item gets the offset on all four sides, so two neighbouring items are
                    // separated by twice the spacing (16 px in the example above) and edge items
                    // by a single spacing.
                    outRect.set(spacing, spacing, spacing, spacing);
                }
            });
        }
        // The adapter is made after the layout manager and decoration are attached, so the first
        // layout pass already uses both.
        adapter = createAdapter();
        recycler.setAdapter(adapter);
    }

    /**
     * floor(screen width / min item width), clamped to [min spans, max spans for the current
     * orientation].
     */
    private int getSpanCount() {
        // A non-positive minimum item width skips the width-based computation and uses the fixed
        // column count.
        float minSpanSize = getLayoutMinSpanSize();
        if (minSpanSize <= 0) {
            return getLayoutColumns();
        }
        Configuration config = getResources().getConfiguration();
        // Example: screenWidthDp 800 with a 180 dp minimum gives floor(4.44) = 4 spans; 360 dp
        // gives 2.
        int spans = (int) Math.floor(config.screenWidthDp / minSpanSize);
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // The clamp applies the upper limit first, then raises the result to the minimum:
        // landscape 800 dp gives max(4, min(5, 4)) = 4, and portrait 360 dp gives max(4, min(4,
        // 2)) = 4, so with the default hooks portrait always gets 4 spans.
        return Math.max(getLayoutMinSpans(), Math.min(maxSpans, spans));
    }
}
