/*
 * Loads a Google static map image centred on a coordinate into an ImageView. showStaticMap builds
 * the request URL on the calling thread, sized to the view, and hands it to an AsyncTask. The task
 * downloads and decodes the bitmap off the main thread and sets it on the view only when decoding
 * produced a bitmap.
 */
package com.fenroza.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class StaticMapLoader {

    public static void showStaticMap(double latitude, double longitude, ImageView imageView) {

        StringBuilder stringBuilder = new StringBuilder();
        // The base returned by ServerAddress.of for the given host is prefixed to the static map
        // path.
        stringBuilder.append( ServerAddress.of("http://maps.google.com", "") + "/maps/api/staticmap?center=" );
        stringBuilder.append( latitude + "," + longitude );

        int width = imageView.getMeasuredWidth();
        int height = imageView.getMeasuredHeight();
        // Measured sizes are 0 before the view has been laid out, so each missing side falls back
        // to 200 px; an unmeasured view requests size=200x200.
        if (width == 0) {
            width = 200;
        }
        if (height == 0) {
            height = 200;
        }

        stringBuilder.append( "&zoom=15" );
        stringBuilder.append( "&size=" + width + "x" + height );
        stringBuilder.append( "&sensor=false" );
        // AsyncTask.execute must be called on the main thread for onPostExecute to run there and
        // update the view.
        new MapImageTask( imageView ).execute( stringBuilder.toString() );
    }

    static final class MapImageTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Held until the task finishes so that onPostExecute can set the image.
         */
        ImageView imageView;

        MapImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            Bitmap bitmap = null;
            try {
                // Only an IOException from the final close reaches here; any other failure is
                // caught inside downloadBitmap and gives null.
                bitmap = downloadBitmap(params[0]);
            } catch (IOException e) {
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                imageView.setImageBitmap(result);
            }
        }
    }

    /**
     * Returns null when connecting, reading or decoding fails: exceptions inside are printed and
     * swallowed, and decodeStream returns null for data it cannot decode.
     */
    static Bitmap downloadBitmap(String url) throws java.io.IOException {
        HttpURLConnection conn = null;
        Bitmap bitmap = null;

        InputStream inputStream = null;
        try {
            URL urlConnection = new URL(url);
            conn = (HttpURLConnection) urlConnection.openConnection();
            conn.connect();
            inputStream = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);

            inputStream.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            // The finally block closes the stream and disconnects even after a caught exception.
            if (inputStream != null) {
                inputStream.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return bitmap;
    }

}
