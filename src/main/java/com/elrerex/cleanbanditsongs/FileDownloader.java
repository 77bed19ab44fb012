/*
 * Each download request passes a cancel check, an existing-file check, an HTTP status check and a
 * MIME type check on the worker thread before any byte is read. Each of these checks can end it
 * with one broadcast. The body is copied chunk by chunk, with a cancellation check before every
 * write and progress reported on a timer. CANCEL intents are caught in onStartCommand on the main
 * thread and reach the worker through cancelTimes.
 */
package com.elrerex.cleanbanditsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP on its worker thread, one request at a time. The file is
 * written to TO_PATH plus ".tmp" (AudioCacheMap.getTempPath) and renamed when complete, so TO_PATH
 * only ever holds a whole file. Every broadcast carries the request's extras, which is how
 * AudioCacheService gets AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT back.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.example.cleanbanditsongs.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.cleanbanditsongs.FileDownloader.broadcast.";
    /**
     * Extras are read as EXTRA plus a suffix such as FROM_URI or TO_PATH. Broadcasts are named
     * BROADCAST plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
     */
    private static final String EXTRA = "com.example.cleanbanditsongs.extra.";

    /**
     * Time of the latest CANCEL per URI. A download whose TIMESTAMP is not later is cancelled, so
     * an old CANCEL does not stop a download requested after it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL must act here: IntentService hands intents to onHandleIntent one at a time, so it
     * would otherwise wait behind the download it should stop. It is still passed to super and
     * does nothing when dequeued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // Written here on the main thread while the worker reads it, hence the concurrent
                // map. A CANCEL without TIMESTAMP uses now, so it stops every download of that URI
                // requested up to this moment.
                this.cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && !ACTION_CANCEL.equals(intent.getAction())) {
            download(intent);
        }
    }

    private boolean isCancelled(Intent intent) {
        final Long cancelTime = this.cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        // Example: a CANCEL at 1000 stops a download stamped 900 or 1000 but not one stamped 1100.
        // A download with no TIMESTAMP counts as 0 and is stopped by any CANCEL for its URI.
        return cancelTime != null && intent.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    private void download(Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        final File temp = new File(target.getPath() + ".tmp");
        final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

        if (isCancelled(intent)) {
            send(reply("CANCELLED", intent));
            return;
        }
        // Without OVERWRITE a file already at TO_PATH is kept as the download's result.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            send(reply("DOWNLOADED", intent));
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any status but 200 ends in an ERROR broadcast, and nothing is written.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " for " + fromUri);
                return;
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            final String contentType = connection.getContentType();
            final String mimeType = (contentType == null) ? ""
                    : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            // Entries must be lowercase base types without parameters to match.
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, "Not an audio file (" + mimeType + "): " + fromUri);
                return;
            }

            send(reply("DOWNLOADING", intent));
            // -1 when the server sends no length; TOTAL_BYTES then reports 0, so 0 there means
            // unknown.
            final long totalBytes = connection.getContentLength();
            long downloadedBytes = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS.
            long lastProgressTime = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before writing, so a chunk read after a cancel is never added to the
                    // temp file.
                    if (isCancelled(intent)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    downloadedBytes += count;
                    // Progress at most twice a second; each one redraws the notification.
                    final long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        send(reply("PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", downloadedBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", Math.max(totalBytes, 0)));
                    }
                }
            }
            if (cancelled) {
                // A cancelled or failed download leaves no temp file, so a later request starts
                // from nothing.
                temp.delete();
                send(reply("CANCELLED", intent));
            } else if (temp.renameTo(target)) {
                send(reply("DOWNLOADED", intent));
            } else {
                temp.delete();
                broadcastError(intent, "Unable to write " + target.getPath());
            }
        } catch (IOException e) {
            // Covers a malformed URL, a failed connection and read or write failures part-way
            // through.
            temp.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Disconnect runs on every exit, including the early returns for a bad status or
                // type.
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String errorMessage) {
        send(reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", errorMessage));
    }

    /** The broadcast named, carrying the request's extras. */
    private static Intent reply(String name, Intent request) {
        final Intent reply = new Intent(BROADCAST + name);
        // Copying the extras gives every broadcast FROM_URI, TO_PATH and the rest, so listeners
        // can match it to their request.
        reply.putExtras(request.getExtras());
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        return reply;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
