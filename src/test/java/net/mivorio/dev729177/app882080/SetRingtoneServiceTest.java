/*
 * Checks that SetRingtoneService, handed an asset clip that does not exist, broadcasts ERROR
 * alone, copies no file into the public ringtones folder and leaves the default ringtone unset.
 * setSound builds the intent with the service's three extras and runs onHandleIntent directly on
 * the test thread. It then idles the main looper so the reply reaches the recorder listening for
 * RINGTONE_SET and ERROR.
 */
package net.mivorio.dev729177.app882080;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** SetRingtoneService answering ERROR for a clip it cannot open; its jobs run in RingtoneJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra and reply action is this prefix plus a name, and it must match the service's
     * strings or the recorder hears nothing.
     */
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
        // Calling onHandleIntent directly makes the work synchronous, so the reply is queued
        // before the next line runs.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get()
                .onHandleIntent(intent);
        // The broadcast is delivered on the main looper, so replyActions would be empty without
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> replyActions() {
        return replies.received.stream().map(Intent::getAction).collect(Collectors.toList());
    }

    @Test
    public void missingAssetAnswersError() {
        setSound(new AudioItem("missing.wav", "Gone", "", AudioItem.Type.ASSET), "Audio455398",
                RingtoneManager.TYPE_RINGTONE);
        // An exact one-element list proves that RINGTONE_SET was never sent and that ERROR came
        // once.
        assertEquals(List.of(PREFIX + "ERROR"), replyActions());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_RINGTONES), "missing.wav").exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
