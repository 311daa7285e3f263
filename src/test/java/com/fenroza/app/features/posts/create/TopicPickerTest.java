/*
 * Signs a new user up, lets the home screen's tab-image service run to completion, then opens the
 * recommend form of post creation and checks its topic and interest lists. A topic click is
 * checked against the form's chosen topic and its selected ids, and so is an interest click. The
 * three helpers below make those checks possible: started() finds a queued service intent,
 * titles() lays a list out so its rows exist, and row() finds a row by title.
 */
package com.fenroza.app.features.posts.create;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenroza.app.Onboarding;
import com.fenroza.app.Screens;
import com.fenroza.app.Waits;
import com.fenroza.app.service.StoreTabImagesService;
import com.rove.travel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The topics and interests that a new user picks from, as the server's catalogue names them. */
@RunWith(RobolectricTestRunner.class)
public class TopicPickerTest {

    @Test
    public void aNewUserPicksTopicsAndInterestsThatHaveNames() throws Exception {
        Activity home = Onboarding.toHome(Onboarding.signUp("fb-token-topics"));
        // Home keeps the tab picture of each of the user's interests.
        Intent[] tabImages = new Intent[1];
        // The lambda runs once per poll: once the array holds an intent it short-circuits to true,
        // otherwise started() is tried again; the one-element array lets the lambda keep what it
        // found.
        Waits.until(5000, true, () -> tabImages[0] != null || (tabImages[0] = started(home, StoreTabImagesService.class)) != null);
        // The intent only records the start request, so the service is built and its start command
        // is run by hand with flags 0 and start id 1.
        Robolectric.buildService(StoreTabImagesService.class, tabImages[0]).create().startCommand(0, 1);
        File tabImageDir = home.getDir("tabImageDir", Context.MODE_PRIVATE);
        // The file name matches the id "30" that Travel is later expected to give.
        Waits.until(5000, true, () -> new File(tabImageDir, "30.jpg").length() > 0);

        home.findViewById(R.id.create_post_button).performClick();
        // The create button shows a popup window rather than a new screen, so the recommend entry
        // is reached through the application's latest popup.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.p_create_post_recommend).performClick();
        CreatePostRecoActivity create = Screens.next(home, CreatePostRecoActivity.class);
        RecyclerView topics = create.findViewById(R.id.recycler_view);
        RecyclerView interests = create.findViewById(R.id.recycler_view_preference_list);
        // Both lists get their adapters later than the activity's creation, and titles() would
        // find no rows before that.
        Waits.until(5000, true, () -> topics.getAdapter() != null && interests.getAdapter() != null);

        assertEquals(Arrays.asList("Travel", "Adventure", "Nature", "Culture", "Food & Drink", "Photography", "Movies", "Music", "Books",
                "Lifestyle"), titles(topics));
        // row() reads the titles again for each call, so Backpacking is found only if the Travel
        // click has made it show among the topic rows.
        row(topics, "Travel").performClick();
        row(topics, "Backpacking").performClick();
        assertEquals("Travel", create.topic.title);
        assertEquals(Arrays.asList("30"), create.selectedTopicIds);

        // The user's own interests, the five picked at onboarding, each under its topic.
        assertEquals(Arrays.asList("Motor Biking", "Backpacking", "Trekking", "Hiking", "Adventure"), titles(interests).subList(0, 5));
        // Picking an interest replaces the chosen topic: the title becomes Adventure and the
        // single selected id becomes "104".
        row(interests, "Adventure").performClick();
        assertEquals("Adventure", create.topic.title);
        assertEquals(Arrays.asList("104"), create.selectedTopicIds);
    }

    /**
     * Each call to getNextStartedService takes the next queued intent off the queue, so intents
     * for other services are skipped and lost; returns null once the queue is empty with no match.
     */
    private static Intent started(Activity from, Class<?> service) {
        for (Intent next; (next = shadowOf(from).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(service.getName())) {
                return next;
            }
        }
        return null;
    }

    /** The titles of the list's rows, laid out. */
    private static List<String> titles(RecyclerView list) {
        // Without a measure and layout pass the list has no child views; a spec of 0 is
        // unspecified size, and the 1000 by 4000 frame sets how many rows get laid out.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            // A row without a title view adds null, so each index still matches its child position
            // for row().
            titles.add(title == null ? null : title.getText().toString());
        }
        return titles;
    }

    private static View row(RecyclerView list, String title) {
        // If the title isn't among the laid-out rows, indexOf gives -1, getChildAt returns null
        // and the caller's click throws a NullPointerException.
        return list.getChildAt(titles(list).indexOf(title));
    }
}
