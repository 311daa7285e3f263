/*
 * Hides the soft keyboard and shows an emoji grid popup sized to the keyboard's last measured
 * height, and switches back again. setup() listens to layout changes to learn that height and to
 * close the popup when the keyboard returns. attach() must run before any emoji is tapped or the
 * switch is pressed, because insert and both show methods use editText.
 */
package com.fenroza.app;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.fenroza.app.custom.emoji.Emojicon;
import com.fenroza.app.custom.emoji.KeyBoardSwitchButton;

/**
 * Emoji keyboard of a screen. The KeyBoardSwitchButton swaps the soft keyboard for a popup grid
 * of emojis at the bottom of the root view, in the keyboard's place; a picked emoji replaces the
 * edit text's selection. keyboardListener hears when the soft keyboard shows or hides.
 */
public final class EmojiKeyboardHelper {
    public BooleanCallback keyboardListener;

    private final Context context;
    private final View rootView;
    private final PopupWindow popup;
    private EditText editText;
    private KeyBoardSwitchButton switchButton;
    private boolean keyboardShown;
    private int keyboardHeight;

    public EmojiKeyboardHelper(Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;
        // Until a keyboard has been measured, the popup is 250 dp tall; at density 2 that is 500
        // px.
        keyboardHeight = (int) (250 * context.getResources().getDisplayMetrics().density);
        popup = new PopupWindow(context);
        popup.setBackgroundDrawable(new ColorDrawable(0xFFF5F5F5));
        popup.setContentView(new EmojiGrid(context, Emojicon.DATA, new EmojiGrid.OnEmojiClickListener() {
            @Override
            public void onEmojiClick(Emojicon emojicon) {
                insert(emojicon);
            }
        }));
    }

    /**
     * Starts watching the root view's height for the soft keyboard.
     */
    public void setup() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                rootView.getWindowVisibleDisplayFrame(visible);
                // The visible frame's bottom rises by the keyboard height; for example, a 1920 px
                // root with a visible bottom of 1200 px gives 720 px hidden.
                int hidden = rootView.getRootView().getHeight() - visible.bottom;
                // Gaps up to 100 dp do not count as a keyboard; at density 3 the cut-off is 300
                // px.
                boolean shown = hidden > 100 * context.getResources().getDisplayMetrics().density;
                if (shown) {
                    keyboardHeight = hidden;
                    // The keyboard came back (the text was tapped), so the emoji grid goes.
                    if (popup.isShowing()) {
                        popup.dismiss();
                        if (switchButton != null) switchButton.resetToSoftKeyboard();
                    }
                }
                // The listener hears only changes, not every layout pass, and nothing until the
                // keyboard first shows.
                if (shown != keyboardShown) {
                    keyboardShown = shown;
                    if (keyboardListener != null) keyboardListener.onResult(shown);
                }
            }
        });
    }

    /**
     * Emojis go into editText; switchButton toggles between them and the soft keyboard.
     */
    public void attach(EditText editText, final KeyBoardSwitchButton switchButton) {
        this.editText = editText;
        this.switchButton = switchButton;
        switchButton.setKeyBoardChangedListener(new KeyBoardSwitchButton.OnKeyBoardChangedListener() {
            @Override
            public void onKeyBoardChanged() {
                // The popup's own visibility decides the direction, so the switch button's state
                // is not read here.
                if (popup.isShowing()) {
                    showKeyboard();
                } else {
                    showEmojis();
                }
            }
        });
    }

    private void showEmojis() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before the popup is shown at the bottom, so the grid sits where
        // the keyboard was.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(keyboardHeight);
        popup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    private void showKeyboard() {
        popup.dismiss();
        // Focus goes back to the text before asking for the keyboard, because showSoftInput acts
        // on the focused view.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void insert(Emojicon emojicon) {
        Editable text = editText.getText();
        // A selection offset of -1, meaning no selection, is clamped to 0, so the emoji goes at
        // the start.
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        // Using min and max allows a selection made backwards, and an empty selection just inserts
        // at the cursor.
        text.replace(Math.min(start, end), Math.max(start, end), emojicon.emoji);
    }
}
