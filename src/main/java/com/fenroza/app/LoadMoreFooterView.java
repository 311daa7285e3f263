/*
 * Footer row that inflates the load-more layout into itself. setLoadMoreText changes its label,
 * and setLoadMoreIcon puts one image resource into both the left and the right icon views.
 * ChatRequestLoadCallback gives it the click listener that loads the next page.
 */
package com.fenroza.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rove.travel.app.R;

public final class LoadMoreFooterView extends LinearLayout {
    public LoadMoreFooterView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_footer_load_more, this);
    }

    public final void setLoadMoreText(String text) {
        ((TextView) findViewById(R.id.textview_load_more)).setText(text);
    }

    public final void setLoadMoreIcon(int resId) {
        ((ImageView) findViewById(R.id.imageview_load_more_icon_left)).setImageResource(resId);
        ((ImageView) findViewById(R.id.imageview_load_more_icon_right)).setImageResource(resId);
    }
}
