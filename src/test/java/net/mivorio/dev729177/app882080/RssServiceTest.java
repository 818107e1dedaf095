/*
 * Runs RssService directly with the four intent extras it reads, URL, CHANNEL_ID, MEDIA_SUPPORT
 * and REMOVE_ITEMS_NOT_IN_FEED, against feeds put on the test server, then checks what reached the
 * content resolver. setUp inserts one channel row whose id is used by every fetch and every
 * hand-made entry. The first test reads the resolver's recorded insert statements to see the exact
 * values built from RSS and Atom items. The second queries the item table to see which rows
 * survive and which thumbnail files exist.
 */
package net.mivorio.dev729177.app882080;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** RssService's parse and storage rules, driven by intent against feeds served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RssServiceTest {
    private final FeedHttpServer server = new FeedHttpServer();
    private Application app;
    private ContentResolver resolver;
    private long channelId;

    public RssServiceTest() throws Exception {
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        ContentValues channel = new ContentValues();
        channel.put("title", "feed");
        channel.put("link", "feed");
        // The channel must exist before any fetch, since every entry is stored under its id.
        channelId = ContentUris.parseId(resolver.insert(FeedContract.ChannelTable.CONTENT_URI, channel));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void fetch(String path, boolean mediaSupport, boolean removeItemsNotInFeed) {
        Intent intent = new Intent(app, RssService.class);
        intent.putExtra("URL", server.url(path));
        intent.putExtra("CHANNEL_ID", channelId);
        intent.putExtra("MEDIA_SUPPORT", mediaSupport);
        intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", removeItemsNotInFeed);
        // Called on the test thread, so parsing and storage are finished when fetch returns.
        Robolectric.buildIntentService(RssService.class, intent).create().get().onHandleIntent(intent);
    }

    /** The values RssService inserted into the entries table, in order. */
    private List<ContentValues> insertedEntries() {
        List<ContentValues> entries = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement s : shadowOf(resolver).getInsertStatements()) {
            // Comparing the uri skips inserts into other tables, such as the channel row from
            // setUp.
            if (s.getUri().equals(FeedContract.ItemTable.CONTENT_URI)) entries.add(s.getContentValues());
        }
        return entries;
    }

    private static String local(String instant) {
        // Stored times are local wall-clock text, so the expected value is formatted in the JVM's
        // default zone; the same UTC instant gives different text depending on where the test
        // runs.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.parse(instant).atZone(ZoneId.systemDefault()));
    }

    @Test
    public void rssAndAtomItemsBecomeEntryValuesWithoutNulls() {
        server.put("/rss", "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>"
                + "<item><title>One</title><link>http://127.0.0.1/1</link><description>&lt;p&gt;Hello &lt;b&gt;world&lt;/b&gt;&lt;/p&gt;</description>"
                + "<content:encoded>Full text</content:encoded><author>Ann</author><pubDate>Tue, 10 Mar 2020 10:00:00 GMT</pubDate><guid>g1</guid>"
                + "<media:content url=\"http://127.0.0.1/c1.jpg\" type=\"image/jpeg\"/><media:thumbnail url=\"http://127.0.0.1/t1.png\"/>"
                + "<enclosure url=\"http://127.0.0.1/a.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                + "<item><title>Two</title><dc:creator>Bob</dc:creator>"
                + "<media:group><media:content url=\"http://127.0.0.1/c2.jpg\" medium=\"image\"/></media:group></item>"
                + "<item><title>Three</title><pubDate>not a date</pubDate><enclosure url=\"http://127.0.0.1/e3.png\" type=\"image/png\"/></item>"
                + "</channel></rss>");
        server.put("/atom", "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>A</title>"
                + "<entry><title>Four</title><link href=\"http://127.0.0.1/4\"/><link rel=\"enclosure\" type=\"audio/mpeg\" href=\"http://127.0.0.1/4.mp3\"/>"
                + "<id>urn:4</id><published>2020-03-10T10:00:00Z</published><updated>2020-03-11T10:00:00Z</updated>"
                + "<summary>Short</summary><author><name>Cy</name></author></entry></feed>");
        // Media support is on for the RSS feed, so media and enclosure elements can fill thumb and
        // media_link; it is off for Atom, whose entry gets neither despite its enclosure link.
        fetch("/rss", true, false);
        fetch("/atom", false, false);

        List<ContentValues> entries = insertedEntries();
        // Three RSS items, then the one Atom entry, in feed order.
        assertEquals(4, entries.size());
        for (ContentValues values : entries) {
            assertEquals(Long.valueOf(channelId), values.get("channel_id"));
            assertFalse(values.containsKey("last_update"));
            // The service leaves out last_update and stores no null value; fields an item lacks
            // are simply absent.
            for (String key : values.keySet()) assertNotNull(key, values.get(key));
        }
        ContentValues one = entries.get(0);
        assertEquals("http://127.0.0.1/1", one.get("link"));
        // The escaped HTML description is unescaped and stripped of its tags before it goes into
        // summary.
        assertEquals("Hello world", one.get("summary"));
        assertEquals("Full text", one.get("content"));
        assertEquals("Ann", one.get("author"));
        assertEquals("g1", one.get("guid"));
        assertEquals(local("2020-03-10T10:00:00Z"), one.get("pubdate"));
        // has_date is absent when the date parsed, and false for items two and three, which have
        // no date or an unreadable one.
        assertFalse(one.containsKey("has_date"));
        // With both media:content and media:thumbnail present, thumb takes the thumbnail, and the
        // audio enclosure goes to media_link.
        assertEquals("http://127.0.0.1/t1.png", one.get("thumb"));
        assertEquals("http://127.0.0.1/a.mp3", one.get("media_link"));

        ContentValues two = entries.get(1);
        assertEquals("Bob", two.get("author"));
        // A media:content nested in media:group supplies the thumb when there is no thumbnail.
        assertEquals("http://127.0.0.1/c2.jpg", two.get("thumb"));
        assertFalse(two.containsKey("pubdate") || two.containsKey("link") || two.containsKey("summary") || two.containsKey("media_link"));
        assertEquals(false, two.get("has_date"));

        ContentValues three = entries.get(2);
        // An image enclosure becomes the thumb when nothing else supplies one.
        assertEquals("http://127.0.0.1/e3.png", three.get("thumb"));
        assertEquals(false, three.get("has_date"));

        ContentValues four = entries.get(3);
        assertEquals("Four", four.get("title"));
        assertEquals("http://127.0.0.1/4", four.get("link"));
        assertEquals("urn:4", four.get("guid"));
        // The Atom summary lands in description, not in summary as the RSS description of item one
        // did.
        assertEquals("Short", four.get("description"));
        assertEquals("Cy", four.get("author"));
        assertEquals(local("2020-03-10T10:00:00Z"), four.get("pubdate"));
        assertEquals(local("2020-03-11T10:00:00Z"), four.get("updated"));
        assertFalse(four.containsKey("media_link") || four.containsKey("thumb"));
    }

    private long insertEntry(String title, String guid, String thumb) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        values.put("title", title);
        values.put("guid", guid);
        values.put("thumb", thumb);
        // A fixed old last_update marks these rows as older than any fetch, which lets the removal
        // pass drop them.
        values.put("last_update", "2000-01-01 00:00:00");
        return ContentUris.parseId(resolver.insert(FeedContract.ItemTable.CONTENT_URI, values));
    }

    private String dataPath(long id) {
        // _data holds the local file path the provider gives the row's thumbnail.
        try (Cursor c = resolver.query(ContentUris.withAppendedId(FeedContract.ItemTable.CONTENT_URI, id),
                new String[]{"_data"}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void removesItemsNoLongerInFeedAndDownloadsThumbnails() throws Exception {
        long gone = insertEntry("Gone", "g", "http://127.0.0.1/old.png");
        // The file at Gone's data path is created, so its deletion together with the row can be
        // observed.
        File goneFile = new File(dataPath(gone));
        goneFile.getParentFile().mkdirs();
        new FileOutputStream(goneFile).close();
        long kept = insertEntry("Kept", "k", "");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        server.put("/t.png", png);
        server.put("/feed", "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
                + "<item><title>Kept</title><guid>k</guid></item>"
                + "<item><title>New</title><guid>n</guid><media:thumbnail url=\"" + server.url("/t.png") + "\"/></item>"
                + "</channel></rss>");

        // The first fetch, without removal, adds New and leaves Gone in place: three rows.
        fetch("/feed", true, false);
        try (Cursor c = resolver.query(FeedContract.ItemTable.CONTENT_URI, new String[]{"_id"}, null, null, null)) {
            assertEquals(3, c.getCount());
        }

        // The second fetch, with removal, drops Gone because its guid is missing from the feed,
        // and deletes its file.
        fetch("/feed", true, true);
        List<Long> ids = new ArrayList<>();
        // Sorting by title puts Kept before New, so index 0 is Kept and index 1 is New.
        try (Cursor c = resolver.query(FeedContract.ItemTable.CONTENT_URI, new String[]{"_id", "title"}, null, null, "title")) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        assertEquals(2, ids.size());
        assertEquals(Long.valueOf(kept), ids.get(0));
        assertFalse(goneFile.exists());
        // New's thumbnail was downloaded from the server into its data path.
        assertArrayEquals(png, Files.readAllBytes(new File(dataPath(ids.get(1))).toPath()));
        // A refresh stamp is recorded under the channel id in that preferences file.
        assertTrue(app.getSharedPreferences("net.mivorio.dev729177.app882080.RssRefreshDates", Context.MODE_PRIVATE)
                .contains(Long.toString(channelId)));
    }
}
