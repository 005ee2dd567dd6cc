// Stand-in for the Simeji keyboard: the few classes and layouts that the module looks for.
package com.adamrocker.android.input.simeji;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;

/** A campaign dialog, shown when its condition (here: the keyboard opens) holds. */
public class OperationDialog implements DialogInterface.OnCancelListener {
    static final int CONDITION_KBD = 1;
    private final Context context;
    private final int condition;
    private Dialog dialog;

    public OperationDialog(Context context, int condition) {
        this.context = context;
        this.condition = condition;
    }

    public boolean show() {
        if (!shouldShow()) return false;
        dialog = createDialog();
        dialog.show();
        return true;
    }

    boolean shouldShow() {
        return isConditionMet(condition);
    }

    private boolean isConditionMet(int condition) {
        return condition == CONDITION_KBD;
    }

    Dialog createDialog() {
        Dialog created = new Dialog(context);
        created.setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_by_operate, null));
        created.setOnCancelListener(this);
        return created;
    }

    @Override
    public void onCancel(DialogInterface canceled) {
        dialog = null;
    }
}
