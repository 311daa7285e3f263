/*
 * Runs the platform handling for a context-menu item first. Then, for paste and
 * paste-as-plain-text only, it calls the listener's onPaste, so the pasted text is already in the
 * field when the listener runs. Other items, or a null listener, change nothing.
 */
package com.fenroza.app.custom.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * EditText that tells a listener when text is pasted from the context menu.
 */
public class MonitoringEditText extends AppCompatEditText {
    private TextContextMenuItemListener listener;

    public MonitoringEditText(Context context) {
        super(context);
    }

    public MonitoringEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextContextMenuItemListener(TextContextMenuItemListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Super runs first so the paste has happened before the listener runs; its result is
        // returned unchanged.
        boolean handled = super.onTextContextMenuItem(id);
        if (listener != null && (id == android.R.id.paste || id == android.R.id.pasteAsPlainText)) {
            listener.onPaste();
        }
        return handled;
    }

    public interface TextContextMenuItemListener {
        void onPaste();
    }
}
