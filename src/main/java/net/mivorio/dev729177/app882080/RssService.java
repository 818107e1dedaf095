/*
 * Refreshes one channel when an intent asks for it. onHandleIntent broadcasts FEED_STARTING and
 * opens the URL. parse walks the XML with a namespace-aware pull parser, and readItem turns each
 * item or entry into ContentValues. The fetch time is recorded per channel before each item is
 * inserted and its thumbnail downloaded. Optionally, rows not restamped since that time are
 * purged. The cancelled flag, set in onDestroy, stops the insert loop between items. The finally
 * block always sends FEED_PROCESSED, even after errors or cancellation.
 */
package net.mivorio.dev729177.app882080;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fetches one RSS 2.0 (or Atom) feed, stores its items through RSSFeedProvider, downloads their
 * thumbnails and, when asked, removes the channel's items that are no longer in the feed.
 * Broadcasts FEED_STARTING first and FEED_PROCESSED last, whatever the outcome.
 */
public class RssService extends IntentService {
    private static final String TAG = "RssService";
    private static final String ACTION_FEED_STARTING = "net.mivorio.dev729177.app882080.intent.action.FEED_STARTING";
    private static final String ACTION_FEED_PROCESSED = "net.mivorio.dev729177.app882080.intent.action.FEED_PROCESSED";
    private static final String REFRESH_DATES = "net.mivorio.dev729177.app882080.RssRefreshDates";
    private static final int TIMEOUT_MILLIS = 15000;
    private static final int SUMMARY_LENGTH = 300;

    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String MEDIA = "http://search.yahoo.com/mrss/";
    private static final String CONTENT = "http://purl.org/rss/1.0/modules/content/";
    private static final String DUBLIN_CORE = "http://purl.org/dc/elements/1.1/";

    /** Feed date formats: RFC 822 (RSS) and ISO 8601 (Atom). */
    private static final String[] FEED_DATE_FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX"
    };
    /** The DateUtils storage format. */
    private static final String STORED_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Written on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public RssService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // -1 when the sender gives no channel id. It is then used as-is for channel_id and the
        // preference key.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
        boolean removeItemsNotInFeed = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

        Intent starting = new Intent(ACTION_FEED_STARTING);
        starting.putExtra("URL", url);
        sendBroadcast(starting);
        try {
            // Taken before the download so it is earlier than every last_update the provider
            // writes for this fetch. It serves as both the refresh date and the purge cut-off.
            String start = DateUtils.getCurrentDate();
            List<ContentValues> items;
            HttpURLConnection connection = open(url);
            try (InputStream in = connection.getInputStream()) {
                items = parse(in, channelId, mediaSupport);
            } finally {
                connection.disconnect();
            }
            // Stored only after the feed parsed, so a failed fetch keeps the previous refresh
            // date.
            getSharedPreferences(REFRESH_DATES, MODE_PRIVATE).edit()
                    .putString(Long.toString(channelId), start).apply();

            ContentResolver resolver = getContentResolver();
            for (ContentValues values : items) {
                // Returning here still runs the finally block, so listeners get FEED_PROCESSED
                // even when cancelled mid-way.
                if (cancelled) return;
                // insert's returned Uri is handed on directly, so the thumbnail lookup reads the
                // row just written.
                saveThumbnail(resolver, resolver.insert(FeedContract.ItemTable.CONTENT_URI, values));
            }
            if (removeItemsNotInFeed && !cancelled) removeItemsBefore(resolver, channelId, start);
        } catch (IOException | XmlPullParserException e) {
            Log.w(TAG, "Could not read feed " + url, e);
        } finally {
            Intent processed = new Intent(ACTION_FEED_PROCESSED);
            processed.putExtra("URL", url);
            processed.putExtra("STARTING", false);
            sendBroadcast(processed);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setInstanceFollowRedirects(true);
        // getResponseCode sends the request. Redirects are followed, and only codes of 400 and
        // above count as failures.
        int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }
        return connection;
    }

    private static List<ContentValues> parse(InputStream in, long channelId, boolean mediaSupport)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // Needed so getNamespace distinguishes Atom, media, content and Dublin Core elements from
        // plain RSS.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser detect the charset from the XML itself.
        parser.setInput(in, null);
        List<ContentValues> items = new ArrayList<>();
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            // An RSS item is accepted in any namespace, but an entry only in the Atom namespace.
            // Elements outside items are skipped.
            if ("item".equals(parser.getName()) || ("entry".equals(parser.getName()) && ATOM.equals(parser.getNamespace()))) {
                items.add(readItem(parser, channelId, mediaSupport));
            }
        }
        return items;
    }

    /**
     * Reads the item or entry the parser is on, up to its end tag. Keys without a value are left
     * out, because the provider rejects nulls.
     */
    private static ContentValues readItem(XmlPullParser parser, long channelId, boolean mediaSupport)
            throws XmlPullParserException, IOException {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        // Decided from the item element itself: Atom entries read href links, author blocks and
        // id, and RSS items read url attributes.
        boolean atom = ATOM.equals(parser.getNamespace());
        String pubDate = null;
        String thumbnail = null;
        String mediaContentImage = null;
        String enclosureImage = null;
        String mediaLink = null;
        int depth = parser.getDepth();
        // Stops at the end tag at the item's own depth. For an item at depth 3, the end tags of
        // its depth-4 children keep the loop running.
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String namespace = parser.getNamespace();
            String name = parser.getName();
            String type = attribute(parser, "type");
            // These checks run before the depth filter, so media elements count at any depth. The
            // first thumbnail and the first image content win.
            if (MEDIA.equals(namespace)) {
                // media elements may sit inside a media:group, so any depth counts.
                if ("thumbnail".equals(name) && thumbnail == null) {
                    thumbnail = attribute(parser, "url");
                } else if ("content".equals(name) && mediaContentImage == null
                        && (type.startsWith("image/") || "image".equals(attribute(parser, "medium")))) {
                    mediaContentImage = attribute(parser, "url");
                }
                continue;
            }
            // Every other element is read only as a direct child of the item, so nested elements
            // with the same names are ignored.
            if (parser.getDepth() != depth + 1) continue;
            boolean enclosure = "enclosure".equals(name)
                    || (atom && "link".equals(name) && "enclosure".equals(attribute(parser, "rel")));
            if (enclosure) {
                // Atom enclosures carry href and RSS ones url. A missing type is "", so it matches
                // neither image nor media.
                String href = atom ? attribute(parser, "href") : attribute(parser, "url");
                if (type.startsWith("image/") && enclosureImage == null) enclosureImage = href;
                if ((type.startsWith("audio/") || type.startsWith("video/")) && mediaLink == null) mediaLink = href;
            } else if (atom && "link".equals(name)) {
                String rel = attribute(parser, "rel");
                // Only an alternate link, or one with no rel, becomes the item link. Other rels
                // are skipped.
                if (rel.isEmpty() || "alternate".equals(rel)) putIfPresent(values, "link", attribute(parser, "href"));
            } else if (atom && "author".equals(name)) {
                putIfPresent(values, "author", readAtomAuthorName(parser));
            } else if (CONTENT.equals(namespace) && "encoded".equals(name)) {
                putIfPresent(values, "content", readText(parser));
            } else if (DUBLIN_CORE.equals(namespace) && "creator".equals(name)) {
                // dc:creator only fills an empty author. An RSS author element that comes later
                // still replaces it through put.
                if (!values.containsKey("author")) putIfPresent(values, "author", readText(parser));
            } else if (ATOM.equals(namespace) && "updated".equals(name)) {
                // The Atom updated element is stored even inside RSS items, but only Atom entries
                // use it as a fallback publication date.
                String updated = readText(parser);
                putIfPresent(values, "updated", toStoredDate(updated));
                if (atom && pubDate == null) pubDate = updated;
            } else if (atom || namespace.isEmpty()) {
                switch (name) {
                    case "title":
                    case "link":
                    case "description":
                    case "author":
                    case "guid":
                        putIfPresent(values, name, readText(parser));
                        break;
                    case "pubDate":
                    case "published":
                        // Kept raw and converted once after the loop, so an Atom published date
                        // overrides an earlier updated fallback.
                        pubDate = readText(parser);
                        break;
                    case "summary":
                        putIfPresent(values, "description", readText(parser));
                        break;
                    case "content":
                        putIfPresent(values, "content", readText(parser));
                        break;
                    case "id":
                        putIfPresent(values, "guid", readText(parser));
                        break;
                }
            }
        }

        String storedDate = toStoredDate(pubDate);
        if (storedDate != null) {
            values.put("pubdate", storedDate);
        } else {
            // With no parsable date the item stores has_date false instead of a pubdate.
            values.put("has_date", false);
        }
        String description = values.getAsString("description");
        if (description != null) {
            String summary = plainText(description);
            // Summaries keep at most 300 characters of the plain text: a 450-character text is cut
            // to its first 300.
            putIfPresent(values, "summary", summary.length() > SUMMARY_LENGTH ? summary.substring(0, SUMMARY_LENGTH) : summary);
        }
        // The preference order is media:thumbnail, then image media:content, then the image
        // enclosure.
        String thumb = thumbnail != null ? thumbnail : mediaContentImage != null ? mediaContentImage : enclosureImage;
        putIfPresent(values, "thumb", thumb);
        // Audio and video enclosures are stored only when the intent asked for media support.
        if (mediaSupport) putIfPresent(values, "media_link", mediaLink);
        return values;
    }

    /**
     * Returns the text of the last name element in the author block, or null if there is none. The
     * parser ends on the author end tag.
     */
    private static String readAtomAuthorName(XmlPullParser parser) throws XmlPullParserException, IOException {
        String author = null;
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "name".equals(parser.getName())) {
                author = readText(parser);
            }
        }
        return author;
    }

    /**
     * All text inside the current element, trimmed. Leaves the parser on its end tag.
     */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        // Text of nested elements is concatenated too, so inline markup inside a title does not
        // cut it short.
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.TEXT) text.append(parser.getText());
        }
        return text.toString().trim();
    }

    private static String attribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        // A missing attribute becomes "", so callers can call startsWith and equals on it freely.
        return value == null ? "" : value;
    }

    private static void putIfPresent(ContentValues values, String key, String value) {
        // Empty strings are treated like null, so readText results that are only whitespace never
        // create a key.
        if (value != null && !value.isEmpty()) values.put(key, value);
    }

    @SuppressWarnings("deprecation")
    private static String plainText(String html) {
        // Html.fromHtml puts U+FFFC where images were. Those characters become spaces before
        // trimming.
        return Html.fromHtml(html).toString().replace('\uFFFC', ' ').trim();
    }

    /**
     * The feed date in the DateUtils format, or null when it is missing or does not parse.
     */
    private static String toStoredDate(String feedDate) {
        // Missing or empty dates return null without trying any pattern.
        if (feedDate == null || feedDate.isEmpty()) return null;
        for (String format : FEED_DATE_FORMATS) {
            try {
                // Locale.US keeps English day and month names parseable on any device. An Atom
                // value without fractional seconds fails the first four patterns and matches the
                // last, and is written back in the default time zone.
                Date date = new SimpleDateFormat(format, Locale.US).parse(feedDate);
                return new SimpleDateFormat(STORED_DATE_FORMAT, Locale.US).format(date);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /**
     * Downloads the entry's thumbnail into the provider's file for it, unless that file exists.
     */
    private void saveThumbnail(ContentResolver resolver, Uri entryUri) {
        String thumb;
        String data;
        // _data is the file path the provider assigns to the row, and thumb is the remote URL
        // stored by readItem.
        try (Cursor cursor = resolver.query(entryUri, new String[]{"thumb", "_data"}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return;
            thumb = cursor.getString(0);
            data = cursor.getString(1);
        }
        // An existing file means an earlier fetch already downloaded it, so re-inserting a known
        // entry downloads nothing.
        if (thumb == null || thumb.isEmpty() || data == null || data.isEmpty() || new File(data).exists()) return;
        try {
            HttpURLConnection connection = open(thumb);
            try (InputStream in = connection.getInputStream();
                 OutputStream out = resolver.openOutputStream(entryUri)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) out.write(buffer, 0, n);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A failed thumbnail is only logged and does not stop the rest of the feed.
            Log.w(TAG, "Could not download thumbnail " + thumb, e);
        }
    }

    /**
     * Deletes the channel's entries the provider did not stamp during this fetch, files first.
     */
    private static void removeItemsBefore(ContentResolver resolver, long channelId, String start) {
        // Compares stored date strings. Because yyyy-MM-dd HH:mm:ss sorts lexically in time order,
        // this selects rows last stamped before the fetch began.
        String where = "channel_id = ? AND last_update < ?";
        String[] args = {Long.toString(channelId), start};
        // Files are removed first because their paths exist only in the rows about to be deleted.
        try (Cursor cursor = resolver.query(FeedContract.ItemTable.CONTENT_URI, new String[]{"_data"}, where, args, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String data = cursor.getString(0);
                if (data != null && !data.isEmpty()) new File(data).delete();
            }
        }
        resolver.delete(FeedContract.ItemTable.CONTENT_URI, where, args);
    }
}
