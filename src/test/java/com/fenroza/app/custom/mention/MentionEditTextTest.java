/*
 * Checks that MentionEditText reports the text after an @ as a query while the user types, and
 * that picking a user from its popup turns that query into a mention of the user. Typing is
 * simulated one character at a time at the cursor, so each insertion reaches the field's text
 * watchers as a separate keystroke would.
 */
package com.fenroza.app.custom.mention;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fenroza.app.Mention;
import com.fenroza.app.datamodel.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MentionEditTextTest {

    private static void type(MentionEditText editText, String text) {
        for (char c : text.toCharArray()) {
            editText.getText().insert(editText.getSelectionEnd(), String.valueOf(c));
        }
    }

    @Test
    public void aMentionTypedWithAtBecomesASpanCarryingItsUser() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MentionEditText editText = new MentionEditText(activity);
        activity.setContentView(editText);
        final List<CharSequence> queries = new ArrayList<>();
        editText.setMentionDetectCallback(new MentionEditText.MentionDetectCallback() {
            @Override
            public void onMentionQueryChanged(CharSequence query) {
                queries.add(query.toString());
            }
        });

        type(editText, "hi @an");
        // Only the last query is checked: after "hi @an" it is "@an", with the @ included.
        assertEquals("@an", queries.get(queries.size() - 1));

        User ann = new User();
        ann.id = "u42";
        ann.firstName = "Ann";
        List<User> users = new ArrayList<>();
        users.add(ann);
        editText.setUsers(users);
        editText.getPopupWindow().performItemClick(0);
        // Idling runs any work the item click posted to the main looper before the text is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("hi @Ann ", editText.getText().toString());
        List<Mention> mentions = editText.getMentions();
        assertEquals(1, mentions.size());
        assertEquals("u42", mentions.get(0).id);
        // Offset 3 is the @ in "hi @Ann "; length 4 covers "@Ann" but not the trailing space.
        assertEquals(3, mentions.get(0).offset);
        assertEquals(4, mentions.get(0).length);
    }
}
