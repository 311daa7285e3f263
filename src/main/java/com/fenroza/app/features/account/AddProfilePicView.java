/*
 * Shows one profile-picture slot that is either empty, offering an add-new action, or holding a
 * picture with a default checkbox, a source badge and a remove or Facebook-refresh button. Each
 * constructor inflates the layout and hides the buttons; bindData then stores the picture's id and
 * source flags from a JsonObject, starts loading the large image and installs click handlers that
 * report to the PictureListener. The badge, checkbox and buttons appear only once the image loads,
 * and reset returns the slot to the empty state.
 */
package com.fenroza.app.features.account;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenroza.app.ImageLoadCallback;
import com.fenroza.app.ImageLoader;
import com.google.gson.JsonObject;
import com.fenroza.app.custom.widgets.FenrozaLoaderView;
import com.rove.travel.app.R;

public class AddProfilePicView extends FrameLayout {

    ImageView pictureView;
    ImageView checkboxView;
    ImageView removeView;
    ImageView refreshFbView;
    FenrozaLoaderView loaderView;


    private View rootView;
    /**
     * Null until setListener; every click handler checks it and does nothing without one.
     */
    private PictureListener listener;
    /**
     * Null before bindData and after reset; the remove and select handlers require it.
     */
    private String userId;
    private boolean isFacebookDp;
    private boolean isInstaDp;
    private boolean isGoogleDp;
    private boolean isDefault;
    private String largePictureUrl;

    public AddProfilePicView(Context context) {
        super(context);
        initViews(context);
    }

    public AddProfilePicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AddProfilePicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as root attaches the layout to this view, which is why the later
        // findViewById calls on this find its children.
        rootView = inflater.inflate(R.layout.profile_pic_view, this);
        loaderView = (FenrozaLoaderView) findViewById(R.id.fenroza_loader_view);
        pictureView = (ImageView) findViewById(R.id.picture);
        checkboxView = (ImageView) findViewById(R.id.checkbox);
        // The checkbox and both buttons stay hidden until an image load succeeds.
        checkboxView.setVisibility(GONE);
        removeView = (ImageView) findViewById(R.id.imageview_remove_picture);
        removeView.setVisibility(GONE);
        refreshFbView = (ImageView) findViewById(R.id.imageview_refresh_fb_picture);
        refreshFbView.setVisibility(GONE);
    }

    public void setListener(PictureListener listener) {
        this.listener = listener;
    }


    public final void bindData(JsonObject data) {
        // Every key read here is required: JsonObject.get returns null for a missing key and the
        // chained getter then fails.
        this.userId = data.get("id").getAsString();
        this.isFacebookDp = data.get("is_facebook_dp").getAsBoolean();
        this.isInstaDp = data.get("is_insta_dp").getAsBoolean();
        this.isGoogleDp = data.get("is_google_dp").getAsBoolean();
        this.isDefault = data.get("is_default").getAsBoolean();
        this.largePictureUrl = data.get("profile_picture_large").getAsString();

        // The loader stays up while the image loads; only onSuccess hides it, and onError leaves
        // the views as they are.
        loaderView.setVisibility(VISIBLE);
        findViewById(R.id.action_add_new).setVisibility(GONE);
        pictureView.setVisibility(VISIBLE);
        ImageLoader.loadImage(getContext(), largePictureUrl, pictureView, new ImageLoadCallback() {
            @Override
            public void onSuccess() {
                loaderView.setVisibility(GONE);
                // The badge keeps its layout image for Facebook and swaps the drawable for
                // Instagram or Google; Instagram wins when several flags are set.
                ImageView fbIcon = (ImageView) findViewById(R.id.fb_icon);
                fbIcon.setVisibility(GONE);
                if (isInstaDp) {
                    fbIcon.setVisibility(VISIBLE);
                    fbIcon.setImageResource(R.drawable.settings_page_logoutbar_icon_insta);
                } else if (isGoogleDp) {
                    fbIcon.setVisibility(VISIBLE);
                    fbIcon.setImageResource(R.drawable.settings_page_logoutbar_icon_google);
                } else if (isFacebookDp) {
                    fbIcon.setVisibility(VISIBLE);
                }

                checkboxView.setImageResource(isDefault ? R.drawable.checkbox_selected : R.drawable.checkbox_unselected);
                checkboxView.setVisibility(VISIBLE);
                // The buttons check Facebook first, so with both isFacebookDp and isInstaDp true
                // the badge is Instagram's while the refresh button shows. Only a picture with no
                // source flag gets the remove button.
                if (isFacebookDp) {
                    removeView.setVisibility(GONE);
                    refreshFbView.setVisibility(VISIBLE);
                } else if (isInstaDp) {
                    removeView.setVisibility(GONE);
                    refreshFbView.setVisibility(GONE);
                } else if (isGoogleDp) {
                    removeView.setVisibility(GONE);
                    refreshFbView.setVisibility(GONE);
                } else {
                    removeView.setVisibility(VISIBLE);
                    refreshFbView.setVisibility(GONE);
                }
            }

            @Override
            public void onError() {

            }
        });

        // Each bindData call installs new handlers, each replacing the previous one on its view;
        // they read the fields at click time.
        removeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // After reporting the removal, the slot switches to its add-new look at once,
                // without waiting on the listener.
                if (listener != null && userId != null && !isFacebookDp) {
                    listener.onRemove(userId);
                    removeView.setVisibility(GONE);
                    checkboxView.setVisibility(GONE);
                    pictureView.setVisibility(GONE);
                    findViewById(R.id.action_add_new).setVisibility(VISIBLE);

                }
            }
        });

        pictureView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null && userId != null) {
                    // Toggles the default flag but reports only the switch to default: from false,
                    // onSelect(userId) runs and the box turns selected; from true, the box turns
                    // unselected with no callback.
                    if (!isDefault) {
                        listener.onSelect(userId);
                    }
                    isDefault = !isDefault;
                    checkboxView.setImageResource(isDefault ? R.drawable.checkbox_selected : R.drawable.checkbox_unselected);
                }
            }
        });

        refreshFbView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null && isFacebookDp) {
                    listener.onRefreshFacebook();
                    // Clears the picture and shows the loader; a new image appears only when
                    // bindData runs again.
                    pictureView.setImageResource(R.color.transparent);
                    refreshFbView.setVisibility(GONE);
                    showLoader();
                }
            }
        });


        // A bound slot is disabled; reset enables it again.
        setEnabled(false);
    }

    public final void reset() {
        // isInstaDp, isGoogleDp and largePictureUrl are not cleared here; the next bindData
        // overwrites them.
        userId = null;
        isFacebookDp = false;
        isDefault = false;
        pictureView.setImageResource(R.color.transparent);
        checkboxView.setVisibility(GONE);
        removeView.setVisibility(GONE);
        refreshFbView.setVisibility(GONE);
        findViewById(R.id.fb_icon).setVisibility(GONE);
        loaderView.setVisibility(GONE);
        findViewById(R.id.action_add_new).setVisibility(VISIBLE);
        setEnabled(true);
    }

    /**
     * Swaps the add-new action for the loader and leaves the picture and buttons as they are.
     */
    public final void showLoader() {
        findViewById(R.id.action_add_new).setVisibility(GONE);
        loaderView.setVisibility(VISIBLE);
    }


    /**
     * onRemove and onSelect receive the id stored by bindData.
     */
    public interface PictureListener {
        void onRemove(String userId);
        void onSelect(String userId);
        void onRefreshFacebook();
    }
}
