/*
 * Carries hooks across a hot reload: the old instance saves its live objects, and the new one
 * unpacks them, rebinds on the main thread, then drops the old hooks.
 */
package net.renvezo.simejiclean

import android.content.Context
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.os.Process
import io.github.libxposed.api.XposedModuleInterface

class LiveHookEntry : HookEntry() {
    /**
     * Runs under the instance lock so saving and retiring happen together; with nothing to save it
     * returns false and declines the reload.
     */
    override fun onHotReloading(param: XposedModuleInterface.HotReloadingParam): Boolean = synchronized(this) {
        val state = prepareLiveUpdate()
        if (state != null) {
            param.savedInstanceState = state
            retireLiveUpdate()
            true
        } else {
            false
        }
    }

    override fun onHotReloaded(param: XposedModuleInterface.HotReloadedParam) {
        onModuleLoaded(param)
        // Saved state layout: [context, class loader, input method service]
        val state = param.savedInstanceState as? Array<*> ?: return
        val context = state.getOrNull(0) as? Context ?: return
        val classLoader = state.getOrNull(1) as? ClassLoader ?: return
        // Restores nothing unless the saved context belongs to the host package.
        if (context.packageName != ConfigProvider.HOST) return

        val service = state.getOrNull(2) as? InputMethodService
        val oldHandles = param.oldHookHandles
        Handler(Looper.getMainLooper()).post {
            restoreInputMethod(service)
            if (bootstrap(context, classLoader, context.applicationInfo)) {
                // Old hooks are removed only after bootstrap succeeds, so a failed bootstrap
                // leaves them active.
                oldHandles.forEach { it.unhook() }
                log("ONEUI_MODS_HOT_RELOAD package=org.example.simejiclean version=9 pid=${Process.myPid()}")
            }
        }
    }
}
