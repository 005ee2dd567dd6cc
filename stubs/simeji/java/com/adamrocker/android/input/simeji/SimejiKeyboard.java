// Stand-in for the Simeji keyboard: the few classes and layouts that the module looks for.
package com.adamrocker.android.input.simeji;

import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.EditorInfo;

/** The keyboard's input method service. */
public class SimejiKeyboard extends InputMethodService {
    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
    }

    /** Shows the search suggestions, an advertising popup, through the popup manager. */
    public int showSuggestions() {
        return PopupManager.getInstance().show(new SuggestionPopup(this));
    }

    /** Opens the keyboard's campaign dialog if its condition holds. */
    public boolean showCampaign() {
        return new OperationDialog(this, OperationDialog.CONDITION_KBD).show();
    }
}
