// Stand-in for the Xposed framework's API (libxposed), which the framework supplies on a phone.
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

import java.util.List;

/** The callbacks that the framework makes into a module, with what it hands each. */
public interface XposedModuleInterface {
    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageReadyParam {
        boolean isFirstPackage();

        String getPackageName();

        ClassLoader getClassLoader();

        ApplicationInfo getApplicationInfo();
    }

    /** Asked of the old instance before a hot reload; what it saves goes to the new one. */
    interface HotReloadingParam {
        Object getSavedInstanceState();

        void setSavedInstanceState(Object state);
    }

    /** Given to the new instance after a hot reload, with the old instance's hooks. */
    interface HotReloadedParam extends ModuleLoadedParam {
        Object getSavedInstanceState();

        List<XposedInterface.HookHandle> getOldHookHandles();
    }
}
