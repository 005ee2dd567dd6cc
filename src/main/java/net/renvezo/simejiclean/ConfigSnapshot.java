/*
 * An enabled and epoch pair, read either from local preferences or from a "<0|1>:<epoch>" string
 * under KEY; publish writes that same string form.
 */
package net.renvezo.simejiclean;

import android.content.SharedPreferences;

record ConfigSnapshot(boolean enabled, long epoch) {
    static final String GROUP = "simeji_clean";
    static final String KEY = "configuration";

    static ConfigSnapshot local(SharedPreferences prefs) {
        return new ConfigSnapshot(prefs.getBoolean("enabled", true), prefs.getLong("epoch", 0));
    }

    static ConfigSnapshot remote(SharedPreferences prefs) {
        return decode(prefs.getString(KEY, null));
    }

    // Parses the "<0|1>:<epoch>" form written by publish.
    static ConfigSnapshot decode(String value) {
        // Needs a flag digit, a colon and at least one more character: "1:42" gives enabled true
        // and epoch 42, while "2:5", "1:" and "1:-3" give null.
        if (value == null || value.length() < 3 || value.charAt(1) != ':') return null;
        if (value.charAt(0) != '0' && value.charAt(0) != '1') return null;
        try {
            long epoch = Long.parseLong(value.substring(2));
            return epoch < 0 ? null : new ConfigSnapshot(value.charAt(0) == '1', epoch);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    boolean publish(SharedPreferences local) {
        // commit is synchronous and returns false if the write fails.
        return local.edit().putString(KEY, (enabled ? "1:" : "0:") + epoch).commit();
    }
}
