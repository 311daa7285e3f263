/*
 * Lets the user pick either a sub-topic from a topic list or a "people to meet" preference, and
 * shows the pick in a header row above a list that can be collapsed. On creation it inflates its
 * layout and fills the topic and preference lists, either from arrays cached in OnboardingState or
 * from API calls whose results are stored in OnboardingState and as JSON in UserPreferences.
 * Clicks in either list go through showSelectedSubItem or setSelectedPreference. Both set the
 * header title, mark hasSelection and notify the OnTopicSelectedListener. setExpanded keeps the
 * expanded flag, the drop-down anchor and the list container in step. The editLocked and
 * allInterestsShown flags decide what a click on the header does, and showPreferences and
 * showTopicList swap which list is visible inside the container.
 */
package com.fenroza.app.features.posts.create;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.BaseRecyclerAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.Gson;
import com.fenroza.app.OnboardingState;
import com.fenroza.app.TopicListAdapter;
import com.fenroza.app.TopicMeetPair;
import com.fenroza.app.TopicSuggestionItem;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.widgets.TopicTileImageView;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TopicSubSelectionLayout extends FrameLayout {

    /**
     * Each constructor ends in initViews, so the inflated views and both lists are set up however
     * the view is created, including from XML.
     */
    public TopicSubSelectionLayout(Context context) {
        super(context);
        initViews(context);
    }

    public TopicSubSelectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public TopicSubSelectionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Callbacks to the host for a sub-topic pick, a preference pick and each change of the list's
     * expanded state.
     */
    public interface OnTopicSelectedListener {
        void onSubItemSelected(TopicMeetPair topicMeetPair);

        void onPreferenceSelected(SuggestionToMeet suggestionToMeet);

        void onExpandedChanged(boolean expanded);
    }

    /**
     * Header row that shows the current pick; clicking it collapses or expands the list once a
     * pick exists.
     */
    View selectedTopicContainer;
    /**
     * Holds both lists and is the only view whose visibility setExpanded changes.
     */
    View topicListContainer;

    public RecyclerView topicRecycler;
    public TopicListAdapter topicAdapter;
    public RecyclerView preferenceRecycler;
    public View preferenceContainer;
    /**
     * Once lockEditing sets this, header clicks show a toast instead of toggling, and setExpanded
     * keeps the drop-down anchor hidden.
     */
    boolean editLocked;
    /**
     * Once set, header clicks are ignored, and clicking the already selected sub-topic is reported
     * again instead of only collapsing the list.
     */
    boolean allInterestsShown;

    /**
     * Starts true in initViews and is kept in step with topicListContainer's visibility by
     * setExpanded.
     */
    public boolean expanded;

    private OnTopicSelectedListener listener;
    private TopicMeetPair selectedSubItem;
    /**
     * Stays false until the first pick through either list or setTopicSubItem; until then header
     * clicks do nothing.
     */
    public boolean hasSelection = false;

    /**
     * Hides the anchor but leaves the list expanded or collapsed as it is.
     */
    public void lockEditing() {
        editLocked = true;
        findViewById(R.id.drop_down_anchor).setVisibility(View.GONE);
    }

    public void markAllInterestsShown() {
        findViewById(R.id.drop_down_anchor).setVisibility(View.GONE);
        allInterestsShown = true;
    }

    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.topic_sub_selection_layout, this);

        topicRecycler = (RecyclerView) findViewById(R.id.recycler_view);
        topicRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        preferenceRecycler = (RecyclerView) findViewById(R.id.recycler_view_preference_list);
        preferenceRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        preferenceContainer = findViewById(R.id.linearlayout_preference_view);

        // The list starts open so the user can pick something, since the header cannot collapse it
        // before hasSelection is true.
        expanded = true;

        TextView titleText = (TextView) findViewById(R.id.ppl_who_love);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);

        selectedTopicContainer = findViewById(R.id.selected_topic_container);
        topicListContainer = findViewById(R.id.topic_list_container);
        selectedTopicContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // allInterestsShown is tested first, so in that state even a locked header shows
                // no toast.
                if (!allInterestsShown && hasSelection) {
                    if (editLocked) {
                        FenrozaApp.showToastResource(getContext(), R.string.cant_edit);
                    } else {
                        setExpanded(!expanded);
                    }
                }
            }
        });

        // Topics are fetched only when no layout has stored them in OnboardingState yet; later
        // layouts reuse the cached array directly.
        if (OnboardingState.selectedTopics == null) {
            ApiClient.getMainService().fetchTopics(new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                        JsonArray jsonArray = apiResponse.getAsJsonObject().getAsJsonArray("topics");
                        OnboardingState.selectedTopics = jsonArray;
                        // This runs when the response arrives, after the constructor has returned,
                        // so the host may already have set its listener by then.
                        setTopics(jsonArray);

                        Gson serializer = new Gson();
                        UserPreferences.editor.putString("KEY_CREATE_POST_TOPICS_JSON", serializer.toJson(OnboardingState.selectedTopics)).commit();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        } else {
            setTopics(OnboardingState.selectedTopics);
        }
        // Unlike topics, preferences are fetched again when the cached array is empty as well as
        // when it is null.
        if (OnboardingState.pendingTopics == null || OnboardingState.pendingTopics.size() == 0) {
            ApiClient.getMainService().getPeopleToMeetOptions(new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                        JsonArray jsonArray = apiResponse.getAsJsonObject().getAsJsonArray("people_to_meet");
                        OnboardingState.pendingTopics = jsonArray;
                        setPreferences(jsonArray);

                        Gson serializer = new Gson();
                        UserPreferences.editor.putString("KEY_MY_PREF_LIST_JSON", serializer.toJson(OnboardingState.pendingTopics)).commit();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        } else {
            setPreferences(OnboardingState.pendingTopics);
        }
    }

    /**
     * Each call builds a new adapter from the array and replaces the previous one. It adds two
     * footers below the suggestions: a "Show all interests" link that swaps to the topic list, and
     * a blank spacer.
     */
    public void setPreferences(JsonArray jsonArray) {
        ArrayList<SuggestionToMeet> array = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); ++i) {
            array.add(new SuggestionToMeet((JsonObject) jsonArray.get(i)));
        }

        PreferenceAdapter adapter = new PreferenceAdapter(array);

        TextView allInterests = new TextView(getContext());
        allInterests.setText("Show all interests");
        allInterests.setTextColor(Color.parseColor("#00b7d8"));
        allInterests.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrozaApp.trackEvent("Reco_Show_All_Interests");
                topicRecycler.setVisibility(View.VISIBLE);
                preferenceContainer.setVisibility(View.GONE);
            }
        });
        // Padding is given in raw pixels while the text size is in dip, so the padding shrinks
        // relative to the text on denser screens.
        allInterests.setPadding(32, 24, 16, 20);
        allInterests.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

        View spacer = new View(getContext());
        // Minimum height is in pixels, which leaves room below the last row.
        spacer.setMinimumHeight(200);

        adapter.addFooterView(allInterests);
        adapter.addFooterView(spacer);

        preferenceRecycler.setAdapter(adapter);
    }

    /**
     * Each call replaces topicAdapter. A sub-topic click always collapses the list. It then
     * reports the pair only when nothing was picked yet, when it differs from the last pick, or
     * when allInterestsShown is set. For example, clicking the current pick again with
     * allInterestsShown false only collapses the list.
     */
    public void setTopics(JsonArray jsonArray) {

        List<TopicSuggestionItem> array = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); ++i) {
            array.add(new TopicSuggestionItem((JsonObject) jsonArray.get(i)));
        }

        topicAdapter = new TopicListAdapter(array);
        topicAdapter.listener = new TopicListAdapter.OnSubTopicClickListener() {
            @Override
            public void onSubTopicClicked(TopicMeetPair topicMeetPair) {
                setExpanded(false);
                if (selectedSubItem == null || !selectedSubItem.equals(topicMeetPair)) {
                    showSelectedSubItem(topicMeetPair);
                } else if (allInterestsShown) {
                    showSelectedSubItem(topicMeetPair);
                }
            }
        };
        topicRecycler.setAdapter(topicAdapter);
    }

    public void setOnTopicSelectedListener(OnTopicSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Lets the host preselect a pair; this also calls onSubItemSelected but leaves the list's
     * expanded state unchanged.
     */
    public void setTopicSubItem(TopicMeetPair topicMeetPair) {
        showSelectedSubItem(topicMeetPair);
    }

    private void showSelectedSubItem(TopicMeetPair topicMeetPair) {
        TextView selectedTitle = (TextView) findViewById(R.id.selected_item_title);
        selectedTitle.setTypeface(selectedTitle.getTypeface(), Typeface.BOLD);

        // For the suggestion whose id is TopicSuggestionItem.ALL_ID, the header shows the topic's
        // title instead of the suggestion's name.
        if(TopicSuggestionItem.ALL_ID.equals(topicMeetPair.suggestion.id)) {
            selectedTitle.setText(topicMeetPair.topic.title);
        } else {
            selectedTitle.setText(topicMeetPair.suggestion.name);
        }
        selectedSubItem = topicMeetPair;
        hasSelection = true;
        if (listener != null) {
            listener.onSubItemSelected(topicMeetPair);
        }
    }

    /**
     * The listener hears of the change before the views update. The anchor shows only when
     * collapsed and not locked: false with editLocked false gives VISIBLE, true gives GONE.
     */
    public void setExpanded(boolean expanded) {
        if (listener != null) {
            listener.onExpandedChanged(expanded);
        }
        findViewById(R.id.drop_down_anchor).setVisibility(!editLocked && !expanded ? View.VISIBLE : View.GONE);
        this.expanded = expanded;
        topicListContainer.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    /**
     * Collapses the list before notifying the listener. selectedSubItem is left unchanged, so a
     * later sub-topic click is compared with the last sub-topic pick, not with this preference.
     */
    public void setSelectedPreference(SuggestionToMeet meet) {
        TextView selectedTitle = (TextView) findViewById(R.id.selected_item_title);
        selectedTitle.setTypeface(selectedTitle.getTypeface(), Typeface.BOLD);

        selectedTitle.setText(meet.name);

        setExpanded(false);
        hasSelection = true;
        if (listener != null) {
            listener.onPreferenceSelected(meet);
        }
    }

    /**
     * Only topicRecycler and preferenceContainer change here, so this has a visible effect only
     * while topicListContainer is expanded.
     */
    public void showPreferences() {
        topicRecycler.setVisibility(GONE);
        preferenceContainer.setVisibility(VISIBLE);
    }

    /**
     * Reads the visibility set by showPreferences, showTopicList or the "Show all interests"
     * footer.
     */
    public boolean isPreferenceViewShown() {
        return preferenceContainer.getVisibility() == VISIBLE;
    }

    public boolean isPreferenceListVisible() {
        return isPreferenceViewShown();
    }

    public void showTopicList() {
        preferenceContainer.setVisibility(GONE);
        topicRecycler.setVisibility(VISIBLE);
    }

    /**
     * Rows for the "people to meet" suggestions. getContentItemCount reports only the suggestions,
     * leaving the footers added in setPreferences to the base adapter.
     */
    final class PreferenceAdapter extends BaseRecyclerAdapter {

        ArrayList<SuggestionToMeet> items = new ArrayList<SuggestionToMeet>();

        PreferenceAdapter(ArrayList<SuggestionToMeet> items) {
            this.items = items;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated with no parent, so full-width, wrap-height params are set here
            // by hand.
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_list_item, null);
            row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new PreferenceViewHolder(row);
        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int i) {
            PreferenceViewHolder viewHolder = (PreferenceViewHolder) holder;
            SuggestionToMeet meet = items.get(i);
            // Holders are reused, so the bound suggestion is stored on each bind and the click
            // reports whatever row is shown now.
            viewHolder.meet = meet;
            viewHolder.tileImage.loadImage(meet.id, meet.imageUrl);
            viewHolder.titleView.setText(meet.name);
        }

        @Override
        public int getContentItemCount() {
            return items.size();
        }

        final class PreferenceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TopicTileImageView tileImage;
            TextView titleView;
            View dropDown;
            private View imageBackground;
            SuggestionToMeet meet;

            public PreferenceViewHolder(View itemView) {
                super(itemView);

                imageBackground = itemView.findViewById(R.id.image_background);
                tileImage = (TopicTileImageView) itemView.findViewById(R.id.image);
                titleView = (TextView) itemView.findViewById(R.id.title);
                dropDown = itemView.findViewById(R.id.drop_down);

                // The row layout is shared with the topic list; preference rows do not expand, so
                // their drop-down arrow is hidden.
                dropDown.setVisibility(View.GONE);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Goes through the outer setSelectedPreference, which updates the header,
                // collapses the list and notifies the listener.
                setSelectedPreference(meet);
            }
        }
    }
}
