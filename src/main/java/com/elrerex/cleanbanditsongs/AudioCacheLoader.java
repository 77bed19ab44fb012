/*
 * IntentService worker that reads a cache map from a private file and publishes it. onHandleIntent
 * calls load, registers the result with AudioCacheService.putCache unless onDestroy has set
 * cancelled, and answers with a local broadcast whose action is BROADCAST plus the outcome. load
 * is static, so AudioCacheUpdater reuses it to read a file without starting this service. Intents
 * are handled one at a time on the worker thread.
 */
package com.elrerex.cleanbanditsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's private file FILENAME, registers the map it holds under that name
 * (AudioCacheService.putCache) and sends LOADED, or FILE_NOT_FOUND, CANCELLED (the service was
 * destroyed meanwhile) or ERROR, carrying the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Reply actions are this prefix plus the outcome, e.g. the prefix followed by LOADED.
     */
    private static final String BROADCAST = "com.example.cleanbanditsongs.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.example.cleanbanditsongs.extra.FILENAME";

    /** Set on the main thread by onDestroy, read by the worker. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String outcome;
        try {
            final AudioCacheMap map = load(this, fileName);
            // The file is read before this check, so a destroy during the read still keeps the map
            // from being registered.
            if (this.cancelled) {
                outcome = "CANCELLED";
            } else {
                AudioCacheService.putCache(fileName, map);
                outcome = "LOADED";
            }
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException: a status name this version does not know.
            e.printStackTrace();
            outcome = "ERROR";
        }
        final Intent reply = new Intent(BROADCAST + outcome);
        // All of the request's extras are copied, so a receiver can tell which file the reply is
        // about.
        reply.putExtras(intent.getExtras());
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Reads the map AudioCacheSaver.save wrote to the app's private file fileName. */
    static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        final StringBuilder text = new StringBuilder();
        try (InputStream in = context.openFileInput(fileName);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // Reads in 4096-char chunks; count is how many chars this read filled, so only those
            // are appended.
            final char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        }
        // An empty file gives an empty string, which JSONArray rejects with a JSONException,
        // reported as ERROR.
        return AudioCacheMap.fromJson(new JSONArray(text.toString()));
    }
}
