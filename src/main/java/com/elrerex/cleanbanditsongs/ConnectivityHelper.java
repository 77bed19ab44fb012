/*
 * Static queries on network state and external storage, answered from a Context stored once by
 * init. Every method except isStorageAvailable reads that context, so init must run before any of
 * them.
 */
package com.elrerex.cleanbanditsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Static answers about the network and the storage the audio cache uses. Its callers have no
 * Context at hand (a cache map, a background task), so the application hands its context over
 * once at start through init.
 */
public final class ConnectivityHelper {

    private static Context context;

    private ConnectivityHelper() {
    }

    /** Called from AudioApplication.onCreate with the application context. */
    public static void init(Context context) {
        // The application context is kept, not the caller's, so the static field never holds an
        // activity.
        ConnectivityHelper.context = context.getApplicationContext();
    }

    /** True when the active network carries traffic now. */
    public static boolean isConnected() {
        final NetworkInfo info = getActiveNetworkInfo();
        // Null when there is no active network, as in airplane mode, which reads as false.
        return info != null && info.isConnected();
    }

    /** True when there is an active network, even one still connecting. */
    public static boolean isNetworkAvailable() {
        final NetworkInfo info = getActiveNetworkInfo();
        // Differs from isConnected while a network is still connecting: this one is already true
        // then.
        return info != null && info.isConnectedOrConnecting();
    }

    /** True when the shared storage holding the cache directory is mounted for writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The app's directory for cached audio files, on the storage isStorageAvailable checks. */
    static String getCacheDirectory() {
        // Resolved on every call, so it follows the current external cache location.
        return new File(context.getExternalCacheDir(), "audio").getAbsolutePath();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
