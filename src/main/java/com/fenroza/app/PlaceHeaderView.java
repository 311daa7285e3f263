package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenroza.app.datamodel.Place;
import com.fenroza.app.features.events.EventsListActivty;

/**
 * The picture of a place above its conversation. It stays hidden until the screen has loaded the
 * place's image into it. A tap opens the place's events.
 */
public class PlaceHeaderView extends FrameLayout {
    public Place place;
    public final ImageView image;

    public PlaceHeaderView(Context context) {
        super(context);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setAdjustViewBounds(true);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), EventsListActivty.class).putExtra("KEY_PLACE_ID", place.getId()));
            }
        });
    }
}
