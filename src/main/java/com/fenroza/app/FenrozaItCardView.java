/*
 * A feed card with shortcuts to post a recommendation, ask for recommendations or plan a meetup,
 * plus a profile picture that opens the account screen. Tapping the card body calls
 * TabScreenActivity's create-post popup, so the context must be that activity. The three buttons
 * share onClick, which sets lastAction and reports it through trackAction. Meetup creation first
 * checks a cached preference flag; otherwise it asks the server and lets MeetupEligibilityCallback
 * open the meetup screen.
 */
package com.fenroza.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.features.account.UserAccountActivity;
import com.fenroza.app.features.meetups.AskRecomendationActivity;
import com.fenroza.app.features.meetups.CreateMeetupActivity;
import com.fenroza.app.features.posts.create.CreatePostRecoActivity;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.rove.travel.app.R;

import java.util.HashMap;

public final class FenrozaItCardView extends LinearLayout implements View.OnClickListener {

    /**
     * Keeps its previous value when a branch exits early, so trackAction then reports the earlier
     * action, or "" on the first tap.
     */
    String lastAction = "";
    private CircularImageView profilePic;
    private FeedActionListener feedListener;

    public FenrozaItCardView(final Context context, FeedActionListener listener) {
        super(context);
        // Dependency injection runs before any view setup in this constructor.
        FenrozaApp.appComponent.inject(this);

        feedListener = listener;
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.cardview_feed_fenroza_it, this);

        profilePic = (CircularImageView) findViewById(R.id.circular_imageview_feed_fenroza_it_userpic);
        profilePic.setBorderWidth(1);
        profilePic.setBorderColor(Color.parseColor("#f2f2f2"));

        profilePic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserAccountActivity.class).putExtra("launchedFromHome", true);
                ((Activity) context).startActivityForResult(intent, 99);
                FenrozaItCardView.trackAction("ProfilePic");
            }
        });

        // A cached profile bitmap is preferred; otherwise the stored picture URL is loaded,
        // defaulting to an empty string when no URL is stored.
        if (UserPreferences.getProfileBitmap() != null) {
            profilePic.setImageBitmap(UserPreferences.getProfileBitmap());
        } else {
            String profilePictureUrl = UserPreferences.getSharedPreferences().getString("profile_picture", "");
            ImageLoader.loadImage(getContext(), profilePictureUrl, profilePic);
        }

        TextView messageTextView = (TextView) findViewById(R.id.textview_feed_fenroza_it_message);
        messageTextView.setTypeface(null, Typeface.BOLD);

        // set the Listener

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TabScreenActivity) getContext()).showCreatePostPopup("FeedFenrozaItCardView");
                trackAction("box");
            }
        });
        findViewById(R.id.fenroza_it_recommend).setOnClickListener(this);
        findViewById(R.id.fenroza_it_ask).setOnClickListener(this);
        findViewById(R.id.fenroza_it_meetup).setOnClickListener(this);
    }

    /**
     * Every report carries the action name and the current session count under one event name.
     */
    private static void trackAction(String action) {
        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("action", action);
        eventParams.put("num_session", UserPreferences.getSessionCount().toString());
        FenrozaApp.trackEvent("Feed_FenrozaIt_Card", eventParams);
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        getContext();
        FenrozaApp.trackEvent("Create Post FeedCard");

        switch (view.getId()) {

            case R.id.fenroza_it_recommend:
                // Paid users leave the switch without opening anything, and trackAction still runs
                // with the previous lastAction.
                if (UserPreferences.isPaidUser()) {
                    break;
                }

                // The limit is inclusive: with 4 posts today the create screen opens, while at 5
                // the popup is shown above the tapped button instead.
                if (UserPreferences.getNumPostsToday() >= 5) {
                    FenrozaApp.trackEvent("KNOW MORE POPUP", "FEED FENROZA IT CARD");
                    KnowMorePopup knowMorePopup = new KnowMorePopup(view.getContext(), "Fenroza_it_card");
                    knowMorePopup.setTitle("You've created 5 posts for today");
                    knowMorePopup.setMessage("To create unlimited posts, upgrade to Rove+");
                    knowMorePopup.showAboveAnchor(view);
                    break;
                }

                intent = new Intent(getContext(), CreatePostRecoActivity.class);
                intent.putExtra("ARG_ENTRY_POINT", "FeedFenrozaItCardView");
                getContext().startActivity(intent);
                lastAction = "Post_Reco";

                break;
            case R.id.fenroza_it_ask:
                intent = new Intent(getContext(), AskRecomendationActivity.class);
                getContext().startActivity(intent);
                lastAction = "Ask_Reco";

                break;
            case R.id.fenroza_it_meetup:

                // The flag is written by MeetupEligibilityCallback after a passing check, so later
                // taps skip the server.
                if (UserPreferences.getSharedPreferences().getBoolean("KEY_CAN_CREATE_MEETUP", false)) {
                    getContext().startActivity(new Intent(getContext(), CreateMeetupActivity.class));
                } else {
                    ApiClient.getMainService().checkCanCreateMeetup(new MeetupEligibilityCallback(this));
                }

                // lastAction is set before the server answers, so the tap is tracked even if
                // creation is later refused.
                lastAction = "Plan_Meetup";
                break;
        }
        trackAction(lastAction);
    }
}
