/*
 * Builds the header bar of the tab screen: a bold title, an account icon and a preference dot. A
 * tap on either the icon or the dot hides the dot, sets the static
 * TabScreenActivity.showPreferenceDot flag, logs events and opens UserAccountActivity. The dot's
 * tap path starts that activity for a result with request code 99. At construction, the dot's
 * image and visibility are chosen from values stored in shared preferences, with a fixed priority
 * order.
 */
package com.fenroza.app.features.tabscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.app.UserPreferences;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.features.account.UserAccountActivity;
import com.rove.travel.app.R;

public class TabScreenHeaderBar extends FrameLayout {

    TextView titleView;

    public TabScreenHeaderBar(Context context) {
        super(context);
        initView(context);
    }

    public TabScreenHeaderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TabScreenHeaderBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.header_bar_layout, this);
        final ImageView preferenceDot = (ImageView) findViewById(R.id.imageview_set_preference_dot);
        titleView = (TextView) findViewById(R.id.headerTitle);
        // Keeps the current typeface family and only makes it bold.
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        findViewById(R.id.ll_account_icon).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        preferenceDot.setVisibility(INVISIBLE);
                        // Both tap handlers set this same static flag while hiding the dot.
                        TabScreenActivity.showPreferenceDot = true;
                        FenrozaApp.trackEvent("HEADER","ACCOUNT_ICON");
                        FenrozaApp.trackEvent("My_Account_Icon");
                        Intent intent = new Intent(context,UserAccountActivity.class);
                        // getContext() returns the context given to the constructor, the same one
                        // the intent is built with.
                        getContext().startActivity(intent);
                    }
                }
        );

        preferenceDot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrozaApp.trackEvent("HEADER","PREFERENCE_DOT");
                preferenceDot.setVisibility(INVISIBLE);
                TabScreenActivity.showPreferenceDot = true;
                ((Activity)context).startActivityForResult(new Intent(context, UserAccountActivity.class).putExtra("launchedFromHome",true),99);
            }
        });

        // Missing keys fall back to 0 cards, false flags and an empty gender. A fresh install
        // therefore takes the yellow branch, because the DOB flag reads false.
        int numberOfCards = UserPreferences.getSharedPreferences().getInt("KEY_NUM_PEOPLE_TO_MEET_COUNT", 0);
        boolean hasCompletedProfile = UserPreferences.getSharedPreferences().getBoolean("KEY_SEEN_PREFERENCE_DOT", false);
        String gender = UserPreferences.getSharedPreferences().getString("gender", "");
        boolean isDobSet = UserPreferences.getSharedPreferences().getBoolean("KEY_IS_DOB_SET",false);
        boolean showSettingsDot = UserPreferences.getSharedPreferences().getBoolean("KEY_SHOW_SETTINGS_DOT", false);

        // Checks run in order and the first match wins. For example, DOB set, gender "female", 4
        // cards and dot not seen gives the pink dot. With 12 cards and the settings flag false,
        // the dot is hidden.
        if (!isDobSet || gender.isEmpty()) {
            // Yellow Dot
            preferenceDot.setImageResource(R.drawable.profile_incomplete_yellow_dot);
            preferenceDot.setVisibility(VISIBLE);
        } else if (numberOfCards < 10 && !hasCompletedProfile) {
            // Pink Dot
            preferenceDot.setImageResource(R.drawable.pink_dot);
            preferenceDot.setVisibility(VISIBLE);
        } else if (showSettingsDot){
            // Pink Dot
            preferenceDot.setImageResource(R.drawable.pink_dot);
            preferenceDot.setVisibility(VISIBLE);
        } else {
            // INVISIBLE hides the dot but keeps its space in the layout.
            preferenceDot.setVisibility(INVISIBLE);
        }
        loadCityName();
    }

    public static void loadCityName() {
        String cityName = UserPreferences.getSharedPreferences().getString(
                "KEY_CITY_NAME", "");
    }

    public void setHeaderTitle(String title) {
        // Looks the title view up again instead of relying on the field set in initView.
        titleView = (TextView) findViewById(R.id.headerTitle);
        titleView.setText(title);
    }

    public final void showHeaderTitle() {
        // Shows the title and removes the sliding tabs from the layout; both ids are looked up
        // inside this bar's own view tree.
        findViewById(R.id.headerTitle).setVisibility(VISIBLE);
        findViewById(R.id.sliding_tabs).setVisibility(GONE);
    }
}
