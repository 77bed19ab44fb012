/*
 * Runs AudioCacheService end to end against a local HTTP server, with AndroidHost handing on the
 * service starts and settle() waiting for download threads. Each test records the service's local
 * broadcasts as short strings, then checks files on disk, item status and the static cache maps.
 * The three tests cover a download with autoplay, a delete and a non-audio answer; saving,
 * reloading and merging cache files across service instances; and cancelling a download still in
 * progress.
 */
package com.elrerex.cleanbanditsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The prefix of every action and extra name the service uses.
     */
    private static final String P = "com.example.cleanbanditsongs.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by serve() with a varied byte pattern, so a truncated or shifted copy fails the byte
     * comparison.
     */
    private final byte[] song = new byte[20000];
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;

    /** Serves /song.mp3 (audio), /page (text/html) and /slow.mp3 (audio dripping for seconds). */
    private String serve() throws IOException {
        for (int i = 0; i < song.length; i++) {
            song[i] = (byte) (i * 31);
        }
        // Port 0 lets the system pick a free port, and the returned base address carries it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", song, 0));
        server.createContext("/page", exchange -> reply(exchange, "text/html; charset=utf-8", "<html/>".getBytes(), 0));
        // 100 KB in 1 KB pieces with a 50 ms pause after each takes about five seconds.
        server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", new byte[100 * 1024], 50));
        server.start();
        // The service's broadcasts, as "ACTION uri-or-file name".
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String subject = intent.getStringExtra(P + "extra.FROM_URI");
                // Keeps the action without the prefix and "AudioCache.broadcast." (21 characters),
                // then the URI or else the file name. A broadcast with neither extra gives "null",
                // as in "ERROR null".
                broadcasts.add(intent.getAction().substring(P.length() + 21) + " "
                        + (subject != null ? subject : intent.getStringExtra(P + "extra.FILENAME")));
            }
        }, filter);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sends body in 1 KB pieces, pausing pauseMillis after each; stops when the client leaves. */
    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body, long pauseMillis)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Sends a fixed Content-Length equal to body.length, so the client knows the full size up
        // front.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0; at < body.length; at += 1024) {
                out.write(body, at, Math.min(1024, body.length - at));
                out.flush();
                Thread.sleep(pauseMillis);
            }
        } catch (IOException | InterruptedException gone) {
            // The client cancelled.
        }
        // Reached on every path, including after a client leaves mid-body.
        exchange.close();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static Intent cacheIntent(String action) {
        // Names AudioCacheService as the component, which AndroidHost needs to find the service
        // class.
        return new Intent(P + "AudioCache.action." + action, null, RuntimeEnvironment.getApplication(),
                AudioCacheService.class);
    }

    private static AudioCacheService startCacheService() {
        AndroidHost.startService(cacheIntent("START"));
        // The instance AndroidHost keeps live for the class, which later starts also reach.
        return AndroidHost.service(AudioCacheService.class);
    }

    @Test
    public void downloadAutoplaysThenDeleteAndAnHtmlAnswerIsAnError() throws Exception {
        String base = serve();
        AudioCacheService service = startCacheService();
        String uri = base + "/song.mp3";
        // The broadcast the service is given to send on autoplay; the test later checks that it
        // was the first broadcast sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        AndroidHost.startService(cacheIntent("DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));

        // The cached file must sit directly in the cache directory and hold exactly the served
        // bytes.
        File file = new File(service.getItemPath(uri));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertTrue(broadcasts.contains("DOWNLOADED " + uri));
        // Autoplay sent the PendingIntent, which Robolectric records as a sent broadcast.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // A file already cached is no download: the notification stays down.
        AndroidHost.startService(cacheIntent("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
        assertTrue(shadowOf(service).isForegroundStopped());

        AndroidHost.startService(cacheIntent("DELETE").putExtra(P + "extra.FROM_URI", uri));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertTrue(broadcasts.contains("DELETED " + uri));

        // A page is not audio: nothing lands in the cache and the download ends in ERROR.
        String page = base + "/page";
        AndroidHost.startService(cacheIntent("DOWNLOAD").putExtra(P + "extra.FROM_URI", page));
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getItemPath(page)).exists());
        assertFalse(new File(service.getItemTempPath(page)).exists());
        // The ERROR broadcast carries neither a URI nor a file name.
        assertTrue(broadcasts.contains("ERROR null"));
        assertFalse(broadcasts.contains("DOWNLOADED " + page));
    }

    @Test
    public void savedCacheLoadsInAFreshServiceAndMergesAnotherFileAway() throws Exception {
        serve();
        AudioCacheService first = startCacheService();
        // An item set before any cache file is chosen stays in the first file selected.
        first.setItemStatus("http://h/c.mp3", CacheItem.Status.QUEUED);
        first.selectFile("test_cache.dat");
        AndroidHost.settle();
        assertTrue(first.hasItem("http://h/c.mp3"));
        first.setItemStatus("http://h/a.mp3", CacheItem.Status.DOWNLOADED);
        first.setItemPinned("http://h/a.mp3", true);
        // Handled as a service start; the SAVED broadcast and the file on disk show that the write
        // finished within settle().
        AndroidHost.startService(cacheIntent("SAVE_CACHE"));
        assertTrue(broadcasts.contains("SAVED test_cache.dat"));
        assertTrue(app.getFileStreamPath("test_cache.dat").exists());

        // A new process: the service is gone and no map is held in memory any more.
        app.stopService(cacheIntent("START"));
        AndroidHost.settle();
        AudioCacheService.putCache("test_cache.dat", null);
        AudioCacheService second = startCacheService();
        // A reference comparison: the host built a new instance after the old one was destroyed.
        assertTrue(first != second);
        AndroidHost.startService(cacheIntent("LOAD_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat"));
        // LOAD_CACHE put the map read from disk back into the static store.
        assertNotNull(AudioCacheService.getCache("test_cache.dat"));
        second.selectFile("test_cache.dat");
        AndroidHost.settle();
        assertEquals(CacheItem.Status.DOWNLOADED, second.getItem("http://h/a.mp3").status);
        assertTrue(second.isCached("http://h/a.mp3"));

        // Another cache file, written by the saver, is folded into the current map and deleted.
        AudioCacheMap other = new AudioCacheMap(1024, null);
        other.setStatus("http://h/b.mp3", CacheItem.Status.QUEUED);
        AudioCacheService.putCache("other_cache.dat", other);
        AndroidHost.startService(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "other_cache.dat"));
        // Cleared again, leaving the file on disk as the only copy of other_cache.dat's map.
        AudioCacheService.putCache("other_cache.dat", null);
        assertTrue(app.getFileStreamPath("other_cache.dat").exists());

        second.mergeAndDelete("other_cache.dat");
        AndroidHost.settle();
        // b comes from the merged file, while a, already in the current map, stays cached.
        assertEquals(CacheItem.Status.QUEUED, second.getItem("http://h/b.mp3").status);
        assertTrue(second.isCached("http://h/a.mp3"));
        assertTrue(broadcasts.contains("LOADED other_cache.dat"));
        assertFalse(app.getFileStreamPath("other_cache.dat").exists());
        // After the merge, neither the file nor a static map remains under that name.
        assertEquals(null, AudioCacheService.getCache("other_cache.dat"));
    }

    @Test
    public void cancelDuringASlowDownloadEndsInCancelled() throws Exception {
        String uri = serve() + "/slow.mp3";
        AudioCacheService service = startCacheService();
        // Called directly, not through an intent.
        service.download(uri);
        // Long enough for the first pieces to arrive, far too short for the whole file.
        AndroidHost.settle(500);
        // Half a second into the five-second download, the item is still DOWNLOADING.
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(uri).status);

        service.cancelDownload(uri);
        // The host hands a start on only after waiting for busy workers; a short settle lets the
        // CANCEL reach the downloader while it is still reading.
        AndroidHost.settle(100);
        AndroidHost.settle();
        // The cancelled download leaves no finished file, no temp file and no DOWNLOADED
        // broadcast.
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(new File(service.getItemTempPath(uri)).exists());
        assertFalse(broadcasts.contains("DOWNLOADED " + uri));
    }
}
