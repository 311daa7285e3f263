/*
 * A tappable card showing a place name that flips between a selected and an unselected look, and
 * holds the place id, name and type for its caller. The selection changes only while the card is
 * editable. Each setSelected call logs an analytics event named after the place type.
 */
package com.fenroza.app;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.application.FenrozaApp;
import com.rove.travel.app.R;

public final class LocationSelectorView extends LinearLayout implements View.OnClickListener {

    private Context context;

    private View rootView;
    private View layoutContainer;
    private ImageView selectedIcon;
    private ImageView unselectedIcon;
    private TextView locationText;
    /**
     * Starts false through the constructor's setSelected call.
     */
    private boolean selected;
    private boolean editable = true;
    private String placeId;
    private String placeName;
    /**
     * Forms part of the analytics event name; it is null until setPlaceType runs, so the
     * constructor's call logs "SELECT_null".
     */
    private String placeType;

    public LocationSelectorView(final Context context) {
        super(context);
        this.context = context;
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates the layout into this view, so rootView is this view and a tap anywhere on it
        // toggles the selection.
        rootView = inflater.inflate(R.layout.cardview_add_location, this);
        layoutContainer = rootView.findViewById(R.id.location_layout);
        locationText = (TextView) rootView.findViewById(R.id.location_text);
        selectedIcon = (ImageView) rootView.findViewById(R.id.location_selected);
        unselectedIcon = (ImageView) rootView.findViewById(R.id.location_unselected);
        setSelected(false);
        rootView.setOnClickListener(this);
    }

    @Override
    public void onClick(View arg0) {
        // Flips the state; while the card is not editable, setSelected leaves it unchanged.
        setSelected(!selected);
    }

    public void setVisible(final boolean visible) {
        if (visible) {
            layoutContainer.setVisibility(View.VISIBLE);
        } else {
            layoutContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Sets both the stored name and the label, whereas setPlaceName changes only the stored name.
     */
    public void setLocation(final String locationText) {
        this.placeName = locationText;
        this.locationText.setText(placeName);
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public void setEditable(final boolean editable) {
        this.editable = editable;
        // Only swaps the tick on a card that is already selected; the normal tick returns on the
        // next setSelected(true) while editable.
        if (!this.editable && selected) {
            selectedIcon.setImageResource(R.drawable.selected_location_circle_unchangable);
        }
    }

    public String getPlaceId() {
        return placeId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getPlaceType() {
        return placeType;
    }

    /**
     * Overrides View.setSelected without calling super, so the view's built-in selected state
     * stays untouched and isSelected returns this field instead.
     */
    public void setSelected(boolean selected) {
        if (editable) {
            this.selected = selected;
            if (selected) {
                layoutContainer.setBackgroundResource(R.drawable.invited_people_card_going_bg);
                selectedIcon.setVisibility(VISIBLE);
                selectedIcon.setImageResource(R.drawable.selected_location_circle);
                unselectedIcon.setVisibility(GONE);
                locationText.setTextColor(Color.parseColor("#ffffff"));
            } else {
                layoutContainer.setBackgroundResource(R.drawable.invited_people_card_bg);
                selectedIcon.setVisibility(GONE);
                unselectedIcon.setVisibility(VISIBLE);
                locationText.setTextColor(Color.parseColor("#666666"));
            }
        }
        // Logged even when the card is not editable and nothing changed.
        FenrozaApp.trackEvent("CREATE_POST", "SELECT_" + placeType);
    }

    public void setPlaceType(String placeType) {
        this.placeType = placeType;
    }
}
