/*
 * Opens the full-screen image viewer for one image URL when a post card's image is tapped. On API
 * 21 and later the tapped ImageView animates into the viewer as a shared element; below that the
 * viewer starts plainly.
 */
package com.fenroza.app;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.fenroza.app.common.activity.ImageViewerActivity;

public final class ImageViewActivityClickListener implements View.OnClickListener {

    final PostDetailsCardView postCard;
    final String imageUrl;
    final ImageView imageView;

    public ImageViewActivityClickListener(PostDetailsCardView postCard, String imageUrl, ImageView imageView) {
        this.postCard = postCard;
        this.imageUrl = imageUrl;
        this.imageView = imageView;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(postCard.getContext(), ImageViewerActivity.class);
        intent.putExtra("image_url", imageUrl);
        // The card's context must be a LocationHeaderActivity, or this cast throws
        // ClassCastException before anything starts.
        Activity activity = (LocationHeaderActivity) postCard.getContext();

        // The transition name "image" pairs the tapped view with the view that has the same
        // transition name in the started activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptions activityOptions = ActivityOptions
                    .makeSceneTransitionAnimation(activity, imageView, "image");
            activity.startActivity(intent, activityOptions.toBundle());
        } else {
            activity.startActivity(intent);
        }
    }
}
