// Stand-in for the Android support library's LocalBroadcastManager: broadcasts that stay inside
// the app. Receivers whose IntentFilter matches get the Intent on the main thread, posted after
// the send returns, as the library delivers them.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Object[]> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /** One manager per application (a test host may run several applications in one process). */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context replaces the manager and its receivers; the library
        // keeps its first manager for the life of the process.
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        this.registrations.add(new Object[]{receiver, filter});
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = this.registrations.size() - 1; i >= 0; i--) {
            if (this.registrations.get(i)[0] == receiver) {
                this.registrations.remove(i);
            }
        }
    }

    /** Queues the Intent for every matching receiver; false when none matches. */
    public synchronized boolean sendBroadcast(final Intent intent) {
        final List<Object[]> targets = new ArrayList<>();
        for (Object[] registration : this.registrations) {
            IntentFilter filter = (IntentFilter) registration[1];
            if (filter.match(intent.getAction(), intent.resolveTypeIfNeeded(this.appContext.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                targets.add(registration);
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        this.mainHandler.post(new Runnable() {
            public void run() {
                for (Object[] registration : targets) {
                    // A receiver unregistered after the send gets nothing, as with the library.
                    boolean registered;
                    synchronized (LocalBroadcastManager.this) {
                        registered = registrations.contains(registration);
                    }
                    if (registered) {
                        ((BroadcastReceiver) registration[0]).onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
