/*
 * Dialog dismiss listener holding a ConfirmDialog. Its onDismiss takes no action when the dialog
 * closes.
 */
package com.fenroza.app;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {

    final ConfirmDialog confirmDialog;

    public DismissListener(ConfirmDialog confirmDialog){

        this.confirmDialog = confirmDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
