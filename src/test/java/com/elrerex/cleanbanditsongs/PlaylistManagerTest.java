/*
 * Starts Audio568649_PlaylistManager, or a subclass that points it at a feed, with the same LOAD,
 * EXPAND and CANCEL intents the screen sends. It then checks the local broadcasts, the stored
 * status and the current playlist that each request leaves behind. listen must be called before
 * any intent is started: its receiver records each broadcast as its action suffix plus any status,
 * so assertions compare short strings. The cancel test runs the manager on its own worker thread
 * against a local HTTP server that stalls partway through a feed, so that CANCEL arrives while the
 * expansion is still reading.
 */
package com.elrerex.cleanbanditsongs;

import static com.elrerex.cleanbanditsongs.Audio568649_PlaylistManager.BROADCAST_PREFIX;
import static com.elrerex.cleanbanditsongs.Audio568649_PlaylistManager.EXTRA_PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The playlist manager's LOAD / EXPAND / SAVE / CANCEL, started by intents as the screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The one file name used for saving, for every intent and for deleting.
     */
    private static final String FILE = "Audio568649_playlist.json";
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order by the receiver that listen registers; last reads its final entry,
     * and the cancel test clears it before its run.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** The manager with a track array naming a feed, as a podcast app's arrays would. */
    public static class FeedManager extends Audio568649_PlaylistManager {
        static String feedUrl;

        @Override
        public Resources getResources() {
            final Resources resources = super.getResources();
            // A fresh Resources over the same assets, metrics and configuration, in which only
            // getStringArray differs.
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return new String[]{id == R.array.Audio568649_track_files ? feedUrl
                            : id == R.array.Audio568649_track_types ? "PODCAST" : "Feed"};
                }
            };
        }
    }

    private void listen() {
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST_PREFIX + name);
        }
        // An intent filter must hold every category that an intent names, so adding the default
        // category lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String status = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
                // Records strings such as "PLAYLIST_NOT_LOADED STALE", or just "PLAYLIST_LOADED"
                // when the broadcast has no status.
                broadcasts.add(intent.getAction().substring(BROADCAST_PREFIX.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Intent intent(Class<?> manager, String action) {
        // Builds the action as the manager's prefix plus "action." plus the name, aims it at the
        // given class, and always adds the file name.
        return new Intent(Audio568649_PlaylistManager.getActionPrefix() + "action." + action, null, app, manager)
                .putExtra(EXTRA_PREFIX + "FILENAME", FILE);
    }

    private Intent load(long maxAge) {
        // MAX_AGE_MILLISECS limits how old a saved file may be and still load.
        return intent(Audio568649_PlaylistManager.class, "LOAD").putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The EXPAND request the screen sends, after handing over its empty playlist. */
    private Intent expand(Class<?> manager) {
        // An empty playlist that carries only the screen's name is set as the current one before
        // EXPAND, as the screen does; the expansion fills it from the four arrays and then saves
        // it to FILE.
        final Playlist.PlaylistExpander screenPlaylist = new Playlist.PlaylistExpander(app);
        screenPlaylist.name = "Audio568649/playlist_1";
        Audio568649_PlaylistManager.setCurrentPlaylist(screenPlaylist.build());
        return intent(manager, "EXPAND")
                .putExtra(Audio568649_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio568649_track_files)
                .putExtra(Audio568649_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio568649_track_titles)
                .putExtra(Audio568649_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio568649_track_descriptions)
                .putExtra(Audio568649_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio568649_track_types)
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Throws IndexOutOfBoundsException if no broadcast has been received yet.
     */
    private String last() {
        return this.broadcasts.get(this.broadcasts.size() - 1);
    }

    @Test
    public void loadTellsFreshStaleAndMissingFiles() throws Exception {
        listen();
        final Playlist saved = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio568649_track_files,
                R.array.Audio568649_track_titles, R.array.Audio568649_track_descriptions, R.array.Audio568649_track_types).build();
        // The id is set after build to the name the screen uses for its playlist.
        saved.id = "Audio568649/playlist_1";
        new Playlist.PlaylistLoader(saved).save(app, FILE);

        AndroidHost.startService(load(DAY));
        assertEquals(PlaylistStatus.FRESH, Audio568649_PlaylistManager.readStatus(app));
        assertEquals("PLAYLIST_LOADED", last());
        assertTrue(Audio568649_PlaylistManager.getCurrentPlaylist().matches(saved));

        // Fetched 25 hours ago: too old for a day's max age, but still loaded without one.
        saved.fetchedAt = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        new Playlist.PlaylistLoader(saved).save(app, FILE);
        AndroidHost.startService(load(DAY));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
        AndroidHost.startService(Audio568649_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("PLAYLIST_LOADED", last());

        // With the file gone, the manager reports NOT_FOUND both in its broadcast and in its
        // stored status.
        app.deleteFile(FILE);
        AndroidHost.startService(load(DAY));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio568649_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandBuildsAndSavesTheTracksAndCancelStopsAFeed() throws Exception {
        listen();
        AndroidHost.startService(expand(Audio568649_PlaylistManager.class));
        // Exactly two broadcasts, with the expansion reported before the save.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.broadcasts);
        assertEquals(PlaylistStatus.SAVED, Audio568649_PlaylistManager.readStatus(app));
        final Playlist expanded = Audio568649_PlaylistManager.getCurrentPlaylist();
        // The item URIs are the file names from the bundled track-files array.
        assertEquals(List.of("song1.wav", "song2.wav", "song3.wav"),
                List.of(expanded.getUri(0), expanded.getUri(1), expanded.getUri(2)));
        // Reads the saved file back and checks that it matches the expanded playlist.
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertTrue(loader.build(app).matches(expanded));

        // A feed server that sends one item, then the rest once the test has sent CANCEL.
        final CountDownLatch served = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.xml", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            final OutputStream body = exchange.getResponseBody();
            // Splits the feed at the notes-only item, so the first episode goes out before the
            // stall.
            final int split = PlaylistTest.FEED.indexOf("<item><title>Notes");
            body.write(PlaylistTest.FEED.substring(0, split).getBytes(StandardCharsets.UTF_8));
            body.flush();
            served.countDown();
            try {
                // Waits at most 20 s, then sends the rest whether or not it was released.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            body.write(PlaylistTest.FEED.substring(split).getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            // The server was bound to port 0, so the port is read back from its address.
            FeedManager.feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.xml";
            this.broadcasts.clear();
            // app.startService gives the job to the service's IntentService worker thread, so the
            // test has to wait for that thread below.
            app.startService(expand(FeedManager.class));
            // The empty playlist that expand just set as current, kept to check that the cancel
            // leaves it in place.
            final Playlist handedOver = Audio568649_PlaylistManager.getCurrentPlaylist();
            AndroidHost.settle(100);
            assertTrue(served.await(10, TimeUnit.SECONDS));
            // Sent while the worker is blocked reading the stalled feed.
            app.startService(intent(FeedManager.class, "CANCEL"));
            AndroidHost.settle(100);
            // Lets the read finish, so the worker can see the cancel once it gets the rest of the
            // feed.
            release.countDown();
            // CANCEL stopped the service, so its worker ends after this last job: wait for it.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("IntentService[Audio568649_PlaylistManager]")) {
                    thread.join(10000);
                }
            }
            AndroidHost.settle();
            // Only an ERROR carrying CANCELLED_EXPANDING arrives, with no EXPANDED or SAVED
            // broadcast.
            assertEquals(List.of("ERROR CANCELLED_EXPANDING"), this.broadcasts);
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio568649_PlaylistManager.readStatus(app));
            // A cancelled expansion leaves the playlist it was handed as the current one.
            assertSame(handedOver, Audio568649_PlaylistManager.getCurrentPlaylist());
        } finally {
            // Released again in finally, so the server's handler is not left waiting when an
            // assertion fails early.
            release.countDown();
            server.stop(0);
        }
    }
}
