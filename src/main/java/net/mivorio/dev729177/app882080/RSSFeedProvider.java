/*
 * Stores RSS channels and their entries in two SQLite tables and serves them through content URIs,
 * which a static UriMatcher routes to the channel table, the entry table, or one row of either.
 * Inserts act as upserts: a channel matching an existing title and link returns the existing row,
 * and an entry is matched first by guid and then by title and thumb. A matched entry is rewritten
 * only when compared fields differ, and change notifications fire only for a narrower set of
 * fields. The nested helper creates the schema, migrates versions 1 to 3 by adding columns, and
 * trims old entries each time it is constructed. The helper sets a static cache directory that
 * doInsert later uses to name per-row thumbnail files, whose paths openFile serves through the
 * _data column.
 */
package net.mivorio.dev729177.app882080;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Query, getType and openFile are handled here directly, while insert, update and delete arrive
 * through the doInsert, doUpdate and doDelete overrides of SQLiteContentProvider.
 */
public class RSSFeedProvider extends SQLiteContentProvider
{
    /**
     * Created lazily by createOpenHelper and reused afterwards, so the trimming in the helper
     * constructor runs once per provider instance.
     */
    private RSSFeedDbHelper dbHelper;
    /**
     * Static and shared with the helper: the helper constructor assigns it, deleteCachedThumbs
     * empties it, and doInsert builds thumbnail file paths inside it.
     */
    private static File cacheDirectory;

    /**
     * Built once in the static block at the end of the class; paths that match none of its
     * patterns return NO_MATCH and reach the default branches, which throw
     * IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Identity column maps, applied only to the list URIs in query, so a projection there can name
     * only these columns.
     */
    private static HashMap<String, String> channelProjectionMap;
    private static HashMap<String, String> entryProjectionMap;

    /**
     * Match codes returned by uriMatcher; each switch in this class branches on them.
     */
    private static final int CHANNEL = 1;
    private static final int CHANNEL_ID = 2;
    private static final int CHANNEL_ICON_ID = 7;
    private static final int ENTRY = 3;
    private static final int ENTRY_ID = 4;
    private static final int ENTRY_LIST = 5;

    /**
     * Owns the schema for both tables and its migrations, and trims channels with too many entries
     * when it is constructed.
     */
    private static final class RSSFeedDbHelper extends SQLiteOpenHelper
    {
        private static final String DATABASE_NAME = "rssfeed.db";
        /**
         * onUpgrade migrates step by step only when this value is 4; any other upgrade path drops
         * and recreates both tables.
         */
        private static final int DATABASE_VERSION = 4;

        RSSFeedDbHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);

            // Must be set before trimOldEntries, because getWritableDatabase there may run
            // onUpgrade, and its drop branch calls deleteCachedThumbs, which reads this field.
            cacheDirectory = context.getExternalCacheDir();
            // Runs on every construction, so the database is opened, and created or upgraded if
            // needed, as soon as the helper exists.
            this.trimOldEntries();
        }

        // Keeps only the newest 100 entries of every channel holding more than 200, deleting their cached files
        private void trimOldEntries()
        {
            // Opening the writable database here triggers onCreate or onUpgrade first, so both
            // tables exist before the SELECT below.
            SQLiteDatabase db = getWritableDatabase();
            Cursor entryCursor = null;
            Cursor channelCursor = db.rawQuery("SELECT * FROM rssfeed_channel", null);
            if (null != channelCursor && channelCursor.moveToFirst())
            {
                do
                {
                    // Column 0 is _id, since the CREATE TABLE statement declares _id first.
                    long channelId = channelCursor.getLong(0);
                    String queryString = "SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=" + channelId;
                    SQLiteStatement stmt = db.compileStatement(queryString);
                    long entryCount = stmt.simpleQueryForLong();
                    stmt.close();

                    // Trimming starts above 200 but keeps 100. For example, a channel with 250
                    // entries loses its 150 oldest entries, while one with 150 keeps them all.
                    if (entryCount > 200)
                    {
                        // In SQLite, LIMIT -1 means no limit, so the subquery selects every entry
                        // after the 100 newest by pubdate. pubdate is TEXT, so "newest" is decided
                        // by string order.
                        String deleteSql = "SELECT * FROM rssfeed_entry WHERE _id in( " +
                                "SELECT _id FROM rssfeed_entry WHERE channel_id=" + channelId + " " +
                                "ORDER BY pubdate DESC LIMIT -1 OFFSET " + 100 + ")";
                        // Closes the cursor from the previous channel before the variable is
                        // reused; the last one is closed after the loop.
                        if (entryCursor != null) entryCursor.close();
                        entryCursor = db.rawQuery(deleteSql, null);
                        if (entryCursor.moveToFirst())
                        {
                            do
                            {
                                // getColumnIndex returns -1 when a column is absent, so rows read
                                // from a table without _data are skipped rather than failing.
                                int dataIndex = entryCursor.getColumnIndex("_data");
                                if (-1 != dataIndex)
                                {
                                    String dataPath = entryCursor.getString(dataIndex);
                                    File file = new File(dataPath);
                                    if (file.exists()) file.delete();
                                }
                            } while (entryCursor.moveToNext());
                        }

                        // Uses the same subquery as the SELECT above, so the rows deleted are the
                        // ones whose files were just removed; files are handled first while their
                        // paths can still be read.
                        deleteSql = "DELETE FROM rssfeed_entry WHERE _id in( " +
                                "SELECT _id FROM rssfeed_entry WHERE channel_id=" + channelId + " " +
                                "ORDER BY pubdate DESC LIMIT -1 OFFSET " + 100 + ")";
                        db.execSQL(deleteSql);
                    }
                } while (channelCursor.moveToNext());
            }
            if (channelCursor != null) channelCursor.close();
            if (entryCursor != null) entryCursor.close();
        }

        @Override
        public final void onCreate(SQLiteDatabase db)
        {
            // title and link are each UNIQUE on their own. A new channel that shares only its
            // title with an existing one is therefore not found by findChannelId, db.insert
            // returns -1, and doInsert throws IllegalStateException.
            db.execSQL("CREATE TABLE rssfeed_channel" +
                    " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "title TEXT UNIQUE," +
                    "link TEXT UNIQUE," +
                    "last_update TEXT" +
                    ");");

            // _data holds the path of the entry's cached thumbnail file and is the column
            // openFileHelper reads in openFile.
            db.execSQL("CREATE TABLE rssfeed_entry" +
                    " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "channel_id INTEGER," +
                    "title TEXT," +
                    "description TEXT," +
                    "summary TEXT," +
                    "content TEXT," +
                    "link TEXT," +
                    "pubdate TEXT," +
                    "updated TEXT," +
                    "author TEXT," +
                    "thumb TEXT," +
                    "has_been_read boolean," +
                    "media_link TEXT," +
                    "guid TEXT," +
                    "last_update TEXT," +
                    "_data TEXT" +
                    ");");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            assert (DATABASE_VERSION == newVersion);
            // Versions 1 to 3 fall through the cases without breaks, so each adds every later
            // column. For example, oldVersion 2 runs cases 2 and 3, adding guid and then
            // last_update.
            if (newVersion == 4 && oldVersion > 0 && oldVersion <= 4)
            {
                switch (oldVersion)
                {
                    case 1:
                        // The SQLException is swallowed so that a column which already exists does
                        // not abort the rest of the migration.
                        try
                        {
                            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
                        }
                        catch (SQLException ignored)
                        {
                        }
                    case 2:
                        try
                        {
                            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
                        }
                        catch (SQLException ignored)
                        {
                        }
                    case 3:
                        try
                        {
                            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
                        }
                        catch (SQLException ignored)
                        {
                        }
                }
            }
            else
            {
                // Any other version pair discards all channels and entries, and the cached
                // thumbnail files with them, then rebuilds the empty schema.
                db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
                db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");

                deleteCachedThumbs();
                onCreate(db);
            }
        }

        /**
         * Deletes every entry directly inside cacheDirectory, not only thumb_ files. File.delete
         * does not remove a directory that still has contents, so non-empty subdirectories remain.
         */
        private static void deleteCachedThumbs()
        {
            if (cacheDirectory.isDirectory())
            {
                String[] children = cacheDirectory.list();
                for (int i = 0; i < children.length; i++)
                {
                    new File(cacheDirectory, children[i]).delete();
                }
            }
        }
    }

    @Override
    public final SQLiteOpenHelper createOpenHelper(Context context)
    {
        // Returns the same helper on later calls, so the constructor's trimming is not repeated.
        if (dbHelper == null) dbHelper = new RSSFeedDbHelper(context);
        return dbHelper;
    }

    @Override
    public final int doUpdate(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        int count;
        SQLiteDatabase db = openHelper.getWritableDatabase();
        String table;
        switch (uriMatcher.match(uri))
        {
            // For an id URI, the id in path segment 1 becomes an "_id=" clause, and any caller
            // selection is ANDed in parentheses. The case then falls through to set the table.
            // Example: channels/5 with where "title=?" becomes "_id=5 AND (title=?)".
            case CHANNEL_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
            case CHANNEL:
                table = "rssfeed_channel";
                break;

            case ENTRY_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
            case ENTRY:
                table = "rssfeed_entry";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // whereArgs are passed unchanged, so they bind only the caller's own placeholders; the id
        // is written into the SQL as a literal.
        count = db.update(table, values, where, whereArgs);
        // Notifies the request URI even when no row was changed.
        notifyChange(uri);
        return count;
    }

    @Override
    public final int doDelete(Uri uri, String where, String[] whereArgs)
    {
        int count;
        SQLiteDatabase db = openHelper.getWritableDatabase();
        String table;
        // Routes URIs to tables and builds the id clause in the same way as doUpdate.
        switch (uriMatcher.match(uri))
        {
            case CHANNEL_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
            case CHANNEL:
                table = "rssfeed_channel";
                break;

            case ENTRY_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
            case ENTRY:
                table = "rssfeed_entry";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        count = db.delete(table, where, whereArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public final Uri doInsert(Uri uri, ContentValues initialValues)
    {
        int match = uriMatcher.match(uri);

        Uri insertUri;
        boolean hasDate = true;
        // has_date is a flag, not a column, and defaults to true. false drops pubdate from the
        // title/thumb duplicate check below.
        Boolean hasDateObj = initialValues == null ? null : initialValues.getAsBoolean("has_date");
        if (null != hasDateObj) hasDate = hasDateObj;

        ContentValues values;
        // Works on a copy, so the defaults and removals below do not alter the caller's
        // ContentValues.
        if (initialValues != null)
            values = new ContentValues(initialValues);
        else
            values = new ContentValues();

        // Removed so that neither the insert nor the later updates try to write a column that does
        // not exist.
        if (values.containsKey("has_date"))
            values.remove("has_date");

        SQLiteDatabase db = openHelper.getWritableDatabase();
        long rowId;
        switch (match)
        {
            case CHANNEL:
                if (!values.containsKey("title"))
                    values.put("title", Resources.getSystem().getString(android.R.string.untitled));

                if (!values.containsKey("link"))
                    values.put("link", "");

                if (!values.containsKey("last_update"))
                    values.put("last_update", "");

                // An existing channel with the same title and link is returned as is, with no
                // insert, update or notification.
                Long channelId = findChannelId(db, (String) values.get("title"), (String) values.get("link"));

                if (channelId == null)
                {
                    // "title" is the nullColumnHack, so the insert can still build a valid row
                    // when values end up empty.
                    rowId = db.insert("rssfeed_channel", "title", values);
                    if (rowId < 0)
                        throw new IllegalStateException("could not insert content values: " + values);

                    insertUri = ContentUris.withAppendedId(FeedContract.ChannelTable.CONTENT_URI, rowId);
                    assert (insertUri != null);
                    notifyChange(insertUri);
                    return insertUri;

                }
                else
                {
                    return ContentUris.withAppendedId(FeedContract.ChannelTable.CONTENT_URI, channelId);
                }

            case ENTRY:
                // Missing fields get defaults before matching and writing; an entry with no
                // channel_id is filed under channel 0.
                if (!values.containsKey("channel_id"))
                    values.put("channel_id", 0);

                if (!values.containsKey("title"))
                    values.put("title", Resources.getSystem().getString(android.R.string.untitled));

                if (!values.containsKey("description"))
                    values.put("description", "");

                if (!values.containsKey("summary"))
                    values.put("summary", "");

                if (!values.containsKey("content"))
                    values.put("content", "");

                if (!values.containsKey("link"))
                    values.put("link", "");

                // A missing pubdate is filled with DateUtils.getCurrentDate(), which then also
                // takes part in the title/thumb match unless has_date is false.
                if (!values.containsKey("pubdate"))
                    values.put("pubdate", DateUtils.getCurrentDate());

                if (!values.containsKey("updated"))
                    values.put("updated", "");

                if (!values.containsKey("thumb"))
                    values.put("thumb", "");

                if (!values.containsKey("has_been_read"))
                    values.put("has_been_read", false);

                // Evaluated after the default above, so hasUpdated is true only when the caller
                // supplied a non-empty updated value.
                boolean hasUpdated = false;
                if (!values.get("updated").equals("")) hasUpdated = true;

                if (!values.containsKey("media_link"))
                    values.put("media_link", "");

                if (!values.containsKey("guid"))
                    values.put("guid", "");

                // last_update is also replaced when it is present but empty, so every written
                // entry carries a timestamp.
                if (!values.containsKey("last_update") || values.get("last_update").equals(""))
                    values.put("last_update", DateUtils.getCurrentDate());

                Long channelKey = values.getAsLong("channel_id");
                String title = (String) values.get("title");
                String guid = (String) values.get("guid");
                String thumb = (String) values.get("thumb");
                // Duplicate detection runs in order: first by guid within the channel (skipped
                // when guid is empty), then by title and thumb.
                final Map<String, String> columns = findEntryByGuid(db, channelKey, guid, title);
                if (null == columns)
                {
                    // With has_date false, pubdate is passed as null, so findEntryByTitleThumb
                    // matches on title, channel and thumb alone.
                    String pubdate = hasDate ? (String) values.get("pubdate") : null;
                    final Map<String, String> titleThumbColumns = findEntryByTitleThumb(db, channelKey, title, pubdate, thumb);
                    if (titleThumbColumns == null)
                    {
                        try
                        {
                            // The row is inserted first because the thumbnail file name depends on
                            // the new row id. The follow-up update then stores _data.
                            rowId = db.insert("rssfeed_entry", "title", values);
                            if (rowId < 0)
                                throw new IllegalStateException("could not insert content values: " + values);

                            insertUri = ContentUris.withAppendedId(FeedContract.ItemTable.CONTENT_URI, rowId);

                            if (thumb == null || thumb.equals(""))
                            {
                                values.put("_data", "");
                            }
                            else
                            {
                                if (!cacheDirectory.exists()) cacheDirectory.mkdirs();
                                // Example: rowId 42 gives thumb_42.bmp inside cacheDirectory. Only
                                // the path is recorded here; no file is written.
                                File file = new File(cacheDirectory, "thumb_" + rowId + ".bmp");
                                values.put("_data", file.getPath());
                            }

                            // Rewrites the whole row from values, now including _data, by its new
                            // id.
                            db.update("rssfeed_entry", values, "_id=?", new String[]{String.valueOf(rowId)});
                            assert (insertUri != null);
                            notifyChange(insertUri);
                            return insertUri;
                        }
                        catch (Exception e)
                        {
                        }
                        Long entryId = null;
                        return ContentUris.withAppendedId(FeedContract.ItemTable.CONTENT_URI, entryId);
                    }
                    else
                    {
                        // An existing entry matched by title and thumb; its stored columns come
                        // back as strings keyed by column name.
                        String entryIdStr = titleThumbColumns.get("_id");
                        Long entryId = null;
                        if (entryIdStr != null) entryId = Long.parseLong(entryIdStr);

                        // When the feed supplies updated, the row is always overwritten.
                        // Notification is skipped only when the stored updated equals the new one,
                        // so stored "A" and new "A" write without notifying.
                        if (hasUpdated && entryId != null)
                        {
                            String oldUpdated = titleThumbColumns.get("updated");
                            String newUpdated = (String) values.get("updated");
                            insertUri = ContentUris.withAppendedId(FeedContract.ItemTable.CONTENT_URI, entryId);
                            db.update("rssfeed_entry", values, "_id=?", new String[]{String.valueOf(entryId)});
                            assert (insertUri != null);


                            if (oldUpdated != null && oldUpdated.equals(newUpdated)) return insertUri;
                            else
                            {
                                notifyChange(insertUri);
                                return insertUri;
                            }
                        }
                        else
                        {
                            // Only changes to these fields fire a change notification
                            boolean notify = hasChangedValues(titleThumbColumns, values, Arrays.asList("title",
                                    "pubdate",
                                    "updated",
                                    "thumb",
                                    "media_link"));

                            // Differences only in these fields cause a silent write. For example,
                            // a changed description with an unchanged title updates the row but
                            // sends no notification. Fields in neither list, such as has_been_read
                            // or guid, never trigger a write by themselves.
                            boolean changed = notify || hasChangedValues(titleThumbColumns, values, Arrays.asList("description",
                                    "summary",
                                    "content",
                                    "link",
                                    "author",
                                    "last_update"));

                            if (changed)
                            {
                                insertUri = ContentUris.withAppendedId(FeedContract.ItemTable.CONTENT_URI, entryId);
                                db.update("rssfeed_entry", values, "_id=?", new String[]{String.valueOf(entryId)});
                                assert (insertUri != null);
                                if(notify)
                                    notifyChange(insertUri);

                                return insertUri;
                            }
                            else
                            {
                                // Nothing compared has changed, so the existing row's URI is
                                // returned without writing.
                                return ContentUris.withAppendedId(FeedContract.ItemTable.CONTENT_URI, entryId);
                            }
                        }
                    }
                }
                else
                {
                    // The entry matched by guid is handled exactly as the title/thumb match above:
                    // unconditional overwrite when updated is supplied, otherwise field
                    // comparison.
                    String entryIdStr = columns.get("_id");
                    Long entryId = null;
                    if (entryIdStr != null) entryId = Long.parseLong(entryIdStr);

                    if (hasUpdated && entryId != null)
                    {
                        String oldUpdated = columns.get("updated");
                        String newUpdated = (String) values.get("updated");
                        insertUri = ContentUris.withAppendedId(FeedContract.ItemTable.CONTENT_URI, entryId);
                        db.update("rssfeed_entry", values, "_id=?", new String[]{String.valueOf(entryId)});
                        assert (insertUri != null);

                        // An unchanged updated stamp suppresses the notification, though the row
                        // was still rewritten above.
                        if (oldUpdated != null && oldUpdated.equals(newUpdated))
                            return insertUri;
                        else
                            notifyChange(insertUri);

                        return insertUri;
                    }
                    else
                    {
                        // Only changes to these fields fire a change notification
                        boolean notify = hasChangedValues(columns, values, Arrays.asList("title",
                                "pubdate",
                                "updated",
                                "thumb",
                                "media_link"));

                        boolean changed = notify || hasChangedValues(columns, values, Arrays.asList("description",
                                "summary",
                                "content",
                                "link",
                                "author",
                                "last_update"));


                        if (changed)
                        {
                            insertUri = ContentUris.withAppendedId(FeedContract.ItemTable.CONTENT_URI, entryId);
                            db.update("rssfeed_entry", values, "_id=?", new String[]{String.valueOf(entryId)});
                            assert (insertUri != null);

                            if(notify)
                                notifyChange(insertUri);

                            return insertUri;
                        }
                        else
                        {
                            return ContentUris.withAppendedId(FeedContract.ItemTable.CONTENT_URI, entryId);
                        }
                    }
                }
        }

        // Reached for every code other than CHANNEL and ENTRY, including the id and list URIs.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * Returns null without querying when guid is null or empty. Otherwise it matches guid and
     * channel, plus title when title is non-null, and returns only the first matching row.
     */
    private static Map<String, String> findEntryByGuid(SQLiteDatabase db, long channelId, String guid, String title)
    {
        Map<String, String> result = null;
        Cursor cursor = null;

        if ((guid != null) && (guid.length() > 0))
        {
            try
            {
                List<String> args = new ArrayList<String>();
                args.add(guid);
                args.add(Long.toString(channelId));

                String sql = "SELECT * FROM rssfeed_entry ";
                sql += "WHERE guid=? AND channel_id=?";

                if (title != null)
                {
                    args.add(title);
                    sql += " AND title=?";
                }


                // Every argument is bound as a string, so channel_id is compared to the text form
                // of the long.
                cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
                if (cursor.moveToFirst())
                {
                    Long id = cursor.getLong(0);
                    result = new HashMap<String, String>();
                    result.put("_id", Long.toString(id.longValue()));
                    result.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));

                    // Starts at column 1 because _id was added above; every other column is copied
                    // by name as a string. Because of this, hasChangedValues compares these
                    // strings with raw ContentValues objects, so a non-String new value never
                    // equals its stored text.
                    for (int col = 1; col < cursor.getColumnCount(); col++)
                    {
                        result.put(cursor.getColumnName(col), cursor.getString(col));
                    }
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * Always queries, requiring an exact title, channel and thumb, plus pubdate when it is
     * non-null. As in findEntryByGuid, it returns the first match's columns as strings, or null
     * when nothing matches.
     */
    private static Map<String, String> findEntryByTitleThumb(SQLiteDatabase db, long channelId, String title, String pubdate, String thumb)
    {
        Map<String, String> result = null;
        Cursor cursor = null;
        try
        {
            List<String> args = new ArrayList<String>();
            args.add(title);
            args.add(Long.toString(channelId));
            args.add(thumb);

            String sql = "SELECT * FROM rssfeed_entry ";
            sql += "WHERE title=? AND channel_id=? AND thumb=?";

            if (pubdate != null)
            {
                args.add(pubdate);
                sql += " AND pubdate=?";
            }

            cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
            if (cursor.moveToFirst())
            {
                Long id = cursor.getLong(0);
                result = new HashMap<String, String>();
                result.put("_id", Long.toString(id.longValue()));
                result.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));

                for (int col = 1; col < cursor.getColumnCount(); col++)
                {
                    result.put(cursor.getColumnName(col), cursor.getString(col));
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns the _id of the first channel whose title and link both match exactly, or null when
     * there is none.
     */
    private static Long findChannelId(SQLiteDatabase db, String title, String link)
    {
        Long result = null;
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery("SELECT * FROM rssfeed_channel WHERE title=? AND link=?",
                    new String[]{title, link});

            if (cursor.moveToFirst())
            {
                result = cursor.getLong(0);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns true if any listed field differs, checking all of them. Two nulls count as equal,
     * and one null counts as a change. Example: an author never set is null on both sides, so it
     * is unchanged, but a stored author "X" compared against values with no author is a change.
     */
    private static boolean hasChangedValues(Map<String, String> dbValues, ContentValues values, List<String> fields)
    {
        boolean result = false;
        for (String field : fields)
        {
            Object oldValue = dbValues.get(field);
            Object newValue = values.get(field);
            if ((null == oldValue || null == newValue))
            {
                if (oldValue != newValue) result = true;
            }
            else if (!oldValue.equals(newValue)) result = true;
        }
        return result;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // Only single-entry URIs can be opened; every other match code, including NO_MATCH, throws
        // here.
        if (uriMatcher.match(uri) != ENTRY_ID)
            throw new IllegalArgumentException("openFile only supported for entry id");

        ParcelFileDescriptor fd = null;
        try
        {
            // openFileHelper queries this URI for its _data column and opens the file at that
            // path. An entry whose thumb was empty has an empty _data, which gives
            // FileNotFoundException.
            fd = openFileHelper(uri, mode);
        }
        catch (FileNotFoundException e)
        {
            // The original exception's message is not passed on to the caller.
            throw new FileNotFoundException();
        }
        return fd;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String defaultSortOrder = null;

        switch (uriMatcher.match(uri))
        {
            case CHANNEL:
                queryBuilder.setTables("rssfeed_channel");
                queryBuilder.setProjectionMap(channelProjectionMap);
                break;

            // The id URIs set no projection map, so the requested column names reach SQL unmapped.
            // Only the list URIs are limited to the maps.
            case CHANNEL_ID:
                queryBuilder.setTables("rssfeed_channel");
                // The # in the matcher pattern guarantees that path segment 1 is all digits before
                // it is placed into the WHERE clause.
                queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            case ENTRY:
                queryBuilder.setTables("rssfeed_entry");
                queryBuilder.setProjectionMap(entryProjectionMap);
                // List URIs default to newest first. pubdate is TEXT, so the order is lexical and
                // only chronological if the date format sorts that way.
                defaultSortOrder = "pubdate DESC";
                break;

            case ENTRY_ID:
                queryBuilder.setTables("rssfeed_entry");
                queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            case ENTRY_LIST:
                queryBuilder.setTables("rssfeed_entry");
                // entrieslist/# restricts entries to the channel whose id is in the path, and the
                // caller's selection is combined with it.
                queryBuilder.appendWhere("channel_id=" + uri.getPathSegments().get(1));
                queryBuilder.setProjectionMap(entryProjectionMap);
                defaultSortOrder = "pubdate DESC";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified use the default
        String orderBy;
        if (TextUtils.isEmpty(sortOrder))
            orderBy = defaultSortOrder;
        else
            orderBy = sortOrder;

        // Get the database and run the query
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri)
    {
        // Both the full entry list and the per-channel list report the directory type, since each
        // can return many rows.
        switch (uriMatcher.match(uri))
        {
            case CHANNEL:
                return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";

            case CHANNEL_ID:
                return "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";

            case ENTRY:
            case ENTRY_LIST:
                return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";

            case ENTRY_ID:
                return "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    static
    {
        // Every pattern is registered under one authority, and # matches a single numeric path
        // segment. A URI under any other authority returns NO_MATCH.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("net.mivorio.dev729177.app882080.provider.RSSFeed", "channels", CHANNEL);
        uriMatcher.addURI("net.mivorio.dev729177.app882080.provider.RSSFeed", "channels/#", CHANNEL_ID);
        uriMatcher.addURI("net.mivorio.dev729177.app882080.provider.RSSFeed", "channels/#/icon", CHANNEL_ICON_ID);
        uriMatcher.addURI("net.mivorio.dev729177.app882080.provider.RSSFeed", "entries", ENTRY);
        uriMatcher.addURI("net.mivorio.dev729177.app882080.provider.RSSFeed", "entries/#", ENTRY_ID);
        uriMatcher.addURI("net.mivorio.dev729177.app882080.provider.RSSFeed", "entrieslist/#", ENTRY_LIST);

        // Both maps are identity mappings, so they limit which columns a list query can request
        // without renaming any of them.
        channelProjectionMap = new HashMap<String, String>();
        channelProjectionMap.put("_id", "_id");
        channelProjectionMap.put("title", "title");
        channelProjectionMap.put("last_update", "last_update");
        channelProjectionMap.put("link", "link");

        entryProjectionMap = new HashMap<String, String>();
        entryProjectionMap.put("_id", "_id");
        entryProjectionMap.put("channel_id", "channel_id");
        entryProjectionMap.put("title", "title");
        entryProjectionMap.put("description", "description");
        entryProjectionMap.put("summary", "summary");
        entryProjectionMap.put("content", "content");
        entryProjectionMap.put("guid", "guid");
        entryProjectionMap.put("link", "link");
        entryProjectionMap.put("pubdate", "pubdate");
        entryProjectionMap.put("updated", "updated");
        entryProjectionMap.put("author", "author");
        entryProjectionMap.put("thumb", "thumb");
        entryProjectionMap.put("has_been_read", "has_been_read");
        entryProjectionMap.put("last_update", "last_update");
        entryProjectionMap.put("media_link", "media_link");
        entryProjectionMap.put("_data", "_data");
    }
}
