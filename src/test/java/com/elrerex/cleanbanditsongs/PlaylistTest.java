/*
 * Checks Playlist on its own: which index next and previous choose under each repeat mode, that
 * shuffle reorders the entries without losing any, that a saved playlist loads back, and that
 * expanding turns a podcast feed from a local HTTP server into one item per enclosure. The
 * playlist helper builds a playlist from bare URIs, each an ASSET item titled "Title " plus its
 * URI. FEED is also used by PlaylistManagerTest, which splits it to stall a download.
 */
package com.elrerex.cleanbanditsongs;

import static com.elrerex.cleanbanditsongs.Playlist.RepeatMode.ALL_TRACKS;
import static com.elrerex.cleanbanditsongs.Playlist.RepeatMode.OFF;
import static com.elrerex.cleanbanditsongs.Playlist.RepeatMode.ONE_TRACK;
import static com.elrerex.cleanbanditsongs.Playlist.Trigger.COMPLETION;
import static com.elrerex.cleanbanditsongs.Playlist.Trigger.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Package-visible so that other tests can build a playlist straight from a list of URIs.
     */
    static Playlist playlist(Playlist.RepeatMode repeatMode, List<String> uris) {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test", "test");
        for (String uri : uris) {
            expander.entries.add(new AudioItem(uri, "Title " + uri, "", AudioItem.Type.ASSET));
        }
        expander.repeatMode = repeatMode;
        return expander.build();
    }

    private static final List<String> ABC = List.of("a.wav", "b.wav", "c.wav");

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        final Playlist off = playlist(OFF, ABC);
        // A new playlist's first next gives 0 whatever the trigger, and each next after that moves
        // on by one.
        assertEquals(0, off.next(MANUAL));
        assertEquals(1, off.next(COMPLETION));
        assertEquals(2, off.next(MANUAL));
        // At the end with repeat off there is no next track, and the last one stays current.
        assertEquals(-1, off.next(COMPLETION));
        assertEquals(-1, off.next(MANUAL));
        assertEquals(2, off.getCurrentIndex());
        assertEquals(1, off.previous());
        assertEquals(0, off.previous());
        // Before the first entry, previous also gives -1 and leaves the index at 0.
        assertEquals(-1, off.previous());
        assertEquals(0, off.getCurrentIndex());

        final Playlist all = playlist(ALL_TRACKS, ABC);
        all.setCurrentIndex(2);
        // Repeat-all wraps both ways: from index 2 next gives 0, and from 0 previous gives 2.
        assertEquals(0, all.next(COMPLETION));
        assertEquals(2, all.previous());

        final Playlist one = playlist(ONE_TRACK, ABC);
        one.setCurrentIndex(2);
        // A finished track plays again; the user's next moves on and wraps.
        assertEquals(2, one.next(COMPLETION));
        assertEquals(0, one.next(MANUAL));
        assertEquals(2, one.previous());
    }

    @Test
    public void shuffleKeepsTheCurrentItemAndEveryEntry() {
        final List<String> uris = new ArrayList<>();
        for (int i = 0; i < 30; ++i) {
            uris.add("song" + i + ".wav");
        }
        final Playlist shuffled = playlist(OFF, uris);
        final Playlist sequential = playlist(OFF, uris);
        shuffled.setCurrentIndex(7);
        final AudioItem current = shuffled.getCurrentItem();

        shuffled.shuffle();

        // The same item object stays current, even if its index has moved.
        assertSame(current, shuffled.getCurrentItem());
        final List<String> after = new ArrayList<>();
        for (AudioItem item : shuffled.entries) {
            after.add(item.uri);
        }
        // With 30 entries, a shuffle that keeps the whole order is unlikely enough for the test to
        // require a change.
        assertFalse(after.equals(uris));
        Collections.sort(after);
        final List<String> sorted = new ArrayList<>(uris);
        Collections.sort(sorted);
        assertEquals(sorted, after);
        // Still the same playlist, but no longer the same tracks in the same order.
        assertTrue(shuffled.isSame(sequential));
        assertFalse(shuffled.hasSameOrder(sequential));
        // matches needs both the same playlist and the same order, so it fails once shuffle has
        // changed the order.
        assertFalse(shuffled.matches(sequential));
    }

    @Test
    public void savedPlaylistLoadsBackWithItsFetchTime() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Playlist saved = playlist(OFF, ABC);
        // Adds a URL item with a description, and sets an artist on the first item only.
        saved.entries.add(new AudioItem("https://127.0.0.1/x.mp3", "Remote", "From a feed", AudioItem.Type.URL));
        saved.entries.get(0).artist = "Band";
        saved.fetchedAt = 1234567L;
        new Playlist.PlaylistLoader(saved).save(context, "saved.json");

        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "saved.json");
        // load reads fetchedAt on its own, before build.
        assertEquals(1234567L, loader.fetchedAt);
        final Playlist loaded = loader.build(context);
        assertTrue(loaded.matches(saved));
        assertEquals("music", loaded.folder);
        assertEquals("Band", loaded.getItem(0).artist);
        // An artist that was never set loads back as null.
        assertNull(loaded.getItem(1).artist);
        assertEquals("From a feed", loaded.getItem(3).description);

        // load throws FileNotFoundException when the file does not exist.
        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * Two items with enclosures and one notes-only item without one; each title has a namespaced
     * x:title beside it, one description is CDATA holding markup, and BASE is later replaced with
     * the server's address.
     */
    static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:x=\"urn:x\"><channel><title>The feed</title>"
            + "<item><title>Episode 1</title><x:title>Other</x:title>"
            + "<description><![CDATA[First <b>one</b>]]></description>"
            + "<enclosure url=\"BASE/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Notes only</title><description>Nothing to play</description></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"BASE/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "</channel></rss>";

    @Test
    public void expandTurnsFeedsIntoTheirItemsAndFailsOnABadFeed() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The port is known right after create, since the server is bound to port 0 when it is
        // created.
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/feed.xml", exchange -> {
            final byte[] body = FEED.replace("BASE", base).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // expand takes parallel arrays of files, titles, descriptions and types; the ASSET
            // entry stays one item, while the PODCAST entry becomes the items of its feed.
            final Playlist expanded = new Playlist.PlaylistExpander("id", "name").expand(
                    new String[]{"song1.wav", base + "/feed.xml"}, new String[]{"Song One", "Feed"},
                    new String[]{"Tone", "A feed"}, new String[]{"ASSET", "PODCAST"}).build();

            // Three items: one asset plus two episodes, because the notes-only item has no
            // enclosure.
            assertEquals(3, expanded.size());
            assertEquals("song1.wav", expanded.getUri(0));
            assertEquals(AudioItem.Type.ASSET, expanded.getItem(0).type);
            assertEquals(base + "/ep1.mp3", expanded.getUri(1));
            // The plain title is used, not the namespaced "Other".
            assertEquals("Episode 1", expanded.getItem(1).title);
            // The CDATA markup is kept as text.
            assertEquals("First <b>one</b>", expanded.getItem(1).description);
            assertEquals(AudioItem.Type.URL, expanded.getItem(1).type);
            assertEquals("Episode 2", expanded.getItem(2).title);

            // No feed at this address (404): the whole expansion fails and builds nothing.
            final Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("id", "name").expand(
                    new String[]{"song1.wav", base + "/gone.xml"}, new String[]{"Song One", "Feed"},
                    new String[]{"", ""}, new String[]{"ASSET", "PODCAST"});
            // The 404 finishes the expansion without a cancel, and build gives null, so not even
            // the asset track comes through.
            assertTrue(failing.isFinished());
            assertFalse(failing.isCancelled());
            assertNull(failing.build());
        } finally {
            server.stop(0);
        }
    }
}
