/*
 * Holds the provider authority and builds each table's content URI from it, so both tables share
 * one authority.
 */
package net.mivorio.dev729177.app882080;

import android.net.Uri;

/**
 * Authority and table URIs of RSSFeedProvider. Column names are plain strings in the code.
 */
public final class FeedContract {
    public static final String AUTHORITY = "net.mivorio.dev729177.app882080.provider.RSSFeed";

    private FeedContract() {
    }

    /**
     * The nested classes only group constants, and their private constructors stop instantiation.
     */
    public static final class ChannelTable {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");

        private ChannelTable() {
        }
    }

    public static final class ItemTable {
        /**
         * Entries are addressed under the path segment entries.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");

        private ItemTable() {
        }
    }
}
