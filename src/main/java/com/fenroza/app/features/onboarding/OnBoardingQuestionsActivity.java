/*
 * Runs the onboarding poll screen. It loads onboarding polls into a PollsAdapter and counts the
 * user's opinions against a minimum read from stored user info. Once that minimum is reached,
 * finishOnboarding shows a loading overlay, reports completion to the server and opens
 * TabScreenActivity after a delay. While the screen is created, three welcome messages and a share
 * row fade in over an intro panel, and tapping the share row slides the intro away. Scroll
 * callbacks from the list move a header along with the content and snap it shown or hidden when
 * the scroll state changes. Back first acts on the intro, then needs a second press within 3
 * seconds to exit.
 */
package com.fenroza.app.features.onboarding;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.ImageLoader;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.EndlessRecyclerScrollListener;
import com.fenroza.app.MathUtils;
import com.fenroza.app.PollsAdapter;
import com.fenroza.app.ScrollCallbacks;
import com.fenroza.app.ScrollState;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.observablescrollview.ObservableRecyclerView;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.rove.travel.app.R;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class OnBoardingQuestionsActivity extends LocationHeaderActivity implements ScrollCallbacks {


    private ObservableRecyclerView questionList;
    private View headerLayout;
    private View headerView;

    private TextView pollsCountText;
    public int initialOpinionCount = 0;
    /**
     * Starts from the stored opinion count, and updateOpinionCount writes it back to preferences
     * on every call.
     */
    public int opinionCount = 0;
    /**
     * This field initializer runs before onCreate, and the cast unboxes the stored value, so the
     * key must be present and must hold an Integer.
     */
    int minOnboardingPolls = (int) UserPreferences.getUserInfo().get("min_onboarding_polls");
    /**
     * This stays 0 until the runnable posted to headerLayout measures the header, so before the
     * first layout pass hideHeader targets a translation of 0.
     */
    int headerScrollRange;
    /**
     * The intro's height is measured on the first slideIntro call and then reused; if it measured
     * 0, it is measured again on the next call.
     */
    float introHeight;
    /**
     * introAnimating blocks overlapping slides. introVisible is set to the last completed slide's
     * dismiss value, so it is true after the intro has been slid away, and onBackPressed then
     * brings the intro back.
     */
    private boolean introVisible, introAnimating;
    PollsAdapter adapter;

    private int headerLayoutHeight;
    /**
     * Set by the first back press and cleared 3 seconds later; while it is set, a second press
     * exits.
     */
    boolean exitPending = false;
    /**
     * The scroll offset that the current header drag is measured from. It is reset to 0 on every
     * scroll state change.
     */
    private int dragStartY = 0;
    /**
     * Set on the first load-more callback; the shown code never clears it, so the filtering pass
     * in onLoadMore runs at most once.
     */
    private boolean pageRequested = false;
    /**
     * Set by the first finishOnboarding call so that the button path and the count path cannot
     * both start the transition; a failed server call clears it again.
     */
    private boolean completing = false;
    ImageView nextButton;
    /**
     * Both values are milliseconds. The three welcome messages share this delay and fade in
     * together; the share row uses its own 5000 ms delay.
     */
    private long fadeStartDelay = 500;
    private long fadeDuration = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_polls);

        questionList = (ObservableRecyclerView) findViewById(R.id.question_list);
        questionList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // The cast unboxes the value, so number_of_opinions must exist in the stored user info.
        opinionCount = (int) UserPreferences.getUserInfo().get("number_of_opinions");
        initialOpinionCount = opinionCount;

        pollsCountText = (TextView) findViewById(R.id.textview_onboarding_polls_count);
        pollsCountText.setText(getString(R.string.onboarding_polls_count_footer_message, opinionCount));

        nextButton = (ImageView) findViewById(R.id.imageview_onboarding_polls_next);
        nextButton.setVisibility(View.GONE);
        final View footerLayout = findViewById(R.id.linearlayout_onboarding_polls_footer);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Button and footer are hidden before completing, and finishOnboarding also
                // ignores repeat calls.
                nextButton.setVisibility(View.GONE);
                footerLayout.setVisibility(View.GONE);
                finishOnboarding();
            }
        });

        // set opinion count state
        updateOpinionCount();

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and added as the adapter's header view. Its minimum height is
        // later set to the header's height, so the first poll starts below the overlaid header
        // rather than under it.
        final View fakeHeader = layoutInflater.inflate(R.layout.view_fake_header, null);

        headerLayout = findViewById(R.id.header_layout);
        headerView = findViewById(R.id.header);

        // The adapter starts with an empty array; the polls arrive later from getOnboardingPolls.
        adapter = new PollsAdapter(this, new JsonArray(), new PollsAdapter.VoteListener() {
            @Override
            public void onVote(Long pollId) {
            }

            @Override
            public void onUnvote(Long pollId) {
                // Each onUnvote callback counts as one more opinion and rechecks the minimum,
                // which can trigger finishOnboarding.
                opinionCount++;
                updateOpinionCount();
            }
        });

        adapter.addHeaderView(fakeHeader);

        questionList.addOnScrollListener(new EndlessRecyclerScrollListener((LinearLayoutManager) questionList.getLayoutManager()) {
            @Override
            public void onLoadMore() {
                // The flag guards against repeated end-of-list callbacks running the rebuild
                // again.
                if (!pageRequested) {
                    pageRequested = true;
                    if (adapter != null) {
                        // keep only the polls that have not been voted on yet
                        JsonArray items = new JsonArray();


                        // Only indices below the first visible position are examined, and items past
                        // that bound are not carried over.
                        for (int i = 0; i < ((LinearLayoutManager) questionList.getLayoutManager()).findFirstVisibleItemPosition(); i++) {
                            // Each item must be a JsonObject holding a "poll" object with a
                            // boolean is_voted, or the casts and getters here throw.
                            JsonObject poll = (JsonObject) adapter.items.get(i);


                            if (!poll.getAsJsonObject("poll").get("is_voted").getAsBoolean()) {
                                items.add(poll);
                            }

                        }

                        // Replacing the items and notifying the adapter redraws the list with only
                        // the unvoted polls that were kept.
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }

                }

            }
        });
        questionList.setScrollViewCallbacks(this);

        // Posting defers the measurement until after layout, when the heights are non-zero. The
        // header can then scroll away by the full height of its layout.
        headerLayout.post(new Runnable() {
            @Override
            public void run() {
                headerLayoutHeight = headerLayout.getHeight();
                fakeHeader.setMinimumHeight(headerView.getHeight());
                headerScrollRange = headerLayoutHeight;

            }
        });

        TextView welcomeText = (TextView) findViewById(R.id.welcome_fenroza);
        final CircularImageView userPicture = (CircularImageView) findViewById(R.id.fragment_feed_user_picture);
        userPicture.setBorderWidth(2);
        HashMap<String, Object> userInfo = UserPreferences.getUserInfo();

        welcomeText.setText(getString(R.string.welcome_fenroza, (String) userInfo.get("first_name")));

        String facebookId = (String) userInfo.get("facebook_id");
        try {
            String url = "https://graph.facebook.com/" + facebookId + "/picture?type=square&width=150&height=150";
            ImageLoader.loadImage(this, url, userPicture, new com.fenroza.app.ImageLoadCallback() {
                @Override
                public void onSuccess() {
                    // On a successful load the picture jumps to 20% alpha and fades to fully
                    // opaque over 500 ms.
                    userPicture.setAlpha(0.2f);
                    userPicture.animate().setInterpolator(new LinearInterpolator()).alpha(1f).setDuration(500);
                }

                @Override
                public void onError() {
                }

            });
            // Cached once the load is requested, whether or not it later succeeds; any exception
            // in this block is swallowed.
            UserPreferences.cacheProfilePicture(url);
        } catch (Exception ignored) {
        }

        // These views stay invisible until their animators start. Each onAnimationStart listener
        // then makes its view visible just as its alpha begins rising from 0.
        findViewById(R.id.welcome_msg_1).setVisibility(View.INVISIBLE);
        findViewById(R.id.welcome_msg_2).setVisibility(View.INVISIBLE);
        findViewById(R.id.welcome_msg_3).setVisibility(View.INVISIBLE);
        findViewById(R.id.linearlayout_share_something).setVisibility(View.INVISIBLE);

        View layout1 = findViewById(R.id.welcome_msg_1);
        layout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrozaApp.trackEvent("FENROZA_INTRO", "CLICK_SHARE");
            }
        });
        // With a 500 ms start delay and a 1000 ms fade, each welcome message is fully opaque about
        // 1.5 s after creation.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(layout1, "alpha", 0f, 1f).setDuration(fadeDuration);
        animator1.setInterpolator(new AccelerateDecelerateInterpolator());
        animator1.setStartDelay(fadeStartDelay);
        animator1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                layout1.setVisibility(View.VISIBLE);
            }
        });
        animator1.start();

        View layout2 = findViewById(R.id.welcome_msg_2);
        layout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrozaApp.trackEvent("FENROZA_INTRO", "CLICK_SEE");
            }
        });
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(layout2, "alpha", 0f, 1f).setDuration(fadeDuration);
        animator2.setInterpolator(new AccelerateDecelerateInterpolator());
        animator2.setStartDelay(fadeStartDelay);
        animator2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                layout2.setVisibility(View.VISIBLE);
            }
        });
        animator2.start();

        View layout3 = findViewById(R.id.welcome_msg_3);
        layout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrozaApp.trackEvent("FENROZA_INTRO", "CLICK_MEET");
            }
        });
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(layout3, "alpha", 0f, 1f).setDuration(fadeDuration);
        animator3.setInterpolator(new AccelerateDecelerateInterpolator());
        animator3.setStartDelay(fadeStartDelay);
        animator3.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                layout3.setVisibility(View.VISIBLE);
            }
        });
        animator3.start();

        View layout4 = findViewById(R.id.linearlayout_share_something);
        layout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the share row slides the intro up and off the screen.
                slideIntro(true);
            }
        });
        ObjectAnimator animator4 = ObjectAnimator.ofFloat(layout4, "alpha", 0f, 1f).setDuration(fadeDuration);
        animator4.setInterpolator(new AccelerateDecelerateInterpolator());
        // The share row waits 5000 ms, so its fade ends at about 6 s, well after the three
        // messages have appeared.
        animator4.setStartDelay(5000L);
        animator4.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                layout4.setVisibility(View.VISIBLE);
            }
        });
        animator4.start();


        questionList.setAdapter(adapter);
        // The adapter is filled only when checkStatusPass accepts the response. A failure is
        // ignored, and the list then holds only the fake header.
        ApiClient.getMainService().getOnboardingPolls(new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                JsonObject result = apiResponse.getAsJsonObject();
                if (ApiClient.checkStatusPass(apiResponse, response)) {

                    JsonArray items = result.getAsJsonArray("polls");
                    adapter.setItems(items);
                }

            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

    }

    @Override
    public final void onScrollChanged(int scrollY, boolean userTouched, boolean userInput) {
        // Only scrolls caused by user input move the header; other scroll changes leave it where
        // it is.
        if (!userInput) {
            return;
        }


        // While the user is touching and the header is not fully hidden, the drag origin moves to
        // the current offset, which makes scrollDistance 0 for this event.
        if (userTouched) {
            float headerTranslationY = headerLayout.getTranslationY();
            if (-headerScrollRange < headerTranslationY) {
                dragStartY = scrollY;
            }
        }


        // Example: with dragStartY 0 and scrollY 120, scrollDistance is 120, and -120 is passed to
        // MathUtils.clamp together with -headerScrollRange.
        int scrollDistance = scrollY - dragStartY;
        float newTranslationY;


        newTranslationY = MathUtils.clamp(-scrollDistance, -headerScrollRange);

        // Cancelling first stops a running show or hide animation from overriding the translation
        // set directly here.
        headerLayout.animate().cancel();
        headerLayout.setTranslationY(newTranslationY);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public final void onScrollStateChanged(int newState) {
        // Every state change resets the drag origin, so the next drag is measured afresh.
        dragStartY = 0;
        if (newState == ScrollState.DOWN) {
            showHeader();
        } else if (newState == ScrollState.UP) {
            int scrollY = questionList.getCurrentScrollY();
            // The header hides only after the list has scrolled at least the header's full height.
            // Example: with a range of 200 and scrollY 150, the header is shown.
            if (headerScrollRange <= scrollY) {
                hideHeader();
            } else {
                showHeader();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // When the intro has been slid away, Back slides it back in instead of counting toward
        // exit.
        if (introVisible) {
            slideIntro(false);
            return;
        }
        // A new toast is built on every press. On a press within the 3-second window it is
        // cancelled, the task is moved to the back and the activity finishes.
        Toast message = Toast.makeText(this, R.string.doubleback_exit_message, Toast.LENGTH_SHORT);
        if (exitPending) {
            message.cancel();
            moveTaskToBack(true);
            finish();
            return;
        }
        exitPending = true;
        message.show();
        Handler handler = new Handler();
        // After 3000 ms the window closes, and the next Back press only shows the toast again.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                exitPending = false;
            }
        }, 3 * 1000);
    }

    @Override
    protected final void showHeader() {
        // The early return avoids restarting the animation when the header is already at its
        // target.
        if (headerLayout.getTranslationY() == 0.0F)
            return;

        headerLayout.animate().cancel();
        headerLayout.animate().translationY(0.0F).setDuration(200L).start();
    }

    @Override
    protected final void hideHeader() {
        // The header slides up by headerScrollRange over 200 ms, unless it is already exactly
        // there.
        if (headerLayout.getTranslationY() == -headerScrollRange)
            return;
        headerLayout.animate().cancel();
        headerLayout.animate().translationY(-headerScrollRange).setDuration(200L).start();
    }

    final void slideIntro(final boolean dismiss) {
        // Calls made while a slide is running are ignored, not queued.
        if (introAnimating) {
            return;
        }
        final View intro = findViewById(R.id.fenroza_intro);
        final View content = findViewById(R.id.content);
        if (introHeight == 0f) {
            introHeight = intro.getHeight();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                // Example: introHeight 400, dismiss, progress = 0.5 gives intro at -200 and content at
                // 100.
                intro.setTranslationY(introHeight * (dismiss ? -progress : progress - 1));
                // Only a dismiss moves the content. It starts offset by half the intro height and
                // eases back to 0; a show leaves the content where it is.
                if (dismiss) {
                    content.setTranslationY(introHeight * (1 - progress) / 2);
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The flag is set at animation start, and a show makes the intro visible before it
                // slides down from -introHeight to 0.
                introAnimating = true;
                if (!dismiss) {
                    intro.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                introAnimating = false;
                if (dismiss) {
                    intro.setVisibility(View.GONE);
                }
                // Stores which direction just completed; onBackPressed uses it.
                introVisible = dismiss;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    final void finishOnboarding() {
        // Both the next button and updateOpinionCount call this method, so the flag keeps the
        // transition to a single run.
        if (completing) {
            return;
        }
        completing = true;
        findViewById(R.id.back_drop).setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.layout_slide_up);
        View loadingLayout = findViewById(R.id.building_network_layout);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // The progress spinner's indeterminate drawable is tinted white before the loading layout
        // slides up over the backdrop.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.setAnimation(animation);

        FenrozaApp.trackEvent("fb_mobile_complete_registration");
        Handler handler = new Handler();
        // The next screen opens 1500 ms later, whatever the server call returns. The two extras
        // tell TabScreenActivity that this is an app start and a new user.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {


                Intent newIntent = new Intent(OnBoardingQuestionsActivity.this, TabScreenActivity.class);
                newIntent.putExtra("app_start_flag", true);
                newIntent.putExtra("NEW_USER_FLAG", true);
                startActivity(newIntent);
                finish();
            }
        }, 1500);

        // The completion request runs alongside the delayed navigation. A failure clears
        // completing, so a later call can start the sequence again.
        ApiClient.getMainService().completeOnboarding(new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                apiResponse.getAsJsonObject();
                ApiClient.checkStatusPass(apiResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                completing = false;
            }
        });

    }

    /**
     * Also called once from onCreate, so a user who already has the minimum number of opinions
     * goes straight to finishOnboarding.
     */
    public final void updateOpinionCount() {
        // The count is written back on every call.
        UserPreferences.editor.putInt("number_of_opinions", opinionCount);
        UserPreferences.editor.commit();
        // Example: with a minimum of 5 and 2 opinions, the footer shows "3" and "more"; with 0
        // opinions it shows "5" and "questions".
        if (opinionCount < minOnboardingPolls) {
            pollsCountText.setText("" + (minOnboardingPolls - opinionCount));
            TextView hintText = (TextView) findViewById(R.id.textview_onboarding_polls_count_hint);
            if (opinionCount == 0) {
                hintText.setText("questions");
            } else {
                hintText.setText("more");
            }
            return;
        }
        // Once the count reaches the minimum, the footer is hidden and onboarding completes.
        findViewById(R.id.linearlayout_onboarding_polls_footer).setVisibility(View.GONE);
        finishOnboarding();
    }
}
