/*
 * Stand-in for the Android support library's LocalBroadcastManager (not served by any registry
 * here): delivers an intent, on the main thread, to every receiver registered in this process
 * whose filter matches it.
 */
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

    private LocalBroadcastManager(Context context) {
        appContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Unlike the support library, which keeps its first manager for the whole process, this
        // stub starts a new manager with no registrations whenever the application context
        // differs.
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Object[] { receiver, filter });
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            registrations.removeIf(r -> r[0] == receiver);
        }
    }

    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<>();
        synchronized (registrations) {
            for (Object[] r : registrations) {
                IntentFilter filter = (IntentFilter) r[1];
                if (filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    targets.add((BroadcastReceiver) r[0]);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        mainHandler.post(() -> {
            for (BroadcastReceiver receiver : targets) {
                boolean registered;
                synchronized (registrations) {
                    registered = registrations.stream().anyMatch(r -> r[0] == receiver);
                }
                if (registered) {
                    receiver.onReceive(appContext, intent);
                }
            }
        });
        return true;
    }
}
