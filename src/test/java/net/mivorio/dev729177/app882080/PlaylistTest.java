/*
 * Checks Playlist's index and builder rules with JUnit under Robolectric. threeTracks builds a
 * three-item list through PlaylistBuilder and then sets its current index, and each test drives
 * next, previous, getItem or the builder against that list. isExpandable is checked against three
 * pairs of resource arrays, read through the Robolectric application.
 */
package net.mivorio.dev729177.app882080;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Playlist rules that playback, the screens and the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Only isExpandable needs the application, to read the string arrays by resource id.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Two asset tracks and one http track typed other; current may lie outside 0..2, as the tests
     * pass 7 and -1.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeatMode, int current) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("owner", "Folder/list");
        builder.repeatMode = repeatMode;
        Playlist playlist = builder.addTracks(new String[]{"a.wav", "b.wav", "http://127.0.0.1/c.mp3"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"asset", "asset", "other"}).build();
        // Set after build, so a test can start from any index, including ones with no item.
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void nextAndPreviousFollowAdvanceAndRepeatModes() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF, 1);
        assertTrue(off.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        // At the last index, an automatic advance with repeat OFF stops and returns false, while
        // the manual advance below wraps to 0.
        assertFalse(off.next(Playlist.AdvanceMode.AUTOMATIC));
        assertTrue(off.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, off.getCurrentIndex());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK, 2);
        // ONE_TRACK keeps an automatic advance on the same track: index 2 stays 2.
        assertTrue(one.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS, 2);
        // ALL_TRACKS wraps from the last index 2 to 0, and previous wraps from 0 back to 2.
        assertTrue(all.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        Playlist none = threeTracks(Playlist.RepeatMode.OFF, 7);
        // Index 7 has no item, yet next still succeeds and starts over at 0.
        assertNull(none.getCurrentItem());
        assertTrue(none.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, none.getCurrentIndex());

        Playlist shuffled = threeTracks(Playlist.RepeatMode.OFF, 1);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle picks are random, so ten manual advances are tried, and no advance may land on
        // the index it left.
        for (int i = 0; i < 10; i++) {
            int before = shuffled.getCurrentIndex();
            assertTrue(shuffled.next(Playlist.AdvanceMode.MANUAL));
            assertNotEquals(before, shuffled.getCurrentIndex());
        }
    }

    @Test
    public void builderParsesTypesAndRejectsUnevenArrays() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF, -1);
        // The folder is the part of the list name before the slash: Folder/list gives Folder.
        assertEquals("Folder", playlist.folder);
        assertEquals(AudioItem.Type.ASSET, playlist.getItem(0).type);
        assertEquals(AudioItem.Type.REMOTE, playlist.getItem(2).type);
        assertNull(playlist.getItem(3));

        // One file but no titles: uneven arrays make build return null instead of a list.
        assertNull(new Playlist.PlaylistBuilder("owner", "list").addTracks(new String[]{"a.wav"},
                new String[0], new String[]{""}, new String[]{"asset"}).build());
    }

    @Test
    public void onlyListsWithStreamOrRemoteTracksAreExpandable() {
        assertFalse(Playlist.isExpandable(app, R.array.Audio455398_track_types, R.array.Audio455398_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio455418_track_types, R.array.Audio455418_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Radio251991_track_types, R.array.Radio251991_track_files));
    }
}
