package com.fenroza.app;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenroza.app.datamodel.Place;

/**
 * The picture of a place above its conversation. It stays hidden until the screen has loaded the
 * place's image into it.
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
    }
}
