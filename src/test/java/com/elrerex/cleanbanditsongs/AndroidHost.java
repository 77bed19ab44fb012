/*
 * Stands in for the Android system in Robolectric tests. It keeps one live instance per service
 * class and turns the starts, stops and unbinds Robolectric only records into real onStartCommand,
 * onUnbind and onDestroy calls. It also hooks bindService so that onBind supplies the binder.
 * host() wires this up on the first call of each test, and settle() drives the main looper, other
 * loopers and the AsyncTask pool until they go quiet. Media shadows get durations read from the
 * WAV headers of the app's assets.
 */
package com.elrerex.cleanbanditsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.res.*;
import android.media.MediaMetadataRetriever;
import android.os.*;
import android.support.v7.widget.RecyclerView;
import android.view.*;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.*;
import java.nio.channels.FileChannel;
import java.util.*;
import java.util.concurrent.*;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the system's part where Robolectric only records: services get their starts, binds, stops
 * and unbinds, threads run until quiet, media shadows learn what a decoder knows of the sounds.
 */
public final class AndroidHost {

    /**
     * One running service, which lives while it is started or while any client stays bound; end()
     * destroys it once neither holds.
     */
    private static final class Live {
        Service service;
        IBinder binder;
        boolean started;
        /**
         * Counts the starts handed on, so the first start gets id 1; stopSelf(id) ends the started
         * state only with the latest id.
         */
        int lastStartId;
        /**
         * Each bound connection with the Intent it bound with, which onUnbind later receives.
         */
        final Map<ServiceConnection, Intent> clients = new HashMap<>();
    }

    private static Application app;
    /**
     * Keyed by service class, so a second start or bind of the same class reaches the same
     * instance.
     */
    private static final Map<Class<?>, Live> lives = new LinkedHashMap<>();
    /**
     * Compared by identity rather than Intent equality, so only the exact objects a bind recorded
     * are passed over as starts.
     */
    private static final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * How many entries of Robolectric's growing list of unbound connections deliver() has already
     * handled.
     */
    private static int unbindsSeen;

    public static <T extends Activity> ActivityController<T> start(Class<T> activityClass) {
        host();
        // Settles after setup so that work the activity begins during its lifecycle is done before
        // the test looks.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        settle();
        return controller;
    }

    public static void settle() {
        settle(5000);
    }

    /** Runs the main thread, workers beside it, until two rounds find nothing to do. */
    public static void settle(long millis) {
        host();
        // The deadline bounds the whole loop: settle(100) returns after about 100 ms even with
        // work still running, which lets a test step in mid-download.
        long end = System.nanoTime() + millis * 1000000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 2 && System.nanoTime() < end; ) {
            // The non-short-circuit | makes deliver() run even when the main looper already has
            // work.
            boolean busy = deliver() | !main.isIdle();
            main.idle();
            // A worker looper is through its queue once a task posted behind it has run.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                CountDownLatch done = new CountDownLatch(1);
                // A looper that has quit rejects the post and is skipped; a looper that does not
                // run the marker within 20 ms counts as busy.
                if (looper != Looper.getMainLooper() && new Handler(looper).post(done::countDown)) {
                    busy |= !await(done, 20);
                }
            }
            busy |= pool.getActiveCount() > 0;
            // Two quiet rounds in a row are needed, since one round's last step can queue work for
            // the next.
            quiet = busy ? 0 : quiet + 1;
            // Waits on a latch nobody counts down, purely as a pause: 2 ms while busy and 10 ms
            // while checking for quiet.
            await(new CountDownLatch(1), busy ? 2 : 10);
        }
    }

    public static <T extends Service> T service(Class<T> serviceClass) {
        host();
        Live live = lives.get(serviceClass);
        // Null when no instance is live, for example after the service was stopped and destroyed.
        return live == null ? null : serviceClass.cast(live.service);
    }

    public static void startService(Intent intent) {
        host();
        app.startService(intent);
        settle();
    }

    public static List<View> rows(RecyclerView list) {
        // The list's first child must be a ViewGroup; the rows returned are that child's children.
        ViewGroup rows = (ViewGroup) list.getChildAt(0);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            views.add(rows.getChildAt(i));
        }
        return views;
    }

    /** Sets up once per test: each has its own Application and shadows. */
    private static void host() {
        // Robolectric gives each test a new Application, so a changed instance means the last
        // test's services and counters must be dropped.
        if (app == RuntimeEnvironment.getApplication()) {
            return;
        }
        app = RuntimeEnvironment.getApplication();
        lives.clear();
        bindIntents.clear();
        unbindsSeen = 0;
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // bindService takes what it posts to onServiceConnected from here; the service's onBind gives it.
        field(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForIntent", new HashMap<Object, Object>() {
            @Override
            public Object getOrDefault(Object key, Object fallback) {
                Intent intent = ((Intent.FilterComparison) key).getIntent();
                Class<? extends Service> serviceClass = serviceClass(intent);
                // A key already present, or an Intent that names no service class, takes the
                // default path.
                if (containsKey(key) || serviceClass == null) {
                    return super.getOrDefault(key, fallback);
                }
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), null);
                // Takes out the entry the shadow call just stored, so the next bind of the same
                // Intent misses again and comes back here.
                Object data = remove(key);
                bind(serviceClass, intent, data);
                return data;
            }
        });
        DataSource.setFileDescriptorTransform(AndroidHost::describe);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            int millis = decodedMillis(source);
            return millis < 0 ? null : new MediaInfo(millis, 0);
        });
        registerAssets(app.getAssets(), "");
    }

    private static void bind(Class<? extends Service> serviceClass, Intent intent, Object connectionData) {
        List<ServiceConnection> connections = shadowOf(app).getBoundServiceConnections();
        // Takes the connection bindService just recorded to be the last one in the list.
        ServiceConnection connection = connections.get(connections.size() - 1);
        bindIntents.add(intent);
        // Runs after bindService returns, before Robolectric's onServiceConnected task.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Hands on pending stops and unbinds first, so a service that had to be destroyed is
            // gone before this bind looks it up.
            deliver();
            Live live = live(serviceClass, intent);
            live.clients.put(connection, intent);
            if (live.clients.size() == 1) {
                // Only the first client triggers onBind; later clients share the binder it
                // returned.
                live.binder = live.service.onBind(intent);
            }
            field(connectionData, "binderForBindService", live.binder);
        });
    }

    /** Hands on the unbinds, starts and stops recorded; true if any. */
    private static boolean deliver() {
        ShadowApplication shadowApp = shadowOf(app);
        List<ServiceConnection> unbound = shadowApp.getUnboundServiceConnections();
        // Busy when unbinds have arrived since the last call.
        boolean busy = unbindsSeen < unbound.size();
        for (; unbindsSeen < unbound.size(); unbindsSeen++) {
            for (Live live : new ArrayList<>(lives.values())) {
                // The connection is removed from every live service; only a service left with no
                // clients gets onUnbind and a chance to end.
                Intent intent = live.clients.remove(unbound.get(unbindsSeen));
                if (intent != null && live.clients.isEmpty()) {
                    live.service.onUnbind(intent);
                    end(live, -1);
                }
            }
        }
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            Class<? extends Service> serviceClass = serviceClass(intent);
            // bindService also records its Intent among the started services, and the identity set
            // filters those out. Intents that name no service class are ignored.
            if (!bindIntents.remove(intent) && serviceClass != null) {
                Live live = live(serviceClass, intent);
                live.started = busy = true;
                live.service.onStartCommand(intent, 0, ++live.lastStartId);
            }
        }
        // The loop's update step marks busy after each stop; a stop for a class with no live
        // instance calls end(null, 0), which does nothing.
        for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; busy = true) {
            end(lives.get(serviceClass(intent)), 0);
        }
        for (Live live : new ArrayList<>(lives.values())) {
            ShadowService shadow = shadowOf(live.service);
            if (shadow.isStoppedBySelf()) {
                // Cleared so the same self-stop is not handled again in the next round.
                field(shadow, "selfStopped", false);
                // Reads the id stopSelf recorded and resets it to 0 in the same call.
                end(live, (Integer) field(shadow, "stopSelfId", 0));
                busy = true;
            }
        }
        return busy;
    }

    /** Takes a stop (stopSelf(id) only after the last start; 0 always; -1 none); ends the unused. */
    private static void end(Live live, int stopId) {
        // -1 never equals a start id, so an unbind alone cannot end the started state. After
        // starts 1 and 2, stopSelf(1) leaves the service started and stopSelf(2) does not.
        if (live != null && (stopId == 0 || stopId == live.lastStartId)) {
            live.started = false;
        }
        if (live != null && !live.started && live.clients.isEmpty()) {
            // Removes the map entry whose value is this instance, so a later start builds a new
            // one.
            lives.values().remove(live);
            live.service.onDestroy();
        }
    }

    private static Live live(Class<? extends Service> serviceClass, Intent intent) {
        Live live = lives.get(serviceClass);
        if (live == null) {
            live = new Live();
            // Not ServiceController.create(), which would run the main looper amid a bind.
            live.service = Robolectric.buildService(serviceClass, intent).get();
            // Called directly, since the instance is taken without create().
            live.service.onCreate();
            lives.put(serviceClass, live);
        }
        return live;
    }

    /** The service class an Intent names, or null. */
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // A missing component throws NullPointerException, an unknown class
            // ClassNotFoundException, and a non-service class ClassCastException; all three give
            // null.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ReflectiveOperationException | RuntimeException notOurs) {
            return null;
        }
    }

    /** A descriptor source goes by its WAV length and offset. */
    private static String describe(FileDescriptor fd, long offset) {
        try {
            // The string becomes the source's key, for example "wav:1500@64" for a 1.5 s WAV at
            // offset 64; any read or format failure gives "fd@64".
            return "wav:" + wavMillis(new FileInputStream(fd).getChannel(), offset) + "@" + offset;
        } catch (Exception e) {
            return "fd@" + offset;
        }
    }

    private static int decodedMillis(DataSource source) {
        String key = (String) field(source, "dataSource");
        if (key.startsWith("wav:")) {
            // Takes the digits between "wav:" and "@", so "wav:1500@64" gives 1500.
            return Integer.parseInt(key.substring(4, key.indexOf('@')));
        }
        // A remote length, which a device learns from the server.
        return key.startsWith("http") ? 180000 : -1;
    }

    /** The data chunk's size over the fmt chunk's byte rate. */
    private static int wavMillis(FileChannel file, long offset) throws IOException {
        ByteBuffer chunk = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        file.read(chunk, offset);
        boolean riff = chunk.getInt(0) == 0x46464952 && chunk.getInt(8) == 0x45564157; // "RIFF", "WAVE"
        // Stops once fewer than 8 bytes remain for a chunk header, which ends in the IOException
        // below.
        for (long at = offset + 12, byteRate = 0; riff && file.read(chunk.clear(), at) >= 8; ) {
            long size = chunk.getInt(4) & 0xffffffffL;
            if (chunk.getInt(0) == 0x20746d66) { // "fmt "
                // The byte rate sits 8 bytes into the fmt body, after the format, channel count
                // and sample rate.
                byteRate = chunk.getInt(16) & 0xffffffffL;
            } else if (chunk.getInt(0) == 0x61746164 && byteRate > 0) { // "data"
                // A data chunk met before fmt is skipped. For example, 88,200 data bytes at 44,100
                // bytes per second give 2,000 ms.
                return (int) (size * 1000 / byteRate);
            }
            // Moves past the 8-byte header and the body, plus one pad byte when the size is odd.
            at += 8 + size + (size & 1);
        }
        throw new IOException("not WAV");
    }

    /** Tells the retriever each asset's length, as a device's extractor reads it. */
    private static void registerAssets(AssetManager assets, String path) {
        try {
            // A file lists no children, so recursion stops there; the root path "" is listed
            // first.
            for (String child : assets.list(path)) {
                registerAssets(assets, path.isEmpty() ? child : path + "/" + child);
            }
            // Folders and compressed assets cannot be opened as a descriptor and throw here,
            // ending in the catch.
            AssetFileDescriptor file = assets.openFd(path);
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            if (decodedMillis(source) >= 0) {
                // The duration is stored as decimal text.
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + decodedMillis(source));
            }
            file.close();
        } catch (IOException notAFile) {
            // a folder or a compressed file
        }
    }

    /** A private field of Robolectric's: its value, then replaced if a value is given. */
    private static Object field(Object target, String name, Object... value) {
        // The field must be declared on the target's class or one of its superclasses.
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                Object old = field.get(target);
                if (value.length > 0) {
                    field.set(target, value[0]);
                }
                return old;
            } catch (NoSuchFieldException e) {
                // in a superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean await(CountDownLatch latch, long millis) {
        try {
            // True when the latch reached zero in time, false on timeout.
            return latch.await(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
