/*
 * A popup view that collects people-discovery filters and hands them to a FilterActionListener. It
 * inflates its layout into itself, fetches "people to meet" suggestions from the API, and keeps
 * each choice in a field updated by its widget's listener: location, gender, online status and age
 * range. Tapping Discover passes the chosen suggestion, location, gender and online flag to
 * onFilter, then logs an analytics event. Tapping the background, pressing the dismiss button or
 * swiping up on the popup calls onDismiss. setFilterActionListener must be called before the user
 * can press Discover or the dismiss button, because those two paths call the listener without a
 * null check.
 */
package com.fenroza.app.features.peoplediscovery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.application.FenrozaApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenroza.app.custom.rangeseekbar.RangeSeekBar;
import com.fenroza.app.custom.widgets.Switch;
import com.fenroza.app.custom.widgets.ThreeSwitch;
import com.fenroza.app.custom.widgets.TopicTileImageView;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.features.account.UserAccountActivity;
import com.kyleduo.switchbutton.SwitchButton;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PeopleFilterPopup extends LinearLayout implements View.OnClickListener, GestureDetector.OnGestureListener {

    private View rootView;
    private Context context;

    /**
     * The adapter reads the suggestions list directly, so every change to that list has to be
     * followed by notifyDataSetChanged.
     */
    SuggestionAdapter suggestionAdapter;
    private ListView suggestionList;
    List<SuggestionToMeet> suggestions;

    public TextView selectedSuggestionText;
    public Switch locationSwitch;
    TextView ageRangeText;
    TextView usersAge;
    public ThreeSwitch genderSwitch;
    public SwitchButton onlineSwitch;
    View listContainer;
    View dismissAction;

    public RangeSeekBar<Integer> ageRangeSeekBar;

    /**
     * Stays null until the suggestions load or the request fails; Discover does nothing while it
     * is null.
     */
    public SuggestionToMeet selectedSuggestion;

    /**
     * Both values come from shared preferences, with defaults of 7 and 25. They must be declared
     * before minAge and maxAge, since field initializers run in textual order.
     */
    private final int ageRadius = UserPreferences.getSharedPreferences().getInt("people_discovery_age", 7);
    private final int defaultAge = UserPreferences.getSharedPreferences().getInt("age", 25);

    /**
     * With the defaults, the range starts at 25 - 7 = 18 to 25 + 7 = 32.
     */
    public int minAge = defaultAge - ageRadius;
    public int maxAge = defaultAge + ageRadius;
    public int searchRadius;

    /**
     * Matches the online switch, which init sets to unchecked.
     */
    private boolean showOnline = false;

    /**
     * Matches the location switch, which init sets to checked, meaning everywhere.
     */
    private String locationFilter = "EVERYWHERE";
    private String genderFilter = "all";

    private FilterActionListener listener;

    public PeopleFilterPopup(Context context) {
        super(context);
        init(context);
    }

    public PeopleFilterPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PeopleFilterPopup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Created before the touch listener below starts feeding it events.
        gestureDetector = new GestureDetector(this);

        // Passing this as the root attaches the inflated views to this LinearLayout, and rootView
        // refers to the popup itself.
        rootView = LayoutInflater.from(context).inflate(R.layout.discover_people_filter_popup, this);

        rootView.findViewById(R.id.popup_background).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });

        // Every touch on the popup body goes to the gesture detector, and returning true means
        // this view consumes the touch.
        findViewById(R.id.popup_view).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (gestureDetector != null)
                    gestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        });

        suggestions = new ArrayList<SuggestionToMeet>();
        getAutoSuggestOptions();

        TextView filter1 = (TextView) rootView.findViewById(R.id.whor_are);
        filter1.setTypeface(filter1.getTypeface(), Typeface.BOLD);

        TextView filter2 = (TextView) rootView.findViewById(R.id.interested_in);
        filter2.setTypeface(filter2.getTypeface(), Typeface.BOLD);

        TextView filter3 = (TextView) rootView.findViewById(R.id.in_age_group);
        filter3.setTypeface(filter3.getTypeface(), Typeface.BOLD);

        TextView filter4 = (TextView) rootView.findViewById(R.id.textview_currently_online);
        filter4.setTypeface(filter3.getTypeface(), Typeface.BOLD);

        selectedSuggestionText = (TextView) rootView.findViewById(R.id.selected_suggestion);
        selectedSuggestionText.setTypeface(selectedSuggestionText.getTypeface(), Typeface.BOLD);

        TextView yearLabel = (TextView) rootView.findViewById(R.id.year_label);
        yearLabel.setTypeface(yearLabel.getTypeface(), Typeface.BOLD);

        usersAge = (TextView) rootView.findViewById(R.id.users_age);
        usersAge.setTypeface(usersAge.getTypeface(), Typeface.BOLD);
        // Shows the stored age, the same value the age range is centred on.
        usersAge.setText(String.valueOf(defaultAge));

        ageRangeText = (TextView) rootView.findViewById(R.id.age_range_text);
        ageRangeText.setTypeface(ageRangeText.getTypeface(), Typeface.BOLD);

        TextView filterLabel = (TextView) rootView.findViewById(R.id.textview_people_from);
        filterLabel.setTypeface(filterLabel.getTypeface(), Typeface.BOLD);

        TextView genderLabel = (TextView) rootView.findViewById(R.id.textview_people_gender);
        genderLabel.setTypeface(filterLabel.getTypeface(), Typeface.BOLD);

        // The first label comes from the field initializers, for example "18-32".
        updateAgeLabel();

        ageRangeSeekBar = (RangeSeekBar) rootView.findViewById(R.id.age_range_seekbar);
        // The slider can only move within defaultAge ± ageRadius, for example 18 to 32. Dragging
        // it narrows minAge and maxAge inside that span.
        ageRangeSeekBar.setRangeValues(defaultAge - ageRadius, defaultAge + ageRadius);
        ageRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(Number minValue, Number maxValue) {
                // The listener values are cast to Integer, matching the RangeSeekBar<Integer>
                // field. With notify-while-dragging on, the label updates during a drag rather
                // than only on release.
                maxAge = ((Integer) maxValue).intValue();
                minAge = ((Integer) minValue).intValue();
                updateAgeLabel();
            }
        });
        ageRangeSeekBar.setNotifyWhileDragging(true);

        searchRadius = 50;

        suggestionList = (ListView) rootView.findViewById(R.id.suggestion_list);
        suggestionAdapter = new SuggestionAdapter();
        suggestionList.setAdapter(suggestionAdapter);

        listContainer = rootView.findViewById(R.id.list_container);
        // All three clicks go through the switch in onClick(View).
        rootView.findViewById(R.id.selected_suggestion_container).setOnClickListener(this);
        rootView.findViewById(R.id.action_discover).setOnClickListener(this);
        rootView.findViewById(R.id.action_preference_setting).setOnClickListener(this);

        dismissAction = rootView.findViewById(R.id.dismis_action);
        dismissAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDismiss();
            }
        });

        locationSwitch = (Switch) rootView.findViewById(R.id.people_location_filter_switch);
        locationSwitch.setChecked(true);
        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked maps to "EVERYWHERE" and unchecked to "NEARBY".
                if (isChecked) {
                    locationFilter = "EVERYWHERE";
                } else {
                    locationFilter = "NEARBY";
                }
            }
        });

        genderSwitch = (ThreeSwitch) rootView.findViewById(R.id.three_switch_gender);
        genderSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // State 0 maps to "all", 1 to "male" and 2 to "female"; any other state leaves the
                // previous value.
                int switchState = genderSwitch.getSwitchState();
                if (switchState == 0) {
                    genderFilter = "all";
                } else if (switchState == 1) {
                    genderFilter = "male";
                } else if (switchState == 2) {
                    genderFilter = "female";
                }
            }
        });


        onlineSwitch = (SwitchButton) rootView.findViewById(R.id.show_online_status_switch);
        onlineSwitch.setBackDrawableRes(R.drawable.switch_track_selector);
        onlineSwitch.setThumbDrawableRes(R.drawable.switch_thumb_people_filter);
        onlineSwitch.setChecked(false);
        onlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showOnline = isChecked;
            }
        });
    }

    public final void updateAgeLabel() {
        ageRangeText.setText(minAge + "-" + maxAge);

    }

    /** An "All" entry is appended last and selected by default. */
    private void addAllEntry() {
        // The id "-1" marks this entry, but the adapter recognises it by its name "All" when
        // choosing the built-in image.
        SuggestionToMeet sm = new SuggestionToMeet();
        sm.name = "All";
        sm.id = "-1";
        suggestions.add(sm);
        selectedSuggestion = sm;
        selectedSuggestionText.setText(selectedSuggestion.name);
        listContainer.setVisibility(View.INVISIBLE);
        suggestionAdapter.notifyDataSetChanged();
    }

    /**
     * Appends the server suggestions, then an "All" entry with id "-1". That entry is selected,
     * and the list is hidden. When the response is empty or fails its status check, nothing is
     * added and selectedSuggestion keeps its old value, which is null on the first load. When the
     * request fails outright, only the "All" entry is added and selected.
     */
    private void getAutoSuggestOptions() {
        ApiClient.getMainService().getPeopleToMeetOptions(new Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonElement apiResponse = (JsonElement) o;
                JsonObject data = apiResponse.getAsJsonObject();
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    // Each element is cast to JsonObject and built into a SuggestionToMeet; server
                    // entries come before the "All" entry.
                    JsonArray suggestion_list = data.getAsJsonArray("people_to_meet");

                    if (suggestion_list.size() > 0) {
                        for (int i = 0; i < suggestion_list.size(); i++) {
                            JsonObject sObj = (JsonObject) suggestion_list.get(i);
                            SuggestionToMeet sm = new SuggestionToMeet(sObj);
                            suggestions.add(sm);
                        }
                        addAllEntry();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // fall back to the "All" entry so the filter can still be used
                addAllEntry();
            }

        });
    }

    public final void reloadSuggestions() {
        // Clearing first, and notifying the adapter, empties the list until the new response
        // arrives; selectedSuggestion keeps its old object meanwhile.
        suggestions.clear();
        suggestionAdapter.notifyDataSetChanged();
        getAutoSuggestOptions();
    }

    public void setFilterActionListener(FilterActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_discover:
                // The analytics event is logged only after onFilter returns. It records the
                // suggestion name, gender and location filter.
                if (selectedSuggestion != null) {
                    listener.onFilter(selectedSuggestion, locationFilter, genderFilter, showOnline);

                    HashMap props = new HashMap<>();
                    props.put("preference", selectedSuggestion.name);
                    props.put("gender", genderFilter);
                    props.put("distance", locationFilter);
                    FenrozaApp.trackEvent("People_Filter", props);
                }
                break;
            case R.id.selected_suggestion_container:
                // Toggles the dropdown, but it can only be closed once a suggestion is selected,
                // so it stays open while none is chosen.
                if (listContainer.getVisibility() != View.VISIBLE) {
                    listContainer.setVisibility(View.VISIBLE);
                } else if (selectedSuggestion != null) {
                    listContainer.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.action_preference_setting:
                Intent intent = new Intent(getContext(), UserAccountActivity.class);
                // Opens the account screen on the tab with index 1.
                intent.putExtra("SHOW_TAB", 1);
                context.startActivity(intent);

                break;
            case R.id.dismis_action:
                listener.onDismiss();
                break;
        }
    }

    final class SuggestionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return suggestions.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SuggestionItemView view;
            // A recycled row is always a SuggestionItemView, because this adapter creates no other
            // kind.
            if (convertView != null) {
                view = (SuggestionItemView) convertView;
            } else {
                view = new SuggestionItemView(context);
            }

            view.suggestion = suggestions.get(position);

            if ("All".equals(view.suggestion.name)) {
                view.image.setImageResource(R.drawable.all);
            } else {
                // Server suggestions load their image by id and URL; only an entry named "All"
                // uses the bundled drawable.
                view.image.loadImage(view.suggestion.id, view.suggestion.imageUrl);
            }
            view.title.setText(view.suggestion.name);

            return view;
        }

    }

    /**
     * Each row listens to its own clicks and, when tapped, selects the suggestion it was last
     * bound to.
     */
    final class SuggestionItemView extends LinearLayout implements OnClickListener {

        TopicTileImageView image;
        TextView title;

        SuggestionToMeet suggestion;

        public SuggestionItemView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.people_filter_suggestion_item, this);
            title = (TextView) findViewById(R.id.title);
            image = (TopicTileImageView) findViewById(R.id.image);
            setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            selectedSuggestion = suggestion;
            selectedSuggestionText.setText(selectedSuggestion.name);
            // Choosing a row also closes the dropdown, just as the initial "All" selection does.
            listContainer.setVisibility(View.INVISIBLE);
        }
    }

    public final void setDismissVisible(boolean visible) {
        // GONE, not INVISIBLE, so a hidden dismiss button takes no space in the layout.
        if (dismissAction != null) {
            if (visible) {
                dismissAction.setVisibility(View.VISIBLE);
            } else {
                dismissAction.setVisibility(View.GONE);
            }
        }
    }

    private GestureDetector gestureDetector;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // an upward swipe closes the popup
        if (e1.getY() > e2.getY() && listener != null) {
            listener.onDismiss();
        }

        // The fling is always reported as handled, whether or not it was an upward swipe.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Returning false does not block fling detection here, because the touch listener passes
        // every event to the detector whatever these methods return.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }


    /**
     * onFilter receives the location as "EVERYWHERE" or "NEARBY" and the gender as "all", "male"
     * or "female".
     */
    public interface FilterActionListener {
        public void onFilter(SuggestionToMeet suggestion, String location, String gender, boolean showOnline);

        public void onDismiss();
    }
}
