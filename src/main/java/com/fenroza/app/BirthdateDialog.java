/*
 * Modal dialog that collects a date of birth and a gender, sends them to the server, and reports
 * the result to a subclass. The constructor reads the stored age, gender and date-set flag from
 * UserPreferences and hides each section that is already filled. The picker listener and the two
 * gender rows write into the fields, and Save validates them, calls updateBirthdate and closes the
 * dialog. Only a passing response writes the preferences back and calls onProfileSaved.
 */
package com.fenroza.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.picker.DatePicker;
import com.google.gson.JsonElement;
import com.rove.travel.app.R;

import java.util.Calendar;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class BirthdateDialog extends Dialog {

    /**
     * Whole years. It starts from the stored "age" (0 if absent) and is recomputed on each picker
     * change; this value is saved and passed to onProfileSaved.
     */
    private int age;
    /**
     * -1 means the picker listener has not run yet, which Save treats as no date chosen unless a
     * birth date is already stored.
     */
    private int year = -1;
    private int month = -1;
    private int dayOfMonth = -1;
    /**
     * Holds the stored value, "male" or "female"; an empty value blocks Save.
     */
    private String gender = "";
    DatePicker datePicker;

    public BirthdateDialog(final Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.set_birthdate_popup);
        // Back and outside taps cannot close the dialog; only Save or Cancel do.
        setCancelable(false);

        age = UserPreferences.getSharedPreferences().getInt("age", 0);
        gender = UserPreferences.getSharedPreferences().getString("gender", "");

        // A stored gender hides the choice and stays in the gender field, so Save passes its
        // gender check without a tap.
        if(!gender.isEmpty()) {
            findViewById(R.id.linearlayout_gender).setVisibility(View.GONE);
        }

        datePicker = (DatePicker) findViewById(R.id.date_picker);

        final boolean isDobSet = UserPreferences.getSharedPreferences().getBoolean("KEY_IS_DOB_SET", false);
        if(isDobSet) {
            findViewById(R.id.linearlayout_dob).setVisibility(View.GONE);
        }

        // The latest allowed birth date is today minus 15 years, and the picker starts one year
        // before that: in year Y the maximum falls in Y-15 and the first date shown falls in Y-16.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -15);
        datePicker.setMaxDate(c.getTimeInMillis());
        datePicker.updateDate(c.get(Calendar.YEAR)-1, c.get(Calendar.MONTH), c.get(Calendar.DATE));

        TextView textview_profile_incomplete = (TextView) findViewById(R.id.profile_incomplete);
        textview_profile_incomplete.setTypeface(textview_profile_incomplete.getTypeface(), Typeface.BOLD);

        TextView textview_dob = (TextView) findViewById(R.id.textview_dob);
        textview_dob.setTypeface(textview_dob.getTypeface(), Typeface.BOLD);

        TextView textview_gender = (TextView) findViewById(R.id.textview_gender);
        textview_gender.setTypeface(textview_dob.getTypeface(), Typeface.BOLD);

        datePicker.setOnDateChangedListener(new DatePicker.DateChangeListener() {
            @Override
            public void onDateChanged(int y, int m, int d) {
                year = y;
                month = m;
                dayOfMonth = d;
                Calendar c = Calendar.getInstance();
                // Example: now in year Y, picking Y-20 gives 20, and the check below lowers it to
                // 19 if the birthday is still ahead. The check assumes m uses Calendar.MONTH
                // numbering.
                age = c.get(Calendar.YEAR) - year;
                // Birthday not yet reached this year
                if(c.get(Calendar.MONTH) < month
                        || (c.get(Calendar.MONTH) == month && c.get(Calendar.DATE) < dayOfMonth)) {
                    age -= 1;
                }
            }
        });

        final ImageView imageview_male = (ImageView) findViewById(R.id.imageview_male);
        final ImageView imageview_female = (ImageView) findViewById(R.id.imageview_female);
        findViewById(R.id.linearlayout_male_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "male";
                // Both markers are reset before the chosen one gets the dot, so only one shows as
                // selected.
                imageview_male.setImageResource(R.drawable.opinion_card_unselected_radio_button);
                imageview_female.setImageResource(R.drawable.opinion_card_unselected_radio_button);
                imageview_male.setImageResource(R.drawable.pink_dot);
            }
        });

        findViewById(R.id.linearlayout_female_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "female";
                imageview_male.setImageResource(R.drawable.opinion_card_unselected_radio_button);
                imageview_female.setImageResource(R.drawable.opinion_card_unselected_radio_button);
                imageview_female.setImageResource(R.drawable.pink_dot);
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Date parts are required only when no birth date is stored yet.
                if(!isDobSet && (dayOfMonth == -1 || month == -1 || year == -1)) {
                    FenrozaApp.showMessage(getContext(), "Please update correct Date of birth");
                    return;
                }
                if(gender.isEmpty()) {
                    FenrozaApp.showMessage(getContext(), "Please chose your gender");
                    return;
                }

                // The subclass callback, the success message and the preference writes run only on
                // a passing server response; otherwise an error message is shown.
                ApiClient.getMainService().updateBirthdate(dayOfMonth, month, year, gender, new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement apiResponse, Response response) {
                        if(ApiClient.checkStatusPass(apiResponse, response)) {
                            UserPreferences.editor.putString("gender", gender).commit();
                            UserPreferences.editor.putInt("age", age).commit();
                            // Each put is committed on its own line; this flag makes later dialogs
                            // hide the date section.
                            UserPreferences.editor.putBoolean("KEY_IS_DOB_SET", true).commit();
                            onProfileSaved(age, gender);
                            FenrozaApp.showMessage(getContext(), "Updated profile details");
                        } else {
                            FenrozaApp.showMessage(getContext(), "Could not update profile details");
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        FenrozaApp.showMessage(getContext(), "Could not update profile details");
                    }
                });

                // Closes as soon as the request is queued, without waiting; the outcome arrives
                // later in the callback.
                dismiss();
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Called on a passing response after the preferences are written, with the computed age and
     * the chosen gender.
     */
    public abstract void onProfileSaved(int age, String gender);
}
