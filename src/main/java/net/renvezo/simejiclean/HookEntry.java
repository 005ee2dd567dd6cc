/*
 * In the host package's process that runs its input-method service, hooks the service's
 * onStartInputView, then uses PopupDiscovery to find popup methods and hooks them so popups are
 * suppressed while the feature is enabled and the current editor belongs to one fixed package.
 * Settings come from remote preferences when they yield a snapshot, otherwise from a provider
 * query plus a ContentObserver, and each change runs refresh to update enabled and epoch. A crash
 * guard in device-protected preferences can switch to protected mode, which skips hooking. State
 * strings are sent back through a provider call, and the live-update methods expose or shut down
 * this state under the instance lock.
 */
package net.renvezo.simejiclean;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.EditorInfo;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class HookEntry extends XposedModule {
    /**
     * Main-looper handler that runs config callbacks; retireLiveUpdate removes every pending
     * message on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    /**
     * Search popup profile; stays null when discovery finds none or its hook fails, and refresh
     * needs it to close an open popup.
     */
    private PopupDiscovery.Profile profile;
    private ContentObserver observer;
    private SharedPreferences remote;
    /**
     * Process name from module load; bootstrap continues only when it equals the IME service's
     * processName.
     */
    private String process;
    /**
     * Becomes true once remote preferences yield a snapshot, then stays true; it stops provider
     * observation and adds the companion check before status delivery.
     */
    private boolean usingRemote;
    private volatile ClassLoader hostLoader;
    /**
     * Weak, so the hooks never keep the service alive; replaced on every onStartInputView.
     */
    private WeakReference<InputMethodService> ime = new WeakReference<>(null);
    private volatile boolean enabled;
    /**
     * Epoch of the last read config; it is stored with the crash guard, and a stored epoch that
     * differs marks the guard history as not retained.
     */
    private long epoch;
    /**
     * Lifecycle flags: initializing blocks re-entry, installed means at least one popup hook is
     * live, failed and protectedMode stop hooking for good, retired silences every callback.
     */
    private boolean initializing;
    private boolean installed;
    private volatile boolean failed;
    private volatile boolean protectedMode;
    private volatile boolean retired;
    /**
     * currentStatus removes repeated log lines, deliveredStatus is the last state the provider
     * accepted, and nextStatusRetry is the elapsedRealtime before which delivery is skipped.
     */
    private String currentStatus = "";
    private String deliveredStatus = "";
    private long nextStatusRetry;

    private final SharedPreferences.OnSharedPreferenceChangeListener remoteChanges =
            (prefs, key) -> {
                // A null key signals the preferences were cleared; both cases post refresh to the
                // main thread.
                if (key == null
                        || ConfigSnapshot.KEY.equals(key)) main.post(this::refresh);
            };

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        ModernHook.attach(this);
        process = param.getProcessName();
    }

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam app) {
        // Only the first package loaded in the process, and only the host package, gets the attach
        // hook.
        if (app.isFirstPackage()
                && ConfigProvider.HOST.equals(app.getPackageName())) {
            ModernHook.findAndHookMethod(
                    Application.class, "attach", Context.class, new ModernHook.Callback() {
                        @Override
                        protected void afterHookedMethod(ModernHook.Param param) {
                            // Runs after Application.attach, when the context is usable; context
                            // stays null when the process check fails, so a later attach may try
                            // again.
                            if (HookEntry.this.context == null) {
                                bootstrap((Context) param.args[0], app.getClassLoader(),
                                        app.getApplicationInfo());
                            }
                        }
                    });
        }
    }

    /**
     * Synchronized; returns true only when initialize installed at least one popup hook.
     */
    protected final synchronized boolean bootstrap(
            Context host, ClassLoader loader, ApplicationInfo application) {
        if (retired) return false;
        try {
            PackageInfo hostPackage = host.getPackageManager()
                    .getPackageInfo(ConfigProvider.HOST,
                            PackageManager.GET_SERVICES);
            // Collects only services guarded by BIND_INPUT_METHOD, which is how input-method
            // services are declared.
            List<ServiceInfo> services = new ArrayList<>();
            if (hostPackage.services != null)
                for (ServiceInfo service : hostPackage.services)
                    if (Manifest.permission.BIND_INPUT_METHOD.equals(service.permission))
                        services.add(service);
            // With several candidates, keeps only the one chosen as the default IME; with two
            // services and the default pointing at the second, one remains. A default from another
            // package leaves the list unchanged, and the size check then throws.
            if (services.size() > 1) {
                ComponentName selected = ComponentName.unflattenFromString(Objects.toString(
                        Settings.Secure.getString(host.getContentResolver(),
                                Settings.Secure.DEFAULT_INPUT_METHOD), ""));
                if (selected != null
                        && ConfigProvider.HOST.equals(
                                selected.getPackageName()))
                    services.removeIf(service -> !service.name.equals(selected.getClassName()));
            }
            if (services.size() != 1) throw new IllegalStateException("IME service candidates="
                    + services.size());
            ServiceInfo service = services.get(0);
            // A different process returns false without marking failure, because the IME lives
            // elsewhere.
            if (!Objects.equals(process, service.processName)) return false;
            context = host;
            hostLoader = loader;
            Class<?> imeClass = Class.forName(service.name, false, loader);
            if (!InputMethodService.class.isAssignableFrom(imeClass))
                throw new IllegalStateException("IME service changed");
            Method startInput = imeClass.getMethod(
                    "onStartInputView", EditorInfo.class, boolean.class);
            // Deoptimization must succeed or bootstrap aborts through the catch below.
            if (!ModernHook.deoptimize(startInput))
                throw new IllegalStateException("IME callback unavailable");
            ModernHook.hookMethod(startInput, new ModernHook.Callback() {
                // Before each input view start, records the service; retries initialize until it
                // installs, fails or is protected, and afterwards only refreshes config.
                @Override protected void beforeHookedMethod(ModernHook.Param param) {
                    if (retired) return;
                    ime = new WeakReference<>((InputMethodService) param.thisObject);
                    if (!installed && !failed && !protectedMode)
                        initialize(loader, application);
                    else refresh();
                }
            });
            // Tries at once too; the keyboard reference may still be null here.
            initialize(loader, application);
            return installed;
        } catch (Throwable e) {
            // Any error stops all later hooking; report is a no-op if it happened before context
            // was set.
            failed = true;
            enabled = false;
            report("unsupported");
            log("BOOTSTRAP_STOP " + e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Returns null unless hooks are installed and idle; otherwise context, loader and the current
     * keyboard, which may be null.
     */
    protected final Object[] prepareLiveUpdate() {
        synchronized (this) {
            return retired || initializing || !installed || hostLoader == null
                    || protectedMode ? null
                    : new Object[] { context, hostLoader, ime.get() };
        }
    }

    /**
     * Once set, every hook callback returns early; both config listeners and queued refreshes are
     * dropped.
     */
    protected final synchronized void retireLiveUpdate() {
        retired = true;
        if (remote != null) {
            remote.unregisterOnSharedPreferenceChangeListener(remoteChanges);
            remote = null;
        }
        main.removeCallbacksAndMessages(null);
        detachObserver();
    }

    /**
     * Unregister errors are ignored, and the field is cleared either way.
     */
    private void detachObserver() {
        if (observer != null) {
            try {
                context.getContentResolver().unregisterContentObserver(observer);
            } catch (RuntimeException ignored) {
            } finally {
                observer = null;
            }
        }
    }

    protected final void restoreInputMethod(InputMethodService service) {
        ime = new WeakReference<>(service);
    }

    /**
     * The flag checks allow one attempt at a time and none after install, failure or protection.
     */
    private synchronized void initialize(ClassLoader loader, ApplicationInfo application) {
        if (retired) return;
        if (initializing || installed || failed || protectedMode) return;
        initializing = true;
        try {
            // A false refresh means config was unreadable; flags stay unset so the next input view
            // retries.
            if (!refresh()) return;
            if (!usingRemote && observer == null) {
                try {
                    ContentObserver next = new ContentObserver(main) {
                        @Override public void onChange(boolean selfChange) {
                            if (!retired) refresh();
                        }
                    };

                    context.getContentResolver().registerContentObserver(
                            ConfigProvider.URI, false, next);
                    observer = next;
                } catch (RuntimeException e) {
                    // Leaves failed unset so a later input view can retry registration.
                    enabled = false;
                    log("CONFIG_UNAVAILABLE: open Simeji Clean, then show the keyboard again");
                    return;
                }
            }
            SharedPreferences guardPreferences = context
                    .createDeviceProtectedStorageContext().getSharedPreferences(
                            "net.renvezo.simejiclean.guard", Context.MODE_PRIVATE);
            long now = SystemClock.elapsedRealtime();
            long wallNow = System.currentTimeMillis();
            // Wall-clock estimate of boot time: wall 1,000,000 ms with uptime 400,000 ms gives
            // 600,000.
            long boot = wallNow - now;
            boolean retained =
                    guardPreferences.getLong("epoch", -1L) == epoch;
            boolean recentCandidate = StartupGuard.recent(
                    guardPreferences.getLong("boot", 0L), boot,
                    guardPreferences.getLong("start", -1L), now);
            // Check whether the previously recorded start of this process ended in a crash.
            boolean crashed = false;
            if (retained
                    && recentCandidate
                    && !guardPreferences.getBoolean("blocked", false)) {
                // Asks for the single newest exit record of the pid saved by the previous start.
                List<ApplicationExitInfo> exits = context
                        .getSystemService(ActivityManager.class)
                        .getHistoricalProcessExitReasons(null,
                                guardPreferences.getInt("pid", -1), 1);
                if (!exits.isEmpty()) {
                    ApplicationExitInfo exit = exits.get(0);
                    // Counts a crash only for the same process name, an exit no earlier than the
                    // saved wall start (a missing value reads as Long.MAX_VALUE and never
                    // matches), and a Java or native crash reason.
                    crashed = process.equals(exit.getProcessName())
                            && exit.getTimestamp() >= guardPreferences.getLong(
                                    "wall", Long.MAX_VALUE)
                            && (exit.getReason() == ApplicationExitInfo.REASON_CRASH
                            || exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE);
                }
            }
            StartupGuard.State guard = StartupGuard.next(
                    guardPreferences.getInt("crashes", 0),
                    guardPreferences.getBoolean("blocked", false),
                    retained, recentCandidate, crashed);
            protectedMode = guard.blocked();
            // This start is recorded before any popup hook is installed, so a crash during hooking
            // is visible to the next start.
            guardPreferences.edit()
                    .putInt("crashes", guard.crashes())
                    .putBoolean("blocked", guard.blocked())
                    .putInt("pid", android.os.Process.myPid())
                    .putLong("start", now)
                    .putLong("wall", wallNow)
                    .putLong("boot", boot)
                    .putLong("epoch", epoch).apply();
            if (protectedMode) {
                report("protected");
                return;
            }
            PopupDiscovery.Bindings bindings =
                    PopupDiscovery.load(context, loader, application);
            profile = bindings.search();
            // The search profile is kept only if its hook installed, since refresh relies on it.
            if (profile != null && !installSearch(profile)) profile = null;
            boolean campaignInstalled = bindings.campaign() != null
                    && installCampaign(bindings.campaign());
            // At least one of the two hooks must be live, else discovery counts as failed.
            if (profile == null && !campaignInstalled)
                throw new IllegalStateException("No popup hook installed");
            installed = true;
            report(enabled ? "ready" : "off");
            log("READY api=102 build=" + BuildConfig.BUILD_TOKEN);
        } catch (Throwable e) {
            // Discovery errors disable the module for this process until it restarts.
            failed = true;
            enabled = false;
            report("unsupported");
            log("DISCOVERY_STOP " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            // Cleared on every exit path, including the early returns.
            initializing = false;
        }
    }

    private boolean installSearch(PopupDiscovery.Profile search) {
        try {
            deoptimize(search.gate(), search.callers());
            ModernHook.hookMethod(search.gate(), new ModernHook.Callback() {
                @Override protected void beforeHookedMethod(ModernHook.Param param) {
                    // Acts only when the first argument's exact class is the discovered popup
                    // class; subclasses pass through.
                    if (retired || failed || protectedMode || !enabled
                            || param.args[0] == null
                            || param.args[0].getClass() != search.popup()) return;
                    try {
                        InputMethodService keyboard = ime.get();
                        EditorInfo input = keyboard == null ? null :
                                keyboard.getCurrentInputEditorInfo();
                        if (input != null
                                && "com.android.vending".equals(input.packageName)) {
                            // Setting a result skips the original method and returns the profile's
                            // cancel value instead.
                            param.setResult(search.cancel());
                            report("blocked");
                        }
                    } catch (Throwable e) {
                        // Any error inside the hook disables all popup handling for this process.
                        failed = true;
                        enabled = false;
                        report("error");
                        log("HOOK_STOP " + e.getClass().getSimpleName());
                    }
                }
            });
            return true;
        } catch (RuntimeException | LinkageError e) {
            log("POPUP_HOOK_UNAVAILABLE search: " + e.getClass().getSimpleName());
            return false;
        }
    }

    private boolean installCampaign(PopupDiscovery.CampaignProfile campaign) {
        try {
            deoptimize(campaign.filter(), campaign.callers());
            ModernHook.hookMethod(campaign.filter(), new ModernHook.Callback() {
                @Override protected void beforeHookedMethod(ModernHook.Param param) {
                    if (retired || failed || protectedMode || !enabled) return;
                    try {
                        // Forces the filter to return false for keyboard campaigns; others run
                        // normally.
                        if (campaign.isKeyboardCampaign(param.thisObject)) {
                            param.setResult(false);
                            report("blocked");
                        }
                    } catch (IllegalAccessException e) {
                        // A read failure only logs; the original filter still runs.
                        log("POPUP_READ_UNAVAILABLE campaign: "
                                + e.getClass().getSimpleName());
                    }
                }
            });
            return true;
        } catch (RuntimeException | LinkageError e) {
            log("POPUP_HOOK_UNAVAILABLE campaign: " + e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * The gate and every caller must deoptimize; the first failure throws IllegalStateException,
     * which the install methods catch and turn into false.
     */
    private static void deoptimize(Method gate, List<Executable> callers) {
        if (!ModernHook.deoptimize(gate))
            throw new IllegalStateException("Popup deoptimization unavailable");
        for (Executable caller : callers)
            if (!ModernHook.deoptimize(caller))
                throw new IllegalStateException("Caller deoptimization unavailable");
    }

    private ConfigSnapshot readConfig() {
        // Remote preferences are fetched lazily; on failure this retries on every read.
        if (remote == null) {
            try {
                SharedPreferences next = getRemotePreferences(ConfigSnapshot.GROUP);
                next.registerOnSharedPreferenceChangeListener(remoteChanges);
                remote = next;
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        if (remote != null) {
            ConfigSnapshot vector = ConfigSnapshot.remote(remote);
            if (vector != null) {
                // The first remote snapshot switches the source permanently and drops the provider
                // observer.
                if (!usingRemote) {
                    usingRemote = true;
                    detachObserver();
                    log("CONFIG_SOURCE vector");
                }
                return vector;
            }
        }
        // Fallback: column 0 nonzero means enabled and column 1 is the epoch; a null or empty
        // cursor throws.
        try (Cursor result = context.getContentResolver().query(
                ConfigProvider.URI, null, null, null, null)) {
            if (result == null || !result.moveToFirst())
                throw new IllegalStateException("Configuration unavailable");
            return new ConfigSnapshot(result.getInt(0) != 0, result.getLong(1));
        }
    }

    private boolean refresh() {
        if (retired || context == null) return false;
        try {
            ConfigSnapshot config = readConfig();
            boolean wasEnabled = enabled;
            enabled = !failed && config.enabled();
            epoch = config.epoch();
            InputMethodService keyboard = ime.get();
            // On an off-to-on change while the keyboard serves the matching package, closes the
            // popup already shown, invoking the closer on the instance the static accessor
            // returns.
            if (!wasEnabled && enabled && !protectedMode && profile != null
                    && keyboard != null) {
                EditorInfo input = keyboard.getCurrentInputEditorInfo();
                if (input != null && "com.android.vending".equals(input.packageName))
                    profile.closer().invoke(profile.accessor().invoke(null),
                            profile.popup());
            }
            // Status goes out only after install or protection, with protected ranked before
            // error, then ready or off.
            if (installed || protectedMode)
                report(protectedMode ? "protected"
                        : failed ? "error" : enabled ? "ready" : "off");
            return true;
        } catch (Throwable ignored) {
            // Disables without setting failed, so a later change can re-enable.
            enabled = false;
            report("error");
            log("CONFIG_UNAVAILABLE: open Simeji Clean, then show the keyboard again");
            return false;
        }
    }

    private void report(String state) {
        if (context == null) return;
        // Logs only on change; delivery is skipped when that state was already delivered or a
        // retry delay is pending.
        if (!state.equals(currentStatus)) {
            currentStatus = state;
            log("STATE " + state);
        }
        long now = SystemClock.elapsedRealtime();
        if (state.equals(deliveredStatus) || now < nextStatusRetry) return;
        try {
            Bundle status = new Bundle();
            status.putString("state", state);
            status.putString("build", BuildConfig.BUILD_TOKEN);
            if (usingRemote && !companionAvailable()) {
                // After a failed or skipped delivery, waits 5,000 ms of uptime before trying any
                // state again.
                nextStatusRetry = now + 5_000;
                return;
            }
            context.getContentResolver().call(ConfigProvider.URI, "status", null, status);
            deliveredStatus = state;
        } catch (RuntimeException ignored) {
            nextStatusRetry = now + 5_000;
        }
    }

    // The companion app can only receive status calls while it is enabled and not stopped.
    private boolean companionAvailable() {
        try {
            ApplicationInfo info =
                    context.getPackageManager().getApplicationInfo(
                            BuildConfig.APPLICATION_ID, 0);
            return info.enabled
                    && (info.flags & ApplicationInfo.FLAG_STOPPED) == 0;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Writes to both the framework log and logcat.
     */
    static void log(String message) {
        ModernHook.log(message);
        Log.i("SimejiClean", message);
    }
}
