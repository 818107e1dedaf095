/*
 * Subclasses copy the current cursor row into the given view; the compact flag is passed through
 * for them.
 */
package net.mivorio.dev729177.app882080;

import android.database.Cursor;
import android.view.View;

/**
 * Fills one list row from the cursor row it is positioned on.
 */
public abstract class ItemBindingUtils {
    public abstract void bind(View itemView, Cursor cursor, boolean compact);
}
