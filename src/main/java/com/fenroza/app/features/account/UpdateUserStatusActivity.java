/*
 * Screen for editing the user's status. onCreate wires the views, requests the current user's
 * details so StatusLoadCallback can prefill the text, and keeps a remaining-characters counter
 * that gates the update button. Saving goes through StatusSaveClickListener and
 * StatusSaveCallback, which read the package-private view fields directly, so those fields must be
 * assigned in onCreate before either of them runs.
 */
package com.fenroza.app.features.account;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.emoji.EmojiconEditText;
import com.fenroza.app.custom.emoji.KeyBoardSwitchButton;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.EmojiKeyboardHelper;
import com.rove.travel.app.R;

public class UpdateUserStatusActivity extends LocationHeaderActivity {

	String TAG = "UpdateUserStatusActivity";
	EmojiconEditText statusEditText;
	Button updateButton;
	View progressBar;
	TextView characterLimitView;
	/**
	 * This is read when the activity object is created, before onCreate runs. The stored value
	 * must be an Integer, or the cast and unboxing throw.
	 */
	int characterLimit = (Integer) UserPreferences.getUserInfo().get("character_limit_status");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FenrozaApp.trackUserAction(getApplicationContext(), "Added Bio");
		setContentView(R.layout.activity_update_user_status);

		statusEditText = (EmojiconEditText) findViewById(R.id.user_status_edit_text);
		updateButton = (Button) findViewById(R.id.user_status_update_button);
		// The button stays dimmed and disabled until the text watcher sees non-empty text within
		// the limit.
		updateButton.setAlpha(0.5f);
		updateButton.setEnabled(false);
		progressBar = findViewById(R.id.done_progress_bar);
		String user_id = UserPreferences.getUserInfo().get("id").toString();
		ApiClient.getMainService().getUserDetails(user_id, new StatusLoadCallback(this));
		characterLimitView = (TextView) findViewById(R.id.user_status_character_limit );
		characterLimitView.setText(Integer.toString(characterLimit));

		statusEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				int cutOff=0;
				// Worked example with a limit of 140: 150 characters gives -10, shown in red, and
				// the button is disabled. 20 characters gives 120 in the normal color, and the
				// button is enabled. With 0 characters, remaining equals the limit, so an empty
				// status is blocked too.
				int remaining = characterLimit - s.length();
				characterLimitView.setText(Integer.toString(remaining));
				if ( remaining != characterLimit ) {
					if ( remaining < 0 ) {
						characterLimitView.setTextColor(Color.RED);
						cutOff=1;
					} else {
						characterLimitView.setTextColor(Color.parseColor("#ff888888"));
						cutOff=0;
					}
				} else {
					cutOff=1;
				}
				if (cutOff == 1) {
					updateButton.setAlpha(0.5f);
					updateButton.setSelected(false);
					updateButton.setEnabled(false);
				} else {
					updateButton.setAlpha(1f);
					updateButton.setEnabled(true);
					updateButton.setSelected(true);
					updateButton.setEnabled(true);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}
		});
		TextView headerTv = (TextView)findViewById(R.id.headerTextView);
		headerTv.setText(getString(R.string.title_activity_update_status));
		EmojiKeyboardHelper emojiKeyboardHelper = new EmojiKeyboardHelper(this, findViewById(R.id.root_view));
		emojiKeyboardHelper.setup();
		emojiKeyboardHelper.attach(statusEditText, (KeyBoardSwitchButton) findViewById(R.id.keyboard_switch_action));
		updateButton.setOnClickListener(new StatusSaveClickListener(this));
		setupBackButton();
	}

	/**
	 * Finishes the activity directly instead of passing the press to the superclass.
	 */
	@Override
	public void onBackPressed() {
		this.finish();
	}
}
