/*
 * Builds an Intent that carries the image URL under "image_url" and starts ImageViewerActivity
 * from the activity hosting the post card, animating the tapped ImageView as the shared element
 * "image" where the platform allows it.
 */
package com.fenroza.app;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.fenroza.app.common.activity.ImageViewerActivity;

/**
 * Listens click on image view and open image view activity
 */
public final class ImageViewClickListener implements View.OnClickListener {

    final PostDetailsCardView postCard;
    final String imageUrl;
    final ImageView imageView;

    public ImageViewClickListener(PostDetailsCardView postCard, String imageUrl, ImageView imageView) {
        this.postCard = postCard;
        this.imageUrl = imageUrl;
        this.imageView = imageView;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(postCard.getContext(), ImageViewerActivity.class);
        intent.putExtra("image_url", imageUrl);
        // This cast throws ClassCastException unless the card is hosted by a
        // LocationHeaderActivity.
        LocationHeaderActivity activity = (LocationHeaderActivity) postCard.getContext();

        // makeSceneTransitionAnimation exists only from API 21, so older devices fall back to a
        // plain start with no animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptions activityOptions = ActivityOptions
                    .makeSceneTransitionAnimation(activity, imageView, "image");
            activity.startActivity(intent, activityOptions.toBundle());
        } else {
            activity.startActivity(intent);
        }
    }
}
