/*
 * Shows a rate-us card with an enjoying question that leads, via a circular reveal from the tapped
 * button, to either a rating prompt or a feedback prompt. Every button logs an analytics event
 * through FenrozaApp.trackEvent. Rating yes stores a rated flag, opens the Play Store page, hides
 * the card and reports to the server. The no answers on the rating and feedback prompts only log
 * the tap and hide the card. The message text comes from ReviewConfig with a built-in default, and
 * the parent width, read after layout, feeds the reveal.
 */
package com.fenroza.app.features.feed.cardview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.fenroza.app.AppPreferences;
import com.fenroza.app.ReviewConfig;
import com.fenroza.app.ViewUtils;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.RevealAnimation;
import com.fenroza.app.CircularReveal;
import com.fenroza.app.common.activity.UserFeedbackActivity;
import com.rove.travel.app.R;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeedRateUsCardView extends LinearLayout {

    private TextView enjoyingYesView;
    private TextView enjoyingNoView;
    private TextView rateYesView;
    private TextView rateNoView;
    private TextView feedbackYesView;
    private TextView feedbackNoView;
    private TextView reviewMessageView;
    private LinearLayout enjoyingLayout;
    private LinearLayout ratingLayout;
    private LinearLayout feedbackLayout;
    /**
     * Source of the card message; it is read only once, in initViews.
     */
    private ReviewConfig messageHelper;
    /**
     * Set by the runnable posted in initViews and 0 until that runnable runs. It is passed to
     * createCircularReveal by both enjoying answers.
     */
    private int parentWidth;
    /**
     * Looked up inside this card; the rate-yes, rate-no and feedback-no answers set it to GONE to
     * hide the card content.
     */
    private View parentLayout;

    public FeedRateUsCardView(Context context) {
        super(context);
        initViews();
    }

    public FeedRateUsCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.cardview_feed_rate_us, this);
        feedbackLayout = (LinearLayout) findViewById(R.id.linearlayout_rate_us_feedback_layout);
        feedbackYesView = (TextView) findViewById(R.id.textview_rate_us_feedback_yes);
        feedbackNoView = (TextView) findViewById(R.id.textview_rate_us_feedback_no);
        ratingLayout = (LinearLayout) findViewById(R.id.linearlayout_rate_us_rating_layout);
        rateYesView = (TextView) findViewById(R.id.textview_rate_us_rating_yes);
        rateNoView = (TextView) findViewById(R.id.textview_rate_us_rating_no);
        enjoyingLayout = (LinearLayout) findViewById(R.id.linearlayout_rate_us_enjoying_layout);
        enjoyingYesView = (TextView) findViewById(R.id.textview_rate_us_enjoying_yes);
        enjoyingNoView = (TextView) findViewById(R.id.textview_rate_us_enjoying_no);
        reviewMessageView = (TextView) findViewById(R.id.textview_card_review_message);
        messageHelper = new ReviewConfig();

        // The hard-coded text is supplied as the fallback value for reviewCardMessageKey.
        Map<String, Object> defaults = new HashMap<>();
        defaults.put(ReviewConfig.reviewCardMessageKey, "Help us spread the word \nand bring many more like-minded travellers to you");
        String reviewCardMessage = messageHelper.getStringWithDefaults(ReviewConfig.reviewCardMessageKey, defaults);
        reviewMessageView.setText(reviewCardMessage);
        parentLayout = findViewById(R.id.framelayout_rate_us_parent_layout);
        // Width is 0 before layout, so it is read in a posted runnable that runs after the current
        // layout pass has had a chance to happen. The height value is not stored.
        parentLayout.post(new Runnable() {
            @Override
            public void run() {
                int width = parentLayout.getWidth();
                parentLayout.getHeight();
                parentWidth = width;
            }
        });

        // A tap on the rating layout itself also opens the Play Store page. Unlike rateYesView, it
        // does not store the rated flag, hide the card or report to the server.
        ratingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FenrozaApp.trackEvent("RATE_US_CARD", "CLICKED_RATE_US_CARD");
                // Builds the store listing URL from the package id and opens it with an
                // ACTION_VIEW intent. startActivity throws ActivityNotFoundException if nothing
                // can handle it.
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + "com.rove.travel.app");
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                getContext().startActivity(intent);
            }
        });

        // Taps on the enjoying and feedback layouts themselves only log an event.
        enjoyingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FenrozaApp.trackEvent("RATE_US_CARD", "CLICKED_ENJOYING_CARD");

            }
        });

        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FenrozaApp.trackEvent("RATE_US_CARD", "CLICKED_FEEDBACK_CARD");

            }
        });

        /**** Rate Yes, show google play for rating ****/
        rateYesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rated flag is stored as a BOOLEAN preference before the store opens. The
                // server report below has empty callbacks, so a failed call leaves only this local
                // flag.
                AppPreferences.put("KEY_IS_APP_RATED", true, "BOOLEAN");
                FenrozaApp.trackEvent("RATE_US_CARD", "RATED_YES");
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + "com.rove.travel.app");
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                getContext().startActivity(intent);
                // Hides the card content right after launching the store.
                parentLayout.setVisibility(GONE);
                ApiClient.getMainService().reportRatedYes(new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
            }
        });

        /**** Rate No, hide the review card ****/
        rateNoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrozaApp.trackEvent("RATE_US_CARD", "RATED_NO");
                parentLayout.setVisibility(GONE);
            }
        });

        /**** Enjoying yes, show rate us dialog ****/
        enjoyingYesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrozaApp.trackEvent("RATE_US_CARD", "ENJOYING_YES");
                // Keeps the question visible, shows the rating step and hides the feedback step,
                // then reveals ratingLayout.
                enjoyingLayout.setVisibility(VISIBLE);
                ratingLayout.setVisibility(VISIBLE);
                feedbackLayout.setVisibility(GONE);
                Rect rect = ViewUtils.getViewRect(v);
                // The reveal centre is the horizontal middle of the tapped button and half a
                // button height below its rect bottom. For example, rect left 100 and bottom 300
                // with an 80x40 button give (140, 320).
                int x = rect.left + v.getWidth() / 2;
                int y = rect.bottom + v.getHeight() / 2;
                // Passes 10 and parentWidth to createCircularReveal, so the animation depends on
                // the posted width read having already run.
                RevealAnimation revealAnimation = CircularReveal.createCircularReveal(ratingLayout, x, y, 10.0F, parentWidth);
                revealAnimation.setInterpolator(new DecelerateInterpolator());
                revealAnimation.start();
                // Fire-and-forget report: both callbacks are empty, so neither success nor failure
                // changes the card.
                ApiClient.getMainService().reportEnjoyingYes(new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
            }
        });

        /**** Enjoying No, show feedback dialog ****/
        enjoyingNoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrozaApp.trackEvent("RATE_US_CARD", "ENJOYING_NO");
                // Mirrors the yes branch, but shows and reveals feedbackLayout instead of
                // ratingLayout.
                enjoyingLayout.setVisibility(VISIBLE);
                ratingLayout.setVisibility(GONE);
                feedbackLayout.setVisibility(VISIBLE);
                Rect rect = ViewUtils.getViewRect(v);
                int x = rect.left + v.getWidth() / 2;
                int y = rect.bottom + v.getHeight() / 2;
                RevealAnimation revealAnimation = CircularReveal.createCircularReveal(feedbackLayout, x, y, 10.0F, parentWidth);
                revealAnimation.setInterpolator(new DecelerateInterpolator());
                revealAnimation.start();
                ApiClient.getMainService().reportEnjoyingNo(new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
            }
        });

        /**** On feedback Yes, open the feedback activity ****/
        feedbackYesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrozaApp.trackEvent("RATE_US_CARD", "FEEDBACK_YES");
                // Opens the feedback screen but, unlike feedback no, leaves the card visible.
                Intent intent = new Intent(FeedRateUsCardView.this.getContext(), UserFeedbackActivity.class);
                FeedRateUsCardView.this.getContext().startActivity(intent);
            }
        });

        /**** On feedback no, hide the card ****/
        feedbackNoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrozaApp.trackEvent("RATE_US_CARD", "FEEDBACK_NO");
                parentLayout.setVisibility(GONE);
            }
        });
    }

    /**
     * Jumps straight to the rating step: it swaps in the white stars icon and shows only
     * ratingLayout, with no animation, tracking or server report. It works any time after
     * construction, because initViews binds the layouts.
     */
    public final void showRatingStep() {
        ImageView iconView = (ImageView) findViewById(R.id.imageview_ratings_icon);
        iconView.setImageResource(R.drawable.rate_us_stars_white);
        enjoyingLayout.setVisibility(GONE);
        ratingLayout.setVisibility(VISIBLE);
        feedbackLayout.setVisibility(GONE);
    }
}
