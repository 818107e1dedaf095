package net.mivorio.dev729177.app882080;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** SetRingtoneService started with the extras the screens put in its intent. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "net.mivorio.dev729177.app882080.SetRingtoneService.";

    private Application app;
    private BroadcastRecorder replies;

    @Before
    public void listen() {
        // Robolectric's fake MediaStore follows scoped storage and refuses _data; the app targets
        // SDK 28, where the legacy insert by path is the way. Without it the resolver records the
        // insert and answers with a row uri.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        app = RuntimeEnvironment.getApplication();
        replies = BroadcastRecorder.listen(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    }

    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get()
                .onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> replyActions() {
        return replies.received.stream().map(Intent::getAction).collect(Collectors.toList());
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    @Test
    public void copiesTheClipRegistersItAndMakesItTheDefaultOfItsType() throws Exception {
        byte[] clip = read(app.getAssets().open("Audio455398/clip1.wav"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/remote.wav", exchange -> {
            exchange.sendResponseHeaders(200, clip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(clip);
            }
        });
        server.start();
        String remoteUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/remote.wav";
        Object[][] cases = {
            {new AudioItem("clip1.wav", "Ring", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE,
                Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE},
            {new AudioItem("clip1.wav", "Note", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION},
            {new AudioItem(remoteUri, "Wake", "", AudioItem.Type.REMOTE), RingtoneManager.TYPE_ALARM,
                Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM},
        };
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        try {
            for (Object[] c : cases) {
                AudioItem item = (AudioItem) c[0];
                int type = (Integer) c[1];
                replies.received.clear();
                setSound(item, "Audio455398", type);
                assertEquals(List.of(PREFIX + "RINGTONE_SET"), replyActions());

                File file = new File(Environment.getExternalStoragePublicDirectory((String) c[2]),
                        Uri.parse(item.uri).getLastPathSegment());
                assertArrayEquals(clip, Files.readAllBytes(file.toPath()));

                List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
                ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
                assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
                ContentValues values = insert.getContentValues();
                assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
                assertEquals(item.title, values.getAsString(MediaStore.MediaColumns.TITLE));
                for (String flag : new String[]{MediaStore.Audio.Media.IS_RINGTONE,
                        MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM}) {
                    assertEquals(flag, flag.equals(c[3]), values.getAsBoolean(flag));
                }

                Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
                assertTrue(String.valueOf(sound), sound.toString()
                        .startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void missingAssetAnswersError() {
        setSound(new AudioItem("missing.wav", "Gone", "", AudioItem.Type.ASSET), "Audio455398",
                RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of(PREFIX + "ERROR"), replyActions());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_RINGTONES), "missing.wav").exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
