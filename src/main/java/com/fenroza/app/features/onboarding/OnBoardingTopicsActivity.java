/*
 * Runs the onboarding screen where the user picks topics to follow from a grid, under a header
 * that slides away as the grid scrolls. onCreate binds views, adds a spacer header row to the
 * grid, starts LoadTopicsTask and installs a scroll listener that moves the header using
 * HeaderScroller's state fields. LoadTopicsTask loads topics off the main thread, seeds
 * followedCount and selectedTopics from topics already followed, then sets the adapter, whose
 * listener keeps the count, preferences and map in step. onFollowedCountChanged shows or hides the
 * next button and refreshes the matching-people count from the server, and onPause sends
 * selectedTopics to the server.
 */
package com.fenroza.app.features.onboarding;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.InterestsListAdapter;
import com.google.gson.JsonObject;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.TopicRepository;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.custom.widgets.HeaderGridView;
import com.fenroza.app.datamodel.Topic;
import com.fenroza.app.HeaderScroller;
import com.rove.travel.app.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class OnBoardingTopicsActivity extends LocationHeaderActivity {

    ImageView nextButton;
    LinearLayout topicsIntroToast;
    /**
     * Starts at 0 and is incremented once per followed topic in onPostExecute; after that the
     * adapter's listener replaces it with the total it reports.
     */
    int followedCount = 0;
    TextView peopleCountTextView;
    TextView topicCountTextView;
    HeaderScroller headerScroller;
    View headerLayout;
    View stickyShadow;
    /**
     * Maps topic id to follow state; an unfollowed topic stays in the map with false, so the map
     * records changes rather than only current follows.
     */
    Map<String, Boolean> selectedTopics = new HashMap<>();
    HeaderGridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_topics);

        topicsIntroToast = (LinearLayout) findViewById(R.id.topics_intro_toast);
        nextButton = (ImageView) findViewById(R.id.next);
        // Hidden at start; onFollowedCountChanged makes it visible only once followedCount reaches
        // 5.
        nextButton.setVisibility(View.INVISIBLE);

        gridView = (HeaderGridView) findViewById(R.id.gridview);
        peopleCountTextView = (TextView) findViewById(R.id.people_count_textview);
        topicCountTextView = (TextView) findViewById(R.id.topic_count_textview);
        headerLayout = findViewById(R.id.header_layout);
        stickyShadow = findViewById(R.id.sticky_shadow);


        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View fakeHeader = inflater.inflate(R.layout.view_fake_header, null);
        // Posted so it runs after layout: before layout getHeight() returns 0, and the spacer
        // would get no height to match the intro toast it sits under.
        topicsIntroToast.post(new Runnable() {
            @Override
            public void run() {
                fakeHeader.setMinimumHeight(topicsIntroToast.getHeight());
            }
        });

        // Register the fake header as a selectable header row of the grid
        ListAdapter adapter = gridView.getAdapter();
        // Header rows must be registered before setAdapter; here the adapter is only set later in
        // onPostExecute, so it is normally still null.
        if (adapter != null && !(adapter instanceof HeaderGridView.HeaderViewAdapter)) {
            throw new IllegalStateException("Cannot add header view to grid -- setAdapter has already been called.");
        }
        HeaderGridView.HeaderInfo headerInfo = new HeaderGridView.HeaderInfo((byte) 0);
        FrameLayout headerContainer = gridView.new HeaderContainer(gridView.getContext());
        headerContainer.addView(fakeHeader);
        headerInfo.view = fakeHeader;
        headerInfo.container = headerContainer;
        headerInfo.data = null;
        // Marking the header selectable lets the grid treat the spacer row as a clickable item
        // rather than a disabled one.
        headerInfo.selectable = true;
        gridView.headerInfos.add(headerInfo);
        // If an adapter wrapper already existed, notifying it makes the grid re-read its row count
        // so the new header row shows up.
        if (adapter != null) {
            ((HeaderGridView.HeaderViewAdapter) adapter).dataSetObservable.notifyChanged();
        }

        headerScroller = new HeaderScroller(findViewById(R.id.header_layout), gridView, getResources().getDisplayMetrics().density, true);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OnBoardingTopicsActivity.this, OnBoardingPeoplesActivity.class);
                startActivity(intent);
            }
        });
        // Posted so it runs after onCreate; with followedCount still 0 it hides the button and
        // requests the initial matching-people count.
        nextButton.post(new Runnable() {
            @Override
            public void run() {
                onFollowedCountChanged();
            }
        });

        new LoadTopicsTask().execute();
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The header offset is only recomputed while one of the first five positions is at
                // the top; further down the header keeps its last translation.
                if (gridView.getFirstVisiblePosition() < 5) {

                    int headerHeight = headerLayout.getHeight();
                    int stickyShadowHeight = stickyShadow.getHeight();
                    HeaderScroller scroller = headerScroller;
                    // Example: header 200 px and shadow 8 px give 192, so a clamped header can
                    // move up at most 192 plus clampOffset.
                    int stickyLimit = headerHeight - stickyShadowHeight;
                    int translation = 0;
                    View firstChild;
                    int scrollY;
                    // Estimate the scrolled distance from the heights of the rows seen so far
                    if (scroller.trackChildHeights && (firstChild = scroller.listView.getChildAt(0)) != null) {
                        // Example: first child top at -30, rows 0 and 1 recorded at 120 px each,
                        // first visible position 2 gives scrollY = 30 + 240 = 270; positions never
                        // seen are skipped, so the sum can come out low.
                        scrollY = -firstChild.getTop();
                        // Records the current top row's height so later passes can add it once
                        // that row has scrolled out.
                        scroller.childHeights.put(scroller.listView.getFirstVisiblePosition(), firstChild.getHeight());
                        for (int position = 0; position < scroller.listView.getFirstVisiblePosition(); position++) {
                            if (scroller.childHeights.get(position) != null) {
                                scrollY += scroller.childHeights.get(position).intValue();
                            }
                        }
                    } else {
                        scrollY = 0;
                    }
                    // The scrolled distance is capped by the gap between listHeight and the grid's
                    // height, so the header cannot move further than that gap.
                    int headerTop = scroller.headerView.getTop() - Math.min(Math.abs(scroller.listHeight - scroller.listView.getHeight()), scrollY);
                    // 0: header follows the list, 1: header hidden, 2: header returning
                    switch (scroller.state) {
                        // State 0: the header moves with the content until it has scrolled
                        // completely past its own height, then switches to hidden and remembers
                        // that top.
                        case 0:
                            if (headerTop < -headerHeight) {
                                scroller.state = 1;
                                scroller.lastTop = headerTop;
                            }
                            translation = headerTop;
                            break;
                        // State 1: while the user keeps scrolling down, headerTop keeps falling
                        // and is tracked; the first move back up switches to the returning state.
                        case 1:
                            if (headerTop <= scroller.lastTop) {
                                scroller.lastTop = headerTop;
                                translation = headerTop;
                                break;
                            }
                            scroller.state = 2;
                            translation = headerTop;
                            break;
                        case 2:
                            // Example: headerHeight 200, lastTop -500, headerTop -450 gives -150,
                            // so 50 px of header is shown. A positive value means fully shown, so
                            // lastTop is moved along to hold it at 0.
                            translation = headerTop - scroller.lastTop - headerHeight;
                            if (translation > 0) {
                                scroller.lastTop = headerTop - headerHeight;
                                translation = 0;
                            }
                            // Back near the top of the list, the header follows the content again.
                            if (headerTop > 0) {
                                scroller.state = 0;
                                translation = headerTop;
                            }
                            // Scrolling down far enough while returning hides the header again
                            // from the new position.
                            if (translation < -headerHeight) {
                                scroller.state = 1;
                                scroller.lastTop = headerTop;
                            }
                            break;
                        default:
                            break;
                    }
                    // On these versions a zero-length TranslateAnimation with fillAfter holds the
                    // header at the offset in place of setTranslationY.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
                        TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, translation, translation);
                        animation.setFillAfter(true);
                        animation.setDuration(0L);
                        scroller.headerView.startAnimation(animation);
                        return;
                    }
                    // Clamping pins the header at -(stickyLimit + clampOffset), which leaves the
                    // shadow-height strip at its bottom on screen.
                    if (scroller.clampTranslation) {
                        if (translation > -(scroller.clampOffset + stickyLimit)) {
                            scroller.headerView.setTranslationY(translation);
                        }
                        if (translation < -(scroller.clampOffset + stickyLimit)) {
                            scroller.headerView.setTranslationY(-(stickyLimit + scroller.clampOffset));
                            return;
                        }
                    } else {
                        scroller.headerView.setTranslationY(translation);
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sent on every pause with the whole map; both callbacks are empty, so the outcome is not
        // acted on.
        ApiClient.getMainService().saveTopicSelections(selectedTopics, new retrofit.Callback() {
            @Override
            public void success(Object o, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Left empty, so the back button does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @TargetApi(21)
    public final void onFollowedCountChanged() {
        // Counts from 1 to 4 match neither branch, so the button keeps whatever visibility it had
        // before.
        if (followedCount == 0) {
            nextButton.animate().alpha(0);
            nextButton.setVisibility(View.INVISIBLE);
        } else if (followedCount >= 5) {
            nextButton.animate().alpha(1);
            nextButton.setVisibility(View.VISIBLE);
        }

        // Runs on every count change and takes no arguments, so the server is expected to derive
        // the count from selections already sent.
        ApiClient.getMainService().fetchMatchingCount(new retrofit.Callback() {
            @Override
            public void success(Object result, Response response) {
                JsonElement apiResponse = (JsonElement) result;
                JsonObject data = apiResponse.getAsJsonObject();
                if(ApiClient.checkStatusPass(apiResponse, response)) {
                    // Only a response that passes the status check updates the people count;
                    // failures leave the old text.
                    String count = data.get("total_matching").getAsString();
                    peopleCountTextView.setText(count);
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

    }

    /**
     * Reads every topic from TopicRepository on a background thread, then builds the grid adapter
     * on the main thread.
     */
    final class LoadTopicsTask extends AsyncTask {
        private LoadTopicsTask() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return TopicRepository.getInstance(OnBoardingTopicsActivity.this).getAllTopics();
        }

        @Override
        protected final void onPostExecute(Object o) {
            List<Topic> topics = (List<Topic>) o;
            super.onPostExecute(o);
            if (topics != null) {

                // The count text and onFollowedCountChanged are updated inside the loop, so each
                // topic triggers another matching-count request.
                for (Topic topic : topics) {
                    if (topic.isFollowing) {
                        followedCount++;
                        if (selectedTopics.containsKey(topic.id)) {
                            selectedTopics.remove(topic.id);
                        }
                        selectedTopics.put(topic.id, topic.isFollowing);
                    }
                    topicCountTextView.setText(Integer.toString(followedCount));
                    onFollowedCountChanged();
                }
                // The listener hands the adapter the current count through getSelectedCount and
                // takes back the new total after each tap.
                InterestsListAdapter interestsListAdapter = new InterestsListAdapter(OnBoardingTopicsActivity.this, topics, new InterestsListAdapter.InterestsListListener() {
                    @Override
                    public int getSelectedCount() {
                        return followedCount;
                    }

                    @Override
                    public void onTopicFollowChanged(int count, String topic_id, boolean isFollowing) {
                        followedCount = count;
                        topicCountTextView.setText(Integer.toString(followedCount));
                        // Stores the count in preferences through the shared editor and commits it
                        // at once.
                        UserPreferences.editor.putInt("number_of_topics", followedCount);
                        UserPreferences.editor.commit();
                        onFollowedCountChanged();
                        if (selectedTopics.containsKey(topic_id)) {
                            selectedTopics.remove(topic_id);
                        }
                        selectedTopics.put(topic_id, isFollowing);
                    }
                });
                // Set only after the spacer header was added in onCreate, which the earlier check
                // requires.
                gridView.setAdapter(interestsListAdapter);
                // Called after the adapter is set, once the grid has content to measure.
                headerScroller.refresh();
            }
        }
    }
}
