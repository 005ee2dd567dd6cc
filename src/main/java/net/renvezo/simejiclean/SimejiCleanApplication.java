/*
 * Keeps the module's enabled flag and epoch in local preferences. While an Xposed service with
 * remote preference support is bound, it mirrors them into that service's remote preference group.
 * Service callbacks are posted to the main looper, so service and remote only change there. Every
 * local write notifies observers of ConfigProvider.URI.
 */
package net.renvezo.simejiclean;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

/** Tracks Vector lifetime and keeps published configuration observable. */
public final class SimejiCleanApplication extends Application {
    /**
     * Stores whether the last local write happened while remote preferences were connected.
     * saveConfig uses it to refuse local-only saves after a sync.
     */
    private static final String SYNCED = "vector_synced";
    private final Handler main = new Handler(Looper.getMainLooper());
    private SharedPreferences local;
    private SharedPreferences remote;
    private XposedService service;

    @Override
    public void onCreate() {
        super.onCreate();
        local = getSharedPreferences("config", MODE_PRIVATE);
        XposedServiceHelper.registerListener(new XposedServiceHelper.OnServiceListener() {
            @Override
            public void onServiceBind(XposedService bound) {
                main.post(() -> connect(bound));
            }

            @Override
            public void onServiceDied(XposedService dead) {
                main.post(() -> {
                    // Clears state only for the current binding, so a late death notice from an
                    // older service cannot drop a newer connection.
                    if (service == dead) {
                        service = null;
                        remote = null;
                    }
                });
            }
        });
    }

    private void connect(XposedService bound) {
        service = bound;
        // Cleared first, so any early return or failure leaves remote unset and saveConfig falls
        // back to its disconnected rules.
        remote = null;
        try {
            // Bit 2 marks support for remote preferences.
            if ((bound.getFrameworkProperties() & 2L) == 0L) return;
            SharedPreferences preferences = bound.getRemotePreferences(ConfigSnapshot.GROUP);
            ConfigSnapshot snapshot = ConfigSnapshot.remote(preferences);
            // When the remote group yields no snapshot, the local configuration is published to
            // seed it. If publishing fails, remote stays null.
            if (snapshot == null) {
                snapshot = ConfigSnapshot.local(local);
                if (!snapshot.publish(preferences)) return;
            }
            remote = preferences;
            // Runs after remote is set, so SYNCED is stored as true.
            storeLocal(snapshot);
            Log.i("SimejiClean", "CONFIG_SYNCED vector");
        } catch (RuntimeException failure) {
            Log.w("SimejiClean", "Could not connect to Vector preferences", failure);
        }
    }

    SharedPreferences localConfig() {
        return local;
    }

    boolean saveConfig(ConfigSnapshot snapshot) {
        // Once a sync has happened, a save while disconnected is refused rather than written only
        // locally. Before the first sync, saves go to local preferences only.
        if (remote == null && local.getBoolean(SYNCED, false)) return false;
        try {
            if (remote != null && !snapshot.publish(remote)) return false;
            storeLocal(snapshot);
            return true;
        } catch (RuntimeException failure) {
            Log.w("SimejiClean", "Could not save configuration", failure);
            return false;
        }
    }

    /**
     * SYNCED takes its value from whether remote is set at the moment of the write.
     */
    private void storeLocal(ConfigSnapshot snapshot) {
        local.edit()
                .putBoolean("enabled", snapshot.enabled())
                .putLong("epoch", snapshot.epoch())
                .putBoolean(SYNCED, remote != null)
                .apply();
        getContentResolver().notifyChange(ConfigProvider.URI, null);
    }
}
