package com.fenroza.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picking an image from the gallery and turning it into what the upload calls take: a JPEG,
 * at most MAX_SIDE pixels on its longer side, encoded as Base64.
 */
public final class ImagePicker {

    /** The request code the screens' onActivityResult expect for a picked image. */
    public static final int REQUEST_PICK_IMAGE = 71;
    static final int MAX_SIDE = 1280;
    static final int JPEG_QUALITY = 85;

    private ImagePicker() {
    }

    /**
     * Hears the Base64 image that prepareImage made, or null when the image could not be read.
     */
    public interface ImageResultCallback {
        void onImageReady(String imagePath);
    }

    /** A gallery picker for one or more images. */
    public static Intent createPickerIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /** Opens the gallery for one image; the result comes back with REQUEST_PICK_IMAGE. */
    public static void startImageCapture(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK_IMAGE);
    }

    public static Uri getImageUriFromResult(Context context, Intent data) {
        if (data == null) {
            return null;
        }
        if (data.getData() != null) {
            return data.getData();
        }
        if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
            return data.getClipData().getItemAt(0).getUri();
        }
        return null;
    }

    /** True when the image behind uri cannot be opened, for example for lack of a permission. */
    public static boolean isUriUnreadable(Context context, Uri uri) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return true;
            }
            in.close();
            return false;
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            return true;
        }
    }

    /** The image as Base64 JPEG, or null when it cannot be read or decoded. */
    public static String decodeToBase64(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException | SecurityException | IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /**
     * The power of two to shrink by so the longer side comes down to MAX_SIDE or less:
     * 1280 gives 1, 2000 gives 2, 4000 gives 4.
     */
    static int sampleSize(int width, int height) {
        int sample = 1;
        while (Math.max(width, height) / sample > MAX_SIDE) {
            sample *= 2;
        }
        return sample;
    }

    /** Encodes the image off the main thread and answers on it. */
    public static void prepareImage(final Context context, final Uri uri, final ImageResultCallback callback) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return decodeToBase64(context, uri);
            }

            @Override
            protected void onPostExecute(String result) {
                callback.onImageReady(result);
            }
        }.execute();
    }
}
