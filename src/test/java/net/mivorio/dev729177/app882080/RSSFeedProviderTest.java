/*
 * Exercises RSSFeedProvider through the application's ContentResolver, the way its callers reach
 * it. setUp inserts one channel and keeps its id; insertEntry writes items under that channel, and
 * entries reads them back with no sort order given. The tests check several behaviours. Repeated
 * channels and entries map to existing rows. Items come back newest first. A channel can be
 * stamped through update. An item with no channel_id is still stored.
 */
package net.mivorio.dev729177.app882080;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RSSFeedProvider reached through a ContentResolver, as the RSS screens and RssService reach it. */
@RunWith(RobolectricTestRunner.class)
public class RSSFeedProviderTest {
    private ContentResolver resolver;
    /**
     * Id of the channel setUp inserts; every entry the helpers write or query belongs to it.
     */
    private long channelId;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // parseId takes the row id from the URI that insert returns.
        channelId = ContentUris.parseId(insertChannel("News", "http://127.0.0.1/feed.xml"));
    }

    private Uri insertChannel(String title, String link) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("link", link);
        return resolver.insert(FeedContract.ChannelTable.CONTENT_URI, values);
    }

    /**
     * A null guid, thumb or pubdate leaves that column out, and a missing pubdate also sets
     * has_date false. The returned id is that of the new or matched row.
     */
    private long insertEntry(String title, String guid, String thumb, String pubdate, String summary) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        values.put("title", title);
        if (guid != null) values.put("guid", guid);
        if (thumb != null) values.put("thumb", thumb);
        if (pubdate != null) values.put("pubdate", pubdate);
        else values.put("has_date", false);
        values.put("summary", summary);
        return ContentUris.parseId(resolver.insert(FeedContract.ItemTable.CONTENT_URI, values));
    }

    /**
     * Columns 0, 1 and 2 are _id, title and summary, read by index in the tests; a null sort order
     * leaves ordering to the provider.
     */
    private Cursor entries() {
        return resolver.query(FeedContract.ItemTable.CONTENT_URI, new String[]{"_id", "title", "summary"},
                "channel_id=?", new String[]{Long.toString(channelId)}, null);
    }

    @Test
    public void storesChannelAndEntriesNewestFirstAndStampsTheChannel() {
        // The same channel inserted again returns the existing id rather than a new row, while a
        // different channel gets its own id.
        assertEquals(channelId, ContentUris.parseId(insertChannel("News", "http://127.0.0.1/feed.xml")));
        assertNotEquals(channelId, ContentUris.parseId(insertChannel("Other", "http://127.0.0.1/other.xml")));

        // Inserted out of date order, so the read below proves the provider itself sorts by
        // pubdate, newest first.
        insertEntry("Old", "g1", null, "2026-01-01 10:00:00", "a");
        insertEntry("New", "g2", null, "2026-03-01 10:00:00", "b");
        insertEntry("Middle", "g3", null, "2026-02-01 10:00:00", "c");
        try (Cursor c = entries()) {
            assertEquals(3, c.getCount());
            // Titles are joined with a trailing comma, so three rows give New,Middle,Old, with a
            // final comma.
            String order = "";
            while (c.moveToNext()) order += c.getString(1) + ",";
            assertEquals("New,Middle,Old,", order);
        }

        ContentValues stamp = new ContentValues();
        stamp.put("last_update", "2026-12-15 10:00:00");
        // The update selects by _id and must touch exactly one row; the stamp is then read back
        // through the channel's own item URI.
        assertEquals(1, resolver.update(FeedContract.ChannelTable.CONTENT_URI, stamp, "_id=?",
                new String[]{Long.toString(channelId)}));
        try (Cursor c = resolver.query(ContentUris.withAppendedId(FeedContract.ChannelTable.CONTENT_URI, channelId),
                new String[]{"last_update"}, null, null, null)) {
            c.moveToFirst();
            assertEquals("2026-12-15 10:00:00", c.getString(0));
        }
    }

    @Test
    public void anEntrySeenAgainUpdatesItsRow() {
        // Same guid: the second insert returns the first row's id and replaces its summary.
        long byGuid = insertEntry("Title", "guid-1", null, "2026-01-01 10:00:00", "first");
        assertEquals(byGuid, insertEntry("Title", "guid-1", null, "2026-01-01 10:00:00", "second"));

        // No guid and no date: matched by title and thumbnail alone.
        long byThumb = insertEntry("Pictured", null, "http://127.0.0.1/t.png", null, "first");
        assertEquals(byThumb, insertEntry("Pictured", null, "http://127.0.0.1/t.png", null, "second"));
        // Another thumbnail is another entry.
        assertNotEquals(byThumb, insertEntry("Pictured", null, "http://127.0.0.1/u.png", null, "third"));

        // Three rows remain: the guid entry, the t.png entry and the u.png entry. Both matched
        // rows now hold the second summary.
        try (Cursor c = entries()) {
            assertEquals(3, c.getCount());
            while (c.moveToNext()) {
                if (c.getLong(0) == byGuid || c.getLong(0) == byThumb) assertEquals("second", c.getString(2));
            }
        }
    }

    @Test
    public void anEntryWithoutAChannelIdIsStoredUnderChannelZero() {
        // No channel_id is put, so the provider stores the row with channel 0 rather than refusing
        // the insert.
        ContentValues values = new ContentValues();
        values.put("title", "Loose");
        Uri entry = resolver.insert(FeedContract.ItemTable.CONTENT_URI, values);
        try (Cursor c = resolver.query(entry, new String[]{"channel_id", "title"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(0, c.getLong(0));
            assertEquals("Loose", c.getString(1));
        }
    }
}
