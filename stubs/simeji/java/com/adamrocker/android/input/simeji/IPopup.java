// Stand-in for the Simeji keyboard: the few classes and layouts that the module looks for.
package com.adamrocker.android.input.simeji;

public interface IPopup {
    boolean show();

    void dismiss();
}
