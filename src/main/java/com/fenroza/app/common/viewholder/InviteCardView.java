/*
 * Inflates the cardview_invite layout into itself and keeps its header, description and action
 * text views for the setters. A colour scheme tints the header text and fills the action's
 * background. showAsInvite and showAsListEnd only switch the header between VISIBLE and GONE, and
 * leave any text set earlier in place.
 */
package com.fenroza.app.common.viewholder;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rove.travel.app.R;

/**
 * Invite card: a header, a description and one action button, in one of three colours. As a
 * list end it drops the header and keeps only the description and the action.
 */
public final class InviteCardView extends LinearLayout {

    public enum ColorScheme {
        RED("#ff4081"), GRAY("#9e9e9e"), YELLOW("#f5a623");

        final int color;

        /**
         * Each constant's colour string is parsed once, when the enum is loaded.
         */
        ColorScheme(String color) {
            this.color = Color.parseColor(color);
        }
    }

    private final TextView headerText;
    private final TextView descriptionText;
    private final TextView actionText;

    public InviteCardView(Context context) {
        super(context);
        // Inflating with this as the root puts the layout's views inside this LinearLayout, so the
        // lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.cardview_invite, this);
        headerText = (TextView) findViewById(R.id.invite_header);
        descriptionText = (TextView) findViewById(R.id.invite_description);
        actionText = (TextView) findViewById(R.id.invite_action);
    }

    public void setHeaderText(int resId) {
        headerText.setText(resId);
    }

    public void setDescriptionText(int resId) {
        descriptionText.setText(resId);
    }

    public void setActionText(int resId) {
        actionText.setText(resId);
    }

    public void setActionClickListener(View.OnClickListener listener) {
        // The listener is set on the action view alone.
        actionText.setOnClickListener(listener);
    }

    public void setColorScheme(ColorScheme scheme) {
        headerText.setTextColor(scheme.color);
        actionText.setBackgroundColor(scheme.color);
    }

    public void showAsInvite() {
        headerText.setVisibility(View.VISIBLE);
    }

    public void showAsListEnd() {
        headerText.setVisibility(View.GONE);
    }
}
