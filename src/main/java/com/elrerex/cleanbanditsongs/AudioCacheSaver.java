/*
 * IntentService worker that writes a registered cache map to a private file as JSON and reports
 * the outcome by local broadcast. onStartCommand puts the service in the foreground before
 * IntentService queues the intent. onHandleIntent looks the map up with AudioCacheService.getCache
 * and calls save unless onDestroy has set cancelled. save and startInForeground are static, so
 * AudioCacheUpdater shares the same file format and foreground notification.
 */
package com.elrerex.cleanbanditsongs;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCache) to the app's private file
 * of that name, then sends SAVED, CANCELLED (the service was destroyed before the write) or ERROR,
 * carrying the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Reply actions are this prefix plus SAVED, CANCELLED or ERROR.
     */
    private static final String BROADCAST = "com.example.cleanbanditsongs.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.example.cleanbanditsongs.extra.FILENAME";

    /**
     * Id of the notification the cache workers run under. A small number can never equal the
     * resource id R.id.audio_download_notification, so a worker stopping never removes the
     * download notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** Set on the main thread by onDestroy, read by the worker. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** AudioCacheService starts this with startForegroundService, which requires startForeground. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start, before the intent is queued, so startForeground follows each
        // startForegroundService call without waiting for the worker.
        startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCache(fileName);
        // Stays ERROR when no map is registered under the name or the write throws.
        String outcome = "ERROR";
        try {
            // Checked once before writing; a destroy during the write leaves the outcome SAVED.
            if (this.cancelled) {
                outcome = "CANCELLED";
            } else if (map != null) {
                save(this, fileName, map);
                outcome = "SAVED";
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        final Intent reply = new Intent(BROADCAST + outcome);
        // All of the request's extras are copied, so a receiver can match the reply to its file.
        reply.putExtras(intent.getExtras());
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Writes map as JSON to the app's private file fileName; AudioCacheLoader.load reads it. */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // The whole JSON text is built in memory and encoded as UTF-8, the charset
        // AudioCacheLoader.load decodes with.
        final byte[] bytes = map.toJson().toString().getBytes(StandardCharsets.UTF_8);
        // MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
    }

    /**
     * Puts a started-for-foreground cache worker in the foreground, on the channel
     * AudioCacheService also creates (creating an existing channel changes nothing).
     */
    static void startInForeground(Service service) {
        // Notification channels exist only from Android 8.0 (API 26); below that the channel id
        // given to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager =
                    (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // The saver and the updater use the same id, so their notifications replace one another
        // rather than stacking.
        service.startForeground(NOTIFICATION_ID,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }
}
