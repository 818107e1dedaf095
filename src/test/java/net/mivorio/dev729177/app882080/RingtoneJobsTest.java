/*
 * Drives the soundboard and remote-clip screens through their long-press context menus, and checks
 * that choosing ringtone, notification or alarm sound ends with RingtoneManager's default of that
 * type pointing at a new MediaStore audio row whose file holds the clip's bytes. Each test opens a
 * screen with open and picks a menu entry with choose. It then answers whatever the screen asks
 * for next: the write-settings prompt through confirm and a delivered activity result, or the
 * storage permission through onRequestPermissionsResult. Each answer is followed by another
 * ScreenHost.runStartedServices call, so any queued work gets its turn. assertDefault reads only
 * the latest recorded MediaStore insert, so each check must follow directly after the choice it
 * verifies. Refusals are checked through the latest toast and a default that stays null.
 */
package net.mivorio.dev729177.app882080;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Setting a clip as ringtone, notification or alarm sound from a screen's context menu (groups 1
 * to 3): the write-settings page, the storage permission, the refusals, and SetRingtoneService run
 * as the screen starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneJobsTest {
    /**
     * The one permission every storage request is compared against; it is also handed back to
     * onRequestPermissionsResult together with GRANTED, whose single entry lines up with it by
     * index.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};

    private Application app;

    @Before
    public void setUp() {
        // Robolectric's MediaStore refuses the _data column (see SetRingtoneServiceTest); without
        // it the resolver records the insert and answers with a row uri.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        app = RuntimeEnvironment.getApplication();
        // Storage must read as mounted before any choice, or the screen refuses with the
        // no-external-storage toast, as the last test shows by switching the state to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Binds through ScreenHost before the activity is built and runs the started services once
     * setup has finished, so the test receives a screen whose start-up work has already been run.
     */
    private <T extends Activity> T open(Class<T> type) throws Exception {
        ScreenHost.bindServices();
        T activity = Robolectric.buildActivity(type).setup().get();
        ScreenHost.runStartedServices();
        return activity;
    }

    /** Long-presses a row and returns the entries of the context menu it shows. */
    private static List<String> longPress(Activity activity, int row) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A view holder exists only for rows the RecyclerView has laid out, so the row must be on
        // screen after setup; the assertion fails the test if the long click was not handled.
        assertTrue(recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        // The context menu appears as a framework AlertDialog with a plain list, so its entries
        // are read in display order from that list rather than from a Menu object.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            entries.add(list.getItemAtPosition(i).toString());
        }
        return entries;
    }

    /** Long-presses a row, chooses the entry, then runs what the screen started. */
    private void choose(Activity activity, int row, int entry) throws Exception {
        // The entry is matched by its displayed text, so a choice the menu does not offer gives -1
        // and fails the assertion instead of clicking the wrong row.
        int index = longPress(activity, row).indexOf(app.getString(entry));
        assertTrue(index >= 0);
        // clickOnItem runs the menu's item handler; the ScreenHost call afterwards gives anything
        // that choice started its chance to run before the test asserts.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        ScreenHost.runStartedServices();
    }

    /** Answers OK in the screen's permission dialog, checking its message. */
    private static void confirm(int message) {
        // This permission prompt is a support-library AlertDialog, unlike the framework dialog of
        // the context menu, so it needs a different cast from longPress.
        android.support.v7.app.AlertDialog dialog =
                (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(android.R.id.message);
        assertEquals(dialog.getContext().getString(message), text.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper delivers whatever the click posted, which is needed before the
        // test looks for the started settings page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the write-settings page switches: the app op Settings.System.canWrite reads (allowed
     * by default here).
     */
    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED makes canWrite report false, which is what sends the screen to the
        // write-settings prompt; the second test switches back to MODE_ALLOWED before delivering
        // the page's result, so the screen sees the grant when it handles the return.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static byte[] read(InputStream in) throws IOException {
        // try-with-resources closes the asset stream even if reading fails, and readAllBytes reads
        // to the end so the whole clip is compared.
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    /** The default of the type is the newest MediaStore row, a copy of the clip in the directory. */
    private void assertDefault(int type, String directory, String name, byte[] clip) throws IOException {
        // Reads the system setting for the type; with no setting the result is null, and
        // String.valueOf turns that into readable text for the failure message.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertTrue(String.valueOf(sound), sound != null
                && sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(app.getContentResolver()).getInsertStatements();
        // Only the newest insert is examined, so this must run directly after the choice it
        // checks; otherwise an insert made for a different type would be read.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        // Registered as exactly that kind of sound.
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertEquals(type == RingtoneManager.TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        // The file on disk must equal the clip byte for byte, which shows the clip was copied and
        // not merely registered.
        assertArrayEquals(clip, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void soundboardClipsBecomeRingtoneNotificationAndAlarm() throws Exception {
        // Storage is granted up front, so every choice goes straight to the job without a
        // permission round trip.
        shadowOf(app).grantPermissions(STORAGE);
        Audio455398 screen = open(Audio455398.class);
        // The full menu in order, with share last; the ringtone entry is offered because telephony
        // is left as Robolectric provides it, unlike the last test, which removes the phone.
        assertEquals(List.of(app.getString(R.string.audio_context_menu_ringtone),
                app.getString(R.string.audio_context_menu_notification_sound),
                app.getString(R.string.audio_context_menu_alarm_sound),
                app.getString(R.string.audio_context_menu_share)), longPress(screen, 0));

        int[] entries = {R.string.audio_context_menu_ringtone,
            R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_ALARMS};
        // Row n pairs with entry n: row 0 becomes the ringtone from clip1.wav in Ringtones, row 1
        // the notification from clip2.wav in Notifications, row 2 the alarm from clip3.wav in
        // Alarms, each compared with the asset the screen copies.
        for (int row = 0; row < 3; row++) {
            choose(screen, row, entries[row]);
            String name = "clip" + (row + 1) + ".wav";
            assertDefault(types[row], directories[row], name, read(app.getAssets().open("Audio455398/" + name)));
        }
    }

    @Test
    public void writeSettingsPageThenStoragePermissionThenTheSound() throws Exception {
        // Write settings is denied and storage is not granted, so the notification choice has to
        // clear both steps.
        allowWriteSettings(false);
        Audio455398 screen = open(Audio455398.class);
        ShadowActivity shadow = shadowOf(screen);

        // Back from the settings page without the grant: the request is dropped.
        choose(screen, 1, R.string.audio_context_menu_notification_sound);
        confirm(R.string.write_settings_permission_request);
        // The page must be started for result with request code 50 and this app's package uri, so
        // that its result comes back to this screen.
        ShadowActivity.IntentForResult page = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), page.intent.getData());
        assertEquals(50, page.requestCode);
        shadow.receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        // No storage request follows the cancelled page, which shows that the choice was dropped
        // rather than kept waiting.
        assertNull(shadow.getLastRequestedPermission());

        // Granted there: the screen resumes, asks for storage with the type's code and sets the
        // sound once that is granted.
        choose(screen, 1, R.string.audio_context_menu_notification_sound);
        confirm(R.string.write_settings_permission_request);
        page = shadow.getNextStartedActivityForResult();
        allowWriteSettings(true);
        shadow.receiveResult(page.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Request code 2 belongs to the notification choice, as 3 belongs to the alarm in the next
        // test; the permission result must carry the same code to reach the waiting sound.
        assertEquals(2, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        ScreenHost.runStartedServices();
        // Running the started services before the grant sets nothing: the notification default
        // stays null until storage is allowed.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(app).grantPermissions(STORAGE);
        // The grant is recorded on the application first, so any permission check the screen makes
        // agrees with the result passed here with code 2.
        screen.onRequestPermissionsResult(2, STORAGE, GRANTED);
        ScreenHost.runStartedServices();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "clip2.wav",
                read(app.getAssets().open("Audio455398/clip2.wav")));
    }

    @Test
    public void remoteClipIsFetchedAfterTheStoragePermission() throws Exception {
        // Eight arbitrary bytes; all that matters is that the stored file equals what the server
        // sent.
        byte[] clip = {1, 2, 3, 4, 5, 6, 7, 8};
        // try-with-resources closes the server when the test ends, including on failure.
        try (FeedHttpServer server = new FeedHttpServer().standInForAppHost()) {
            server.put("/clip.mp3", clip);
            Audio455419 screen = open(Audio455419.class);
            choose(screen, 2, R.string.audio_context_menu_alarm_sound);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            // The remote screen asks for storage with code 3 for the alarm before anything is
            // fetched.
            assertEquals(3, request.requestCode);
            assertArrayEquals(STORAGE, request.requestedPermissions);
            shadowOf(app).grantPermissions(STORAGE);
            screen.onRequestPermissionsResult(3, STORAGE, GRANTED);
            ScreenHost.runStartedServices();
            // The file is named after the served path, clip.mp3, and placed in the Alarms
            // directory.
            assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "clip.mp3", clip);
        }
    }

    @Test
    public void refusedForStreamsWithoutExternalStorageAndRingtoneWithoutTelephony() throws Exception {
        // Storage is granted, so the refusals below come from the item type, the storage state and
        // telephony, and not from the permission.
        shadowOf(app).grantPermissions(STORAGE);
        Audio455398 screen = open(Audio455398.class);

        // No screen lists a stream under groups 1 to 3 (the radio keeps them off): a soundboard
        // item made a stream stands in for one.
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).type =
                AudioItem.Type.STREAM;
        // The stream refusal names the kind of sound by formatting its string into the live-stream
        // message.
        choose(screen, 2, R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // With storage removed, even the plain clip in row 0 is refused before anything is
        // written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // Without a phone the menu offers no ringtone, and a ringtone choice is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A phone type of NONE is what makes the screen treat the device as having no telephony.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(longPress(screen, 0).contains(app.getString(R.string.audio_context_menu_ringtone)));
        // The ringtone entry is no longer in the menu, so a menu item with group 1 and id 0 is
        // passed straight to onContextItemSelected; the refusal toast below confirms that group 1
        // is taken as the ringtone choice.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        // Running the started services afterwards shows that nothing was left queued that could
        // still set the ringtone.
        ScreenHost.runStartedServices();
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
