/*
 * Lets the user add or edit their college, relation, joining and graduation years and department,
 * and saves only what differs from the copy loaded from the server. onCreate wires the views and
 * starts fetchUserCollege, which fills the saved* fields and locks each control that already has a
 * saved value; when opened at app start it also marks seen_college_info. Each listener stores its
 * value in joiningYear, graduationYear, department or relation, or null when it matches the saved
 * value, then calls updateSaveState. That method enables Save once something changed and a college
 * is known. The college is picked on SearchCollegeActivity and read back from preferences in
 * onResume; Save posts the change fields and closes the screen when the status passes.
 */
package com.fenroza.app.features.college;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.NavigationIntents;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.common.activity.UserFeedbackActivity;
import com.fenroza.app.custom.widgets.Switch;
import com.rove.travel.app.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EditCollegeInfoActivity extends LocationHeaderActivity {
    Switch relationSwitch;
    EditText departmentEdit;
    Spinner joiningYearSpinner;
    Spinner graduationYearSpinner;
    /**
     * True when opened with the app_start_flag extra; it picks the Add header, marks onboarding
     * seen and sends the user home after a save.
     */
    boolean startFlag = false;
    float displayDensity;
    /**
     * Switch states for the two relations: checked means STUDENT and unchecked means ALUMNI, so
     * the switch starts on ALUMNI.
     */
    boolean alumniChecked = false;
    boolean studentChecked = true;
    /**
     * College picked during this visit, taken from preferences in onResume; null until a pick
     * arrives.
     */
    String selectedCollegeId = null;
    String savedCollegeId;
    String relation = null;
    /**
     * joiningYear, graduationYear and department hold only edits: each is null when unset or equal
     * to its saved value, so Save sends null for untouched fields.
     */
    String joiningYear = null;
    String graduationYear = null;
    String department = null;
    /**
     * Values loaded by fetchUserCollege; the listeners compare against them to tell a real edit
     * from the loaded state.
     */
    String savedRelation = null;
    String savedCollegeName = null;
    String savedJoinYear = null;
    String savedEndYear = null;
    String savedDepartment = null;
    ScrollView scrollView;
    TextView writeToUsView;
    LinearLayout footer;
    Button saveButton;
    TextView collegeNoteView;
    TextView collegeNameView;
    String collegeStatus = null;
    /**
     * Index 0 is the placeholder and index 1 onward runs from 2022 down to 1950, so a higher
     * position means an earlier year.
     */
    ArrayList<String> yearOptions = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_college);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.get("app_start_flag") != null) {
            this.startFlag = extras.getBoolean("app_start_flag");
        }

        if (this.startFlag) {
            ApiClient.getMainService().fetchCollegeOnboarding(new Callback<JsonElement>() {
                @Override
                public void success(JsonElement model, Response response) {
                    JsonObject body = model.getAsJsonObject();
                    if (ApiClient.checkStatusPass(model, response)) {
                        UserPreferences.editor.putBoolean("seen_college_info", true);
                        UserPreferences.editor.commit();
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
            TextView headerTextView = (TextView) findViewById(R.id.headerTextView);
            headerTextView.setText("Add college info");
        } else {
            TextView headerTextView = (TextView) findViewById(R.id.headerTextView);
            headerTextView.setText("Edit college info");
        }

        this.displayDensity = getResources().getDisplayMetrics().density;
        this.writeToUsView = (TextView) findViewById(R.id.activity_edit_college_write_to_us);
        this.writeToUsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditCollegeInfoActivity.this, UserFeedbackActivity.class);
                startActivity(intent);
            }
        });

        this.collegeNoteView = (TextView) findViewById(R.id.college_name_edit_note);

        this.collegeNameView = (TextView) findViewById(R.id.activity_edit_college_name_edittext);
        this.departmentEdit = (EditText) findViewById(R.id.activity_edit_college_department_edittext);
        this.relationSwitch = (Switch) findViewById(R.id.activity_edit_college_relation_switch);
        this.relationSwitch.setChecked(alumniChecked);
        this.joiningYearSpinner = (Spinner) findViewById(R.id.spinner_joining_year);
        this.graduationYearSpinner = (Spinner) findViewById(R.id.spinner_graduation_year);
        this.scrollView = (ScrollView) findViewById(R.id.scrollView);
        this.footer = (LinearLayout) findViewById(R.id.footer);
        this.saveButton = (Button) findViewById(R.id.activity_edit_college_save);
        // A null transformation shows the label as written instead of in the button style's
        // all-caps.
        this.saveButton.setTransformationMethod(null);
        // Save starts disabled; only updateSaveState turns it on, once there is an edit and a
        // college.
        this.saveButton.setEnabled(false);
        this.saveButton.setSelected(false);

        this.joiningYearSpinner.setEnabled(true);
        this.graduationYearSpinner.setEnabled(true);
        this.relationSwitch.setEnabled(true);
        this.collegeNameView.setEnabled(true);

        // The same two spinners as the fields above, held in final locals so the listeners can
        // read both positions.
        final Spinner gradSpinner = (Spinner) findViewById(R.id.spinner_graduation_year);
        final Spinner joinSpinner = (Spinner) findViewById(R.id.spinner_joining_year);

        // 73 years from 2022 to 1950 inclusive, plus the placeholder, gives 74 entries.
        this.yearOptions.add("------");
        for (Integer i = 2022; i > 1949; i--) {
            this.yearOptions.add(i.toString());
        }

        // Both spinners show the same list but each gets its own adapter.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                R.layout.view_year_spinner_layout, R.id.year, this.yearOptions);
        dataAdapter.setDropDownViewResource(R.layout.view_college_year_spinner_item);
        joinSpinner.setAdapter(dataAdapter);

        ArrayAdapter<String> dataAdapterGrad = new ArrayAdapter<String>(this,
                R.layout.view_year_spinner_layout, R.id.year, this.yearOptions);
        dataAdapterGrad.setDropDownViewResource(R.layout.view_college_year_spinner_item);
        gradSpinner.setAdapter(dataAdapterGrad);

        try {
            // Caps each year dropdown at 200dp through Spinner's private mPopup; when that field
            // is missing or the popup is not a ListPopupWindow, the catch keeps the default
            // height.
            int maxHeight = (int) (200 * this.displayDensity);
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);

            // Get private mPopup member variable and try cast to ListPopupWindow
            android.widget.ListPopupWindow popupWindow = (android.widget.ListPopupWindow)
                    popup.get(joinSpinner);
            popupWindow.setHeight(maxHeight);

            Field popupGrad = Spinner.class.getDeclaredField("mPopup");
            popupGrad.setAccessible(true);

            // Get private mPopup member variable and try cast to ListPopupWindow
            android.widget.ListPopupWindow popupWindowGrad = (android.widget.ListPopupWindow)
                    popupGrad.get(gradSpinner);
            popupWindowGrad.setHeight(maxHeight);
        } catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
            // silently fail...
        }

        this.collegeNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditCollegeInfoActivity.this, SearchCollegeActivity.class);
                // A negative request code makes this a plain start with no result delivered; any
                // pick is read from preferences in onResume.
                startActivityForResult(intent, -1);
            }
        });

        this.joiningYearSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // Position 0 is the placeholder, so choosing it clears the edit.
                        if (pos != 0) {
                            joiningYear = yearOptions.get(pos);
                            if (savedJoinYear != null && joiningYear != null) {
                                // Reselecting the saved year counts as no change; this also covers
                                // the setSelection made by fetchUserCollege, since savedJoinYear
                                // is assigned before it.
                                if (savedJoinYear.equals(joiningYear)) {
                                    joiningYear = null;
                                }
                            }
                        } else {
                            joiningYear = null;
                        }

                        int selectedGradPos = gradSpinner.getSelectedItemPosition();
                        int selectedJoinPos = joinSpinner.getSelectedItemPosition();

                        // Example: joining 2018 is position 5 and graduation 2015 is position 8; 8
                        // > 5 means graduation comes before joining, so the joining pick is reset
                        // to the placeholder. Equal years share a position and pass.
                        if ((selectedJoinPos != 0) && (selectedGradPos != 0)) {
                            if (selectedGradPos > selectedJoinPos) {
                                joiningYear = null;
                                joinSpinner.setSelection(0);
                                Toast.makeText(EditCollegeInfoActivity.this, "Joining year should be lesser than graduation year", Toast.LENGTH_SHORT).show();
                            }
                        }

                        updateSaveState();

                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing.
                    }
                });

        this.graduationYearSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                        if (pos != 0) {
                            graduationYear = yearOptions.get(pos);
                            if (savedEndYear != null && graduationYear != null) {
                                if (savedEndYear.equals(graduationYear)) {
                                    graduationYear = null;
                                }
                            }
                        } else {
                            graduationYear = null;
                        }

                        int selectedGradPos = gradSpinner.getSelectedItemPosition();
                        int selectedJoinPos = joinSpinner.getSelectedItemPosition();

                        // Same ordering check as the joining listener, but here the graduation
                        // pick is the one reset.
                        if ((selectedJoinPos != 0) && (selectedGradPos != 0)) {
                            if (selectedGradPos > selectedJoinPos) {
                                graduationYear = null;
                                gradSpinner.setSelection(0);
                                Toast.makeText(EditCollegeInfoActivity.this, "Graduation year should be greater than joining year", Toast.LENGTH_SHORT).show();
                            }
                        }

                        updateSaveState();
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing.
                    }
                });

        this.departmentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed so spaces around the saved department are not an edit; an empty box
                // gives an empty string, which is not null and so counts as a change unless the
                // saved value is also empty.
                department = departmentEdit.getText().toString().trim();
                if (savedDepartment != null && department != null) {
                    if (savedDepartment.equals(department)) {
                        department = null;
                    }
                }
                updateSaveState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        this.relationSwitch.setEnabled(true);
        this.relationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A checked switch equals studentChecked (true) and gives STUDENT, unchecked gives
                // ALUMNI; relation stays null until the switch is tapped.
                if (relationSwitch.isChecked() == studentChecked) {
                    relation = "STUDENT";
                } else {
                    relation = "ALUMNI";
                }
                updateSaveState();
            }
        });

        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // A newly picked college with the switch never tapped gets ALUMNI, matching the
                // switch's unchecked start.
                if (selectedCollegeId != null && selectedCollegeId.length() > 0 && relation == null) {
                    relation = "ALUMNI";
                }

                ApiClient.getMainService().saveCollegeInfo(selectedCollegeId, relation, joiningYear, graduationYear, department, new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement apiResponse, Response response) {
                        if (ApiClient.checkStatusPass(apiResponse, response)) {
                            Toast.makeText(EditCollegeInfoActivity.this, getString(R.string.college_info_update_success), Toast.LENGTH_SHORT).show();
                            // The relation is stored locally only when a college exists, either
                            // loaded or picked.
                            if ((savedCollegeId != null || selectedCollegeId != null) && relation != null) {
                                UserPreferences.editor.putString("college_relation", relation);
                                UserPreferences.editor.commit();
                            }

                            // At app start the flow goes on to home with app_start_flag passed
                            // along; otherwise the screen just closes. A status that does not pass
                            // leaves the screen open with no message.
                            if (startFlag) {
                                Intent intent = NavigationIntents.getHomeIntent(EditCollegeInfoActivity.this);
                                intent.putExtra("app_start_flag", true);
                                startActivity(intent);
                            }
                            finish();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Toast.makeText(EditCollegeInfoActivity.this, "Could not save college info. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });

        // Scroll to the bottom when the soft keyboard takes up part of the screen
        final View activityRootView = findViewById(R.id.activityRoot);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The root view spans the window while activityRoot shrinks when the
                        // keyboard resizes the layout; at density 2 a gap above 200px counts as
                        // the keyboard being open.
                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                        int contentViewTop = (int) (100 * displayDensity);
                        if (heightDiff > contentViewTop) {
                            // Posted so the scroll runs after the current layout pass.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.fullScroll(View.FOCUS_DOWN);
                                }
                            });
                        }
                    }
                });

        this.setupBackButton();

        // Loads the saved college; each field with a saved value is filled and disabled so only
        // empty ones stay editable. Assigning savedCollegeId here also stops onResume from
        // applying later picks.
        ApiClient.getMainService().fetchUserCollege(new Callback<JsonElement>() {
            @Override
            public void success(JsonElement model, Response response) {
                JsonObject body = model.getAsJsonObject();
                if (ApiClient.checkStatusPass(model, response)) {
                    JsonObject college = body.getAsJsonObject("college");
                    savedCollegeName = college.get("name").getAsString();
                    savedCollegeId = college.get("id").getAsString();
                    college.get("status").getAsString();
                    savedRelation = body.get("college_relation").getAsString();
                    savedEndYear = body.get("end_date").getAsString();
                    savedJoinYear = body.get("join_date").getAsString();
                    savedDepartment = body.get("department").getAsString();

                    // An empty saved name means no college yet, so the name stays tappable and the
                    // first note shows; otherwise the name is locked and the second note shows.
                    if (savedCollegeName.length() > 0) {
                        collegeNameView.setEnabled(false);
                        collegeNameView.setText(savedCollegeName);
                        collegeNoteView.setText(getString(R.string.college_info_note_2));
                    } else {
                        collegeNameView.setEnabled(true);
                        collegeNoteView.setText(getString(R.string.college_info_note));
                    }

                    // A saved STUDENT or ALUMNI sets and locks the switch; any other value leaves
                    // it open.
                    if ("STUDENT".equals(savedRelation)) {
                        relationSwitch.setChecked(studentChecked);
                        relationSwitch.setEnabled(false);
                    } else if ("ALUMNI".equals(savedRelation)) {
                        relationSwitch.setChecked(alumniChecked);
                        relationSwitch.setEnabled(false);
                    } else {
                        relationSwitch.setEnabled(true);
                    }

                    // indexOf gives -1 for a year outside the list, such as an empty string,
                    // leaving the spinner editable; a year found is selected and locked.
                    int endYearIndex = yearOptions.indexOf(savedEndYear);
                    if (endYearIndex < 0) {
                        graduationYearSpinner.setEnabled(true);
                    } else {
                        graduationYearSpinner.setSelection(endYearIndex);
                        graduationYearSpinner.setEnabled(false);
                    }

                    int joinYearIndex = yearOptions.indexOf(savedJoinYear);
                    if (joinYearIndex < 0) {
                        joiningYearSpinner.setEnabled(true);
                    } else {
                        joiningYearSpinner.setSelection(joinYearIndex);
                        joiningYearSpinner.setEnabled(false);
                    }

                    // This fires the department watcher, which finds the text equal to the saved
                    // value and leaves department null.
                    departmentEdit.setText(savedDepartment);
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first; when it was opened with redirectedActivity the home
        // screen is then started as well.
        super.onBackPressed();
        if (getIntent() != null && getIntent().getBooleanExtra("redirectedActivity", false)) {
            Intent intent = NavigationIntents.getHomeIntent(EditCollegeInfoActivity.this);
            startActivity(intent);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs only when no college is saved and a selection is held. It takes the selection held
        // under college_id, college_name and college_status, then clears those keys so each
        // selection is applied once.
        if (this.savedCollegeId == null || this.savedCollegeId.trim().length() == 0) {
            String pickedCollegeId = UserPreferences.getSharedPreferences().getString("college_id", null);
            if (pickedCollegeId == null) {
                return;
            }
            // Setting selectedCollegeId before updateSaveState lets Save enable for the pick
            // alone.
            this.selectedCollegeId = pickedCollegeId;
            String savedCollegeName = UserPreferences.getSharedPreferences().getString("college_name", "");
            this.collegeStatus = UserPreferences.getSharedPreferences().getString("college_status", "");
            // The local savedCollegeName shadows the field, so only the view gets the picked name.
            this.collegeNameView.setText(savedCollegeName);
            updateSaveState();
            UserPreferences.editor.putString("college_id", null);
            UserPreferences.editor.putString("college_name", "");
            UserPreferences.editor.putString("college_status", "");
            UserPreferences.editor.commit();
        }
    }

    @Override
    public void goBack() {
        this.onBackPressed();
    }

    private void updateSaveState() {
        // All edit fields null means nothing changed, so Save is off.
        if (department == null && relation == null && graduationYear == null && joiningYear == null && selectedCollegeId == null) {
            this.saveButton.setEnabled(false);
            this.saveButton.setSelected(false);
        } else {
            int selectedGradPos = this.graduationYearSpinner.getSelectedItemPosition();
            int selectedJoinPos = this.joiningYearSpinner.getSelectedItemPosition();

            // Reversed years (higher graduation position, so an earlier year) show a toast and
            // return, leaving the button as it was.
            if ((selectedJoinPos != 0) && (selectedGradPos != 0)) {
                if (selectedGradPos > selectedJoinPos) {
                    Toast.makeText(EditCollegeInfoActivity.this, "Invalid Years", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // An edit with no college, saved or picked, cannot be saved.
            if (savedCollegeId == null && selectedCollegeId == null) {
                this.saveButton.setEnabled(false);
                this.saveButton.setSelected(false);
                return;
            }

            this.saveButton.setEnabled(true);
            this.saveButton.setSelected(true);
        }
    }
}
