// Stand-in for the Xposed framework's API (libxposed), which the framework supplies on a phone.
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;

/** A module's base class: the framework loads a subclass and calls it back. */
public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    public void onModuleLoaded(ModuleLoadedParam param) {
    }

    public void onPackageReady(PackageReadyParam param) {
    }

    /** Returns whether the module hands its state on; false keeps this instance. */
    public boolean onHotReloading(HotReloadingParam param) {
        return false;
    }

    public void onHotReloaded(HotReloadedParam param) {
    }

    @Override
    public final HookHandle hook(Executable target, Hooker hooker) {
        return Framework.hook(this, target, hooker);
    }

    @Override
    public final boolean deoptimize(Executable target) {
        // Nothing is inlined on this stand-in's runtime.
        return true;
    }

    @Override
    public final void log(String tag, String message) {
        Framework.log(tag + ": " + message);
    }

    @Override
    public final SharedPreferences getRemotePreferences(String group) {
        // The preferences returned here can be edited, unlike the framework's remote preferences,
        // which a module may only read.
        return Framework.preferences(group);
    }
}
