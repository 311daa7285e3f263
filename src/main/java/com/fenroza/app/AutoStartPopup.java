package com.fenroza.app;

import android.content.Context;
import android.view.View;

import com.rove.travel.app.R;

/**
 * The autostart prompt: a MessageDialog with a close icon (hidden until shown by the caller) that
 * dismisses it without running onOkClicked.
 */
public abstract class AutoStartPopup extends MessageDialog {
    public final View crossIcon;

    public AutoStartPopup(Context context) {
        super(context);
        crossIcon = findViewById(R.id.message_dialog_cross);
        crossIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
