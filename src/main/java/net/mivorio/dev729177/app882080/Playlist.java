/*
 * Holds an ordered, fixed list of AudioItems plus a current index that moves by next() and
 * previous() under the repeat and shuffle modes. It also holds descriptive metadata copied from a
 * PlaylistBuilder or read from JSON. PlaylistBuilder collects tracks from parallel arrays and
 * freezes them into a Playlist. PlaylistLoader saves a Playlist to, and restores one from, a JSON
 * file in app-private storage. Its toJson and fromJson methods must stay symmetric in keys and
 * enum names. Its started and running flags are volatile, so another thread can poll a builder or
 * loader while it works.
 */
package net.mivorio.dev729177.app882080;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index, repeat and shuffle modes and the metadata of
 * its owner screen. Made only by {@link PlaylistBuilder#build()} and
 * {@link PlaylistLoader#createPlaylist(Context)}.
 */
public class Playlist {

    /**
     * Stored by name() in the JSON file and restored with valueOf, so renaming a constant makes
     * older files unreadable.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum PlaylistSource { MANUAL, AUTOMATIC }

    /**
     * Shared by every playlist; it is used only for the shuffle step in next().
     */
    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    public String folder;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Written to and read from the JSON file, but never changed by the navigation methods here.
     */
    public AudioService.State state = AudioService.State.Stopped;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String artist;
    public String album;
    /**
     * Milliseconds since the epoch; PlaylistLoader.write sets it to the time of the write.
     */
    public long savedTime;
    public long databaseId;
    public boolean showTypes;
    public boolean autoPlay;
    public boolean continuous;

    /**
     * Fixed at construction; no method here adds or removes items, so every valid index stays
     * valid for the playlist's lifetime.
     */
    private final List<AudioItem> items;
    /**
     * Either -1, meaning no current item, or a valid index; setCurrentIndex and the navigation
     * methods keep it in that range.
     */
    private int currentIndex = -1;

    /**
     * Private, so only the nested builder and loader create instances; the list is used directly,
     * without a copy.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * No-op hook called before playlists are compared.
     */
    public static void checkState() {
    }

    /**
     * Identity: same id and name.
     */
    public boolean isSameAs(Playlist other) {
        // Null ids or names match each other, so two playlists that both lack an id and share a
        // name count as the same.
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /**
     * Equality: the same playlist with the same item uris in the same order and the same current
     * index, so a rebuilt list that has not yet taken over the playing position is not equal.
     */
    public boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist)) return false;
        Playlist playlist = (Playlist) other;
        // Sizes and current indexes are compared before the per-item loop, so most mismatches
        // return without walking the items.
        if (!isSameAs(playlist) || size() != playlist.size() || currentIndex != playlist.currentIndex) return false;
        for (int i = 0; i < size(); i++) {
            if (!equal(getUri(i), playlist.getUri(i))) return false;
        }
        return true;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index clears the current index to -1.
     */
    public void setCurrentIndex(int index) {
        // Example: with 3 items, setCurrentIndex(3) and setCurrentIndex(-5) both leave -1, and
        // setCurrentIndex(2) keeps 2.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // Returns false for -1, so no row reads as current when nothing is selected.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses AudioItem.areSame rather than equals; the first match wins, so with
            // duplicates the lowest index is returned.
            if (AudioItem.areSame(items.get(i), item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by uri with null equal to null; the first matching index wins.
            if (equal(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Moves to the next item. MANUAL wraps to 0 (a random other item under SHUFFLE). AUTOMATIC, at
     * the end of a track, keeps the item under ONE_TRACK, wraps under ALL_TRACKS and returns false
     * at the end under OFF. With no current index it goes to 0.
     */
    public boolean next(AdvanceMode mode) {
        int count = items.size();
        if (count == 0) return false;
        // Without a current item, every mode starts at index 0 and reports success.
        if (currentIndex < 0) {
            currentIndex = 0;
        } else if (mode == AdvanceMode.AUTOMATIC) {
            // Repeat-one under AUTOMATIC leaves the index where it is, so the same track plays
            // again.
            if (repeatMode == RepeatMode.ONE_TRACK) return true;
            // Example: 3 items at index 2 under OFF gives false with the index still 2; under
            // ALL_TRACKS it wraps to 0.
            if (currentIndex + 1 < count) {
                currentIndex++;
            } else if (repeatMode == RepeatMode.ALL_TRACKS) {
                currentIndex = 0;
            } else {
                return false;
            }
        } else if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            // Draws from the count - 1 positions other than the current one, then shifts every
            // draw at or above the current index up by one. Example: with 4 items at index 2,
            // draws 0, 1 and 2 map to 0, 1 and 3, so the same track is never picked twice in a
            // row.
            int index = RANDOM.nextInt(count - 1);
            currentIndex = index >= currentIndex ? index + 1 : index;
        } else {
            // A manual step ignores repeatMode; it always wraps from the last item back to 0.
            currentIndex = (currentIndex + 1) % count;
        }
        return true;
    }

    /**
     * Moves to the previous item, wrapping to the last.
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0) return false;
        // Both -1 (no current item) and 0 wrap to the end; with 5 items, index 0 becomes 4.
        currentIndex = currentIndex <= 0 ? count - 1 : currentIndex - 1;
        return true;
    }

    /**
     * True when any track type is {@code stream} or {@code remote}: such a list goes through its
     * PlaylistManager instead of being built at once.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only the track types are read; the files resource is not used. Matching ignores case, so
        // "STREAM" counts.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if ("stream".equalsIgnoreCase(type) || "remote".equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    private static boolean equal(String a, String b) {
        // Null-safe string equality: two nulls are equal, and a null never equals a non-null
        // string.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a Playlist from parallel track arrays. A screen fills it from its resource arrays; a
     * PlaylistManager fills it on its worker thread and may be cancelled from the main thread.
     */
    public static class PlaylistBuilder {
        public String name;
        public String id;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String author;
        public String description;
        public String imageUrl;
        public String link;
        public String artist;
        public String album;
        public long savedTime;
        public long databaseId;
        public boolean showTypes;
        public boolean autoPlay;
        public boolean continuous;

        /**
         * Grows across calls to addTracks; build() copies it, so adding more tracks later leaves
         * already built playlists unchanged.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Once set, this stays true for the builder's lifetime, so every later build() returns
         * null.
         */
        private boolean lengthsDiffer;
        /**
         * Only set by cancel() and read by isCancelled(); neither addTracks nor build looks at it.
         */
        private volatile boolean cancelled;
        /**
         * Becomes true on the first addTracks or build call and never resets, so isPending() is
         * true only before any work starts.
         */
        private volatile boolean started;
        private volatile boolean running;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Each resource id must name a string array; the four arrays are treated as parallel by
         * index.
         */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /**
         * Adds one AudioItem per index. A type that is not asset, remote or stream gives REMOTE
         * for an http(s) file and ASSET otherwise.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before the length check, so even a rejected batch counts as started.
            started = true;
            running = true;
            try {
                // All four arrays must have the same length; any mismatch rejects the whole batch
                // and none of it is added.
                if (files.length != titles.length || files.length != descriptions.length
                        || files.length != types.length) {
                    lengthsDiffer = true;
                    return this;
                }
                for (int i = 0; i < files.length; i++) {
                    AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                    AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], type);
                    // The fallback applies only when fromName gives null; a named type is kept
                    // even when the uri would suggest another.
                    if (type == null) item.type = item.hasWebUri() ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET;
                    items.add(item);
                }
                return this;
            } finally {
                // Cleared in finally, so running drops back to false even when an array is null or
                // an item constructor throws.
                running = false;
            }
        }

        /**
         * Null when the track arrays differed in length.
         */
        public Playlist build() {
            started = true;
            running = true;
            try {
                // A length mismatch in any earlier batch makes the whole build fail, even if later
                // batches were valid.
                if (lengthsDiffer) return null;
                // Copies the collected items so the new playlist and the builder never share a
                // list.
                Playlist playlist = new Playlist(new ArrayList<>(items));
                playlist.id = id;
                playlist.name = name;
                // The folder is the name up to its first slash: "Jazz/Live/2" gives "Jazz", while
                // a name without a slash, or a null name, gives no folder.
                int slash = name == null ? -1 : name.indexOf('/');
                playlist.folder = slash < 0 ? null : name.substring(0, slash);
                playlist.source = source;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.author = author;
                playlist.description = description;
                playlist.imageUrl = imageUrl;
                playlist.link = link;
                playlist.artist = artist;
                playlist.album = album;
                playlist.savedTime = savedTime;
                playlist.databaseId = databaseId;
                playlist.showTypes = showTypes;
                playlist.autoPlay = autoPlay;
                playlist.continuous = continuous;
                return playlist;
            } finally {
                running = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !started;
        }
    }

    /**
     * Reads and writes a Playlist as a JSON file in internal storage, for the PlaylistManagers.
     */
    public static class PlaylistLoader {

        public enum LoaderCancelMode { NONE, CANCEL }

        private static final int VERSION = 1;

        /**
         * Volatile so a cancel request set on one thread is seen by isCancelled() on the thread
         * running read or write.
         */
        public volatile LoaderCancelMode cancelMode = LoaderCancelMode.NONE;
        /**
         * Set by read (from the file or its modification time) and by write (the current time); 0
         * until either runs.
         */
        public long savedTime;

        /**
         * Filled by the constructor or by a successful read, and required by write, which
         * serializes it.
         */
        private Playlist playlist;
        /**
         * Set only when the file is empty or only whitespace; it is never reset, so one such read
         * marks this loader for good.
         */
        private boolean failed;
        private volatile boolean started;
        private volatile boolean running;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException, malformed content IOException. An empty
         * file sets {@link #hasFailed()}.
         */
        public void read(Context context, String fileName) throws IOException {
            started = true;
            running = true;
            try {
                String text;
                // Reads the whole file into memory in 8 KB chunks; try-with-resources closes the
                // stream on every path.
                try (FileInputStream in = context.openFileInput(fileName)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
                // A blank file is treated as a failure flag rather than an exception, and the
                // previously held playlist is kept.
                if (text.trim().isEmpty()) {
                    failed = true;
                    return;
                }
                try {
                    JSONObject json = new JSONObject(text);
                    // Prefers the savedTime stored in the JSON; for an object without one, the
                    // file's last-modified time stands in.
                    savedTime = json.has("savedTime") ? json.getLong("savedTime")
                            : context.getFileStreamPath(fileName).lastModified();
                    playlist = fromJson(json);
                } catch (JSONException | IllegalArgumentException e) {
                    throw new IOException("Malformed playlist file " + fileName, e);
                }
            } finally {
                running = false;
            }
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return cancelMode == LoaderCancelMode.CANCEL;
        }

        /**
         * Returns the held playlist, not a copy: null before a successful read, or the one passed
         * to the constructor.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist, stamping its savedTime with now.
         */
        public void write(Context context, String fileName) throws IOException {
            started = true;
            running = true;
            try {
                // The time is stamped before serializing so that the file and the in-memory
                // playlist carry the same savedTime.
                savedTime = System.currentTimeMillis();
                playlist.savedTime = savedTime;
                byte[] bytes;
                // The bytes are built before the file is opened; openFileOutput truncates the
                // file, so a serialization failure leaves the old file untouched.
                try {
                    bytes = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    throw new IOException("Cannot write playlist " + fileName, e);
                }
                // MODE_PRIVATE replaces any existing file of that name in app-private storage.
                try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(bytes);
                }
            } finally {
                running = false;
            }
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * A null value passed to put drops the key from the object, which string() in fromJson
         * reads back as null; keys must match fromJson exactly.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("version", VERSION);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            // The source is written as its enum name, or left out when unset.
            json.put("source", playlist.source == null ? null : playlist.source.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("state", playlist.state.name());
            // The raw index is saved, -1 included; fromJson passes it through setCurrentIndex,
            // which validates it against the restored items.
            json.put("currentIndex", playlist.currentIndex);
            json.put("savedTime", playlist.savedTime);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("imageUrl", playlist.imageUrl);
            json.put("link", playlist.link);
            json.put("artist", playlist.artist);
            json.put("album", playlist.album);
            json.put("databaseId", playlist.databaseId);
            json.put("showTypes", playlist.showTypes);
            json.put("autoPlay", playlist.autoPlay);
            json.put("continuous", playlist.continuous);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("type", item.type.name());
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        /**
         * Reads every key that toJson writes; a missing required key or a wrong type throws
         * JSONException, which read() wraps in IOException.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray entries = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                AudioItem item = new AudioItem(string(entry, "uri"), string(entry, "title"),
                        string(entry, "description"), AudioItem.Type.valueOf(entry.getString("type")));
                item.artist = string(entry, "artist");
                item.album = string(entry, "album");
                item.year = string(entry, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = string(json, "id");
            playlist.name = string(json, "name");
            playlist.folder = string(json, "folder");
            String source = string(json, "source");
            // An absent or null source stays null instead of failing valueOf.
            playlist.source = source == null ? null : PlaylistSource.valueOf(source);
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.state = AudioService.State.valueOf(json.getString("state"));
            // Set after the items are in place, so an index beyond the restored list becomes -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            playlist.savedTime = json.getLong("savedTime");
            playlist.author = string(json, "author");
            playlist.description = string(json, "description");
            playlist.imageUrl = string(json, "imageUrl");
            playlist.link = string(json, "link");
            playlist.artist = string(json, "artist");
            playlist.album = string(json, "album");
            playlist.databaseId = json.getLong("databaseId");
            playlist.showTypes = json.getBoolean("showTypes");
            playlist.autoPlay = json.getBoolean("autoPlay");
            playlist.continuous = json.getBoolean("continuous");
            return playlist;
        }

        /**
         * isNull is true both for a missing key and for a JSON null, so both give a Java null.
         */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
