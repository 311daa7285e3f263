/*
 * Builds a static header row by inflating its layout directly into this LinearLayout and bolding
 * the header text, keeping the font family the layout gave it. It holds no state and makes no
 * further calls.
 */
package com.fenroza.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rove.travel.app.R;

public final class CommonActivitiesHeader extends LinearLayout {

    public CommonActivitiesHeader(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_common_acitivities_header, this);
        TextView headerText = (TextView) findViewById(R.id.textview_header);
        headerText.setTypeface(headerText.getTypeface(), Typeface.BOLD);
    }
}
