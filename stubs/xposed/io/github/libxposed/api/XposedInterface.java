// Stand-in for the Xposed framework's API (libxposed), which the framework supplies on a phone.
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;

/** What the framework offers a module: hooks, deoptimization, its log and remote preferences. */
public interface XposedInterface {
    HookHandle hook(Executable target, Hooker hooker);

    boolean deoptimize(Executable target);

    void log(String tag, String message);

    SharedPreferences getRemotePreferences(String group);

    /** Runs around each call of a hooked method. */
    interface Hooker {
        void before(Invocation call);

        void after(Invocation call);
    }

    interface HookHandle {
        void unhook();
    }

    /** One call of a hooked method; a result set before the call skips the original. */
    final class Invocation {
        final Object thisObject;
        final Object[] args;
        Object result;
        boolean skipped;

        Invocation(Object thisObject, Object[] args) {
            this.thisObject = thisObject;
            this.args = args;
        }

        public Object thisObject() {
            return thisObject;
        }

        public Object[] args() {
            return args;
        }

        /**
         * Only a result can be set here; the framework's callbacks can also make the call throw in
         * place of the original, which this stub cannot.
         */
        public void setResult(Object value) {
            result = value;
            skipped = true;
        }
    }
}
