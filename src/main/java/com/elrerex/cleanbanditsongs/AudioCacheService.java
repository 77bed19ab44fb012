/*
 * Keeps an in-memory map of audio cache entries, keyed by source URI, for one named cache file at
 * a time, and drives separate download, save, load and update services through start intents whose
 * results come back as local broadcasts to four receivers registered in onCreate and removed in
 * onDestroy. A download runs from requestDownload (status QUEUED, URI made pending, foreground
 * notification) through FileDownloaderReceiver, which sets item status, counts finished downloads
 * down and hands downloads tagged with another cache file to the updater. Every item status change
 * stamps lastChangeTime, and a save is due when that is later than the last confirmed save. Maps
 * are shared by file name through a static registry, which startSaver fills before it starts the
 * saver and setCurrentCache reads when switching files. The methods and receivers share the
 * current map, the pending set and the in-flight save and load names, and a save or load for a
 * name already in flight is dropped rather than queued.
 */
package com.elrerex.cleanbanditsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either bind, receiving a ServiceBinder around this instance, or send start intents whose
 * actions onStartCommand dispatches; both paths work on the same fields.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Static, so it outlives any one service instance and holds maps for every cache file
     * registered in this process. Created lazily by putCache as a ConcurrentHashMap; until then
     * getCache returns null for every name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;

    /**
     * Built once by getNotificationBuilder and reused across downloads, so values set on it by one
     * build carry into the next unless overwritten, as requestDownload does by clearing the text.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it, so they
     * stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Downloads this instance counts as active. It goes up once per download that requestDownload
     * starts. It goes down for each DOWNLOADED, CANCELLED or ERROR that is current
     * or pending, and for updater outcomes whose key is still pending. It is clamped at zero, and
     * reaching zero saves a modified cache and removes the foreground notification.
     */
    private int activeDownloads;

    /**
     * URIs whose outcome this instance will count down. requestDownload and a DOWNLOADING
     * broadcast add a URI; DOWNLOADED, CANCELLED, ERROR and updater outcomes remove it. The set is
     * nulled whenever it becomes empty, so null and empty mean the same and isPending checks for
     * null.
     */
    private Set<String> pendingDownloads;

    /**
     * Wall-clock millis, set by statusBroadcaster on every item status change and after a load or
     * merge completes; isModified compares it with lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Set only when the saver reports SAVED for savingFileName, using the time the broadcast
     * arrives rather than when the save started. Both timestamps start at 0, so a new instance
     * counts as modified only after its first change.
     */
    private long lastSaveTime;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Name of the file whose map is in cache; "" until a file is selected. SAVE_CACHE and
     * LOAD_CACHE fall back to it, and each download is tagged with it so the receivers can tell
     * whether a result belongs to the current map.
     */
    private String currentFileName = "";
    /**
     * A file to load once the in-flight save ends, whatever its outcome; the saver receiver starts
     * and clears it, and startLoader and a LOADED broadcast also clear it when that name gets
     * loaded.
     */
    private String nextFileName = "";

    /**
     * Name of the file a save is running for, or "" when none. startSaver drops a new request for
     * this same name, and the saver receiver ignores results naming any other file.
     */
    private String savingFileName;

    /**
     * Name of the file the loader is working on, or ""; startLoader drops a repeat request for it,
     * and CANCELLED, FILE_NOT_FOUND and ERROR results count only when they name it.
     */
    private String loadingFileName;

    /**
     * Attached to every map this service creates or makes current; turns the map's delete results
     * into a DELETED broadcast with URI and path, or an ERROR broadcast whose message names the
     * path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = (fromUri, toPath, success) -> {
           if (success){
        broadcastDeleted(fromUri,toPath);
    }else{
        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,toPath));
    }
    };


    /**
     * The current map. The first argument is the same 1024 that getCacheCapacity returns, and
     * every map created in this class uses it. setCurrentCache swaps this field and onDestroy
     * nulls it, which is why the accessors below check for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(1024, deleteCallback);


    /**
     * Extra listener told about each status change after it has been broadcast; when null, only
     * the broadcast happens.
     */
    private StatusListener statusListener;
    /**
     * Set as statusListener on each map made current. It stamps lastChangeTime before
     * broadcasting, so any status change, even READY for a file already on disk, makes isModified
     * true and lets the next saveIfModified write the map.
     */
    private StatusListener statusBroadcaster = (fileName, status) -> {
    lastChangeTime = System.currentTimeMillis();

    broadcastStatusChange(fileName, status);

    if (statusListener != null){
        statusListener.onStatusChanged(fileName, status);
    }
    };

    /**
     * Creates the notification channel, makes sure a usable map carries this service's listener,
     * and registers the four receivers; onStartCommand and bound calls depend on this having run.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the id "audio_cache" must match the one
        // getNotificationBuilder passes, since on those versions a notification needs an existing
        // channel to be posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            final NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            // Low importance, secret lock-screen visibility, and no badge, lights or vibration
            // keep the ongoing download notification from drawing attention.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }


        // Replaces a null map or the shared EMPTY instance with a fresh one, so the listener set
        // below is never attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY){
            cache = new AudioCacheMap(1024, deleteCallback);
        }

        /*
          Set status listener so we can react to status change in cache items.
         */
        cache.statusListener = statusBroadcaster;

        // Each receiver is registered only while its field is null, and onDestroy unregisters and
        // nulls all four, so there is one registration per instance. The downloader's five actions
        // all go to FileDownloaderReceiver, which tells them apart by action.
        if (downloaderReceiver == null){
            final IntentFilter readyIntentFilter = new IntentFilter(
                    "com.example.cleanbanditsongs.FileDownloader.broadcast.DOWNLOADED");
            readyIntentFilter.addAction("com.example.cleanbanditsongs.FileDownloader.broadcast.DOWNLOADING");
            readyIntentFilter.addAction("com.example.cleanbanditsongs.FileDownloader.broadcast.PROGRESS");
            readyIntentFilter.addAction("com.example.cleanbanditsongs.FileDownloader.broadcast.CANCELLED");
            readyIntentFilter.addAction("com.example.cleanbanditsongs.FileDownloader.broadcast.ERROR");
            readyIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
               localBroadcastManager.registerReceiver(downloaderReceiver,
                        readyIntentFilter);
        }

        // The saver receiver takes SAVED, CANCELLED and ERROR; savingFileName starts as "" so
        // startSaver's comparison has a non-null value.
        if (saverReceiver == null){
            final IntentFilter saveIntentFilter = new IntentFilter(
                    "com.example.cleanbanditsongs.AudioCacheSaver.broadcast.SAVED");
            saveIntentFilter.addAction("com.example.cleanbanditsongs.AudioCacheSaver.broadcast.CANCELLED");
            saveIntentFilter.addAction("com.example.cleanbanditsongs.AudioCacheSaver.broadcast.ERROR");
            saveIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null){
                localBroadcastManager.registerReceiver(saverReceiver,
                        saveIntentFilter);
                savingFileName = "";
            }

        }

        // Same pattern for the loader's four results; loadingFileName starts as "" for
        // startLoader's comparison.
        if (loaderReceiver == null){
            final IntentFilter loadIntentFilter = new IntentFilter(
                    "com.example.cleanbanditsongs.AudioCacheLoader.broadcast.LOADED");
            loadIntentFilter.addAction("com.example.cleanbanditsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadIntentFilter.addAction("com.example.cleanbanditsongs.AudioCacheLoader.broadcast.CANCELLED");
            loadIntentFilter.addAction("com.example.cleanbanditsongs.AudioCacheLoader.broadcast.ERROR");
            loadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null){
                localBroadcastManager.registerReceiver(loaderReceiver,
                        loadIntentFilter);
                loadingFileName = "";
            }
        }

        // Results of the SET_DOWNLOADED requests that FileDownloaderReceiver sends for downloads
        // tagged with another cache file.
        if (updaterReceiver == null){
            final IntentFilter updateIntentFilter = new IntentFilter(
                    "com.example.cleanbanditsongs.AudioCacheUpdater.broadcast.SAVED");
            updateIntentFilter.addAction("com.example.cleanbanditsongs.AudioCacheUpdater.broadcast.CANCELLED");
            updateIntentFilter.addAction("com.example.cleanbanditsongs.AudioCacheUpdater.broadcast.ERROR");
            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null){
                localBroadcastManager.registerReceiver(updaterReceiver,
                        updateIntentFilter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        // START does nothing beyond bringing the service up, which runs onCreate on the first
        // start.
        if (action.equals("com.example.cleanbanditsongs.AudioCache.action.START")){
            /* Intent is only used to start the service */
        } else if(action.equals("com.example.cleanbanditsongs.AudioCache.action.SAVE_CACHE")){

            // A missing or empty FILENAME falls back to the current file; if both are empty,
            // startSaver ignores the request. Example: SAVE_CACHE with no extra while "songs" is
            // current saves "songs".
            String filename = intent.getStringExtra("com.example.cleanbanditsongs.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0){
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED the save needs a change newer than the last confirmed save;
            // without it the save starts whenever startSaver's own checks pass.
            if (intent.getBooleanExtra("com.example.cleanbanditsongs.extra.ONLY_IF_CHANGED", false)){
                if (isModified()){
                    saveCache(filename);
                }
            }else{
                saveCache(filename);
            }

        }else if (action.equals("com.example.cleanbanditsongs.AudioCache.action.LOAD_CACHE")){


            // Same fallback as for saving; startLoader then ignores an empty name and a name whose
            // load is already running.
            String filename = intent.getStringExtra("com.example.cleanbanditsongs.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0){
                filename = currentFileName;
            }
            startLoader(filename);


        } else if(action.equals("com.example.cleanbanditsongs.AudioCache.action.SET_ITEM")){

        } else if (action.equals("com.example.cleanbanditsongs.AudioCache.action.DOWNLOAD")){
            // Missing extras become a null URI, false flags and a null PendingIntent;
            // requestDownload returns false for a null or empty URI, and its result is discarded
            // here.
            final String fromUri =
                    intent.getStringExtra("com.example.cleanbanditsongs.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.example.cleanbanditsongs.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.example.cleanbanditsongs.extra.AUTOPLAY", false);

            final PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.example.cleanbanditsongs.extra.AUTOPLAY_INTENT");

            requestDownload(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.example.cleanbanditsongs.AudioCache.action.DELETE")){
            // deleteFile needs the URI to be marked cached and a connection; otherwise nothing
            // happens and nothing is broadcast.
            final String fromUri = intent.getStringExtra("com.example.cleanbanditsongs.extra.FROM_URI");
            deleteFile(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver these intents.
        return Service.START_NOT_STICKY;
    }

    /**
     * Builds the notification template once, on the "audio_cache" channel, and returns the same
     * builder afterwards. setOnlyAlertOnce keeps the many PROGRESS updates from alerting again,
     * and setOngoing keeps the user from swiping the notification away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder(){

        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Called once per started download, so activeDownloads counts starts. Calling startForeground
     * again with the same id replaces the shown notification instead of adding one; the receivers
     * call stopForeground only when the count reaches zero.
     */
    private void showForegroundNotification(Notification notification){

        activeDownloads ++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     *  Save current cache if it has been modified.
     */
    private void saveIfModified(){
        // Targets currentFileName; with no current file the name is empty and startSaver does
        // nothing.
        if (isModified()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Save the current cache to the file indicated.
     * @param fileName
     */
    private void saveCache(String fileName) {
            // Unlike saveIfModified this skips the isModified check, so an unchanged map is
            // written again.
            startSaver(fileName, cache);
    }

    /**
     * Save the cache indicated to a file named fileName.
     * @param fileName name of the file where the cache should be saved.
     * @param theCache the cache to save.
     */
    private void startSaver(String fileName, AudioCacheMap theCache){
        // Drops the request for an empty name, a null map, or the file already being saved; a
        // repeat is not queued. Example: while "a" is saving, a second save of "a" is ignored, but
        // a save of "b" starts and makes savingFileName "b", so the later SAVED for "a" is ignored
        // by the saver receiver.
        if (fileName != null && fileName.length() > 0
                && theCache != null && !fileName.equals(savingFileName)){
            // Start the save service to save the cache in a background thread.
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // Only the file name travels in the intent; the map itself is left in the static
            // registry under that name before the saver starts.
            putCache(fileName, theCache);
            saverIntent.putExtra("com.example.cleanbanditsongs.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Started as a foreground service, so from API 26 the saver has to call
            // startForeground shortly after it starts.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }


    /**
     * Start the loader to load the cache for the filename indicated.
     * @param fileName
     */
    final void startLoader(String fileName) {

        // Same duplicate rule as startSaver, keyed on loadingFileName, which the loader receiver
        // clears when a result for that name arrives.
        if (fileName != null && fileName.length() > 0
                && !fileName.equals(loadingFileName)){
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.cleanbanditsongs.extra.FILENAME", fileName);
            loadingFileName = fileName;
            // A plain startService, unlike the saver; the result arrives as a LOADED,
            // FILE_NOT_FOUND, CANCELLED or ERROR broadcast.
            startService(loaderIntent);
            // nextFilename has been loaded. Clear it.
            if (fileName.equals(nextFileName)){
                nextFileName = "";
            }
        }

    }

    /**
     * Registers theCache under fileName, or removes the entry when theCache is null; a null or
     * empty name changes nothing.
     */
    public static void putCache(String fileName, AudioCacheMap theCache){
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null){
                if (theCache != null){
                    cacheMaps.put(fileName, theCache);
                }else{
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything was registered, or for an unregistered name;
     * setCurrentCache treats null as no map in memory yet.
     */
    public static AudioCacheMap getCache(String fileName){
        if (fileName != null && fileName.length() > 0 && cacheMaps != null){
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set; its results are
     * handled by the merge branch of the loader receiver. Skipped for the current file and for
     * names flagged not found in preferences. loadingFileName is not set, so this bypasses
     * startLoader's duplicate check, and the merge branch does not consult it either.
     */
    public final void mergeAndDelete(String filename){
        if (filename.length() > 0 && !markedNotFound(this, filename)
                && !filename.equals(currentFileName)) {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.cleanbanditsongs.extra.FILENAME", filename);
            loaderIntent.putExtra("com.example.cleanbanditsongs.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    /**
     * Registers the outgoing map under its name and starts a save without checking isModified;
     * selectFile calls this before switching so the map leaving memory is written. If a save for
     * that name is already running, startSaver drops this one.
     */
    private void saveCurrent(){
        putCache(currentFileName, cache);
        saveCache(currentFileName);
    }
    /**
     * Makes fileName's map current. If no map is registered under that name, an empty one is
     * registered and the loader is started; the LOADED broadcast later calls this again with merge
     * set. With merge, the map in memory is registered instead of an empty one. A registered map
     * gets this service's callbacks re-attached, since onDestroy clears them
     * on the map that was current. With merge, the previous current map's items are merged into it
     * first. The body uses only the parameter, which shadows the field, and the field is assigned
     * last.
     */
    private void setCurrentCache(String currentFileName, boolean merge) {
        // The registry lookup chooses the branch: null means no map for this name is in memory
        // yet.
        AudioCacheMap theCache = getCache(currentFileName);
        final boolean cacheWasLoaded = theCache != null;

        if (!cacheWasLoaded){
            // With merge the in-memory map is kept, so the LOADED merge still finds its items.
            if (!merge || cache == null) {
                cache = new AudioCacheMap(1024, deleteCallback);
            }
            cache.statusListener = statusBroadcaster;
            putCache(currentFileName, cache);
            // Starts the loader for a name with no map; the map registered just above stands under
            // that name while the load runs.
            startLoader(currentFileName);
        }else{
            theCache.deleteCallback = deleteCallback;
            theCache.statusListener = statusBroadcaster;

            // The identity check skips merging a map into itself, which happens when the map
            // registered before the load is still the one under this name.
            if (merge && cache != null && theCache != cache){
                theCache.merge(cache);
            }
            cache = theCache;
        }
        this.currentFileName = currentFileName;
    }

    /**
     * Switches the current file. Example with current "a": selecting "a" does nothing, selecting
     * "b" saves "a" and switches without merge. With no current file, the first name is taken with
     * merge, so items gathered before any file was chosen carry over into that file's map. When
     * onDestroy has cleared the map, it switches without saving. An empty name is ignored.
     */
    public final void selectFile(String fileName){
        if (fileName.length() > 0) {
            if (cache != null){
                if (fileName.equals(currentFileName)){
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0){
                    setCurrentCache(fileName, true);
                    return;
                }
                saveCurrent();
            }
            setCurrentCache(fileName, false);
        }
    }
    /**
     * Returns true if the cache has been modified since the last save.
     * @return
     */
    private boolean isModified(){
        // Example: lastChangeTime 1200 with lastSaveTime 900 gives true; a SAVED arriving at 1500
        // makes it false. A change stamped in the same millisecond as the save gives false, as the
        // comparison is strict.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on first use; adding a URI already present leaves it unchanged, so repeated
     * DOWNLOADING broadcasts add no duplicates.
     */
    private void addPending(String fromUri){
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False while the set is null and for a null key.
     */
    final boolean isPending(String key){
        return pendingDownloads != null &&
               key != null && pendingDownloads.contains(key);

    }
    /**
     * Request the download of a file. If the file is already available, return true.
     * Similarly, if the file is pending download, return true. Therefore, in both
     * cases, you can expect that the file will be available at the target location
     * whenever the service broadcasts availability.
     * @param fromUri
     * @return true if the file is available or its download was started, false otherwise.
     */
    public final boolean download(final String fromUri){
        return requestDownload(fromUri, false, false, null);
    }

    /**
     * Returns true at once for a URI that is already pending, with no second notification and no
     * counter step. A download that starts shows a foreground notification and is counted; a
     * cached file, a missing connection or an empty URI shows and counts nothing.
     */
    public final boolean requestDownload(final String fromUri, boolean overwrite, boolean autoplay,
                                         PendingIntent autoplayIntent){

        // Because it precedes every other check, overwrite has no effect on a URI that is already
        // pending.
        if (isPending(fromUri)){
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0){

            // The map's cached flag alone is not enough: the file at its stored path must still
            // exist. Example: an entry marked cached whose file was removed from disk falls
            // through to a fresh download to a newly generated path.
            if (!overwrite && cache.isCached(fromUri)){
                // File is already in the cache. So it can be read from disk.
                // No need to download it.
                final String existingPath = cache.getPath(fromUri);
                if (new File(existingPath).exists()) {

                    // Setting READY goes through statusBroadcaster, so this also stamps
                    // lastChangeTime and makes the map count as modified.
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, existingPath);
                    return true;
                }
            }

            // Require connectivity for download to start.
            if (ConnectivityHelper.isConnected()) {
                //Show a foreground notification for the download.
                Notification notification = getNotificationBuilder()
                                            .setContentText("")
                                            .build();

                // The notification and counter come before the remaining steps, none of which
                // returns early, so each increment has a started download behind it.
                showForegroundNotification(notification);

                // QUEUED is one of the two statuses for which cancelDownload sends a cancel
                // request.
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Creates the cache directory and any parents before the downloader writes there;
                // the result is ignored, so an existing directory is fine.
                new File(cache.getDirectory()).mkdirs();
                // A newly generated path replaces any stored one, and the TO_PATH extra reads it
                // back from the map.
                String tempPath = cache.generatePath(fromUri);
                cache.setPath(fromUri, tempPath);
                Intent downloaderIntent =
                        new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.example.cleanbanditsongs.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.example.cleanbanditsongs.extra.TO_PATH", cache.getPath(fromUri));
                downloaderIntent.putExtra("com.example.cleanbanditsongs.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.example.cleanbanditsongs.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now; when the result comes back
                // the receiver compares this tag with the then-current file, which may have
                // changed meanwhile.
                downloaderIntent.putExtra("com.example.cleanbanditsongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.example.cleanbanditsongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null){
                    downloaderIntent.putExtra("com.example.cleanbanditsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The overwrite parameter only decides whether the cached check above is skipped;
                // the downloader is always sent false.
                downloaderIntent.putExtra("com.example.cleanbanditsongs.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.example.cleanbanditsongs.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable);
                startService(downloaderIntent);
                // The URI becomes pending only after the downloader is started; true here means
                // started, not finished.
                addPending(fromUri);
                return true;
            }
        }
        // Reached for a null map, a null or empty URI, or no connection when the file was not
        // already usable; no notification is shown and nothing is counted.
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, and this only asks FileDownloader to stop;
     * status, the pending set and the counter change later, when its CANCELLED broadcast reaches
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri){
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.Status status = cache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED
                    || status == CacheItem.Status.DOWNLOADING) {

                final Intent intent = new Intent("com.example.cleanbanditsongs.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.cleanbanditsongs.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.cleanbanditsongs.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.cleanbanditsongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);

            }
        }
    }

    /**
     * Returns true as soon as a connection exists and the URI is marked cached, before any
     * deletion runs; the outcome is reported later as DELETED or ERROR. An empty stored path does
     * nothing yet still returns true, and a path whose file is already gone just unmarks the entry
     * with no broadcast.
     */
    public final boolean deleteFile(final String asset){
        if (cache != null &&
                asset != null && asset.length() > 0){
            if (ConnectivityHelper.isConnected() && cache.isCached(asset)){

                    final String filePath = cache.getPath(asset);
                    if (filePath != null && filePath.length() > 0) {

                        if (new File(filePath).exists()) {
                            // The callback captures filePath read before deletion, so the DELETED
                            // broadcast names the removed file; setting READY also stamps
                            // lastChangeTime through the status listener.
                            FileDeleteTask deleteTask = new FileDeleteTask(success -> {
                                if (success) {
                                    cache.setCached(asset, false);
                                    cache.setStatus(asset, CacheItem.Status.READY);
                                    broadcastDeleted(asset, filePath);
                                } else {
                                    broadcastErrorMessage(asset, getString(R.string.unable_to_delete_file, filePath));
                                }
                            });
                            deleteTask.execute(filePath);
                        } else {
                            cache.setCached(asset, false);
                            cache.setStatus(asset, CacheItem.Status.READY);
                        }
                    }
                return true;
            }
        }
        return false;
    }

    /**
     * Get the cache directory
     * @return
     */
    public final String getCacheDirectory(){
        // These accessors fall back to "", an empty item or false when the map is null, as after
        // onDestroy; the setters below then do nothing.
        return (cache != null) ? cache.getDirectory() : "";
    }


    public final CacheItem getItem(String key){
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key){
        return (cache != null) ? cache.hasItem(key) : false;
    }

    public final boolean isCached(String key){
        return (cache != null) && cache.isCached(key);
    }

    /**
     * Pinning is stored through setCached, the same flag that DOWNLOADED sets and deleteFile
     * clears.
     */
    public final void setItemPinned(String key, boolean isPinned){
        if (cache != null){
            cache.setCached(key, isPinned);
        }
    }

    public final void setItemSize(String key, int size){
        if (cache != null){
            cache.setSize(key, size);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status){
        if (cache != null){
            cache.setStatus(key, status);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status){
        if (cache != null){
            cache.setSizeAndStatus(key, size, status);
        }
    }

    public final String getItemPath(String key){
        return (cache != null) ? cache.getPath(key): "";
    }
    public final String getItemTempPath(String key){
        return (cache != null) ? cache.getTempPath(key): "";
    }

    /**
     * Receivers are removed before the final save, so the outcome of that save never reaches this
     * instance. The save goes through startSaver, which also leaves the map in the static
     * registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null){
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null){
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null){
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null){
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfModified();

        // Release references
        if (cache != null){
            // The map stays reachable through the static registry, so its listener and delete
            // callback, which point back at this instance, are cleared; setCurrentCache attaches
            // them again when a later instance adopts the map.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    /**
     * Returns the same 1024 passed to every AudioCacheMap created in this class.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Applies downloader results to the current map. A result counts when its tag equals the
     * current file, or when the current map already holds an item for the URI; anything else
     * changes nothing here, apart from the DOWNLOADED hand-off to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){

            final String action = intent.getAction();
            final String audioCacheFilename =
                    intent.getStringExtra("com.example.cleanbanditsongs.extra.AUDIO_CACHE_FILENAME");

            // False for a missing tag and for a tag naming a file that is no longer current, for
            // instance after a switch of files mid-download.
            final boolean isCurrent =
                    audioCacheFilename != null && audioCacheFilename.equals(currentFileName);

            if ("com.example.cleanbanditsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                String fromUri = intent.getStringExtra("com.example.cleanbanditsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0){
                    if (isCurrent || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.example.cleanbanditsongs.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Adds the URI to the pending set even when this instance did not start
                        // the download, so its later DOWNLOADED, CANCELLED or ERROR also counts
                        // activeDownloads down; the clamp at zero keeps the count from going below
                        // zero.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.example.cleanbanditsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                String fromUri = intent.getStringExtra("com.example.cleanbanditsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.example.cleanbanditsongs.extra.TO_PATH");
                        // Marking it cached is what later lets requestDownload serve the file from
                        // disk instead of downloading again.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.cleanbanditsongs.extra.AUTOPLAY",
                                false);

                        // The PendingIntent comes from the downloader broadcast; a cancelled one
                        // throws CanceledException, which is ignored so the handling below still
                        // runs.
                        if (autoplay) {
                            // Audio file should be played upon download
                            PendingIntent autoStartPlayerIntent =
                                    intent.getParcelableExtra("com.example.cleanbanditsongs.extra.AUTOPLAY_INTENT");

                            if (autoStartPlayerIntent != null) {
                                try {
                                    autoStartPlayerIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Decided before the URI is removed from the pending set; after that
                        // removal isPending would be false and the count would not drop.
                        boolean startedHere = false;
                        if (isCurrent || isPending(fromUri)){
                            startedHere = true;
                        }

                        if (pendingDownloads != null){
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        // Sent whether or not this instance started the download.
                        broadcastDownloaded(fromUri, toPath);

                        if (startedHere) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                // Stop showing the notification once there are no more active downloads.
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with another file is forwarded to the updater so that file's
                    // map records it, even when the current map was updated above. All downloader
                    // extras are copied and KEY and PATH added; nothing is sent unless tag, URI
                    // and path are all non-empty.
                    if (!isCurrent) {

                        final String toPath = intent.getStringExtra("com.example.cleanbanditsongs.extra.TO_PATH");
                        if ((audioCacheFilename != null) && !audioCacheFilename.isEmpty()
                                && (fromUri != null) && !fromUri.isEmpty()
                                && (toPath != null) && !toPath.isEmpty()) {
                            final Intent updaterIntent = new Intent(
                                    "com.example.cleanbanditsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.cleanbanditsongs.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheFilename);

                            updaterIntent.putExtra("com.example.cleanbanditsongs.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.cleanbanditsongs.extra.PATH", toPath);
                            // Foreground start, so from API 26 the updater must call
                            // startForeground soon after it starts. Its SAVED result makes the
                            // updater receiver broadcast DOWNLOADED again.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }else if ("com.example.cleanbanditsongs.FileDownloader.broadcast.PROGRESS".equals(action)){
                String fromUri = intent.getStringExtra("com.example.cleanbanditsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        long downloadedBytes = intent.getLongExtra("com.example.cleanbanditsongs.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.cleanbanditsongs.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.cleanbanditsongs.extra.TO_PATH");
                        // Shows only the last path segment, trying '/' before '\\'. Example:
                        // "/data/cache/track01.mp3" gives "track01.mp3"; a path with neither
                        // separator is shown whole, and a null path shows "".
                        String simpleName = "";
                        if (toPath != null) {
                            int slashIndex = toPath.lastIndexOf('/');
                            if (slashIndex < 0){
                                slashIndex = toPath.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0){
                                simpleName = toPath.substring(slashIndex + 1);
                            }else{
                                simpleName = toPath;
                            }

                        }

                        // The byte counts are cast to int, keeping only the low 32 bits, so values
                        // above 2147483647 wrap. Missing extras default to 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(simpleName)
                                .setProgress((int) totalBytes, (int) downloadedBytes, false)
                                .build();

                        // Same id as startForeground, so this updates the foreground notification
                        // instead of posting a second one.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }

            }else if ("com.example.cleanbanditsongs.FileDownloader.broadcast.CANCELLED".equals(action)){
                String fromUri = intent.getStringExtra("com.example.cleanbanditsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // Status is set for any matching result, but pending removal and the
                        // count-down happen only for current-file or pending downloads, as for
                        // DOWNLOADED; at zero the map is saved if changed and the notification
                        // removed.
                        if (isCurrent || isPending(fromUri)){
                            if (pendingDownloads != null){
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()){
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads --;
                            if (activeDownloads <= 0){
                                activeDownloads = 0;
                                saveIfModified();
                                // Stop showing the notification once there are no more active downloads.
                                stopForeground(true);
                            }
                        }
                    }
                }
            }else if ("com.example.cleanbanditsongs.FileDownloader.broadcast.ERROR".equals(action)){
                String fromUri = intent.getStringExtra("com.example.cleanbanditsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);

                        final String errorMessage =
                                intent.getStringExtra("com.example.cleanbanditsongs.extra.ERROR_MESSAGE");
                        // A non-empty downloader message goes out through the one-argument
                        // broadcastErrorMessage, which carries it in the FILE extra; otherwise
                        // broadcastError sends "" there.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(errorMessage);
                        } else {
                            broadcastError();
                        }
                        // Same count-down as CANCELLED.
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                // Stop showing the notification once there are no more active downloads.
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // Broadcasting methods.

    private void broadcastStatusChange(String fileName, CacheItem.Status status) {
        // The status goes out as its enum name string, with the listener's first argument as FILE.
        final Intent statusChangedIntent = new Intent();
        statusChangedIntent.setAction("com.example.cleanbanditsongs.AudioCache.broadcast.STATUS_CHANGE");
        statusChangedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusChangedIntent.putExtra("com.example.cleanbanditsongs.extra.STATUS", status.name());
        statusChangedIntent.putExtra("com.example.cleanbanditsongs.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(statusChangedIntent);

    }
    /**
     * DOWNLOADED, DOWNLOADING, ALREADY_IN_CACHE and DELETED carry the same FROM_URI and TO_PATH
     * extras; listeners tell them apart only by action.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath){
        final Intent downloadedIntent =
                new Intent();
        downloadedIntent.setAction("com.example.cleanbanditsongs.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.example.cleanbanditsongs.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.example.cleanbanditsongs.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    final void broadcastDownloading(final String fromUri, final String toPath){
        final Intent downloadingIntent =
                new Intent();
        downloadingIntent.setAction("com.example.cleanbanditsongs.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.example.cleanbanditsongs.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("com.example.cleanbanditsongs.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(downloadingIntent);
    }

    /**
     * Sent instead of DOWNLOADED when the file was already on disk; TO_PATH is the existing path.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath){
        final Intent downloadedIntent =
                new Intent();
        downloadedIntent.setAction("com.example.cleanbanditsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.example.cleanbanditsongs.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.example.cleanbanditsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Sent after a plain load of the current file and after a merge, where FILENAME is the file
     * merged away.
     */
    final void broadcastLoaded(String fileName){
        final Intent intent = new Intent();
        intent.setAction("com.example.cleanbanditsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.cleanbanditsongs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);

    }

    private void broadcastSaved(String fileName){
        final Intent intent = new Intent();
        intent.setAction("com.example.cleanbanditsongs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.cleanbanditsongs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads, so the action alone does not say which was
     * cancelled.
     */
    final void broadcastCancelled(String fileName){
        final Intent intent = new Intent();
        intent.setAction("com.example.cleanbanditsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.cleanbanditsongs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath){
        final Intent deletedIntent =
                new Intent();
        deletedIntent.setAction("com.example.cleanbanditsongs.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.example.cleanbanditsongs.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.example.cleanbanditsongs.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Alert user that a generic error occurred.
     */
    final void broadcastError(){
        broadcastErrorMessage("");
    }

    /**
     * Alert user that an error occurred. The text is sent as the file extra.
     */
    final void broadcastErrorMessage(String errorMessage){
        final Intent errorIntent =
                new Intent();
        errorIntent.setAction("com.example.cleanbanditsongs.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.cleanbanditsongs.extra.FILE", errorMessage);

        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Alert user that an error occurred for the file indicated.
     * @param fileName
     */
    final void broadcastErrorMessage(String fileName, String errorMessage){
        // Same ERROR action as the one-argument form, but here FILE holds the URI and
        // ERROR_MESSAGE the text, so listeners can tell the two apart by whether ERROR_MESSAGE is
        // present.
        final Intent errorIntent =
                new Intent();
        errorIntent.setAction("com.example.cleanbanditsongs.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.cleanbanditsongs.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.example.cleanbanditsongs.extra.FILE", fileName);

        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Handles the saver's results; only a result naming savingFileName counts, so results of a
     * superseded save are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){

            final String action = intent.getAction();

            // Only SAVED updates lastSaveTime; after CANCELLED or ERROR the map still counts as
            // modified, so the next saveIfModified tries again.
            if ("com.example.cleanbanditsongs.AudioCacheSaver.broadcast.SAVED".equals(action)){

                String fileName = intent.getStringExtra("com.example.cleanbanditsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)){
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";

                    // Each outcome that clears savingFileName then starts the deferred load, so it
                    // runs even when the save failed or was cancelled.
                    if (nextFileName != null && nextFileName.length() > 0){
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }

            }else if ("com.example.cleanbanditsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String fileName = intent.getStringExtra("com.example.cleanbanditsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)){
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0){
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }else if ("com.example.cleanbanditsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.cleanbanditsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results, either for a plain load started by startLoader or for a merge
     * started by mergeAndDelete, the latter marked by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){

            final String action = intent.getAction();

            if ("com.example.cleanbanditsongs.AudioCacheLoader.broadcast.LOADED".equals(action)){
                String fileName = intent.getStringExtra("com.example.cleanbanditsongs.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge branch: needs a name other than the current file with a map registered
                    // under it. The current map's items are merged into that map, which becomes
                    // current and is registered under currentFileName; the source file is deleted
                    // from app storage, flagged not found and dropped from the registry.
                    if (intent.getBooleanExtra("com.example.cleanbanditsongs.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap theCache = getCache(fileName);
                            if (theCache != null) {
                                if (theCache != null) {
                                    // The adopted map gets this service's callbacks, as in
                                    // setCurrentCache.
                                    theCache.deleteCallback = deleteCallback;
                                    theCache.statusListener = statusBroadcaster;

                                    if (theCache != cache && cache != null) {
                                        theCache.merge(cache);
                                    }
                                    cache = theCache;
                                    // Registers the merged map under the current name, so the next
                                    // save writes it to the current file rather than the merged
                                    // one.
                                    putCache(currentFileName, cache);

                                    // getFileStreamPath resolves the name in the app's private
                                    // files directory; the delete result is ignored.
                                    final File theFile = getFileStreamPath(fileName);
                                    final String thePath = theFile.getAbsolutePath();
                                    if (theFile.exists()) {
                                        final FileDeleteTask deleteTask = new FileDeleteTask(success -> {


                                        });
                                        deleteTask.execute(thePath);
                                    }

                                    // Flagged even when the file did not exist, so mergeAndDelete
                                    // will not request this name again.
                                    markNotFound(AudioCacheService.this, fileName);

                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                    merged = true;
                                }

                            }
                        }
                        if (merged) {
                            // Stamping the change time makes isModified true, so the merged map is
                            // written by the next saveIfModified, including the one run when
                            // active downloads reach zero.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        // A merge result returns here whether or not it merged, so it never
                        // touches loadingFileName or the plain-load path.
                        return;
                    }
                    // A plain load is applied only while its file is still current;
                    // setCurrentCache with merge folds the in-memory map's items into the
                    // registered one when the two differ.
                    if (fileName.equals(currentFileName)) {

                        // Current is only set to result of load when load
                        // operation is complete.
                        // Avoids set and reset while load operation is ongoing.
                        setCurrentCache(fileName, true);
                        if (fileName.equals(nextFileName)) {
                            nextFileName = "";
                        }
                        // The change stamp marks the now-current map as modified, so the next
                        // saveIfModified writes it back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }else if ("com.example.cleanbanditsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String fileName = intent.getStringExtra("com.example.cleanbanditsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)){

                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }

            }else if ("com.example.cleanbanditsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){

                // A merge source missing on disk is flagged so mergeAndDelete skips it later; for
                // a plain load an error is reported only if it is still the running load.
                final String fileName = intent.getStringExtra("com.example.cleanbanditsongs.extra.FILENAME");

                if (intent.getBooleanExtra("com.example.cleanbanditsongs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }


                if (fileName != null && fileName.equals(loadingFileName)){
                    broadcastError();
                    loadingFileName = "";
                }

            }else if ("com.example.cleanbanditsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.example.cleanbanditsongs.extra.FILENAME");
                // A failed merge is dropped without flagging the name, so a later mergeAndDelete
                // for it starts the loader again.
                if (intent.getBooleanExtra("com.example.cleanbanditsongs.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Flags live in the private preferences file "AudioCacheService" under "notfound_" plus the
     * file name; apply updates the in-memory values at once and writes to disk in the background,
     * so markedNotFound sees the flag immediately. Null or empty names are not stored.
     */
    private static void markNotFound(Context context, String fileName){
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * False for a null or empty name and for a name never flagged.
     */
    private static boolean markedNotFound(Context context, String fileName){
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }
    /**
     * Handles results of SET_DOWNLOADED requests. Each counts down only when its key is still
     * pending; SAVED also sends autoplay and a DOWNLOADED broadcast whatever the pending state,
     * while CANCELLED and ERROR broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){

            final String action = intent.getAction();

            if ("com.example.cleanbanditsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                final String key = intent.getStringExtra("com.example.cleanbanditsongs.extra.KEY");
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.example.cleanbanditsongs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.cleanbanditsongs.extra.AUTOPLAY",
                            false);

                    // Autoplay runs only if this broadcast carries AUTOPLAY and a PendingIntent; a
                    // cancelled PendingIntent is ignored.
                    if (autoplay) {
                        // Audio file should be played upon download
                        PendingIntent autoStartPlayerIntent =
                                intent.getParcelableExtra("com.example.cleanbanditsongs.extra.AUTOPLAY_INTENT");

                        if (autoStartPlayerIntent != null) {
                            try {
                                autoStartPlayerIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    // Pending state is read before removal, as in FileDownloaderReceiver, so the
                    // count drops only for a key this instance is still counting.
                    if (isPending(key)){

                        if (pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            // Stop showing the notification once there are no more active downloads.
                            stopForeground(true);
                        }
                    } else {
                            broadcastDownloaded(key, path);
                    }
                }

            }else if ("com.example.cleanbanditsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                final String key = intent.getStringExtra("com.example.cleanbanditsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            // Stop showing the notification once there are no more active downloads.
                            stopForeground(true);
                        }
                    }
                }

            }else if ("com.example.cleanbanditsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                final String key = intent.getStringExtra("com.example.cleanbanditsongs.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        // Stop showing the notification once there are no more active downloads.
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
