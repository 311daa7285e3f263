/*
 * Click listener that closes the given dialog and then calls the ConfirmDialog's onConfirm, so the
 * confirm action runs with the dialog already dismissed.
 */
package com.fenroza.app;

import android.app.Dialog;
import android.view.View;

public final class ConfirmClickListener implements android.view.View.OnClickListener {

    final Dialog dialog;
    final ConfirmDialog confirmDialog;

    public ConfirmClickListener(ConfirmDialog confirmDialog, Dialog dialog) {
        this.confirmDialog = confirmDialog;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        confirmDialog.onConfirm();
    }
}
