/*
 * A vertical layout with a TextView showing the current choice above a list of tappable rows, one
 * per activity from the server. The constructor starts the first load. Tapping the choice opens
 * the list, loading it again first if no rows exist yet. Tapping a row sets the choice, folds the
 * list and tells the listener. selectionDisabled blocks both taps but not the public setters.
 */
package com.fenroza.app.features.posts.create;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.fenroza.app.datamodel.Activity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The activities a meetup can be about (/get_all_activities/), one row each; a tap picks one,
 * shows it as the selection and folds the list.
 */
public class ActivitySelectionLayout extends LinearLayout {

    /**
     * onListVisibilityChanged fires on every setListVisible call, including the fold after a row
     * is picked.
     */
    public interface ActivitySelectionListener {
        void onActivitySelected(Activity activity);

        void onListVisibilityChanged(boolean visible);
    }

    private final TextView selectedView;
    private final LinearLayout listView;
    private ActivitySelectionListener listener;
    /**
     * Checked only inside the two click handlers; setListVisible and setActivity still act while
     * it is true.
     */
    private boolean selectionDisabled;

    public ActivitySelectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        selectedView = new TextView(context);
        selectedView.setPadding(24, 16, 24, 16);
        selectedView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectionDisabled) {
                    // No rows means the earlier load failed or returned nothing, so a new request
                    // goes out. The list is shown at once and fills in when the response arrives.
                    if (listView.getChildCount() == 0) {
                        loadActivities();
                    }
                    setListVisible(true);
                }
            }
        });
        addView(selectedView);
        listView = new LinearLayout(context);
        listView.setOrientation(VERTICAL);
        addView(listView);
        // This load starts before any listener can be set. That does no harm, since the listener
        // is only called from taps and setListVisible.
        loadActivities();
    }

    private void loadActivities() {
        ApiClient.getMainService().getAllActivities(new Callback<JsonElement>() {
            @Override
            public void success(JsonElement response, Response r) {
                if (ApiClient.checkStatusPass(response, r)) {
                    setActivities(response.getAsJsonObject().getAsJsonArray("activities"));
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    private void setActivities(JsonArray activities) {
        // Cleared first so a repeated load replaces the rows instead of adding a second copy.
        listView.removeAllViews();
        for (JsonElement element : activities) {
            final Activity activity = new Activity(element.getAsJsonObject());
            TextView row = new TextView(getContext());
            // The row shows activity.id, the same value setActivity puts in the selected view.
            row.setText(activity.id);
            row.setPadding(24, 16, 24, 16);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectionDisabled) {
                        return;
                    }
                    // Order of a pick: selection text, then the fold, which fires
                    // onListVisibilityChanged(false), then onActivitySelected.
                    setActivity(activity);
                    setListVisible(false);
                    if (listener != null) {
                        listener.onActivitySelected(activity);
                    }
                }
            });
            listView.addView(row);
        }
    }

    public void setActivitySelectionListener(ActivitySelectionListener listener) {
        this.listener = listener;
    }

    public void setListVisible(boolean visible) {
        // The listener is told on every call, even when the visibility does not change.
        listView.setVisibility(visible ? VISIBLE : GONE);
        if (listener != null) {
            listener.onListVisibilityChanged(visible);
        }
    }

    public void setSelectionDisabled(boolean disabled) {
        selectionDisabled = disabled;
    }

    /**
     * Changes only the shown text; it neither folds the list nor notifies the listener.
     */
    public void setActivity(Activity activity) {
        selectedView.setText(activity.id);
    }
}
