/*
 * Drives the song screen's long-press menu and the action-bar share item under Robolectric, then
 * checks the results. Setting a sound must leave a media-store copy of the song's asset as the
 * system default. A denied write-settings app-op must lead first to the settings screen and then
 * to the storage request. Refusals must end in a toast, and Share must start an ACTION_SEND
 * intent. Each test starts Audio568649 through AndroidHost and picks entries with TrackInfoTest's
 * static helpers. Permissions, app-ops and storage state must be set before the step that reads
 * them.
 */
package com.elrerex.cleanbanditsongs;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Set as ringtone / notification / alarm and share, from the real screen's menus. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * Each test gets a fresh Robolectric application, so the grants and app-op modes set on it
     * apply to the activity that test starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The default sound of `type` is a media store copy of the asset, in the shared folder for its type
     * (a device's getExternalStoragePublicDirectory; Robolectric's media store uses the storage root). */
    private void assertCopy(int type, String asset, String folder, String flag) throws Exception {
        // Reads back the default the app stored through RingtoneManager for this type.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(this.app, type);
        ContentResolver resolver = this.app.getContentResolver();
        // Byte-for-byte comparison, so a truncated or converted copy fails.
        assertArrayEquals(this.app.getAssets().open(asset).readAllBytes(), resolver.openInputStream(sound).readAllBytes());
        // DATA is the file path on storage; the flag column (IS_ALARM, IS_NOTIFICATION ...) must
        // be 1 for the copy to count as that kind of sound.
        try (Cursor row = resolver.query(sound, new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // Only the parent folder is compared, so the app may choose any file name; e.g. an
            // alarm copy of music/song1.wav must sit in the storage root's Alarms folder.
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), new File(row.getString(0)).getParentFile());
            assertEquals(1, row.getInt(1));
        }
    }

    /**
     * true sets MODE_ERRORED and false sets MODE_ALLOWED, for this process's uid and package; the
     * second test flips it between opening the settings screen and delivering its result.
     */
    private void denyWriteSettings(boolean denied) {
        shadowOf(this.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), this.app.getPackageName(), denied ? AppOpsManager.MODE_ERRORED : AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Permission granted and storage mounted before the pick, so nothing stands between the menu
     * entry and the copy; row 0 is Song One, backed by music/song1.wav.
     */
    @Test
    public void setAsAlarmMakesACopyOfTheSongTheDefault() throws Exception {
        shadowOf(this.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TrackInfoTest.pick(AndroidHost.start(Audio568649.class).get(), 0, "Set as alarm sound");
        AndroidHost.settle();
        assertCopy(RingtoneManager.TYPE_ALARM, "music/song1.wav", Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM);
        assertEquals("Song One is now the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Write-settings denied and storage permission not granted: the notification entry of row 1
     * first shows a dialog, and its positive button must open the settings screen with a result
     * expected.
     */
    @Test
    public void writeSettingsScreenThenStorageRequest() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        denyWriteSettings(true);
        Audio568649 activity = AndroidHost.start(Audio568649.class).get();
        TrackInfoTest.pick(activity, 1, "Set as notification sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the started activity is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.elrerex.cleanbanditsongs", settings.intent.getDataString());

        // Allowed before RESULT_OK is delivered, as if the user had switched it on in the settings
        // screen; the app then moves on to the storage request.
        denyWriteSettings(false);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Robolectric records permission requests but never answers them, so the test grants first
        // and then calls the callback itself with the request's own code.
        shadowOf(this.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AndroidHost.settle();
        assertCopy(RingtoneManager.TYPE_NOTIFICATION, "music/song2.wav", Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION);
    }

    @Test
    public void harmlessMistakesShowAToast() {
        shadowOf(this.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Audio568649 activity = AndroidHost.start(Audio568649.class).get();
        // Robolectric starts with no storage mounted.
        TrackInfoTest.pick(activity, 0, "Set as alarm sound");
        assertEquals("No storage available to set the alarm sound", ShadowToast.getTextOfLatestToast());

        // Storage is mounted from here on, so the next refusal comes from the item type and not
        // from storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AndroidHost.service(AudioService.class).getPlaylist().entries
                .set(1, new AudioItem("http://radio.invalid/live", "Radio", "", AudioItem.Type.SHOUTCAST));
        TrackInfoTest.pick(activity, 1, "Set as ringtone");
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());

        // Without a phone radio the entry is not offered, and a menu opened before is refused.
        ListView menu = TrackInfoTest.menu(activity, 0);
        // The phone type changes after the menu was built, so the stale entry is still there to
        // pick and the app must refuse it at pick time.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        TrackInfoTest.pick(menu, "Set as ringtone");
        assertEquals("Connect to a mobile network or download the track first", ShadowToast.getTextOfLatestToast());
        // A menu built now does not list the entry at all.
        assertEquals(-1, TrackInfoTest.indexOf(TrackInfoTest.menu(activity, 0), "Set as ringtone"));
        // None of the three refusals left a SetRingtoneService running.
        assertNull(AndroidHost.service(SetRingtoneService.class));
    }

    @Test
    public void shareSendsTheListeningToText() {
        Audio568649 activity = AndroidHost.start(Audio568649.class).get();
        TrackInfoTest.pick(activity, 1, "Share");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Song Two", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Clicking row 2 plays Song Three; the action-bar Share then sends the playing track, not
        // a long-pressed row.
        AndroidHost.rows((RecyclerView) activity.findViewById(R.id.recycler)).get(2).performClick();
        AndroidHost.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Song Three", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
