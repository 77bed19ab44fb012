/*
 * Exercises the Track info entry of a row's long-press menu. A bundled song shows its own
 * sections. A SHOUTcast item also gets values from a status page that a local HttpServer serves
 * with the test's chosen status code, body and delay. Failures, cancel and recreation are checked
 * too. FrameworkDialogs replaces Robolectric's managed-dialog handling with Android's, so the
 * screen's showDialog and removeDialog flow runs as on a device. The static helpers menu, indexOf
 * and pick are also used by the other screen tests. Each test sets code, body and gate before the
 * fetch that reads them.
 */
package com.elrerex.cleanbanditsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Context menu "Track info" through the real screen, with a local SHOUTcast server for live streams. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.FrameworkDialogs.class)
public class TrackInfoTest {
    /**
     * Robolectric's ShadowActivity keeps managed dialogs in a map of its own: it prepares a dialog
     * only when creating it, its removeDialog leaves the dialog on screen, and a recreated activity
     * gets none back. The screen relies on Android's behaviour, so these calls run Android's code.
     */
    @Implements(Activity.class)
    public static class FrameworkDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Framework {
            @Direct void showDialog(int id);

            @Direct boolean showDialog(int id, Bundle args);

            @Direct void dismissDialog(int id);

            @Direct void removeDialog(int id);
        }

        @Implementation
        protected void showDialog(int id) {
            // Each override here hands the call unchanged to Android's code on the real activity.
            reflector(Framework.class, this.realActivity).showDialog(id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Android's result is false when onCreateDialog gives null for the id.
            return reflector(Framework.class, this.realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Framework.class, this.realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, this.realActivity).removeDialog(id);
        }
    }

    /**
     * Expected dialog texts join their lines with the platform separator.
     */
    private static final String NL = System.lineSeparator();

    /**
     * Created only by addStream, so it is null in tests that never serve a stream.
     */
    private HttpServer server;
    /**
     * These three are read on the server's own thread, hence volatile; tests change them between
     * fetches.
     */
    private volatile int code = 200;
    private volatile String body;
    /**
     * A count of 0 lets each request through at once; a test installs a count of 1 to hold the
     * response until it counts down.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @After
    public void stopServer() {
        if (this.server != null) {
            // Stops at once, without waiting for exchanges in flight.
            this.server.stop(0);
        }
    }

    /** Long-presses row `position`: the context menu it opens, as a list of entries. */
    static ListView menu(Audio568649 activity, int position) {
        // The long click opens the menu dialog; idling the main looper runs the posted work before
        // getLatestDialog reads it.
        AndroidHost.rows((RecyclerView) activity.findViewById(R.id.recycler)).get(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Assumes the latest dialog is an AlertDialog with a list; any other kind throws
        // ClassCastException.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    static int indexOf(ListView menu, String entry) {
        for (int i = 0; i < menu.getCount(); i++) {
            // Exact, case-sensitive match on the item's string form; the first match wins, and -1
            // means absent.
            if (entry.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
                return i;
            }
        }
        return -1;
    }

    static void pick(ListView menu, String entry) {
        int index = indexOf(menu, entry);
        // The entry text is the failure message, so a missing entry is named in the report.
        assertTrue(entry, index >= 0);
        shadowOf(menu).performItemClick(index);
        // Idling runs what the click posted, such as dismissing the menu and starting the chosen
        // action.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a row's context-menu entry, as a user would. */
    static void pick(Audio568649 activity, int position, String entry) {
        pick(menu(activity, position), entry);
    }

    /** Puts a live stream served from /7.html on a local port into the screen's playlist at row 1. */
    private void addStream() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the URL.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/7.html", exchange -> {
            try {
                // Waits before answering, so a test can keep a fetch in flight; an interrupt ends
                // the wait and the response is still sent.
                this.gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // body must be set before the first fetch, or this line throws a NullPointerException.
            byte[] bytes = this.body.getBytes("UTF-8");
            // The length is the byte count of body, so even a 404 carries it.
            exchange.sendResponseHeaders(this.code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        this.server.start();
        String url = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/stream";
        AndroidHost.service(AudioService.class).getPlaylist().entries
                .set(1, new AudioItem(url, "Radio", "Live radio", AudioItem.Type.SHOUTCAST));
    }

    /** The text of a shown section, or null when the section is hidden. */
    private static String section(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Only VISIBLE counts as shown; INVISIBLE and GONE both give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static Dialog trackInfo(Audio568649 activity, int position) {
        pick(activity, position, "Track info");
        // Allows up to 5000 for the fetch; a refusal shown as a toast leaves no showing dialog and
        // fails the check below.
        AndroidHost.settle(5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void dialogShowsTheSectionsThatHaveValues() throws Exception {
        Audio568649 activity = AndroidHost.start(Audio568649.class).get();
        Dialog dialog = trackInfo(activity, 0);
        assertEquals("Song One", section(dialog, R.id.title_text));
        assertEquals("A short 440 Hz tone", section(dialog, R.id.description_text));
        assertNull(section(dialog, R.id.shoutcast_text));
        assertNull(section(dialog, R.id.artist_text));

        addStream();
        // Traced through the assertion below: fields 5,1,9,100,3,128 give 5 listeners, online,
        // peak 9, max 100, 3 unique and 128 kbps, and all text after the sixth comma, commas
        // included, becomes the song title.
        this.body = "<html><body>5,1,9,100,3,128,Band - Tune, live</body></html>";
        dialog = trackInfo(activity, 1);
        assertEquals("Radio" + NL + NL + "Band - Tune, live", section(dialog, R.id.title_text));
        assertEquals("Status: online" + NL + "Listeners: 5 (3 unique)" + NL + "Peak listeners: 9" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", section(dialog, R.id.shoutcast_text));
        // A second field of 0 gives offline.
        this.body = "<html><body>0,0,9,100,0,0,</body></html>";
        assertTrue(section(trackInfo(activity, 1), R.id.shoutcast_text).startsWith("Status: offline" + NL));

        // A server error leaves only the item's own title and description.
        this.code = 404;
        dialog = trackInfo(activity, 1);
        assertEquals("Radio", section(dialog, R.id.title_text));
        assertEquals("Live radio", section(dialog, R.id.description_text));
        assertNull(section(dialog, R.id.shoutcast_text));

        // A bundled file that can't be opened: a toast, no dialog.
        AndroidHost.service(AudioService.class).getPlaylist().entries
                .set(2, new AudioItem("missing.wav", "Gone", "", AudioItem.Type.ASSET));
        pick(activity, 2, "Track info");
        AndroidHost.settle();
        assertEquals("missing.wav", ShadowToast.getTextOfLatestToast());
        // No new dialog appeared, so the latest one, opened earlier, must now be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancelStopsTheFetchAndRotationKeepsTheDialog() throws Exception {
        ActivityController<Audio568649> controller = AndroidHost.start(Audio568649.class);
        addStream();
        this.body = "<html><body>5,1,9,100,3,128,Tune</body></html>";
        // Holds the server's answer, so the progress dialog stays up while the fetch is pending.
        this.gate = new CountDownLatch(1);
        pick(controller.get(), 1, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Cancelled before the gate opens: the late answer must neither show a dialog nor reopen
        // the progress dialog.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        this.gate.countDown();
        AndroidHost.settle(5000);
        assertFalse(progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());

        // Row 0 needs no server, so its dialog is ready at once for the recreate below.
        Dialog dialog = trackInfo(controller.get(), 0);
        controller.recreate();
        AndroidHost.settle();
        Dialog restored = ShadowDialog.getLatestDialog();
        // After recreate a new dialog instance is showing, rebuilt by Android's managed-dialog
        // code that FrameworkDialogs lets run.
        assertNotSame(dialog, restored);
        assertTrue(restored.isShowing());
        assertEquals("Song One", section(restored, R.id.title_text));
        assertEquals("A short 440 Hz tone", section(restored, R.id.description_text));

        // Rotated while getting a bundled song's info and while the playlist is loading: the
        // restored fetch still finds the song.
        ListView menu = menu(controller.get(), 0);
        // No idle after the click, so the fetch is still pending at the recreate.
        shadowOf(menu).performItemClick(indexOf(menu, "Track info"));
        // Marks the playlist manager's stored status as LOADING; commit writes it at once, before
        // the recreate reads it.
        controller.get().getSharedPreferences("com.elrerex.cleanbanditsongs.Audio568649.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        AndroidHost.settle();
        assertEquals("Song One", section(ShadowDialog.getLatestDialog(), R.id.title_text));
    }
}
