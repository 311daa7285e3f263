/*
 * Builds a layout holding a text field and a KeyBoardSwitchButton and wires an EmojiKeyboardHelper
 * to them. It checks that a click on the switch opens a popup emoji grid, that picking the first
 * emoji inserts it at the cursor, and that a second click closes the grid.
 */
package com.fenroza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.fenroza.app.custom.emoji.Emojicon;
import com.fenroza.app.custom.emoji.KeyBoardSwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiKeyboardHelperTest {

    @Test
    public void aPickedEmojiGoesIntoTheTextAtTheCursor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        EditText editText = new EditText(activity);
        KeyBoardSwitchButton switchButton = new KeyBoardSwitchButton(activity);
        root.addView(editText);
        root.addView(switchButton);
        activity.setContentView(root);

        EmojiKeyboardHelper helper = new EmojiKeyboardHelper(activity, root);
        helper.setup();
        helper.attach(editText, switchButton);
        editText.setText("hi there");
        // The cursor sits after "hi " at index 3, so the emoji lands between the space and
        // "there".
        editText.setSelection(3);

        switchButton.performClick();
        // The popup is found through Robolectric's record of the latest popup window rather than
        // through the helper.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        EmojiGrid grid = (EmojiGrid) popup.getContentView();
        // getView builds the grid's first cell, and clicking it picks Emojicon.DATA[0].
        grid.getAdapter().getView(0, null, grid).performClick();

        assertEquals("hi " + Emojicon.DATA[0].emoji + "there", editText.getText().toString());

        // The switch brings the soft keyboard back and closes the emoji grid.
        switchButton.performClick();
        assertTrue(!popup.isShowing());
    }
}
