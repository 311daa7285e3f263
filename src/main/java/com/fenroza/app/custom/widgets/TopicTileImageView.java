package com.fenroza.app.custom.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Topic tile picture: the copy that StoreTabImagesService saved under the topic's id when there
 * is one, else the image at the url.
 */
public class TopicTileImageView extends ImageView {

    public TopicTileImageView(Context context) {
        super(context);
    }

    public TopicTileImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadImage(String topicId, String imageUrl) {
        File saved = new File(getContext().getDir("tabImageDir", Context.MODE_PRIVATE), topicId + ".jpg");
        if (saved.exists()) {
            Picasso.with(getContext()).load(saved).fit().centerCrop().into(this);
        } else if (imageUrl != null && !imageUrl.isEmpty()) {
            Picasso.with(getContext()).load(imageUrl).fit().centerCrop().into(this);
        }
    }
}
