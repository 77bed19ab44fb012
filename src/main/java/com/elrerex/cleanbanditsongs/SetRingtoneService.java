/*
 * Handles one ringtone request per intent on the IntentService worker thread. It reads the item,
 * asset folder and sound type from the extras and opens the audio from the app's assets or from
 * its URL. It then copies the audio into the public folder for that type with a matching media
 * store row and sets that row as the system default for the type. Each request ends with a local
 * RINGTONE_SET or ERROR broadcast, carrying no extras, and a toast on the main thread.
 */
package com.elrerex.cleanbanditsongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its audio into the
 * shared folder for that sound type through the media store and points the setting at the copy.
 * The screen checks the permissions and the item before starting this service.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.elrerex.cleanbanditsongs.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.elrerex.cleanbanditsongs.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.elrerex.cleanbanditsongs.SetRingtoneService.RINGTONE_TYPE";
    /**
     * RINGTONE_SET and ERROR are broadcast actions, not extras keys; exactly one of them is sent
     * when a request ends.
     */
    public static final String RINGTONE_SET = "com.elrerex.cleanbanditsongs.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.elrerex.cleanbanditsongs.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        // With no type extra the request is for the ringtone. Any value other than notification or
        // alarm also takes the ringtone branch below.
        final int ringtoneType = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory;
        // A string resource id, used only to name the sound type in the toast.
        int typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                typeName = R.string.alarm_sound;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                typeName = R.string.ringtone;
                break;
        }

        String action;
        String message;
        try {
            InputStream in;
            String name;
            if (item.isAsset()) {
                // A bundled file lies in the playlist's asset folder, as the screen opens it.
                String path = item.uri;
                // With a null or empty folder the uri is used as the asset path as it is. With
                // folder "music" and uri "a.mp3" the path is "music/a.mp3".
                if (folder != null && "".equals(folder) == false) {
                    path = folder + "/" + path;
                }
                in = getAssets().open(path);
                name = item.uri;
            } else {
                in = new URL(item.uri).openStream();
                // The last path segment becomes the file name, so a URL ending in /p/ep1.mp3?x=1
                // gives "ep1.mp3".
                name = Uri.parse(item.uri).getLastPathSegment();
            }

            // The sound settings take a media store address, so the copy gets a row there, flagged
            // for its type.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the name's extension and is null when the extension is
            // unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one of the three flags is true; a type that fell to the default branch sets
            // none of them.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store places the file itself, in the shared folder its
                // relative path names, and apps may no longer give a path.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // On this path the row is inserted first and the bytes are then written through
                // the store's own output stream.
                copy(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The folder may already exist, so the result of mkdirs is not checked. A file
                // with the same name is overwritten.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath picks the content address of the volume the file lies on.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }

            // Setting the default needs the system-settings permission that the screen checks. A
            // refusal throws a RuntimeException and ends in the error branch.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
            action = RINGTONE_SET;
            message = getString(R.string.ringtone_set, item.title, getString(typeName));
        } catch (IOException | RuntimeException e) {
            // A failed download or copy, or a refused setting, leaves the old sound in place.
            e.printStackTrace();
            action = ERROR;
            message = getString(R.string.unable_to_set_ringtone, item.title, getString(typeName));
        }

        // The broadcast is sent on both paths, so a listener always learns that the request ended.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));

        // Toasts need a looper; this runs on the service's worker thread.
        final String toastText = message;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Closes both streams in finally, so the caller hands over ownership of both, on success and
     * on failure.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
