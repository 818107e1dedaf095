package net.mivorio.dev729177.app882080;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The nine PlaylistManagers driven by intent through their own onHandleIntent, heard through local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "net.mivorio.dev729177.app882080.PlaylistManager.extra.";
    private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> received;

    private static String prefix(Class<?> manager) {
        return "net.mivorio.dev729177.app882080." + manager.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
    }

    private void listenTo(Class<?> manager) {
        String[] actions = new String[BROADCASTS.length];
        for (int i = 0; i < actions.length; i++) actions[i] = prefix(manager) + "broadcast." + BROADCASTS[i];
        received = BroadcastRecorder.listen(actions).received;
    }

    /** Runs one intent through a fresh manager and returns the broadcasts it sent. */
    private List<Intent> run(Class<? extends IntentService> manager, Intent intent, boolean cancelFirst) throws Exception {
        received.clear();
        IntentService service = Robolectric.buildIntentService(manager, intent).create().get();
        if (cancelFirst) service.onStartCommand(new Intent(prefix(manager) + "action.CANCEL"), 0, 1);
        manager.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(received);
    }

    private Intent action(Class<?> manager, String name, String filename) {
        return new Intent(prefix(manager) + "action." + name, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private void assertBroadcast(Class<?> manager, List<Intent> intents, int index, String name, String status) {
        assertEquals(prefix(manager) + "broadcast." + name, intents.get(index).getAction());
        if (status != null) assertEquals(status, intents.get(index).getStringExtra(EXTRA + "STATUS"));
    }

    private PlaylistStatus storedStatus(Class<?> manager) {
        String prefs = prefix(manager).substring(0, prefix(manager).length() - 1);
        return PlaylistStatus.valueOf(app.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("STATUS", null));
    }

    private static Playlist current(Class<?> manager) throws Exception {
        return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private static void setCurrent(Class<?> manager, Playlist playlist) throws Exception {
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    /** EXPAND with SAVE_AFTER_EXPANDING writes S_playlist.json; a LOAD of it gives back the same list. */
    private void expandAndSave(Class<? extends IntentService> manager, String arrays) throws Exception {
        String filename = manager.getSimpleName().replace("_PlaylistManager", "") + "_playlist.json";
        setCurrent(manager, new Playlist.PlaylistBuilder(manager.getName(), arrays + "/list").build());
        Intent expand = action(manager, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", res(arrays + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", res(arrays + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res(arrays + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res(arrays + "_track_types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        List<Intent> intents = run(manager, expand, false);
        assertEquals(manager.getSimpleName(), 2, intents.size());
        assertBroadcast(manager, intents, 0, "PLAYLIST_EXPANDED", null);
        assertEquals(manager.getName(), intents.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(manager, intents, 1, "PLAYLIST_SAVED", null);
        assertEquals(filename, intents.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, storedStatus(manager));
        assertTrue(app.getFileStreamPath(filename).isFile());
    }

    private int res(String name) {
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
        Object[][] managers = {
                {Audio455398_PlaylistManager.class, "Audio455398"}, {Audio455409_PlaylistManager.class, "Audio455418"},
                {Audio455411_PlaylistManager.class, "Audio455419"}, {Audio455418_PlaylistManager.class, "Audio455418"},
                {Audio455419_PlaylistManager.class, "Audio455419"}, {Audio455420_PlaylistManager.class, "Audio455424"},
                {Audio455422_PlaylistManager.class, "Radio251991"}, {Audio455424_PlaylistManager.class, "Audio455424"},
                {Radio251991_PlaylistManager.class, "Radio251991"}};
        for (Object[] entry : managers) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> manager = (Class<? extends IntentService>) entry[0];
            listenTo(manager);
            expandAndSave(manager, (String) entry[1]);
            Playlist expanded = current(manager);
            assertEquals(app.getResources().getStringArray(res(entry[1] + "_track_files")).length, expanded.size());
            assertEquals((String) entry[1], expanded.folder);

            setCurrent(manager, null);
            String filename = manager.getSimpleName().replace("_PlaylistManager", "") + "_playlist.json";
            List<Intent> intents = run(manager, action(manager, "LOAD", filename), false);
            assertEquals(1, intents.size());
            assertBroadcast(manager, intents, 0, "PLAYLIST_LOADED", null);
            assertEquals(manager.getName(), intents.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.FRESH, storedStatus(manager));
            Playlist loaded = current(manager);
            assertTrue(manager.getSimpleName(), loaded.isEqualTo(expanded));
            for (int i = 0; i < 3; i++) {
                assertTrue(loaded.getItem(i).isSameAs(expanded.getItem(i)));
                assertEquals(expanded.getItem(i).type, loaded.getItem(i).type);
            }
        }
    }

    @Test
    public void loadAndSaveReportWhyTheyFailed() throws Exception {
        Class<Audio455424_PlaylistManager> manager = Audio455424_PlaylistManager.class;
        listenTo(manager);
        expandAndSave(manager, "Audio455424");
        String filename = "Audio455424_playlist.json";

        // A file saved two days ago is older than the one-day maximum.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(filename).toPath()), StandardCharsets.UTF_8));
        json.put("savedTime", System.currentTimeMillis() - 2 * 86400000L);
        write(filename, json.toString());
        List<Intent> intents = run(manager, action(manager, "LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L), false);
        assertBroadcast(manager, intents, 0, "PLAYLIST_NOT_LOADED", "STALE");
        assertEquals(PlaylistStatus.STALE, storedStatus(manager));

        intents = run(manager, action(manager, "LOAD", "missing.json"), false);
        assertBroadcast(manager, intents, 0, "PLAYLIST_NOT_LOADED", "NOT_FOUND");
        assertEquals(PlaylistStatus.NOT_FOUND, storedStatus(manager));

        write(filename, "{\"items\": [");
        intents = run(manager, action(manager, "LOAD", filename), false);
        assertBroadcast(manager, intents, 0, "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        assertEquals(PlaylistStatus.ERROR_LOADING, storedStatus(manager));

        // An empty file fails the read without an exception.
        write(filename, "");
        intents = run(manager, action(manager, "LOAD", filename), false);
        assertBroadcast(manager, intents, 0, "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        assertEquals(PlaylistStatus.ERROR_LOADING, storedStatus(manager));

        intents = run(manager, action(manager, "LOAD", "missing.json"), true);
        assertBroadcast(manager, intents, 0, "ERROR", "CANCELLED_LOADING");

        setCurrent(manager, null);
        intents = run(manager, action(manager, "SAVE", filename), false);
        assertEquals(1, intents.size());
        assertBroadcast(manager, intents, 0, "ERROR", "ERROR_SAVING");
        assertEquals(PlaylistStatus.ERROR_SAVING, storedStatus(manager));
        assertNull(current(manager));
    }

    private void write(String filename, String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
