package com.fenroza.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.datamodel.SuggestionToMeet;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

/**
 * Feed card recommending a liked post: a title, the interest it belongs to and an image. FeedAdapter
 * fills the fields; a tap opens the suggested interest's feed when there is one.
 */
public final class RecommendCardView extends LinearLayout implements View.OnClickListener {
    public JsonObject item;
    public int position;
    public TextView titleView;
    public TextView subtitleView;
    public ImageView imageView;
    public Context context;
    public SuggestionToMeet suggestionToMeet;
    FeedItemListener listener;

    public RecommendCardView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.cardview_recommend_liked_post, this);
        titleView = (TextView) findViewById(R.id.recommend_title);
        subtitleView = (TextView) findViewById(R.id.recommend_subtitle);
        imageView = (ImageView) findViewById(R.id.recommend_image);
        setOnClickListener(this);
    }

    public void setRecommendCardListener(FeedItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onItemClick(this, position);
        }
    }
}
