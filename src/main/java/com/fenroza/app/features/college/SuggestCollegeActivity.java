/*
 * Lets the user suggest a missing college by name and city. Two text watchers enable Send only
 * while both fields hold more than two characters, and Send posts the trimmed values, showing the
 * thank-you toast before the request without waiting for its result.
 */
package com.fenroza.app.features.college;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.LocationHeaderActivity;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SuggestCollegeActivity extends LocationHeaderActivity {
    EditText nameEdit;
    EditText cityEdit;
    Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_college);

        TextView headerTextView = (TextView) findViewById(R.id.headerTextView);
        headerTextView.setText(getString(R.string.title_activity_suggest_college));

        this.nameEdit = (EditText) findViewById(R.id.activity_suggest_college_name_edittext);
        this.cityEdit = (EditText) findViewById(R.id.activity_suggest_college_city_edittext);
        this.sendButton = (Button) findViewById(R.id.activity_suggest_send_button);
        this.sendButton.setTransformationMethod(null);

        this.nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Length is counted before trimming, so "ab " passes; with name "abc" and city
                // "xy", Send stays off until the city gets a third character.
                if (s.length() > 2 && cityEdit.getText().length() > 2) {
                    sendButton.setSelected(true);
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setSelected(false);
                    sendButton.setEnabled(false);
                }
            }
        });

        this.cityEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirror of the name check; each watcher tests its own text through s and reads
                // the other box directly, so an edit to either field updates the button.
                if (s.length() > 2 && nameEdit.getText().length() > 2) {
                    sendButton.setSelected(true);
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setSelected(false);
                    sendButton.setEnabled(false);
                }
            }
        });

        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameEdit.getText().toString().trim();
                String city = cityEdit.getText().toString().trim();

                // Shown as soon as Send is tapped; both callbacks are empty, so the outcome of the
                // call changes nothing on screen and the activity stays open.
                Toast.makeText(SuggestCollegeActivity.this, getString(R.string.college_suggest_success_toast)
                        , Toast.LENGTH_SHORT).show();

                ApiClient.getMainService().suggestCollege(name, city, new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement apiResponse, Response response) {

                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            }
        });

        this.setupBackButton();
    }
}
