/*
 * Saves a registered cache map on the IntentService worker thread, one request at a time.
 * onStartCommand enters the foreground before handing each request to super. onHandleIntent looks
 * the map up by file name and writes it, then broadcasts BROADCAST plus SAVED or ERROR with the
 * file name. startInForeground is shared with AudioCacheUpdater, which passes its own notification
 * id.
 */
package id.pritafen.laguakustikoffline;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCache) to that file in the app's
 * files, and broadcasts SAVED, or ERROR when there is no such map or the write fails. Started as a
 * foreground service, it shows its notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "id.pritafen.laguakustikoffline.AudioCacheSaver.broadcast.";
    /**
     * Differs from AudioCacheUpdater's 4402, so each service has a notification of its own.
     */
    private static final int NOTIFICATION_ID = 4401;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, before super queues the intent for the worker thread, so
        // the notification is up before any work begins.
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.findCache(fileName);
        // ERROR covers two cases: no map registered under the name, or a failed write.
        String result = "ERROR";
        if (map != null) {
            try {
                // save holds the map's lock, so setters on other threads wait until the write
                // ends.
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Sent in every case, so a waiting receiver always gets an answer for its file name.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
    }

    /**
     * Puts a cache service in the foreground with a "saving" notification on the cache's channel.
     * The service leaves the foreground when it is destroyed.
     */
    static void startInForeground(Service service, int notificationId) {
        // Notification channels exist only from Android 8 (API 26). Creating the same channel id
        // again just updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(AudioCacheService.NOTIFICATION_CHANNEL_ID,
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // setOngoing keeps the notification from being swiped away while the service works.
        service.startForeground(notificationId,
                new NotificationCompat.Builder(service, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setOngoing(true)
                        .setShowWhen(false)
                        .build());
    }
}
