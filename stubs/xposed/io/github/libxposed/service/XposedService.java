// Stand-in for the Xposed framework's service library (libxposed service), through which the
// framework reaches the module's own app on a phone.
package io.github.libxposed.service;

import android.content.SharedPreferences;

import io.github.libxposed.api.Framework;

/** The framework as the module's app sees it once bound. */
public final class XposedService {
    private final long frameworkProperties;

    /** Bit 2 of the properties: the framework keeps remote preferences. */
    public XposedService(long frameworkProperties) {
        this.frameworkProperties = frameworkProperties;
    }

    public long getFrameworkProperties() {
        return frameworkProperties;
    }

    /** The same store that the module reads with getRemotePreferences. */
    public SharedPreferences getRemotePreferences(String group) {
        return Framework.preferences(group);
    }
}
