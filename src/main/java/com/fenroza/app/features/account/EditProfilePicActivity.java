/*
 * Lets the user manage up to four profile pictures held in the shared pictures array, which
 * showPictures maps index by index onto four slot views. Making a picture the default, removing
 * one, or refreshing the Facebook picture first edits the array locally and redraws, then calls
 * the server. A passing response replaces the array with the server's list and re-caches the
 * default picture, while a failure restores the earlier state where one was saved. New photos come
 * from the image picker, go through the cropper, and are uploaded as Base64 from onActivityResult.
 * A privacy switch shows the server's is_profile_pic_private flag inverted, and every exit goes
 * through finishWithResult with RESULT_OK.
 */
package com.fenroza.app.features.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.fenroza.app.ApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenroza.app.KnowMorePopup;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.ImagePicker;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.common.activity.ImageCropperActivity;
import com.fenroza.app.custom.widgets.Switch;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements OnClickListener so that onClick handles the done and dismiss buttons and slots 2 to
 * 4.
 */
public class EditProfilePicActivity extends LocationHeaderActivity implements View.OnClickListener{
    private AddProfilePicView profilePic1;
    private AddProfilePicView profilePic2;
    private AddProfilePicView profilePic3;
    private AddProfilePicView profilePic4;
    private LinearLayout privacyLayout;
    Switch privacySwitch;
    /**
     * Starts empty so that showPictures and the upload slot choice see size 0 rather than null
     * until the first fetch succeeds. Every server reply replaces the whole array, and each entry
     * is read for id, is_default and profile_picture.
     */
    JsonArray pictures = new JsonArray();
    private KnowMorePopup upgradePopup;
    private TextView picInfoText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile_pic);

        // Forces the window out of fullscreen so the status bar shows on this screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


        findViewById(R.id.action_done).setOnClickListener(this);
        findViewById(R.id.dismis_action).setOnClickListener(this);

        profilePic1 = (AddProfilePicView)findViewById(R.id.profile_pic1);
        profilePic2 = (AddProfilePicView)findViewById(R.id.profile_pic2);
        profilePic3 = (AddProfilePicView)findViewById(R.id.profile_pic3);
        profilePic4 = (AddProfilePicView)findViewById(R.id.profile_pic4);

        // Only slots 2 to 4 start new uploads, and slot 1 gets no click listener here. Whether
        // slots 3 and 4 may upload depends on the paid check in onClick.
        profilePic2.setOnClickListener(this);
        profilePic3.setOnClickListener(this);
        profilePic4.setOnClickListener(this);

        // One listener serves all four slots. A slot passes a picture id, and this code finds the
        // matching entry in pictures by comparing id strings.
        AddProfilePicView.PictureListener pictureListener = new AddProfilePicView.PictureListener() {
            @Override
            public void onSelect(final String id) {
                // A one-element array so the failure callback below can read the id found in the
                // loop. It stays null when no entry was default, and the revert then marks every
                // entry as not default.
                final String[] previousDefault = new String[1];
                for(int i=0; i<pictures.size(); i++){
                    JsonObject pic = (JsonObject)pictures.get(i);
                    // The old default is read before this same entry's flag is overwritten below,
                    // so the order of these two checks matters.
                    if(pic.get("is_default").getAsBoolean()){
                        previousDefault[0] = pic.get("id").getAsString();
                    }
                    if(pic.get("id").getAsString().equals(id)){
                        pic.addProperty("is_default", true);
                    } else {
                        pic.addProperty("is_default", false);
                    }
                }
                // Redraws at once with the new default, before the server answers, and the toast
                // also reports success early.
                showPictures();
                FenrozaApp.showToast(getApplicationContext(), "Profile picture updated!");
                ApiClient.getMainService().setDefaultProfilePicture(id, new Callback() {
                    @Override
                    public void success(Object res, Response response) {
                        JsonElement apiRes = (JsonElement)res;
                        if (ApiClient.checkStatusPass(apiRes, response)) {
                            JsonObject data = apiRes.getAsJsonObject();
                            // The server's list replaces the locally edited one, so its order and
                            // flags win over the optimistic edit.
                            pictures = data.getAsJsonArray("profile_pictures");
                            showPictures();
                            // Clears both stored picture values before caching the default entry's
                            // profile_picture. If no entry comes back as default, both stay empty.
                            UserPreferences.editor.putString("profile_picture", "");
                            UserPreferences.editor.putString("KEY_PROFILE_PICTURE_LOCAL_PATH", "");
                            UserPreferences.editor.commit();
                            for(int i=0; i<pictures.size(); i++){
                                JsonObject pic = (JsonObject)pictures.get(i);
                                if(pic.get("is_default").getAsBoolean()){
                                    UserPreferences.cacheProfilePicture(pic.get("profile_picture").getAsString());
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // Puts is_default back on the entry that held it before onSelect ran. For
                        // example, with ids a, b, c and b as default, selecting c and then failing
                        // sets b true and a and c false.
                        for(int i=0; i<pictures.size(); i++){
                            JsonObject pic = (JsonObject)pictures.get(i);
                            pic.addProperty("is_default", pic.get("id").getAsString().equals(previousDefault[0]));
                        }
                        showPictures();
                        FenrozaApp.showToast(getApplicationContext(), "Could not update profile picture.");
                    }
                });
            }

            @Override
            public void onRemove(String id) {
                // Copies the element references into a new array so the failure path can restore
                // the list as it stood before the removal.
                final JsonArray previous = new JsonArray();
                for(JsonElement p : pictures){
                    previous.add(p);
                }
                for(int i=0; i<pictures.size(); i++){
                    JsonObject pic = (JsonObject)pictures.get(i);
                    if(pic.get("id").getAsString().equals(id)){
                        pictures.remove(i);
                    }
                }
                showPictures();

                FenrozaApp.showToast(getApplicationContext(), "Photo removed!");
                ApiClient.getMainService().deleteProfilePicture(id, new Callback() {
                    @Override
                    public void success(Object res, Response response) {
                        JsonElement apiRes = (JsonElement)res;
                        if (ApiClient.checkStatusPass(apiRes, response)) {
                            JsonObject data = apiRes.getAsJsonObject();
                            pictures = data.getAsJsonArray("profile_pictures");
                            showPictures();
                            UserPreferences.editor.putString("profile_picture", "");
                            UserPreferences.editor.putString("KEY_PROFILE_PICTURE_LOCAL_PATH", "");
                            UserPreferences.editor.commit();
                            for(int i=0; i<pictures.size(); i++){
                                JsonObject pic = (JsonObject)pictures.get(i);
                                if(pic.get("is_default").getAsBoolean()){
                                    UserPreferences.cacheProfilePicture(pic.get("profile_picture").getAsString());
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // Swaps the saved copy back in and redraws, so the removed slot shows its
                        // picture again.
                        pictures = previous;
                        showPictures();
                        FenrozaApp.showToast(getApplicationContext(), "Could not remove photo.");
                    }
                });
            }

            @Override
            public void onRefreshFacebook() {
                // Redraws from the current list before the request. Nothing is changed locally,
                // and a failed request leaves the screen as it is.
                showPictures();
                ApiClient.getMainService().refreshFacebookProfilePicture(new Callback() {
                    @Override
                    public void success(Object res, Response response) {
                        JsonElement apiRes = (JsonElement)res;
                        if (ApiClient.checkStatusPass(apiRes, response)) {
                            FenrozaApp.showToast(getApplicationContext(), "Updated Facebook profile pic!");
                            JsonObject data = apiRes.getAsJsonObject();
                            pictures = data.getAsJsonArray("profile_pictures");
                            showPictures();
                            UserPreferences.editor.putString("profile_picture", "");
                            UserPreferences.editor.putString("KEY_PROFILE_PICTURE_LOCAL_PATH", "");
                            UserPreferences.editor.commit();
                            for(int i=0; i<pictures.size(); i++){
                                JsonObject pic = (JsonObject)pictures.get(i);
                                if(pic.get("is_default").getAsBoolean()){
                                    UserPreferences.cacheProfilePicture(pic.get("profile_picture").getAsString());
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {

                    }
                });
            }
        };

        // All four slots share the listener, so select and remove can act on any slot, including
        // slot 1.
        profilePic1.setListener(pictureListener);
        profilePic2.setListener(pictureListener);
        profilePic3.setListener(pictureListener);
        profilePic4.setListener(pictureListener);

        //Disable click
        profilePic1.setEnabled(false);
        profilePic2.setEnabled(false);
        profilePic3.setEnabled(false);
        profilePic4.setEnabled(false);

        picInfoText = (TextView)findViewById(R.id.textView_profile_pic_info);
        // Paid users see a different info line. Otherwise the layout's own text stays.
        if(UserPreferences.isPaidUser()){
            picInfoText.setText(R.string.profile_pic_msg_line_rove_plus);
        }

        privacyLayout = (LinearLayout)findViewById(R.id.photo_privacy_ll);
        // The stored gender is read but no longer affects the privacy option's visibility
        UserPreferences.getSharedPreferences().getString("gender", "");
        privacyLayout.setVisibility(View.VISIBLE);
        privacySwitch = (Switch) findViewById(R.id.photo_privacy_switch);

        // Loads the list in the order named EDIT_ORDER. On a failed status or a network error
        // nothing is redrawn, and pictures stays empty.
        ApiClient.getMainService().getProfilePictures(UserPreferences.getUserId(), "EDIT_ORDER", new Callback() {
            @Override
            public void success(Object object, Response response) {
                JsonElement res = (JsonElement) object;
                if (ApiClient.checkStatusPass(res, response)) {
                    JsonObject data = res.getAsJsonObject();
                    pictures = data.getAsJsonArray("profile_pictures");
                    showPictures();
                }

            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }
        });
        // Fetched separately from the pictures, only to set the privacy switch's starting state.
        ApiClient.getMainService().getUserDetails(UserPreferences.getUserId(), new Callback() {
            @Override
            public void success(Object object, Response response) {
                JsonElement res = (JsonElement) object;
                if (ApiClient.checkStatusPass(res, response)) {
                    JsonObject arrayObject = res.getAsJsonObject();
                    // Reads the flag from the first user in the users array. A true flag (picture
                    // private) leaves the switch unchecked, so checked means privacy is off.
                    final boolean showPrivateIcon = arrayObject.getAsJsonArray("users").get(0).getAsJsonObject().get("is_profile_pic_private").getAsBoolean();
                    if (showPrivateIcon) {
                        privacySwitch.setChecked(false);
                    } else {
                        privacySwitch.setChecked(true);
                    }
                    // The listener is attached only after the initial setChecked, so loading the
                    // server's value does not send a privacy request.
                    privacySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Kept so revertPrivacySwitch can reattach this same listener after
                            // undoing the toggle.
                            final CompoundButton.OnCheckedChangeListener listener = this;
                            if (isChecked) {
                                // A checked switch sends OFF and an unchecked one sends ON. A
                                // success changes nothing further, because the switch already
                                // shows the new state.
                                ApiClient.getMainService().setProfilePicPrivacy("OFF",new Callback() {
                                    @Override
                                    public void success(Object result, Response response) {

                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // Turning privacy off failed, so the switch goes back to
                                        // unchecked, meaning private.
                                        revertPrivacySwitch(listener, false);
                                    }
                                });
                            } else {
                                ApiClient.getMainService().setProfilePicPrivacy("ON", new Callback() {
                                    @Override
                                    public void success(Object result, Response response) {
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // Turning privacy on failed, so the switch goes back to
                                        // checked, meaning not private.
                                        revertPrivacySwitch(listener, true);
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or crop leaves the pictures and slots unchanged.
        if(resultCode != RESULT_OK) return;

        // 71: picked image, 73: cropped image
        if(requestCode == 71) {
            // Hands the picked image to the cropper with ar_fixed set and ar_x and ar_y both 320,
            // then waits for its result under the crop request code.
            Intent intent = new Intent(this, ImageCropperActivity.class);
            intent.setData(ImagePicker.getImageUriFromResult(this, data));
            intent.putExtra("ar_fixed",true);
            intent.putExtra("ar_x",320);
            intent.putExtra("ar_y",320);
            startActivityForResult(intent, 73);
        }else if(requestCode == 73){
            // Reads the cropper's result URI and encodes the image as a Base64 string. Null means
            // it could not be read, so nothing is uploaded.
            String image = ImagePicker.decodeToBase64(this, ImagePicker.getImageUriFromResult(this, data));
            if(image == null){
                Toast.makeText(getApplicationContext(), R.string.photo_upload_error_msg, Toast.LENGTH_SHORT).show();
                return;
            }
            try{
                // Shows the loader on the first empty slot, the one at index pictures.size(). For
                // example, with 2 pictures slot 3 shows it. With 0, or 4 or more, pictures no
                // loader appears, but the upload still runs.
                if (pictures.size() == 1) {
                    profilePic2.showLoader();
                } else if (pictures.size() == 2) {
                    profilePic3.showLoader();
                } else if (pictures.size() == 3) {
                    profilePic4.showLoader();
                }
                ApiClient.getMainService().uploadProfilePicture(image, new Callback() {
                    @Override
                    public void success(Object res, Response response) {
                        JsonElement apiRes = (JsonElement)res;
                        if (ApiClient.checkStatusPass(apiRes, response)) {
                            FenrozaApp.showToast(getApplicationContext(), "Photo uploaded successfully!");
                            JsonObject data = apiRes.getAsJsonObject();
                            pictures = data.getAsJsonArray("profile_pictures");
                            // On success the server's list, which now includes the new photo,
                            // replaces pictures, and the default picture is re-cached as in the
                            // listener's handlers.
                            showPictures();
                            UserPreferences.editor.putString("profile_picture", "");
                            UserPreferences.editor.putString("KEY_PROFILE_PICTURE_LOCAL_PATH", "");
                            UserPreferences.editor.commit();
                            for(int i=0; i<pictures.size(); i++){
                                JsonObject pic = (JsonObject)pictures.get(i);
                                if(pic.get("is_default").getAsBoolean()){
                                    UserPreferences.cacheProfilePicture(pic.get("profile_picture").getAsString());
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // Redraws from the unchanged list so the slot that showed the loader is
                        // rebound or reset.
                        showPictures();
                        Toast.makeText(getApplicationContext(), R.string.photo_upload_error_msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }catch (OutOfMemoryError e){
                Crashlytics.logException(e);
                e.printStackTrace();
            }catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Sets RESULT_OK before the default back handling, so the caller gets the same result as
        // from the done button.
        finishWithResult();
        super.onBackPressed();
    }

    /**
     * Removes the listener while restoring the old state so the revert does not fire another
     * privacy request, then puts the listener back.
     */
    private void revertPrivacySwitch(CompoundButton.OnCheckedChangeListener listener, boolean checked) {
        privacySwitch.setOnCheckedChangeListener(null);
        privacySwitch.setChecked(checked);
        privacySwitch.setOnCheckedChangeListener(listener);
        FenrozaApp.showToast(getApplicationContext(), "Could not update photo privacy.");
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // Done and dismiss both close with RESULT_OK. Each edit was already sent to the server
            // when it was made.
            case R.id.action_done:
            case R.id.dismis_action:
                finishWithResult();
                break;
            // Slot 2 always opens the picker. Slots 3 and 4 need a paid user and otherwise show
            // the upgrade popup above the tapped slot.
            case R.id.profile_pic2:
                ImagePicker.startImageCapture(this);
                break;
            case R.id.profile_pic3:
                if(!UserPreferences.isPaidUser()){
                    showUpgradePopup(v);
                } else {
                    ImagePicker.startImageCapture(this);
                }
                break;
            case R.id.profile_pic4:
                if(!UserPreferences.isPaidUser()){
                    showUpgradePopup(v);
                } else {
                    ImagePicker.startImageCapture(this);
                }
                break;
        }
    }

    /**
     * Maps pictures at indexes 0 to 3 onto the four slots and ignores any entries beyond four.
     * Empty slots 2 to 4 are reset, while slot 1 keeps its last binding when the list is empty.
     * The null check covers replies without a profile_pictures key, since Gson's getAsJsonArray
     * then returns null.
     */
    final void showPictures() {
        if(pictures == null) return;
        if(pictures.size() > 0) {
            JsonObject profilePicture1 = (JsonObject)pictures.get(0);
            profilePic1.bindData(profilePicture1);
        }
        if(pictures.size() > 1) {
            JsonObject profilePicture2 = (JsonObject)pictures.get(1);
            profilePic2.bindData(profilePicture2);
        } else {
            profilePic2.reset();
        }
        if(pictures.size() > 2) {
            JsonObject profilePicture3 = (JsonObject)pictures.get(2);
            profilePic3.bindData(profilePicture3);
        } else {
            profilePic3.reset();
        }
        if(pictures.size() > 3) {
            JsonObject profilePicture4 = (JsonObject)pictures.get(3);
            profilePic4.bindData(profilePicture4);
        } else {
            profilePic4.reset();
        }
    }

    private  void finishWithResult() {
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        finish();
        // Zero animation ids turn off the closing transition.
        overridePendingTransition(0,0);
    }

    /**
     * Builds a new popup on each tap and logs a tracking event each time the popup is shown.
     */
    private void showUpgradePopup(View target){
        upgradePopup = new KnowMorePopup(this, "Edit_Profile_Pic_Screen");
        upgradePopup.setTitle("You can upload only 2 pictures");
        upgradePopup.setMessage("To upload up to 4 profile pictures and become more visible in your community, upgrade to Rove+");
        upgradePopup.showAboveAnchor(target);
        FenrozaApp.trackEvent("KNOW MORE POPUP", "EDIT PROFILE");
    }
}
