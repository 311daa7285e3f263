/*
 * The constructor inflates the layout, wires the tap and requests the checked-in users for
 * placeId. The reply fills the picture row and the count through showPeople. The listener is read
 * only at tap time and when the reply arrives, so a listener set right after construction still
 * hears the count. A failed request leaves the view as inflated.
 */
package com.fenroza.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.custom.widgets.CircularImageView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Who is checked in at a place: the pictures of the first people there and their number, fetched
 * from the server when the view is made. The listener hears the number, and a tap asks it to show
 * everyone.
 */
public class CheckInPeopleView extends LinearLayout {

    public interface OnNewCheckInListener {
        void onCheckInCountChanged(Long count);

        void onShowPeople();
    }

    /**
     * Limits only the pictures; the count text still gives the full total.
     */
    private static final int MAX_PICTURES = 5;
    private OnNewCheckInListener listener;
    private final TextView countText;
    private final LinearLayout pictures;

    public CheckInPeopleView(Context context, String placeId, String placeType) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_checkin_people, this);
        countText = (TextView) findViewById(R.id.checkin_people_count);
        pictures = (LinearLayout) findViewById(R.id.checkin_people_pictures);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before a listener is set do nothing.
                if (listener != null) {
                    listener.onShowPeople();
                }
            }
        });
        ApiClient.getMainService().getCheckedInPeople(placeId, 1, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                // Retrofit delivers this callback on the main thread, so showPeople can change
                // views directly.
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonObject data = apiResponse.getAsJsonObject();
                    // The reply must hold a users array of objects, each with profile_picture, and
                    // a numeric total_users.
                    showPeople(data.getAsJsonArray("users"), data.get("total_users").getAsLong());
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    public void setOnNewCheckInListener(OnNewCheckInListener listener) {
        this.listener = listener;
    }

    private void showPeople(JsonArray users, long total) {
        // Cleared first so that a second reply replaces the row instead of adding to it.
        pictures.removeAllViews();
        int size = getResources().getDimensionPixelSize(R.dimen.checkin_people_picture_size);
        // With 8 users, pictures 0 to 4 are added while the text still reports 8.
        for (int i = 0; i < Math.min(users.size(), MAX_PICTURES); i++) {
            ImageView picture = new CircularImageView(getContext());
            // The blank placeholder stays until the loader replaces it with the profile picture.
            picture.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
            ImageLoader.loadImage(getContext(), users.get(i).getAsJsonObject().get("profile_picture").getAsString(), picture);
            pictures.addView(picture, new LayoutParams(size, size));
        }
        // total fills the count string resource's format argument.
        countText.setText(getContext().getString(R.string.checkin_people_count, total));
        if (listener != null) {
            listener.onCheckInCountChanged(total);
        }
    }
}
