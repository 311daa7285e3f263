package com.fenroza.app.common.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.fenroza.app.ImageLoader;
import com.rove.travel.app.R;

/**
 * Shows the image named by the "image_url" extra full screen; a tap closes it. The image view is
 * named "image" so callers' shared-element transitions land on it.
 */
public class ImageViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        ImageView imageView = (ImageView) findViewById(R.id.image_viewer_image);
        ImageLoader.loadImage(this, getIntent().getStringExtra("image_url"), imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
