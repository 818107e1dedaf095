/*
 * Holds three tag strings copied from a MediaMetadataRetriever; read() builds a fresh instance on
 * each call and only extracts keys, so releasing the retriever stays with the caller.
 */
package net.mivorio.dev729177.app882080;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a clip: artist, album and year, each null when the file has none.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /** Reads ARTIST, ALBUM and YEAR (DATE when there is no YEAR) from a prepared retriever. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Only a missing YEAR triggers the fallback, so year can hold the DATE tag's text, which
        // need not be a bare year.
        if (info.year == null) {
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        return info;
    }
}
