// Stand-in for the Simeji keyboard: the few classes and layouts that the module looks for.
package com.adamrocker.android.input.simeji;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

/** The search suggestions over the keyboard, with an advertising row. */
public class SuggestionPopup implements IPopup {
    private final Context context;
    private ListView list;
    private PopupWindow window;

    public SuggestionPopup(Context context) {
        this.context = context;
    }

    @Override
    public boolean show() {
        list = (ListView) LayoutInflater.from(context).inflate(R.layout.layout_sug_view_container, null);
        window = new PopupWindow(list, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.showAtLocation(list, Gravity.TOP, 0, 0);
        return window.isShowing();
    }

    @Override
    public void dismiss() {
        window.dismiss();
    }
}
