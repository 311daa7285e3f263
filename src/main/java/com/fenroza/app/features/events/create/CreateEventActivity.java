/*
 * Runs the form for creating a new event or editing an existing one, then sends it to the server.
 * onCreate reads the launching intent's extras. Without the "editEvent" flag it takes the topic
 * from extras and proposes a start at the next quarter hour; with the flag it fills the form from
 * a parcelled Event. Start, end and duration live in startCalendar, endCalendar and
 * durationMillis; each picker keeps end equal to start plus duration and then calls validateInput,
 * which turns the Done button on or off. Theme, location and photo choices come back through
 * onActivityResult, and Done posts a create or update call and opens the event's detail screen on
 * success.
 */
package com.fenroza.app.features.events.create;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.DateTimeUtils;
import com.fenroza.app.DatePickerDialog;
import com.fenroza.app.DurationPickerDialog;
import com.fenroza.app.ImageLoadCallback;
import com.fenroza.app.ImageLoader;
import com.fenroza.app.ImagePicker;
import com.google.gson.JsonObject;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.PlaceAutocompleter;
import com.fenroza.app.TimePickerDialog;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.ViewUtils;
import com.fenroza.app.CreatePostPopup;
import com.fenroza.app.YesNoDialog;
import com.fenroza.app.VisibilityType;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.common.activity.ImageCropperActivity;
import com.fenroza.app.custom.widgets.LocationAutoCompleteTextView;
import com.fenroza.app.datamodel.Event;
import com.fenroza.app.datamodel.GooglePlaceData;
import com.fenroza.app.datamodel.Topic;
import com.fenroza.app.features.events.details.EventDetailActivity;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Serves as the one click listener for the time, day, duration, back, photo, topic, Done and
 * location-pick views, dispatching on the view id in onClick.
 */
public class CreateEventActivity extends LocationHeaderActivity implements View.OnClickListener {


	TextView interestLabel;
	ImageView posterImage;
	private ScrollView scrollView;

	private TextView startTimeView, startDayView;
	private TextView durationView;
	private ImageView onlineCheckBox;
	private EditText titleEditText;
	private EditText descriptionEdit;

	/**
	 * The pickers and onCreate keep end equal to start plus durationMillis; validateInput rejects
	 * a start in the past or an end that is not after the start.
	 */
	private Calendar startCalendar, endCalendar;
	Button doneButton;
	ProgressBar progressBar;
	private LocationAutoCompleteTextView locationEdit;
	private ImageView pickLocationButton;
	private RelativeLayout privacyLayout;
	private Spinner inviteSpinner;
	/**
	 * Value sent as the privacy field: "COLLEGE_STUDENT" or "INVITE" from the spinner for
	 * students, forced to "INVITE" for everyone else, or copied from the event in edit mode.
	 */
	String privacy = "COLLEGE_STUDENT";
	/**
	 * A theme pick sets themeId, as does the first theme fetched after a topic change, and edit
	 * mode copies it from the event; a successful photo upload sets it to null. The request
	 * therefore carries either a theme or uploadedImageUrl, whichever was chosen last.
	 */
	String interestId, themeId="";
	String posterUrl;
	/**
	 * Filled by an autocomplete pick, the location picker or the edited event; toggling the online
	 * box leaves them untouched.
	 */
	double placeLatitude = 0.0, placeLongitude = 0.0;
	String eventId;
	boolean isEditMode = false;
	boolean eventCreated = false;
	/**
	 * Android spinners report their initial selection once the adapter is set, so this flag lets
	 * that first position-0 callback pass without the privacy toast; later picks of "College" show
	 * it.
	 */
	boolean privacyInitialized;
	/**
	 * Starts at the duration picker's default; in edit mode it becomes the saved end minus the
	 * saved start.
	 */
	long durationMillis = DurationPickerDialog.defaultDurationMillis();
	/**
	 * Holds the typed location while the online label replaces it, so that unticking the online
	 * box can restore it.
	 */
	String previousLocationText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_event);
		// The "editEvent" flag picks the new-event branch just below or the edit branch after the
		// privacy setup; both branches read further values from this same bundle.
		Bundle bundle = getIntent().getExtras();
		isEditMode = bundle.getBoolean("editEvent", false);
		interestLabel = (TextView)findViewById(R.id.create_event_interest_category);
		posterImage = (ImageView) findViewById(R.id.c_event_theme_poster);
		scrollView = (ScrollView) findViewById(R.id.scroll_view);
		TextView headerview = (TextView) findViewById(R.id.headerTextView);
		headerview.setText(isEditMode ? R.string.title_edit_activity : R.string.create_event);

		startTimeView = (TextView)findViewById(R.id.c_event_start_time);
		startDayView = (TextView)findViewById(R.id.c_event_start_day);
		durationView = (TextView)findViewById(R.id.c_event_duration);
		durationView.setText(DateTimeUtils.formatDurationMinutes(durationMillis));
		// A single Toast is reused by the privacy spinner through setText and show, so repeated
		// picks refresh one message instead of queuing new ones.
		toast = Toast.makeText(this," ",Toast.LENGTH_SHORT);

		if (!isEditMode) {
			interestId = bundle.getString("interestId");
			interestLabel.setText(getIntent().getStringExtra("interestName"));

			// Initially set the start time is a rounded value to the next 15 minutes
			startCalendar = Calendar.getInstance();
			// This rounds up to the next quarter hour: 10:07 becomes 10:15, 10:31 becomes 10:45,
			// and 10:52 becomes 11:00. A minute already on 15, 30 or 45 moves on to the next quarter
			// (kept, the start would already be past and the form's Done disabled); seconds are left unchanged.
			int min = startCalendar.get(Calendar.MINUTE);
			if (min < 15) {
				min = 15;
			} else if (min < 30) {
				min = 30;
			} else if (min < 45) {
				min = 45;
			} else {
				// Minutes 45 to 59 wrap to :00 of the next hour, and Calendar.add carries the
				// change into the date, so 23:50 becomes 00:00 the next day.
				min = 0;
				startCalendar.add(Calendar.HOUR_OF_DAY, 1);
			}
			startCalendar.set(Calendar.MINUTE, min);

			// end calendar = start calendar + duration
			endCalendar = Calendar.getInstance();
			startDayView.setText(DateUtils.formatDateTime(this, startCalendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE));
			startTimeView.setText(DateUtils.formatDateTime(this, startCalendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_CAP_AMPM));
			// End is derived only after the start has been rounded, so with a one-hour duration a
			// 10:15 start ends at 11:15.
			endCalendar.setTimeInMillis(startCalendar.getTimeInMillis() + durationMillis);
			String color = bundle.getString("interestColor");
			// The "interestColor" extra is expected as hex digits without '#', for example
			// "FF5722" becomes "#FF5722"; Color.parseColor throws IllegalArgumentException on text
			// it cannot parse.
			ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + color));
			// setBackground exists only from API 16 (Jelly Bean) onward, so older devices fall
			// back to the deprecated setBackgroundDrawable; the same pattern recurs for the edited
			// event and for topic changes.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				findViewById(R.id.event_interest_edit_action).setBackground(colorDrawable);
			else
				findViewById(R.id.event_interest_edit_action).setBackgroundDrawable(colorDrawable);
		}
	Resources res = getResources();
	titleEditText =(EditText) findViewById(R.id.c_event_edit_what_activity);
		final int TITLE_CHARICTER_LIMIT = res.getInteger(R.integer.c_event_title_char_limit);
		final TextView titletext=(TextView)findViewById(R.id.c_event_what_activity_title);
		// The header starts with the full limit, and the watcher below replaces the number as the
		// user types.
		titletext.setText("WHAT'S THE ACTIVITY (" + Integer.toString(TITLE_CHARICTER_LIMIT) + ")");
		titleEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The number shown is the limit minus the current length, so with a limit of 60
				// and 12 characters typed the header reads (48).
				int topicTitleWordsLeft = TITLE_CHARICTER_LIMIT - s.length();
				titletext.setText("WHAT'S THE ACTIVITY (" + Integer.toString(topicTitleWordsLeft) + ")");
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Title edits revalidate because an empty title is the first condition that
				// disables Done.
				CreateEventActivity.this.validateInput();
			}
		});
		descriptionEdit = (EditText) findViewById(R.id.c_event_edit_description);
		final int DESCRIPTION_CHARICTER_LIMIT = res.getInteger(R.integer.c_event_description_char_limit);
		final TextView description_title=(TextView)findViewById(R.id.description_title);
		description_title.setText("DESCRIPTION (" + Integer.toString(DESCRIPTION_CHARICTER_LIMIT) + ")");
		descriptionEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same countdown as the title, using the description limit.
				int topicTitleWordsLeft = DESCRIPTION_CHARICTER_LIMIT - s.length();
				description_title.setText("DESCRIPTION (" + Integer.toString(topicTitleWordsLeft) + ")");
			}

			// The description takes no part in validateInput, so nothing is rechecked here.
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		locationEdit = (LocationAutoCompleteTextView) findViewById(R.id.event_location_edit);
		locationEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				// validateInput does not read the location, so this re-applies only the title,
				// time and upload checks.
				CreateEventActivity.this.validateInput();
			}
		});

		PlaceAutocompleter placeAutocompleter = new PlaceAutocompleter();
		// Picking a suggestion stores its coordinates for the request. Typing freely without
		// picking leaves the previous coordinates in place.
		placeAutocompleter.setAutoCompleteView(this , locationEdit,new PlaceAutocompleter.OnLocationFoundListener() {
			@Override
			public void onLocationFound(double latitude, double longitude) {
				hideKeyboard();
				locationEdit.clearFocus();
				placeLatitude= latitude;placeLongitude=longitude;
			}
		});

		pickLocationButton = (ImageView) findViewById(R.id.pick_location);
		pickLocationButton.setOnClickListener(this);

		onlineCheckBox = (ImageView)findViewById(R.id.online_event_checkBox);
		// The ImageView's selected state doubles as the checkbox value, and the click handler and
		// edit mode both read and write it.
		onlineCheckBox.setSelected(false);
		// Toggles online mode. Ticking saves the typed location and shows the online label,
		// disabling both the field and the picker button. Unticking restores the saved text,
		// re-enables them and focuses the field.
		View.OnClickListener onlineClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean selected = !onlineCheckBox.isSelected();
				pickLocationButton.setEnabled(!selected);
				onlineCheckBox.setSelected(selected);
				onlineCheckBox.setImageResource(selected ?
						R.drawable.account_notification_checkbox_checked : R.drawable.account_notification_checkbox);
				locationEdit.setEnabled(!selected);
				if (selected) {
					previousLocationText = locationEdit.getText().toString();
					locationEdit.setText(R.string.online_event);
				} else {
					locationEdit.setText(previousLocationText);
					locationEdit.requestFocus();
				}
				validateInput();
			}
		};
		onlineCheckBox.setOnClickListener(onlineClick);
		// The label next to the box shares the same handler, so tapping either one toggles.
		findViewById(R.id.online_event).setOnClickListener(onlineClick);

		doneButton = (Button) findViewById(R.id.event_create_done);
		// Clearing the transformation method shows the button text as written, without the
		// button's default all-caps transformation.
		doneButton.setTransformationMethod(null);
		doneButton.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		// Done starts disabled. In edit mode, the setText calls below fire the text watchers and
		// so run validateInput once the calendars are set.
		setDoneEnabled(false);

		startTimeView.setOnClickListener(this);
		startDayView.setOnClickListener(this);
		durationView.setOnClickListener(this);

		findViewById(R.id.footer_back_button).setOnClickListener(this);
		findViewById(R.id.c_event_edit_photo).setOnClickListener(this);
		findViewById(R.id.event_interest_edit_action).setOnClickListener(this);
		privacyLayout = (RelativeLayout) findViewById(R.id.event_privacy_layout);
		inviteSpinner = (Spinner) findViewById(R.id.c_event_spinner_invite_type);
		if (UserPreferences.isStudent()) {
			privacyLayout.setVisibility(View.VISIBLE);
			// Position 0 "College" maps to "COLLEGE_STUDENT" and position 1 "Invitees" maps to
			// "INVITE" in the listener below.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					CreateEventActivity.this,
					R.layout.view_event_privacy_spinner,
					R.id.visibility,
					Arrays.asList(new String[]{"College", "Invitees"}));
			adapter.setDropDownViewResource(R.layout.view_post_details_visibility_spinner_item);
			inviteSpinner.setAdapter(adapter);

			privacyInitialized=false;
			// The listener is attached only for new events; in edit mode privacy comes from the
			// event and the spinner is disabled further down.
			if(!isEditMode) {
				inviteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
						switch (i) {
							case 0:
								privacy = "COLLEGE_STUDENT";
								if(!isEditMode&&privacyInitialized) {
									toast.setText(R.string.c_event_privacy_edit_message);
									toast.show();
								}
								// After the first position-0 callback, later selections of
								// "College" show the toast.
								privacyInitialized=true;
								break;

							case 1:
								privacy = "INVITE";
								// Choosing "Invitees" in new mode shows the same message.
								if(!isEditMode) {
									toast.setText(R.string.c_event_privacy_edit_message);
									toast.show();
								}
								break;

							default:
								break;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {

					}
				});
			}
		}
			else {
			privacyLayout.setVisibility(View.GONE);
			// Users who are not students get no privacy choice, so their events are sent as
			// "INVITE".
			privacy = "INVITE";
		}
		if (isEditMode) {
			Event event = bundle.getParcelable("eventModel");
			startCalendar = DateTimeUtils.parseCalendar(event.startTime);
			endCalendar = DateTimeUtils.parseCalendar(event.endTime);
			// The duration is rebuilt from the saved times, so an event from 18:00 to 20:30 gives
			// 9,000,000 ms, shown as 150 minutes.
			durationMillis = endCalendar.getTimeInMillis()-startCalendar.getTimeInMillis();
			durationView.setText(DateTimeUtils.formatDurationMinutes(durationMillis));
			eventId = event.id;
			this.interestId = event.topic.id;
			ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + event.topic.colorCode));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				findViewById(R.id.event_interest_edit_action).setBackground(colorDrawable);
			else
				findViewById(R.id.event_interest_edit_action).setBackgroundDrawable(colorDrawable);
			interestLabel.setText(event.topic.title);
			titleEditText.setText(event.title);
			descriptionEdit.setText(event.description);
			locationEdit.setText(event.location);
			placeLatitude = event.lat;
			placeLongitude = event.lng;
			startDayView.setText(DateTimeUtils.formatDayMonth(event.startTime));
			startTimeView.setText(DateTimeUtils.formatTimeOfDay(event.startTime));
			// Mirrors what onlineClick does on ticking, without toggling, so that unticking later
			// restores the event's saved location text.
			if (event.isOnline) {
				onlineCheckBox.setSelected(true);
				previousLocationText = locationEdit.getText().toString();
				locationEdit.setEnabled(false);
				pickLocationButton.setEnabled(false);
				onlineCheckBox.setImageResource(R.drawable.account_notification_checkbox_checked);
				locationEdit.setText(getString(R.string.online_event));
			}
			posterUrl = event.posterUrl;
			privacy = event.privacy;
			themeId = event.themeId;
			// The spinner moves only for "INVITE"; any other value leaves position 0. It is then
			// disabled, so privacy cannot change while editing.
			if (UserPreferences.isStudent()) {
				if("INVITE".equals(privacy))
					inviteSpinner.setSelection(1,true);
				inviteSpinner.setEnabled(false);
			}
			// The poster area appears only for a non-empty URL, and posterLoadCallback hides the
			// loading spinner on success or error.
			if (posterUrl != null && posterUrl.length() > 0) {
				findViewById(R.id.theme_poster_container).setVisibility(View.VISIBLE);
				findViewById(R.id.image_gradient).setVisibility(View.VISIBLE);
				ImageLoader.loadImage(CreateEventActivity.this, posterUrl, posterImage, posterLoadCallback);
			}
		}
		//Detecting keyboard open and close
		final View rootView = findViewById(R.id.activityRoot);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				// When the soft keyboard resizes this layout, the window root grows taller than
				// it; a gap over 100 dp counts as open, which is 200 px at density 2.0.
				int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
				float dp = getResources().getDisplayMetrics().density;
				if (heightDiff > (int) (100 * dp)) {
					if (descriptionEdit.isFocused()) {
						// Posting defers the scroll until after the current layout pass, so the
						// view positions it reads are up to date.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.fullScroll(ScrollView.FOCUS_DOWN);
							}
						});
					} else if (locationEdit.isFocused()) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								// With a poster shown, the location field sits lower, so the
								// scroll goes 100 dp past its bottom; otherwise it scrolls to the
								// field's top.
								int scrollAmount = (int) (100 * dp);
								if (findViewById(R.id.theme_poster_container).getVisibility() == View.VISIBLE) {
									scrollView.scrollTo(0, locationEdit.getBottom() + scrollAmount);
								} else scrollView.scrollTo(0, locationEdit.getTop());
							}
						});
					} else if (titleEditText.isFocused()) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								View titleView = findViewById(R.id.c_event_what_activity_title);
								// Leaves 50 dp above the title header so the header stays in view
								// above the field.
								int scrollAmount = (int) (50 * dp);
								scrollView.scrollTo(0, titleView.getTop() - scrollAmount);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Theme and location picks return with codes 42 and 43; the photo pick and crop results are
	 * matched in onActivityResult by the literals 71 and 73.
	 */
	private int requestCodeReserved = 41;
	int REQUEST_THEME_PICK = 42;
	/**
	 * Holds the server URL of an uploaded photo. A theme pick, or a topic change that fetches a
	 * theme, clears it.
	 */
	String uploadedImageUrl;
	private int requestLocationPick = 43;
	Toast toast;
	/**
	 * Set only when a theme pick changes the poster URL; after that, a topic change replaces the
	 * poster with the new topic's first theme. Uploading one's own photo does not set it.
	 */
	boolean posterChanged;
	/**
	 * Either outcome hides the loader that the photo upload or the initial load showed.
	 */
	ImageLoadCallback posterLoadCallback = new ImageLoadCallback() {
		@Override
		public void onSuccess() {
			findViewById(R.id.image_loader_progress_bar).setVisibility(View.GONE);
		}

		@Override
		public void onError() {
			findViewById(R.id.image_loader_progress_bar).setVisibility(View.GONE);
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		// themeId is taken from the result even when the URL matches the current poster, and any
		// uploaded photo URL is dropped in favour of the theme.
		if (resultCode == RESULT_OK && requestCode == REQUEST_THEME_PICK) {
			String url = data.getStringExtra("photoUrl");
			themeId = data.getStringExtra("theme_id");
			uploadedImageUrl = null;
			// The poster reloads only when the URL differs, so picking the current theme again
			// does not mark the poster as changed.
			if(url!=null&&!url.equals(posterUrl)) {
				posterUrl = url;
				posterChanged = true;
				findViewById(R.id.theme_poster_container).setVisibility(View.VISIBLE);
				findViewById(R.id.image_gradient).setVisibility(View.VISIBLE);
				ImageLoader.loadImage(CreateEventActivity.this, posterUrl, posterImage, posterLoadCallback);
			}
		}
		else if (resultCode == RESULT_OK && requestCode == requestLocationPick) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				// pickType 0 returns a place from a list and pickType 1 returns a point with an
				// address; setting the text fires the location watcher and revalidates.
				switch (bundle.getInt("pickType")) {
					case 0:
						GooglePlaceData place = bundle.getParcelable("place_data");
						placeLatitude = place.latitude; placeLongitude = place.longitude;
						// A place named "Central Cafe" with vicinity "Main St" is shown as
						// "Central Cafe, Main St".
						locationEdit.setText(place.name +", " + place.vicinity);
						break;
					case 1:
						placeLatitude = bundle.getDouble("lat");
						placeLongitude = bundle.getDouble("lng");
						locationEdit.setText(bundle.getString("address"));
						break;
					default:
						break;
				}
			}
		}
		else if (resultCode == RESULT_OK && requestCode == 71) {
			// Passes the picked image to the cropper with ar_fixed true, ar_x 304 and ar_y 160;
			// the cropped image comes back with request code 73.
			Intent intent = new Intent(this, ImageCropperActivity.class);
			Uri imageUri = ImagePicker.getImageUriFromResult(this, data);
			intent.setData(imageUri);
			intent.putExtra("ar_fixed", true);
			intent.putExtra("ar_x", 304);
			intent.putExtra("ar_y", 160);
			startActivityForResult(intent, 73);
		}

		else if (resultCode == RESULT_OK && requestCode == 73) {
			findViewById(R.id.theme_poster_container).setVisibility(View.VISIBLE);
			findViewById(R.id.image_gradient).setVisibility(View.VISIBLE);
			// The local image is shown as a preview before the upload finishes.
			final Uri imageUri = ImagePicker.getImageUriFromResult(CreateEventActivity.this, data);
			ImageLoader.loadImageFromUri(CreateEventActivity.this, imageUri, posterImage);
			final String base64Str = ImagePicker.decodeToBase64(CreateEventActivity.this, imageUri);
			// If encoding fails, the preview stays but nothing is uploaded, and uploadedImageUrl
			// keeps its previous value.
			if (base64Str == null) {
				Toast.makeText(CreateEventActivity.this, R.string.photo_upload_error_msg, Toast.LENGTH_SHORT).show();
				return;
			}

			// While this flag is true, validateInput keeps Done disabled, so an event cannot be
			// sent without the photo's URL.
			uploadingPhoto = true;
			findViewById(R.id.image_loader_progress_bar).setVisibility(View.VISIBLE);
			validateInput();
			setDoneEnabled(false);

			try {
				ApiClient.getMainService().uploadImage("POST", base64Str, new Callback() {
					@Override
					public void success(Object data, Response response) {
						JsonElement apiResponse = (JsonElement) data;
						if (ApiClient.checkStatusPass(apiResponse, response)) {
							// Setting themeId to null makes the request carry the uploaded photo
							// instead of a theme.
							uploadedImageUrl = apiResponse.getAsJsonObject().get("image_url").getAsString();
							themeId = null;
							setDoneEnabled(true);
							Toast.makeText(CreateEventActivity.this, "Photo Uploaded Successfully", Toast.LENGTH_SHORT).show();
						}
						// Both success and failure clear the flag and revalidate; a response that
						// fails the status check leaves uploadedImageUrl unchanged.
						uploadingPhoto = false;
						findViewById(R.id.image_loader_progress_bar).setVisibility(View.GONE);
						validateInput();
					}

					@Override
					public void failure(RetrofitError error) {
						uploadingPhoto = false;
						findViewById(R.id.image_loader_progress_bar).setVisibility(View.GONE);
						validateInput();
					}
				});
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back, including the footer back button, asks for confirmation: Yes closes the screen
		// without saving, and No leaves the form as it is.
		YesNoDialog confirmation = new YesNoDialog(this) {
			@Override
			public void onYesClicked() {
				CreateEventActivity.this.finish();
			}

			@Override
			public void onNoClicked() {
			}
		};
		confirmation.setIconResource(R.drawable.dialog_delete_confirmation);
		confirmation.setTitle(getString(R.string.c_event_unsaved_popup_title));
		confirmation.setMessage(getString(R.string.c_event_unsaved_popup_message));
		confirmation.setYesText("Yes");
		confirmation.setNoText("No");
		confirmation.show();
	}

	boolean uploadingPhoto = false;
	void setDoneEnabled(boolean enabled) {
		ViewUtils.setButtonEnabled(doneButton, enabled);
	}
	/**
	 * Applies its checks in order, and the first failure disables Done and returns false. Callers
	 * here use it for its effect on the button rather than its return value.
	 */
	boolean validateInput() {
		if (titleEditText.getText() == null || titleEditText.getText().length() == 0) {
			setDoneEnabled(false); return false;
		}
		// A start that slips into the past while the form is open fails on the next check, for
		// example a 10:15 start checked at 10:16.
		if (startCalendar.getTimeInMillis() < System.currentTimeMillis()) {
			setDoneEnabled(false); return false;
		}
		// A zero duration makes end equal to start and is rejected here.
		if (endCalendar.getTimeInMillis() <= startCalendar.getTimeInMillis()) {
			setDoneEnabled(false); return false;
		}
		if (uploadingPhoto) {
			setDoneEnabled(false); return false;
		}
		setDoneEnabled(true);
		return true;
	}


	@Override
	public void onClick(View v) {
		// Each picker writes its result into startCalendar or durationMillis, recomputes
		// endCalendar and then revalidates.
		switch (v.getId()) {
			case R.id.c_event_start_time:
				TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.TimeSetListener() {
					@Override
					public void onTimeSet(Calendar cal, int hrOfDay, int minute) {
						String timeOfDay = DateUtils.formatDateTime(CreateEventActivity.this, cal.getTimeInMillis(),
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_CAP_AMPM);
						startTimeView.setText(timeOfDay);
						// Only the hour and minute change; the date and the seconds left over from
						// rounding stay as they were.
						startCalendar.set(Calendar.HOUR_OF_DAY, hrOfDay);
						startCalendar.set(Calendar.MINUTE, minute);
						endCalendar.setTimeInMillis(startCalendar.getTimeInMillis() + durationMillis);
						validateInput();
					}
				});
				Calendar startCal = startCalendar;
				// Seeds the dialog with the current start so the user adjusts it rather than
				// starting from scratch.
				timePickerDialog.setTime(startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE));
				timePickerDialog.show();
				break;

			case R.id.c_event_duration:
				DurationPickerDialog durationPickerDialog = new DurationPickerDialog(this, new DurationPickerDialog.DurationSetListener() {
					@Override
					public void onDurationSet(String period, long durationMs) {
						durationView.setText(period);
						durationMillis = durationMs;
						endCalendar.setTimeInMillis(startCalendar.getTimeInMillis() + durationMillis);
						validateInput();
					}
				});
				durationPickerDialog.setPeriodMillis(durationMillis);
				durationPickerDialog.show();
				break;

			case R.id.c_event_start_day:
				DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.DateSetListener() {
					@Override
					public void onDateSet(Calendar cal, int year, int monthOfYear, int dayOfMonth) {
						String date = DateUtils.formatDateTime(CreateEventActivity.this, cal.getTimeInMillis(),
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_WEEKDAY);
						startDayView.setText(date);
						// Calendar.set(year, month, day) keeps the time of day, and the month is
						// zero-based as Calendar expects.
						startCalendar.set(year, monthOfYear, dayOfMonth);
						endCalendar.setTimeInMillis(startCalendar.getTimeInMillis() + durationMillis);
						validateInput();
					}
				});
				Calendar cal = startCalendar;
				// Opens the date picker on the current start date.
				datePickerDialog.datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
				break;

			case R.id.footer_back_button:
				onBackPressed();
				break;

			case R.id.c_event_edit_photo:
				Context wrapper = new ContextThemeWrapper(this, R.style.MenuStyle);
				final PopupMenu popup = new PopupMenu(wrapper, v);
				popup.inflate(R.menu.menu_event_photo_edit_options);
				final ImageView editPhotoIcon = (ImageView) findViewById(R.id.c_event_edit_photo);
				// The camera icon stays highlighted while the menu is open and turns gray again on
				// dismiss.
				editPhotoIcon.setImageResource(R.drawable.camera_icon_pink);
				popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
					@Override
					public void onDismiss(PopupMenu menu) {
						editPhotoIcon.setImageResource(R.drawable.camera_icon_gray);
					}
				});
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.menu_pick_from_theme:
								Intent intent = new Intent(CreateEventActivity.this, ThemePhotoPickerActivity.class);
								// The theme picker receives the current topic so it can offer that
								// topic's themes.
								intent.putExtra("interestId", interestId);
								startActivityForResult(intent, REQUEST_THEME_PICK);
								break;
							case R.id.menu_choose_photo:
								ImagePicker.startImageCapture(CreateEventActivity.this);
								break;
						}
						// Returning false reports the item as not consumed; the chosen action has
						// already started.
						return false;
					}
				});
				popup.show();
				break;

			case R.id.event_interest_edit_action:
				View backView = findViewById(R.id.activity_create_event_back_drop);
				// The backdrop stays visible until the topic popup reports that it was dismissed.
				backView.setVisibility(View.VISIBLE);
				hideKeyboard();
				CreatePostPopup interestsPopup = new CreatePostPopup() {
					@Override
					public void onPopupDismissed() {
						findViewById(R.id.activity_create_event_back_drop).setVisibility(View.GONE);
					}

					@Override
					public void onPostTypeSelected(String postType, Topic topic) {
						// Choosing the current topic again changes nothing.
						if (TextUtils.equals(topic.id, interestId)) {
							return;
						}
						interestId = topic.id;
						interestLabel.setText(topic.title);
						ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + topic.colorCode));
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							findViewById(R.id.event_interest_edit_action).setBackground(colorDrawable);
						else
							findViewById(R.id.event_interest_edit_action).setBackgroundDrawable(colorDrawable);
						// Only after a theme pick has changed the poster does the new topic's
						// first theme replace posterUrl and themeId.
						if(posterChanged) {
							if(interestId!=null) {
								ApiClient.getMainService().fetchInterestThemes(interestId, new Callback() {
									@Override
									public void success(Object o, Response response) {
										JsonElement apiResponse = (JsonElement) o;
										// An empty theme list leaves the current poster and
										// themeId as they are.
										if (apiResponse.getAsJsonObject().get("themes").getAsJsonArray().size() == 0) {
											return;
										}
										JsonObject jsonObject = apiResponse.getAsJsonObject().get("themes").getAsJsonArray().get(0).getAsJsonObject();
										posterUrl = jsonObject.get("image").getAsString();
										themeId = jsonObject.get("id").getAsString();
										uploadedImageUrl = null;
										findViewById(R.id.theme_poster_container).setVisibility(View.VISIBLE);
										findViewById(R.id.image_gradient).setVisibility(View.VISIBLE);
										ImageLoader.loadImage(CreateEventActivity.this, posterUrl, posterImage, posterLoadCallback);

									}

									@Override
									public void failure(RetrofitError error) {

									}
								});
							}
						}
					}
				};
				interestsPopup.setEditPostId(interestId);
				interestsPopup.show(v, this);
				break;

			case R.id.event_create_done:
				// Builds every request field from the current form state; timestamps come from the
				// calendars through DateTimeUtils.
				String eventTitle = titleEditText.getText().toString();
				String description = descriptionEdit.getText() != null ?
						descriptionEdit.getText().toString() : "";

				String startTime = DateTimeUtils.formatCalendarDateTime(startCalendar);
				String endTime = DateTimeUtils.formatCalendarDateTime(endCalendar);
				// The location text is sent as shown ("Online event" when online). The place is sent as coordinates,
				// which are "0.0" when no place was chosen.
				String locationText = locationEdit.getText().toString();
				String latitude = Double.toString(placeLatitude);
				String longitude = Double.toString(placeLongitude);
				// The button is hidden and disabled while the request runs, so a second tap cannot
				// send it again; the failure paths bring it back.
				progressBar.setVisibility(View.VISIBLE);
				doneButton.setVisibility(View.INVISIBLE);
				setDoneEnabled(false);

				if (!isEditMode) {
					ApiClient.getMainService().createEvent(privacy, eventTitle, description,
							interestId, themeId, startTime, endTime, locationText, latitude, longitude, uploadedImageUrl,
							new Callback() {
								@Override
								public void success(Object apiResponseObject, Response response) {
									JsonElement serverResponse = (JsonElement) apiResponseObject;
									// eventCreated becomes true only here and travels to the
									// detail screen as "keyNewEvent"; in the update path it stays
									// false.
									eventCreated = true;
									if(VisibilityType.invite.equals(privacy))
										FenrozaApp.showToast(CreateEventActivity.this, "Activity created successfully!");
									progressBar.setVisibility(View.GONE);
									Intent intent = new Intent(CreateEventActivity.this, EventDetailActivity.class);
									intent.putExtra("event_id", serverResponse.getAsJsonObject().get("event_id").getAsString());
									if (privacy == "INVITE" && !isEditMode) {
										intent.putExtra("modified", true);
									}

									intent.putExtra("keyNewEvent", eventCreated);
									startActivity(intent);
									finish();
									// Overriding with 0,0 after finish suppresses the transition
									// animation between this screen and the detail screen.
									CreateEventActivity.this.overridePendingTransition(0,0);
								}

								@Override
								public void failure(RetrofitError error) {
									progressBar.setVisibility(View.GONE);
									doneButton.setVisibility(View.VISIBLE);
									setDoneEnabled(true);
								}
							}
					);
				} else {
					ApiClient.getMainService().updateEvent(eventId, privacy, eventTitle, description,
							interestId, themeId, startTime, endTime, locationText, latitude, longitude, uploadedImageUrl,
							new Callback() {
								@Override
								public void success(Object apiResponseObject, Response response) {
									FenrozaApp.showToast(CreateEventActivity.this, "Activity updated successfully!");
									// RESULT_OK tells the screen that opened this editor that the
									// event was updated.
									CreateEventActivity.this.setResult(RESULT_OK);
									progressBar.setVisibility(View.GONE);
									Intent intent = new Intent(CreateEventActivity.this, EventDetailActivity.class);
									intent.putExtra("event_id", eventId);
									if (privacy == "INVITE" && !isEditMode) {
										intent.putExtra("modified", true);
									}

									intent.putExtra("keyNewEvent", eventCreated);
									startActivity(intent);
									finish();
									CreateEventActivity.this.overridePendingTransition(0,0);
								}

								@Override
								public void failure(RetrofitError error) {
									progressBar.setVisibility(View.GONE);
									doneButton.setVisibility(View.VISIBLE);
									setDoneEnabled(true);
								}
							}
					);
				}
				break;

			case R.id.pick_location:
				// The result returns through onActivityResult with requestLocationPick and fills
				// the location text and coordinates.
				Intent intent = new Intent(CreateEventActivity.this, LocationPickerActivity.class);
				startActivityForResult(intent, requestLocationPick);
				break;
		}
	}
}
