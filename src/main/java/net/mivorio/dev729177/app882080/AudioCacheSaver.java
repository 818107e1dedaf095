/*
 * An IntentService started in the foreground. On its worker thread it looks up the map
 * AudioCacheService holds for the requested file name and serialises it with
 * AudioCacheMap.writeTo. Each request ends in one local broadcast that carries the file name.
 * getWorkNotification is shared with AudioCacheUpdater, so both workers show the same
 * low-importance channel. The flag set in onDestroy is checked before writing, so a request
 * handled after destruction writes nothing.
 */
package net.mivorio.dev729177.app882080;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Foreground worker that writes the AudioCacheMap published under a cache file name to that file
 * in internal storage. It answers each request with exactly one of SAVED, CANCELLED (the service
 * was destroyed first) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "net.mivorio.dev729177.app882080.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "net.mivorio.dev729177.app882080.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev729177.app882080.AudioCacheSaver.broadcast.ERROR";

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean destroyed = false;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the cache workers run in the foreground with, on the "audio_cache" channel,
     * which is created if missing.
     */
    static Notification getWorkNotification(Context context) {
        String channelId = "audio_cache";
        // Notification channels exist only from Android O. Below that, no channel is created and
        // the builder works without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager.getNotificationChannel(channelId) == null) {
                notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, so the notification is up before the first intent is
        // handled.
        startForeground(R.id.audio_cache_work_notification, getWorkNotification(this));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String action;
        // A name with no published map gives ERROR and leaves the file on disk untouched.
        if (cacheMap == null) {
            action = BROADCAST_ERROR;
        } else if (destroyed) {
            action = BROADCAST_CANCELLED;
        } else {
            // MODE_PRIVATE replaces the file's contents. An IOException from opening, writing or
            // the closing flush gives ERROR.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
                cacheMap.writeTo(out);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
    }
}
