/*
 * Base for providers backed by one SQLiteOpenHelper. onCreate asks the subclass for the helper and
 * keeps it in openHelper for the subclass's queries. Writes forward unchanged to the abstract
 * doInsert, doUpdate and doDelete, and subclasses call notifyChange to tell observers. query and
 * getType stay abstract from ContentProvider, so a subclass must supply them.
 */
package net.mivorio.dev729177.app882080;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A ContentProvider over one SQLiteOpenHelper. Inserts, updates and deletes go straight to the
 * subclass's doInsert, doUpdate and doDelete.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Null until onCreate has run.
     */
    protected SQLiteOpenHelper openHelper;

    @Override
    public boolean onCreate() {
        // Only creates the helper. The database is opened lazily by whoever calls it later.
        openHelper = createOpenHelper(getContext());
        return true;
    }

    public abstract SQLiteOpenHelper createOpenHelper(Context context);

    public abstract Uri doInsert(Uri uri, ContentValues values);

    public abstract int doUpdate(Uri uri, ContentValues values, String where, String[] whereArgs);

    public abstract int doDelete(Uri uri, String where, String[] whereArgs);

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return doInsert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        return doUpdate(uri, values, where, whereArgs);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        return doDelete(uri, where, whereArgs);
    }

    /**
     * Notifies every observer registered on the uri, with no observer excluded.
     */
    protected void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
