/*
 * Wraps TopicSubSelectionLayout as a topic picker that hands clicks to a TopicSelectionListener
 * instead of handling the selection itself. initViews inflates the layout, sets up the topic and
 * preference lists, and fills topics from OnboardingState.selectedTopics, fetching and caching
 * them first when that is null; preferences come from OnboardingState.featuredTopics. setTopics
 * routes sub-topic clicks to onTopicSelected, and TopicAdapter rows call setSelectedPreference,
 * which forwards to onPreferenceSelected. Both forwarders drop clicks while no listener is set,
 * and setExpanded ignores its argument, so expanded keeps the true set in initViews.
 */
package com.fenroza.app.features.externalShare;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.fenroza.app.UserPreferences;
import com.fenroza.app.custom.widgets.TopicTileImageView;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.features.posts.create.TopicSubSelectionLayout;
import com.rove.travel.app.R;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShareTopicSelection extends TopicSubSelectionLayout {

    /**
     * Null until setOnTopicSelectedListener is called; both forwarding methods check for null
     * before use.
     */
    private TopicSelectionListener topicSelectedListener;

    public ShareTopicSelection(Context context) {
        super(context);
    }

    public ShareTopicSelection(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareTopicSelection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void lockEditing() {
        super.lockEditing();
    }

    @Override
    public final void markAllInterestsShown() {
        super.markAllInterestsShown();
    }

    @Override
    public final void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.topic_sub_selection_layout, this);

        topicRecycler = (RecyclerView) findViewById(R.id.recycler_view);
        topicRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        preferenceRecycler = (RecyclerView) findViewById(R.id.recycler_view_preference_list);
        preferenceRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        preferenceContainer = findViewById(R.id.linearlayout_preference_view);

        this.expanded = true;
        // Topics are fetched only while the static is null; on a passing response they are stored
        // there, shown, and saved as JSON with a synchronous commit. A failure or a failing status
        // leaves the static null, so the next initViews fetches again.
        if (OnboardingState.selectedTopics == null) {
            ApiClient.getMainService().getCreatePostTopics(new Callback() {
                @Override
                public void success(Object o, Response response) {
                    JsonElement res = (JsonElement) o;
                    if (ApiClient.checkStatusPass(res, response)) {
                        OnboardingState.selectedTopics = res.getAsJsonObject().getAsJsonArray("topics");
                        setTopics(OnboardingState.selectedTopics);
                        Gson gson = new Gson();
                        UserPreferences.userInfoFlagsEditor.putString("KEY_CREATE_POST_TOPICS_JSON", gson.toJson(OnboardingState.selectedTopics)).commit();
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        } else {
            setTopics(OnboardingState.selectedTopics);
        }
        // featuredTopics must already be set: setPreferences reads its size with no null check.
        setPreferences(OnboardingState.featuredTopics);
    }

    @Override
    public final void setTopics(JsonArray topics) {
        super.setTopics(topics);
        // Set after super.setTopics returns, so this listener is attached to the adapter present
        // at that point.
        this.topicAdapter.listener = new TopicListAdapter.OnSubTopicClickListener() {
            @Override
            public void onSubTopicClicked(TopicMeetPair topicGroup) {
                if (topicSelectedListener != null) {
                    topicSelectedListener.onTopicSelected(topicGroup);
                }
            }
        };
    }

    public void setOnTopicSelectedListener(TopicSelectionListener listener) {
        this.topicSelectedListener = listener;
    }

    @Override
    public void setTopicSubItem(TopicMeetPair topicGroup) {
        super.setTopicSubItem(topicGroup);
    }

    /**
     * Does not call super: a preference click is only forwarded to the listener, if one is set.
     */
    @Override
    public void setSelectedPreference(SuggestionToMeet preference) {
        if (topicSelectedListener != null) {
            topicSelectedListener.onPreferenceSelected(preference);
        }
    }

    @Override
    public final void showTopicList() {
        super.showTopicList();
    }

    @Override
    public final boolean isPreferenceListVisible() {
        return super.isPreferenceListVisible();
    }

    @Override
    public final void setPreferences(JsonArray prefsArray) {
        ArrayList<SuggestionToMeet> items = new ArrayList<SuggestionToMeet>();
        for (int i = 0; i < prefsArray.size(); i++) {
            // Each element is cast to JsonObject, so a non-object element throws
            // ClassCastException.
            items.add(new SuggestionToMeet((JsonObject) prefsArray.get(i)));
        }
        TopicAdapter preferenceAdapter = new TopicAdapter(items);
        TextView showAllInterests = new TextView(getContext());
        showAllInterests.setText("Show all interests");
        showAllInterests.setTextColor(Color.parseColor("#00b7d8"));
        // Switches back to the full topic list by showing topicRecycler and hiding the preference
        // container.
        showAllInterests.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                topicRecycler.setVisibility(VISIBLE);
                preferenceContainer.setVisibility(GONE);
            }
        });
        // Padding is in raw pixels while the text size is in dp, so the gap around the link
        // changes with screen density.
        showAllInterests.setPadding(32, 24, 16, 12);
        showAllInterests.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        TextView headerView = showAllInterests;
        View spacingView = new View(getContext());
        spacingView.setMinimumHeight(50);
        // Two headers come before the preference rows: the link, then a spacer of at least 50
        // pixels.
        preferenceAdapter.addHeaderView(headerView);
        preferenceAdapter.addHeaderView(spacingView);
        preferenceRecycler.setAdapter(preferenceAdapter);
    }

    @Override
    public final void setExpanded(boolean expanded) {
        // do nothing here
    }

    public interface TopicSelectionListener {
        void onTopicSelected(TopicMeetPair selectedPair);

        void onPreferenceSelected(SuggestionToMeet preference);
    }


    /**
     * Adapter for the preference rows; the header views go through BaseRecyclerAdapter, and
     * getContentItemCount counts the preferences alone.
     */
    final class TopicAdapter extends BaseRecyclerAdapter {

        ArrayList<SuggestionToMeet> meets = new ArrayList<>();

        TopicAdapter(ArrayList<SuggestionToMeet> meets) {
            this.meets = meets;
        }

        final class TopicViewHolder extends RecyclerView.ViewHolder implements OnClickListener {

            TopicTileImageView topicImage;
            TextView titleView;
            View dropDownView;
            private View backgroundView;
            SuggestionToMeet meet;

            public TopicViewHolder(View itemView) {
                super(itemView);

                backgroundView = itemView.findViewById(R.id.image_background);
                topicImage = (TopicTileImageView) itemView.findViewById(R.id.image);
                titleView = (TextView) itemView.findViewById(R.id.title);
                dropDownView = itemView.findViewById(R.id.drop_down);
                // Preference rows have no children, so the drop-down marker is always hidden.
                dropDownView.setVisibility(View.GONE);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Sends whatever preference the most recent bind stored in meet.
                setSelectedPreference(meet);
            }

        }


        @Override
        public int getContentItemCount() {
            return this.meets.size();
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            // The view is inflated with no parent, so it gets explicit params: full width and
            // wrapped height.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_list_item, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new TopicViewHolder(view);
        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            TopicViewHolder viewHolder = (TopicViewHolder) holder;
            SuggestionToMeet meet = this.meets.get(position);
            // Reassigned on every bind because recycled holders are reused for other rows, and the
            // click handler reads this field.
            viewHolder.meet = meet;
            viewHolder.topicImage.loadImage(meet.id, meet.imageUrl);
            viewHolder.titleView.setText(meet.name);
        }
    }
}
