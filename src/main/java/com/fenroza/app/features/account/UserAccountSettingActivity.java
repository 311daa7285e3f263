/*
 * Hosts the account settings fragment and passes the launching intent's extras to it as arguments,
 * which lets a caller pick a section to focus. Opening the screen clears the settings dot flag,
 * tells the server settings were visited, and marks the chat settings indicator as shown. The
 * keyboard is hidden on pause, and a PlaceEvent makes the fragment show the city.
 */
package com.fenroza.app.features.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import org.greenrobot.eventbus.Subscribe;
import com.fenroza.app.AppPreferences;
import com.fenroza.app.KeyboardUtils;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.PlaceEvent;
import com.fenroza.app.UserAccountSettingFragment;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.application.FenrozaApp;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserAccountSettingActivity extends LocationHeaderActivity {

    UserAccountSettingFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        FenrozaApp.trackScreen(getApplicationContext(),"Settings");
        setContentView(R.layout.activity_user_account_setting);

        // Reuses the fragment the manager restored after recreation, so a second copy is not added
        // to the container.
        settingsFragment = (UserAccountSettingFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (settingsFragment == null) {
            settingsFragment = new UserAccountSettingFragment();
            Bundle extras = getIntent().getExtras();
            if (extras!=null) {
                settingsFragment.setArguments(extras);
            }

            getSupportFragmentManager().beginTransaction().add(R.id.container, settingsFragment).commit();
        }

        View backButton = findViewById(R.id.header_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // A value of 0 for both animations closes the screen with no transition.
                overridePendingTransition(0, 0);
            }
        });

        // Clears the flag that UserAccountActivity reads to show its settings dot.
        UserPreferences.editor.putBoolean("KEY_SHOW_SETTINGS_DOT", false).commit();

        ApiClient.getMainService().notifySettingsVisited(new Callback<JsonElement>() {
            @Override
            public void success(JsonElement res, Response response) {
                // The response is only run through the status check; nothing else depends on it.
                ApiClient.checkStatusPass(res, response);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        AppPreferences.editor.putBoolean("KEY_IS_CHAT_SETTINGS_INDICATOR_SHOWN", true).commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            KeyboardUtils.hideKeyboard(UserAccountSettingActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe
    public void readPlaceEvent(PlaceEvent pe) {
        settingsFragment.showCity();
    }
}
