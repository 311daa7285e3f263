/*
 * Click listener that dismisses its dialog and nothing else, so unlike ConfirmClickListener it
 * never triggers onConfirm.
 */
package com.fenroza.app;

import android.app.Dialog;
import android.view.View;

public final class DismissClickListener implements android.view.View.OnClickListener {

    final Dialog dialog;
    final ConfirmDialog confirmDialog;

    public DismissClickListener(ConfirmDialog confirmDialog, Dialog dialog) {
        this.confirmDialog = confirmDialog;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
