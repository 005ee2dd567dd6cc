// Stand-in for the Xposed framework's service library (libxposed service), through which the
// framework reaches the module's own app on a phone.
package io.github.libxposed.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedServiceHelper {
    private static final List<OnServiceListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile XposedService bound;

    private XposedServiceHelper() {}

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    /** A listener registered after the bind hears of the bound service at once. */
    public static void registerListener(OnServiceListener listener) {
        LISTENERS.add(listener);
        XposedService service = bound;
        if (service != null) listener.onServiceBind(service);
    }

    /** The framework's side: it binds the app, as it does when its manager starts it. */
    public static void bind(XposedService service) {
        bound = service;
        for (OnServiceListener listener : LISTENERS) listener.onServiceBind(service);
    }

    /** The framework's side: its process died. */
    public static void died() {
        XposedService dead = bound;
        bound = null;
        for (OnServiceListener listener : LISTENERS) listener.onServiceDied(dead);
    }
}
