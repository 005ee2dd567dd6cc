// Stand-in for the Simeji keyboard: the few classes and layouts that the module looks for.
package com.adamrocker.android.input.simeji;

import android.util.Log;

import java.util.ArrayList;
import java.util.Stack;

/** Keeps the open popups; a popup of the class that is on top already is cancelled. */
public class PopupManager {
    static final int FLAG_CANCEL = 3;
    private static PopupManager instance;
    private final Stack<IPopup> popups = new Stack<>();

    public static PopupManager getInstance() {
        if (instance == null) instance = new PopupManager();
        return instance;
    }

    /** Returns 0 once the popup shows, else FLAG_CANCEL. */
    public int show(IPopup popup) {
        if (popups.isEmpty()) {
            Log.d("PopupManager", "mPopups empty.");
        } else if (popups.peek().getClass() == popup.getClass()) {
            Log.d("PopupManager", "priority FLAG_CANCEL.");
            return FLAG_CANCEL;
        }
        if (!popup.show()) return FLAG_CANCEL;
        popups.push(popup);
        return 0;
    }

    public void close(Class<?> type) {
        for (IPopup popup : new ArrayList<>(popups)) {
            if (popup.getClass() == type) {
                popup.dismiss();
                popups.remove(popup);
            }
        }
    }
}
