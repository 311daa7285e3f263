/*
 * Click handler that opens ImageViewerActivity with the given image URL under the "image_url"
 * extra. On Lollipop and later it animates the given thumbnail into the viewer as a shared element
 * named "image". On older versions it starts the viewer with no transition.
 */
package com.fenroza.app.features.mcp;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.fenroza.app.common.activity.ImageViewerActivity;

public final class ImageClickListener implements View.OnClickListener {
    final SelectedSearchResultView selectedSearchResultView;
    final String thumbNail;
    final ImageView thumbnailView;
    
    public ImageClickListener(SelectedSearchResultView selectedSearchResultView, String thumbNail, ImageView thumbnailView) {
        this.selectedSearchResultView = selectedSearchResultView;
        this.thumbNail = thumbNail;
        this.thumbnailView = thumbnailView;
    }
    
    @Override
    public void onClick(View v) {
        // The card's context is cast to Activity for the transition, so the card must live in an
        // Activity.
        Context context = selectedSearchResultView.getContext();
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("image_url", thumbNail);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptions activityOptions = ActivityOptions.makeSceneTransitionAnimation((Activity) context,
                    thumbnailView, "image");
            // start the new activity
            context.startActivity(intent, activityOptions.toBundle());
        } else {
            // start the new activity
            context.startActivity(intent);
        }
        
    }
}
