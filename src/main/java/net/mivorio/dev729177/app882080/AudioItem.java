/*
 * A Parcelable value for one track, so it can travel in intents and bundles. For playback it is
 * identified by uri and title through isSameAs and areSame. Artist, album and year are optional
 * and are set after construction. Type decides how a player opens the track and whether it may be
 * cached.
 */
package net.mivorio.dev729177.app882080;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is, how it is labelled and whether it is an asset, a remote
 * file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track comes from.
     */
    public enum Type {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Parses {@code asset}, {@code remote} or {@code stream}, ignoring case; null for anything else.
         */
        public static Type fromName(String name) {
            // Returns null rather than throwing, unlike valueOf. A null name matches nothing,
            // because equalsIgnoreCase(null) is false.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) return type;
            }
            return null;
        }
    }

    /**
     * Artist, album and year stay null on this sentinel.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A shared non-null sentinel, compared by identity.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isCacheable() {
        // Only REMOTE qualifies; a STREAM or ASSET item is never cacheable.
        return type == Type.REMOTE;
    }

    /**
     * Same uri and title.
     */
    public boolean isSameAs(AudioItem other) {
        // Description, type, artist, album and year are ignored, so two items that differ only
        // there count as the same.
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    /**
     * Null-safe {@link #isSameAs}: two nulls are the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) return a == b;
        return a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel is read back by position, so this order must match createFromParcel exactly.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // A null type travels as a null string and comes back null. Otherwise the enum name is
        // parsed back with valueOf.
        dest.writeString(type == null ? null : type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            String uri = source.readString();
            String title = source.readString();
            String description = source.readString();
            String artist = source.readString();
            String album = source.readString();
            String year = source.readString();
            String type = source.readString();
            // Artist, album and year are not constructor arguments, so they are assigned after
            // construction.
            AudioItem item = new AudioItem(uri, title, description, type == null ? null : Type.valueOf(type));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
