/*
 * Fetches what the current user shares with the user in userId and shows it as a card of up to
 * three rows: hometown, workplace and college. The constructor inflates the layout, hides all
 * three rows and starts the request at once. The success callback shows only the rows whose key is
 * present in the response and fills them with HTML-styled text. If none of the keys is present,
 * the whole card is hidden. An optional listener is told when any successful response arrives.
 */
package com.fenroza.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Card showing what the current user has in common with another user:
 * hometown, workplace and college.
 */

public final class CommonThingsView extends LinearLayout {
    /**
     * Sent as the only argument of the request; it is read when getCommonThings runs, so changing
     * it has no effect until that method is called again.
     */
    String userId;
    private View rootView;
    LinearLayout hometownLayout, workplaceLayout, collegeLayout;
    TextView hometownText, workplaceText, collegeText;
    /**
     * Read inside the success callback, not when the request starts, so a listener set after
     * construction is still called if it is in place before the response arrives.
     */
    private UserProfileInterestFragment.OnDataLoadedListener dataLoadListener;

    public CommonThingsView(final Context context, String userId) {
        super(context);
        this.userId = userId;

        final LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated views to this layout, so the findViewById
        // calls below search within them.
        inflater.inflate(R.layout.things_in_common_view, this);

        rootView = findViewById(R.id.root_view);

        TextView title = (TextView) findViewById(R.id.card_header_text);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);

        hometownLayout = (LinearLayout) findViewById(R.id.ll_common_things_hometown);
        hometownText = (TextView) findViewById(R.id.tv_common_things_hometown);

        workplaceLayout = (LinearLayout) findViewById(R.id.ll_common_things_workplace);
        workplaceText = (TextView) findViewById(R.id.tv_common_things_workplace);

        collegeLayout = (LinearLayout) findViewById(R.id.ll_common_things_college);
        collegeText = (TextView) findViewById(R.id.tv_common_things_college);

        // Rows start hidden so that only rows backed by data in the response are ever shown.
        collegeLayout.setVisibility(GONE);
        workplaceLayout.setVisibility(GONE);
        hometownLayout.setVisibility(GONE);

        getCommonThings();
    }

    public void getCommonThings() {
        ApiClient.getMainService().getThingsInCommon(userId, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                // Runs before the status check, so the listener fires even when the response is
                // then treated as not passing and nothing is shown.
                if (dataLoadListener != null) {
                    dataLoadListener.onDataLoaded();
                }

                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonObject rootObject = apiResponse.getAsJsonObject();

                    JsonObject hometownObj = null;
                    JsonObject workplaceObj = null;
                    JsonObject collegeObj = null;

                    // Each row's text stays empty unless its branch below fills it; rows left
                    // empty are also left hidden.
                    String hometown = "", workplace = "", college = "", hometownName = "", workplaceName = "", collegeName = "";

                    // A present key must hold an object with a string "name"; otherwise the Gson
                    // getters here throw inside the callback.
                    if (rootObject.has("hometown")) {
                        hometownObj = rootObject.getAsJsonObject("hometown");
                        hometownName = hometownObj.get("name").getAsString();
                    }
                    if (rootObject.has("workplace")) {
                        workplaceObj = rootObject.getAsJsonObject("workplace");
                        workplaceName = workplaceObj.get("name").getAsString();
                    }
                    if (rootObject.has("college")) {
                        collegeObj = rootObject.getAsJsonObject("college");
                        collegeName = collegeObj.get("name").getAsString();
                    }

                    // The card is hidden only when all three keys are absent; any single key is
                    // enough to show it.
                    if (hometownObj == null && workplaceObj == null && collegeObj == null) {
                        rootView.setVisibility(GONE);
                    } else {
                        rootView.setVisibility(VISIBLE);
                        // The first visible row starts with "You both" and later rows with "Also".
                        // For example, workplace and college give "You both work at X" and "Also
                        // studied at Y". In the three-key case the college row reads "Studied at".
                        if (hometownObj != null && workplaceObj != null && collegeObj != null) {
                            collegeLayout.setVisibility(VISIBLE);
                            workplaceLayout.setVisibility(VISIBLE);
                            hometownLayout.setVisibility(VISIBLE);

                            hometown = "You both are from <b><font color=\"#4a434e\" size=\"14\">" + hometownName + "</font></b>";
                            workplace = "Also work at <b><font color=\"#4a434e\" size=\"14\">" + workplaceName + "</font></b>";
                            college = "Studied at <b><font color=\"#4a434e\" size=\"14\">" + collegeName + "</font></b>";
                        } else if (hometownObj != null && workplaceObj != null) {
                            workplaceLayout.setVisibility(VISIBLE);
                            hometownLayout.setVisibility(VISIBLE);

                            hometown = "You both are from <b><font color=\"#4a434e\" size=\"14\">" + hometownName + "</font></b>";
                            workplace = "Also work at <b><font color=\"#4a434e\" size=\"14\">" + workplaceName + "</font></b>";
                        } else if (hometownObj != null && collegeObj != null) {
                            hometownLayout.setVisibility(VISIBLE);
                            collegeLayout.setVisibility(VISIBLE);

                            hometown = "You both are from <b><font color=\"#4a434e\" size=\"14\">" + hometownName + "</font></b>";
                            college = "Also studied at <b><font color=\"#4a434e\" size=\"14\">" + collegeName + "</font></b>";
                        } else if (workplaceObj != null && collegeObj != null) {
                            workplaceLayout.setVisibility(VISIBLE);
                            collegeLayout.setVisibility(VISIBLE);

                            workplace = "You both work at <b><font color=\"#4a434e\" size=\"14\">" + workplaceName + "</font></b>";
                            college = "Also studied at <b><font color=\"#4a434e\" size=\"14\">" + collegeName + "</font></b>";
                        } else if (hometownObj != null) {
                            hometownLayout.setVisibility(VISIBLE);

                            hometown = "You both are from <b><font color=\"#4a434e\" size=\"14\">" + hometownName + "</font></b>";
                        } else if (workplaceObj != null) {
                            workplaceLayout.setVisibility(VISIBLE);
                            workplace = "You both work at <b><font color=\"#4a434e\" size=\"14\">" + workplaceName + "</font></b>";
                        } else if (collegeObj != null) {
                            collegeLayout.setVisibility(VISIBLE);
                            college = "You both studied at <b><font color=\"#4a434e\" size=\"14\">" + collegeName + "</font></b>";
                        }

                        // All three views are set on every passing response, so hidden rows
                        // receive empty text. The names are placed into markup unescaped.
                        hometownText.setText(TextFormatter.fromHtml(hometown));
                        workplaceText.setText(TextFormatter.fromHtml(workplace));
                        collegeText.setText(TextFormatter.fromHtml(college));

                    }
                }
            }

            // On failure nothing changes: the rows stay hidden, the card keeps its current
            // visibility and the listener is not called.
            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Only one listener is held; a later call replaces the earlier one, and passing null turns
     * notification off.
     */
    public void setDataLoadListener(UserProfileInterestFragment.OnDataLoadedListener dataLoadListener) {
        this.dataLoadListener = dataLoadListener;
    }
}
