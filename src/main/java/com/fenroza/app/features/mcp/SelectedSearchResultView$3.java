package com.fenroza.app.features.mcp;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.fenroza.app.common.activity.ImageViewerActivity;

/**
 * A tap on a result's large image opens it full screen, the image sliding over as "image".
 */
public final class SelectedSearchResultView$3 implements View.OnClickListener {
    final SelectedSearchResultView resultView;
    final String imageUrl;
    final ImageView imageView;

    public SelectedSearchResultView$3(SelectedSearchResultView resultView, String imageUrl, ImageView imageView) {
        this.resultView = resultView;
        this.imageUrl = imageUrl;
        this.imageView = imageView;
    }

    @Override
    public void onClick(View v) {
        Context context = resultView.getContext();
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("image_url", imageUrl);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation((Activity) context,
                    imageView, "image").toBundle());
        } else {
            context.startActivity(intent);
        }
    }
}
