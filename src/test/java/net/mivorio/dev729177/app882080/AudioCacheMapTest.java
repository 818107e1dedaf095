/*
 * Exercises AudioCacheMap on its own: how getPath maps a stored key, an absolute path, a bare name
 * and an unknown URL, and how merge lets the other map's entries replace this map's.
 */
package net.mivorio.dev729177.app882080;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AudioCacheMap rules the cache jobs rest on that the job tests do not reach. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String A = "http://127.0.0.1/a.mp3";
    private static final String B = "http://127.0.0.1/b.mp3";

    @Test
    public void getPathResolvesKeysPathsAndBareNamesAndMergeLetsTheOtherMapWin() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(A, "/cache/a.mp3");
        assertEquals("/cache/a.mp3", map.getPath(A));
        // A value not stored as a key but starting with a slash comes back unchanged.
        assertEquals("/stored/b.mp3", map.getPath("/stored/b.mp3"));
        // A bare file name is joined to the cache directory.
        assertEquals(CacheSettings.getCacheDirectory() + "/b.mp3", map.getPath("b.mp3"));
        // An unknown URL gives "", not null.
        assertEquals("", map.getPath(B));

        map.setStatus(A, CacheItem.CacheState.PLAYING);
        map.setStatus(B, CacheItem.CacheState.QUEUED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus(A, CacheItem.CacheState.DOWNLOADED);
        other.setPath(A, "/other/a.mp3");
        map.merge(other);
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus(A));
        assertEquals("/other/a.mp3", map.getPath(A));
        // B, absent from other, keeps its own state.
        assertEquals(CacheItem.CacheState.QUEUED, map.getStatus(B));
    }
}
