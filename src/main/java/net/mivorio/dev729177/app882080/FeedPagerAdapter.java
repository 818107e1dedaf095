/*
 * Backs a ViewPager with a cursor. The page count is the cursor's row count, and each page is
 * built by moving the cursor to that position and handing it to createFragment. swapCursor
 * notifies the pager, and returning POSITION_NONE makes it rebuild every page after a swap.
 */
package net.mivorio.dev729177.app882080;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pager adapter with one page per row of the RSS entry cursor; subclasses make each page.
 */
public abstract class FeedPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    public FeedPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    /**
     * Makes the page for the row the cursor is on.
     */
    public abstract Fragment createFragment(Cursor cursor);

    @Override
    public Fragment getItem(int position) {
        // The one cursor is shared and moved here, so createFragment must read what it needs
        // before it returns.
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getCount() {
        // With no cursor the pager sees zero pages.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Returns the old cursor without closing it.
     */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return oldCursor;
    }
}
