/*
 * Closes the dialog it was built with when its view is clicked; it serves as the No button of the
 * delete confirmation.
 */
package com.fenroza.app;

import android.app.Dialog;
import android.view.View;

final class DismissDialogClickListener implements View.OnClickListener {
    final Dialog dialog;

    DismissDialogClickListener(Dialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
