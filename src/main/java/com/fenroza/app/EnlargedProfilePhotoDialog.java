/*
 * Shows a profile's name, location and pictures in a full-screen dialog, and the pictures can be
 * browsed with arrow buttons or horizontal flings on the large image. The pictures array and
 * currentIndex are shared state. loadPictures replaces the array asynchronously, showNext and
 * showPrevious move the index within bounds, and showCurrentPicture draws the picture at that
 * index and sets which arrows are visible. The edit entry is shown only when the profile belongs
 * to the current user. The dialog listens on the app event bus between onStart and onStop, and a
 * ProfilePicUpdateEvent resets it to the first picture and reloads.
 */
package com.fenroza.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.features.account.EditProfilePicActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;
import org.greenrobot.eventbus.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Of the gesture callbacks, only onFling acts; the rest return false or do nothing.
 */
public final class EnlargedProfilePhotoDialog extends Dialog implements GestureDetector.OnGestureListener {

    GestureDetector gestureDetector;
    private TextView nameView;
    private TextView detailsView;
    private ImageView prevButton;
    private ImageView nextButton;
    private ImageView picView;
    private ImageView largePicView;
    private LinearLayout editLayout;
    /**
     * Starts empty, so every show method does nothing before the first load succeeds. With size 0,
     * showNext tests 0 + 1 < 0 and showCurrentPicture tests 0 >= 0, and both return early.
     */
    private JsonArray pictures = new JsonArray();
    private String logTag = "EnlargedProfilePhotoPopup";

    private JsonObject profile;
    /**
     * Defaults to 0. Once pictures are loaded, the navigation methods keep it within 0 to size -
     * 1.
     */
    private int currentIndex;
    private LinearLayout containerLayout;

    public EnlargedProfilePhotoDialog(final Context context, JsonObject profile) {
        super(context);
        this.profile = profile;
        gestureDetector = new GestureDetector((GestureDetector.OnGestureListener) this);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // If inflating the layout throws, the stack trace is printed, the dialog is dismissed and
        // onCreate returns before any view lookup.
        try {
            setContentView(R.layout.popup_enlarged_profile);
        } catch (Exception e) {
            e.printStackTrace();
            dismiss();
            return;
        }
        // Colour 0 is fully transparent, so only the layout's own content is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getAttributes().windowAnimations = R.style.EnlargedProfileDialogAnimation;
        setOnKeyListener(new OnKeyListener() {

            @Override
            public final boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Every non-release event, such as the key press, is consumed, so back acts once,
                // on release. Other keys pass through on release.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true; // Consume.
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    return true; // Consume.
                }
                return false;
            }
        });
        picView = (ImageView) findViewById(R.id.p_enlarged_profile_userpic);
        largePicView = (ImageView) findViewById(R.id.p_enlarged_profile_userpic_large);
        editLayout = (LinearLayout) findViewById(R.id.edit_profile_picture_layout);
        nameView = (TextView) findViewById(R.id.p_enlarged_profile_fullname);
        detailsView = (TextView) findViewById(R.id.p_enlarged_profile_details);
        containerLayout = (LinearLayout) findViewById(R.id.p_enlarged_profile_ll);
        // Editing is offered only for the current user's own profile. For other users the edit
        // entry is hidden and the remaining content is centred.
        if (UserPreferences.isCurrentUserId(profile.get("id").getAsString())) {
            editLayout.setVisibility(View.VISIBLE);
        } else {
            editLayout.setVisibility(View.GONE);
            containerLayout.setGravity(Gravity.CENTER);
        }
        // close button
        ImageView btn = (ImageView) findViewById(R.id.p_enlarged_profile_close);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View v) {
                    dismiss();
                }
            });
        }

        // show next picture
        nextButton = (ImageView) findViewById(R.id.p_enlarged_profile_next);
        prevButton = (ImageView) findViewById(R.id.p_enlarged_profile_previous);
        if (nextButton != null) {
            // Both arrows start hidden; loadPictures and showCurrentPicture reveal them once the
            // picture count is known.
            nextButton.setVisibility(View.GONE);
            nextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View v) {
                    showNext();
                }
            });
        }

        editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrozaApp.trackEvent("Edit_Profile_Pic");
                // Two events are tracked: one without a label and one labelled with this popup as
                // the source.
                FenrozaApp.trackEvent("Edit_Profile_Pic", "Enlarged_Photo_Popup");
                Intent intent = new Intent(getContext(), EditProfilePicActivity.class);
                getContext().startActivity(intent);
            }
        });

        // show previous picture
        if (prevButton != null) {
            prevButton.setVisibility(View.GONE);
            prevButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View v) {
                    showPrevious();
                }
            });
        }

        if (largePicView != null) {
            largePicView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public final boolean onTouch(View v, MotionEvent event) {
                    if (gestureDetector != null) {
                        gestureDetector.onTouchEvent(event);
                    }
                    // Returning true even though onDown returns false keeps this view receiving
                    // the rest of the touch sequence, which the detector needs in order to report
                    // a fling.
                    return true;
                }
            });
        }

        // Joined with a space and then trimmed, so an empty last name leaves no trailing space:
        // "X" + " " + "" gives "X " and is shown as "X".
        String full_name = profile.get("first_name").getAsString() + " " + profile.get("last_name").getAsString();
        nameView.setText(full_name.trim());
        detailsView.setText(profile.get("location").getAsString().trim());
        // Runs last, because its callback writes to the arrow and image views looked up above.
        loadPictures();
    }

    @Override
    protected final void onStart() {
        super.onStart();
        getWindow().setWindowAnimations(R.style.EnlargedProfileDialogAnimation);

        // register bus to catch events
        FenrozaApp.eventBus.register(this);
    }

    @Override
    protected final void onStop() {
        super.onStop();

        // unregister bus
        FenrozaApp.eventBus.unregister(this);
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only horizontal direction is compared. A left-to-right swipe (start x below end x) goes
        // back one picture, right-to-left goes forward, and equal x does nothing.
        if (e1.getX() < e2.getX()) {
            showPrevious();
        }
        if (e1.getX() > e2.getX()) {
            showNext();
        }
        if ((e1.getY() - e2.getY()) > 50) {
        }
        if ((e2.getY() - e1.getY()) > 50) {
        }
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent e) {
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public final void onShowPress(MotionEvent e) {
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Requests the profile's pictures in view order. Only a response that passes the status check
     * replaces the array, and then the picture at currentIndex is drawn. A failure is logged and
     * shown as a toast, and the current pictures stay as they were.
     */
    private void loadPictures() {
        String user_id = profile.get("id").getAsString();
        Callback<JsonElement> callback = new Callback<JsonElement>() {

            @Override
            public final void success(JsonElement apiResponse, Response response) {
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonObject data = apiResponse.getAsJsonObject();
                    pictures = data.getAsJsonArray("profile_pictures");
                    // With a single picture the next arrow stays hidden, because
                    // showCurrentPicture only reveals it when there is more than one.
                    if (pictures.size() > 1) {
                        nextButton.setVisibility(View.VISIBLE);
                    }
                    showCurrentPicture();
                }
            }

            @Override
            public final void failure(RetrofitError error) {
                Log.e(logTag, "Loading profile pictures failed", error);
                Toast.makeText(getContext(), "Could not load pictures", Toast.LENGTH_SHORT).show();
            }
        };
        ApiClient.getMainService().getProfilePictures(user_id, "VIEW_ORDER", callback);
    }

    public final void showNext() {
        // Moves forward only while another picture exists. For example, with 3 pictures at index
        // 2, 3 < 3 fails and nothing changes.
        if ((currentIndex + 1) < pictures.size()) {
            currentIndex++;
            showCurrentPicture();
        }
    }

    public final void showPrevious() {
        if (currentIndex > 0) {
            currentIndex--;
            showCurrentPicture();
        }
    }

    public final void showCurrentPicture() {
        // Guards against an empty or shortened array; it returns before any cast or view change.
        if (currentIndex >= pictures.size()) {
            return;
        }
        JsonObject sizes = (JsonObject) pictures.get(currentIndex);
        String small = sizes.get("profile_picture").getAsString();
        String large = sizes.get("profile_picture_large").getAsString();
        // Both views get the blank placeholder first, so the previous picture is not left showing
        // while the new one loads.
        picView.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
        largePicView.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
        // Arrow visibility by position, for 3 pictures: index 0 hides previous and shows next,
        // index 1 shows both, and index 2 hides next and shows previous. With 1 picture only the
        // first branch runs, and next is left as it was.
        if (currentIndex == 0) {
            prevButton.setVisibility(View.GONE);
            if (pictures.size() > 1) {
                nextButton.setVisibility(View.VISIBLE);
            }
        } else if (currentIndex + 1 == pictures.size()) {
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.VISIBLE);
        }
        ImageLoader.loadImage(getContext(), small, picView);
        ImageLoader.loadImage(getContext(), large, largePicView);
    }

    @Subscribe
    public final void updadteProfilePicEvent(ProfilePicUpdateEvent event) {
        // The index is reset before reloading so the redraw starts from the first picture, even if
        // the new array is shorter.
        currentIndex = 0;
        loadPictures();
    }
}
