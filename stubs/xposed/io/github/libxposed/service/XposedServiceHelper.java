// Stand-in for the Xposed framework's service library (libxposed service), through which the
// framework reaches the module's own app on a phone.
package io.github.libxposed.service;

public final class XposedServiceHelper {
    private static volatile OnServiceListener listener;

    private XposedServiceHelper() {}

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    /** The app's listener; the framework calls it once it binds the app. */
    public static void registerListener(OnServiceListener appListener) {
        listener = appListener;
    }

    /** The framework's side: it binds the app, as it does when the app starts. */
    public static void bind(XposedService service) {
        listener.onServiceBind(service);
    }

    /** The framework's side: its process died. */
    public static void died(XposedService service) {
        listener.onServiceDied(service);
    }
}
