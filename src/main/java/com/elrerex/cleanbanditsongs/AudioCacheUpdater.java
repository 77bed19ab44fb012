/*
 * IntentService worker that marks one key of a named cache map as downloaded and writes that map
 * back to its file. onHandleIntent takes the map registered with AudioCacheService, else reads the
 * file with AudioCacheLoader.load, else starts an empty map at the service's capacity. It then
 * sets the path, the pinned flag and the status, and saves with AudioCacheSaver.save. The reply
 * broadcast's action is BROADCAST plus SAVED, CANCELLED or ERROR.
 */
package com.elrerex.cleanbanditsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download that finished for a cache file other than the service's
 * current one. KEY is marked cached and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME
 * (the registered map, else the one in its file, else a new one), which is then written to that
 * file. Sends SAVED, CANCELLED (the service was destroyed before the write) or ERROR, carrying
 * the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * The only action handled; the extras are read under EXTRA plus AUDIO_CACHE_FILENAME, KEY and
     * PATH.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.example.cleanbanditsongs.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.example.cleanbanditsongs.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.example.cleanbanditsongs.extra.";

    /** Set on the main thread by onDestroy, read by the worker. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** AudioCacheService starts this with startForegroundService, which requires startForeground. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action ends here with no reply broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        String outcome = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file means the map has never been written, so the record starts in
                    // a new map instead of counting as an error.
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            // setPath creates the record when absent, which may evict another one from a full map.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setCached(key, true);
            // Status comes last, so a statusListener on the map sees the path and pinned flag
            // already set.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Checked after the map was changed, so a cancelled run leaves those changes in a
            // registered map without writing them to the file.
            if (this.cancelled) {
                outcome = "CANCELLED";
            } else {
                AudioCacheSaver.save(this, fileName, map);
                outcome = "SAVED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // The outcome is still ERROR here when any read, parse or write above threw.
        final Intent reply = new Intent(BROADCAST + outcome);
        reply.putExtras(intent.getExtras());
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
