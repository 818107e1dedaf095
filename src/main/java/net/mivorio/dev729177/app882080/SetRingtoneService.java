/*
 * Sets a clip as the default ringtone, notification or alarm. onHandleIntent reads the item,
 * folder and type. copyToPublicDirectory streams an asset or a remote file into the public
 * directory for that type. The copy is registered in MediaStore with the flag for that type, and
 * its content Uri is made the system default. Success or any IO or runtime failure is answered by
 * a local broadcast.
 */
package net.mivorio.dev729177.app882080;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a clip the phone's ringtone, notification or alarm sound: copies it (an asset, or a
 * remote file by HTTP GET) into the public Ringtones, Notifications or Alarms directory, adds it to
 * MediaStore with the matching flag and sets it as the default. Answers with the local broadcast
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "net.mivorio.dev729177.app882080.SetRingtoneService.";
    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without a type extra the clip becomes the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            File file = copyToPublicDirectory(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the file extension only, so an unknown extension stores a null MIME
            // type.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    URLConnection.guessContentTypeFromName(file.getName()));
            // Exactly one of the three flags is true for the known types, so the clip shows up
            // only in the matching system picker.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
                    type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert result would leave nothing to set as default, so it is treated as an
            // IO failure.
            if (uri == null) {
                throw new IOException("MediaStore refused " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            reply(ERROR);
        }
    }

    private File copyToPublicDirectory(AudioItem item, String folder, int type) throws IOException {
        String directoryType;
        // Any type other than notification or alarm goes to the Ringtones directory.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directoryType = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directoryType = Environment.DIRECTORY_ALARMS;
        } else {
            directoryType = Environment.DIRECTORY_RINGTONES;
        }
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        directory.mkdirs();
        // The file name is the uri's last path segment, so two clips with the same name overwrite
        // each other.
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());

        InputStream in;
        if (item.isAsset()) {
            // With folder "clips" and uri "a.mp3" the asset opened is "clips/a.mp3". A null or
            // empty folder uses the uri as-is.
            String path = (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
            in = getAssets().openFd(path).createInputStream();
        } else {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            in = connection.getInputStream();
        }
        // Closes both streams even when the copy fails part-way.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    private void reply(String action) {
        Intent reply = new Intent(action);
        // Added so receivers with a category filter still match the reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
