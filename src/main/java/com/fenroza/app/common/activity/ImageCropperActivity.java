/*
 * Decodes the bitmap at the intent's data uri, shows it, and on done writes it, cropped or whole,
 * as a JPEG in the cache directory. The file uri of that JPEG becomes the result. Without ar_fixed
 * the whole bitmap is saved. If the read fails, the activity finishes at once with
 * RESULT_CANCELED, and a failed write ends the same way.
 */
package com.fenroza.app.common.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenroza.app.ParentActivity;
import com.rove.travel.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops the image given as the intent's data. With "ar_fixed" the crop keeps the ratio ar_x:ar_y
 * and is scaled to ar_x by ar_y pixels; it takes the largest centred part of the image. Done
 * returns RESULT_OK with the cropped JPEG's uri as the result's data; back cancels.
 */
public class ImageCropperActivity extends ParentActivity {

    /**
     * Decoded once in onCreate and read by saveCrop. It is non-null whenever the done button can
     * be tapped.
     */
    Bitmap source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_cropper);
        source = readBitmap(getIntent().getData());
        // decodeStream gives null for data it can't decode, and readBitmap gives null for any
        // failure it catches, so both cases end here with a toast.
        if (source == null) {
            Toast.makeText(this, R.string.photo_upload_error_msg, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            // Returning here keeps the listeners from being set up on an activity that is
            // finishing.
            return;
        }
        ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(source);
        findViewById(R.id.crop_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri cropped = saveCrop();
                if (cropped == null) {
                    setResult(RESULT_CANCELED);
                } else {
                    setResult(RESULT_OK, new Intent().setData(cropped));
                }
                finish();
            }
        });
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    Bitmap readBitmap(Uri uri) {
        if (uri == null) {
            return null;
        }
        // Try-with-resources closes the stream even when decoding fails.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException | IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    Uri saveCrop() {
        Intent intent = getIntent();
        Bitmap crop = source;
        if (intent.getBooleanExtra("ar_fixed", false)) {
            int ratioX = intent.getIntExtra("ar_x", 1);
            int ratioY = intent.getIntExtra("ar_y", 1);
            // The largest centred part with the given ratio: 1000x500 at 1:1 keeps x 250..750.
            int width = Math.min(source.getWidth(), source.getHeight() * ratioX / ratioY);
            // Integer division truncates. For example, 400x1000 at 16:9 gives width min(400, 1777)
            // = 400, height min(1000, 225) = 225, and a top edge at (1000 - 225) / 2 = 387.
            int height = Math.min(source.getHeight(), width * ratioY / ratioX);
            crop = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                    (source.getHeight() - height) / 2, width, height);
            // The output size is the ratio numbers themselves, so callers pass the pixel size they
            // want as ar_x and ar_y.
            crop = Bitmap.createScaledBitmap(crop, ratioX, ratioY, true);
        }
        // The timestamp puts each crop in a new file.
        File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG quality is 90 out of 100.
            crop.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return Uri.fromFile(file);
        } catch (IOException e) {
            // A null result makes the done handler finish with RESULT_CANCELED.
            return null;
        }
    }
}
