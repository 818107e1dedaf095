/*
 * AudioCacheLoader reads these records with readFrom, and AudioCacheSaver and AudioCacheUpdater
 * write them with writeTo. Every setter goes through ConcurrentHashMap.compute with copyOf, so a
 * caller holding an earlier record keeps an unchanged object. A missing key starts from
 * CacheItem.createDefault. Only setStatus calls a listener, and only after its compute has
 * finished.
 */
package net.mivorio.dev729177.app882080;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: a thread-safe map from URI key to CacheItem. Stored items are
 * never changed in place; each change stores a changed copy, and listeners are called outside any
 * lock.
 */
public class AudioCacheMap {

    /** Told when a cached file was deleted. The map deletes no files in this build. */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** Sentinel for "no map", compared by identity. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written first by writeTo. readFrom rejects any other value with an IOException, so a change
     * to the record layout needs a new number.
     */
    private static final int VERSION = 1;

    /**
     * Values are replaced whole by the setters and are never changed after being stored.
     */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    /**
     * Public and unsynchronised; setStatus reads statusListener once per call.
     */
    public DeleteListener deleteListener;
    public StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Whether the map has a record for the key. */
    boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    /** Whether the key's record has its cached flag set. */
    boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    /** A copy of the key's record, or the default item when there is none. */
    CacheItem getItem(String key) {
        return copyOf(items.get(key));
    }

    /**
     * NONE for a key with no record, so callers need no null check.
     */
    CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    void setStatus(String key, CacheItem.CacheState status) {
        // Compute runs the copy-and-change atomically per key. Two setters on the same key
        // therefore each see the other's change instead of one overwriting it with a stale copy.
        items.compute(key, (k, old) -> {
            CacheItem item = copyOf(old);
            item.state = status;
            return item;
        });
        // The field is read once into a local, so a listener cleared between the check and the
        // call is not called through null.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Like the other setters, a new key gets a default record with only this field changed.
     */
    void setDownloaded(String key, boolean cached) {
        items.compute(key, (k, old) -> {
            CacheItem item = copyOf(old);
            item.cached = cached;
            return item;
        });
    }

    void setProgress(String key, int progress) {
        items.compute(key, (k, old) -> {
            CacheItem item = copyOf(old);
            item.progress = progress;
            return item;
        });
    }

    void setPath(String key, String path) {
        items.compute(key, (k, old) -> {
            CacheItem item = copyOf(old);
            item.fileName = path;
            return item;
        });
    }

    /**
     * The file of a key, or a stored path made whole: a known key gives its fileName, an absolute
     * path is returned as it is, a bare name is resolved against the cache directory, and anything
     * else gives "".
     */
    String getPath(String keyOrPath) {
        // Example with directory /d: "a.mp3" gives "/d/a.mp3", "/x/a.mp3" is returned as it is,
        // and "sub/a.mp3" gives "". The key lookup comes first, so a key that is itself an
        // absolute path gives its stored fileName.
        if ((keyOrPath == null) || keyOrPath.isEmpty()) {
            return "";
        }
        CacheItem item = items.get(keyOrPath);
        if (item != null) {
            return item.fileName;
        }
        if (new File(keyOrPath).isAbsolute()) {
            return keyOrPath;
        }
        if (keyOrPath.indexOf('/') < 0) {
            return getDirectory() + "/" + keyOrPath;
        }
        return "";
    }

    String getDirectory() {
        return CacheSettings.getCacheDirectory();
    }

    /** A file path for a URI: its hash in hex, then its last path segment. */
    String makeFilePath(String fromUri) {
        String lastSegment = Uri.parse(fromUri).getLastPathSegment();
        // A URI with no path segment gets an empty suffix, so the name ends in "_".
        if (lastSegment == null) {
            lastSegment = "";
        }
        return getDirectory() + "/" + Integer.toHexString(fromUri.hashCode()) + "_" + lastSegment;
    }

    /** Copies the other map's records in; the other map's record wins on the same key. */
    void merge(AudioCacheMap other) {
        // The other map's record objects are shared, not copied, which holds because neither map
        // changes a stored record in place. No listener is called.
        items.putAll(other.items);
    }

    /** Writes version 1: count, then per item key, fileName, cached, state name, progress. */
    void writeTo(DataOutputStream out) throws IOException {
        // The snapshot fixes the count, so the number written always matches the records that
        // follow even while other threads change the map.
        Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
        out.writeInt(VERSION);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // WriteUTF needs non-null strings, so every record must have a fileName and a state
            // before it is saved.
            out.writeUTF(item.fileName);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /** Reads what writeTo wrote into a new map without listeners. */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != VERSION) {
            throw new IOException("Unknown audio cache file version " + version);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        // Fields are read in the same order writeTo wrote them, so the two methods must change
        // together.
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            // States are stored by enum name, so renaming a CacheState constant makes files
            // written earlier unreadable.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * A null input gives a fresh default record. Otherwise the four stored fields are copied onto
     * a default, so any other field keeps its default value.
     */
    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = CacheItem.createDefault();
        if (item != null) {
            copy.cached = item.cached;
            copy.fileName = item.fileName;
            copy.state = item.state;
            copy.progress = item.progress;
        }
        return copy;
    }
}
