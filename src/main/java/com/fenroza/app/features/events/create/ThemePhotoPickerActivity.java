/*
 * Shows a grid of theme images for an interest and returns the one the user taps to the calling
 * screen. onCreate reads the "interestId" extra and requests that interest's themes from the
 * server. On success, the JSON "themes" array is wrapped in ThemePhotoAdapter, which fills
 * reusable ThemePhotoItemView cells and stores each theme's image URL and id on its cell. A tap on
 * a cell's image puts that URL and id into the result intent as RESULT_OK and closes the screen
 * without an exit animation.
 */
package com.fenroza.app.features.events.create;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.fenroza.app.ImageLoader;
import com.fenroza.app.LocationHeaderActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ThemePhotoPickerActivity extends LocationHeaderActivity {
    GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_photo_picker);

        gridView = (GridView) findViewById(R.id.theme_picker_grid);

        TextView headerTextView = (TextView) findViewById(R.id.headerTextView);
        headerTextView.setText(R.string.title_select_theme_image);

        Intent intent = getIntent();
        // Without an interestId no request is sent and the grid never gets an adapter, so it shows
        // nothing.
        String interestId = intent.getStringExtra("interestId");
        if (interestId != null) {
            ApiClient.getMainService().getInterestThemes(interestId, new Callback() {
                @Override
                public void success(final Object response, final Response r) {
                    JsonElement apiResponse = (JsonElement) response;
                    JsonObject json = apiResponse.getAsJsonObject();
                    // The response must be an object with a "themes" array, and each element needs
                    // string fields "image" and "id", which getView reads.
                    JsonArray themes = json.get("themes").getAsJsonArray();
                    gridView.setAdapter(new ThemePhotoAdapter(themes));
                }

                @Override
                public void failure(final RetrofitError error) {
                }
            });
        }

        setupBackButton();
    }


    final class ThemePhotoItemView extends FrameLayout implements View.OnClickListener {

        ImageView photoView;
        /**
         * photoUrl and themeId are rewritten by the adapter on every bind, so a recycled cell
         * always returns the theme it currently shows.
         */
        String photoUrl;
        String themeId;

        public ThemePhotoItemView(final Context context) {
            super(context);
            final LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.cardview_theme_photo_picker_item, this);
            photoView = (ImageView) findViewById(R.id.theme_photo);
            photoView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            Intent intent = new Intent();
            intent.putExtra("photoUrl", photoUrl);
            intent.putExtra("theme_id", themeId);
            setResult(RESULT_OK, intent);
            finish();
            // Passing zero for both animation resources turns off the transition when this screen
            // closes.
            overridePendingTransition(0, 0);
        }
    }

    final class ThemePhotoAdapter extends BaseAdapter {
        private JsonArray themes;

        public ThemePhotoAdapter(final JsonArray themes) {
            this.themes = themes;
        }

        @Override
        public int getCount() {
            return themes.size();
        }

        @Override
        public Object getItem(final int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ThemePhotoItemView itemView;
            // The adapter creates only ThemePhotoItemView cells, so a recycled convertView can be
            // cast directly; its URL, id and image are all overwritten below.
            if (convertView != null) {
                itemView = (ThemePhotoItemView) convertView;
            } else {
                itemView = new ThemePhotoItemView(ThemePhotoPickerActivity.this);
            }
            String imageurl = themes.get(position).getAsJsonObject().get("image").getAsString();
            String id = themes.get(position).getAsJsonObject().get("id").getAsString();
            itemView.photoUrl = imageurl;
            itemView.themeId = id;
            ImageLoader.loadImage(itemView.getContext(), imageurl, itemView.photoView);
            return itemView;
        }
    }

}
