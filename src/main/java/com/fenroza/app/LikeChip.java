/*
 * Wraps a likes card layout as a chip whose name text and text color can be set from outside.
 * nameView is package-visible so callers such as CommonLikesView can set its text directly.
 */
package com.fenroza.app;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rove.travel.app.R;

public final class LikeChip extends LinearLayout implements View.OnClickListener{
    TextView nameView;
    private View rootView;

    public LikeChip(Context context) {
        super(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.cardview_likes, this);
        nameView = (TextView) rootView.findViewById(R.id.textview_like_name);
    }

    @Override
    public void setBackgroundResource(int resId) {
        rootView.setBackgroundResource(resId);
    }

    public void setTextColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
        // hex without the leading #.
        nameView.setTextColor(Color.parseColor(color));
    }

    @Override
    public void onClick(View v) {

    }
}
