/*
 * Shows the user's credit totals and the credit amounts tied to each earning and spending action,
 * split across two tabs. onCreate fills every figure straight from shared preferences, defaulting
 * to 0 when a key is missing, so the screen has values before any network reply. It then asks the
 * server for current totals, and on a passing status it updates both labels and writes them back
 * to the same keys, so the next opening starts from fresher numbers. showTab swaps the earn and
 * spend sections, with the earn tab shown first. The screen slides in from the bottom on open and
 * out to the bottom on back.
 */
package com.fenroza.app.features.credits;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenroza.app.SwipeBackActivity;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.common.activity.UserFeedbackActivity;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CreditsActivity extends SwipeBackActivity{

    private TextView likeCreditsView,createMeetupCreditsView,joinMeetupCreditsView,chatRequestCreditsView;
    private View earnCreditsTab,spendCreditsTab,earnCreditsBar,spendCreditsBar,earnCreditsList,spendCreditsList;
    private View creditsQuestion;
    private TextView fenrozaCreditsInfo;
    TextView totalCreditsView,remainingCreditsView;
    private TextView activeUserCreditsView;
    private TextView signupCreditsView, activeBonusCreditsView, dailyLoginCreditsView, inviteFriendsCreditsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fenroza_credits);
        // Paired with the exit animation in onBackPressed, so the screen enters and leaves from
        // the bottom edge.
        overridePendingTransition(R.anim.slide_in_bottom, 0);
        // Forces a non-fullscreen window so the status bar stays visible on this screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


        earnCreditsTab = findViewById(R.id.linearlayout_earn_credits_tab);
        spendCreditsTab = findViewById(R.id.linearlayout_spend_credits_tab);
        earnCreditsBar = findViewById(R.id.linearlayout_how_earn_credits_bar);
        spendCreditsBar = findViewById(R.id.linearlayout_how_spend_credits_bar);
        earnCreditsList = findViewById(R.id.linearlayout_earn_credits);
        spendCreditsList = findViewById(R.id.linearlayout_spend_credits);
        creditsQuestion = findViewById(R.id.textview_credits_question);

        findViewById(R.id.textview_credits_invite_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiClient.shareInvite(CreditsActivity.this);
            }
        });

        totalCreditsView = (TextView) findViewById(R.id.textview_total_credits);
        activeUserCreditsView = (TextView) findViewById(R.id.textview_active_user_credits);
        remainingCreditsView = (TextView) findViewById(R.id.textview_remaining_credits);
        remainingCreditsView.setTypeface(null, Typeface.BOLD);
        TextView fenrozaCreditsTitle = (TextView) findViewById(R.id.textview_fenroza_credits_title);
        fenrozaCreditsTitle.setTypeface(null, Typeface.BOLD);
        fenrozaCreditsInfo = (TextView) findViewById(R.id.textview_fenroza_credits_info);
        signupCreditsView = (TextView) findViewById(R.id.textview_signup_credits);
        signupCreditsView.setTypeface(null, Typeface.BOLD);
        activeBonusCreditsView = (TextView) findViewById(R.id.textview_active_bonus_credits);
        activeBonusCreditsView.setTypeface(null, Typeface.BOLD);
        dailyLoginCreditsView = (TextView) findViewById(R.id.textview_daily_login_credits);
        dailyLoginCreditsView.setTypeface(null, Typeface.BOLD);
        inviteFriendsCreditsView = (TextView) findViewById(R.id.textview_invite_friends_credits);
        inviteFriendsCreditsView.setTypeface(null, Typeface.BOLD);
        likeCreditsView = (TextView) findViewById(R.id.textview_like_credits);
        likeCreditsView.setTypeface(null, Typeface.BOLD);
        createMeetupCreditsView = (TextView) findViewById(R.id.textview_create_meetup_credits);
        createMeetupCreditsView.setTypeface(null, Typeface.BOLD);
        joinMeetupCreditsView = (TextView) findViewById(R.id.textview_join_meetup_credits);
        joinMeetupCreditsView.setTypeface(null, Typeface.BOLD);
        chatRequestCreditsView = (TextView) findViewById(R.id.textview_chat_request_credits);
        chatRequestCreditsView.setTypeface(null, Typeface.BOLD);


        int totalCredits = UserPreferences.getSharedPreferences().getInt("KEY_TOTAL_CREDITS",0);
        int remainingCredits = UserPreferences.getSharedPreferences().getInt("KEY_REMAINING_CREDITS",0);
        // The active-user bonus row is always hidden, though its figure is still filled in below.
        findViewById(R.id.linearlayout_active_user_bonus).setVisibility(View.GONE);
        totalCreditsView.setText(String.valueOf(totalCredits));
        remainingCreditsView.setText(String.valueOf(remainingCredits));
        int signupCredits = UserPreferences.getSharedPreferences().getInt("KEY_SIGN_UP_CREDITS",0);
        // Earning actions are shown with a "+" prefix and spending actions further down with "-";
        // the stored numbers carry no sign.
        signupCreditsView.setText("+" + signupCredits);
        int activeCredits = UserPreferences.getSharedPreferences().getInt("KEY_ACTIVE_USER_CREDITS",0);
        activeBonusCreditsView.setText("+" + activeCredits);
        int dailyActiveCredits = UserPreferences.getSharedPreferences().getInt("KEY_DAILY_ACTIVE_CREDITS",0);
        dailyLoginCreditsView.setText("+" + dailyActiveCredits);
        int inviteFriendsCredits = UserPreferences.getSharedPreferences().getInt("KEY_INVITE_FREIND_CREDITS",0);
        inviteFriendsCreditsView.setText("+" + inviteFriendsCredits);
        int likeCredits = UserPreferences.getSharedPreferences().getInt("KEY_LIKE_CREDITS",0);
        likeCreditsView.setText("+" + likeCredits);
        int createMeetupCredits = UserPreferences.getSharedPreferences().getInt("KEY_CREATE_MEETUP_CREDITS",0);
        createMeetupCreditsView.setText("-" + createMeetupCredits);
        int joinMeetupCredits = UserPreferences.getSharedPreferences().getInt("KEY_JOIN_MEETUP_CREDITS",0);
        joinMeetupCreditsView.setText("-" + joinMeetupCredits);
        int chatRequestCredits = UserPreferences.getSharedPreferences().getInt("KEY_CHAT_REQUEST_CREDIT",0);
        chatRequestCreditsView.setText("-" + chatRequestCredits);


        // Both tab listeners pass their own view id, which showTab matches against the two tab
        // ids.
        spendCreditsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(v.getId());
            }
        });
        earnCreditsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(v.getId());
            }
        });
        creditsQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreditsActivity.this,UserFeedbackActivity.class);
                startActivity(intent);
            }
        });

        // Opens on the earn tab.
        showTab(earnCreditsTab.getId());

        // Only the total and remaining credits are refreshed from the server; the per-action
        // amounts keep their cached values.
        ApiClient.getMainService().getUserCredits(new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonObject responseObject = apiResponse.getAsJsonObject();
                    int totalCredits = responseObject.get("credits").getAsInt();
                    int remainingCredits = responseObject.get("remaining_credits").getAsInt();
                    // Writes through the shared editor and commits, so the cached keys read at the
                    // top of onCreate hold the server values next time.
                    UserPreferences.editor.putInt("KEY_TOTAL_CREDITS",totalCredits);
                    UserPreferences.editor.putInt("KEY_REMAINING_CREDITS",remainingCredits);
                    UserPreferences.editor.commit();
                    totalCreditsView.setText(String.valueOf(totalCredits));
                    remainingCreditsView.setText(String.valueOf(remainingCredits));

                }
            }
            @Override
            public void failure(RetrofitError retrofitError) {}
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Overrides the default close animation with the slide-out-to-bottom one that matches the
        // entry transition.
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    /**
     * Hides all four views first, so exactly one bar and list pair is visible afterwards; an id
     * matching neither tab leaves both sections hidden.
     */
    private void showTab(int id) {
        earnCreditsBar.setVisibility(View.GONE);
        earnCreditsList.setVisibility(View.GONE);
        spendCreditsBar.setVisibility(View.GONE);
        spendCreditsList.setVisibility(View.GONE);

        switch (id) {
            case R.id.linearlayout_earn_credits_tab:
                earnCreditsBar.setVisibility(View.VISIBLE);
                earnCreditsList.setVisibility(View.VISIBLE);
                break;
            case R.id.linearlayout_spend_credits_tab:
                spendCreditsBar.setVisibility(View.VISIBLE);
                spendCreditsList.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

}
