/*
 * Shows a bottom share sheet for an Event. A click on a target maps to a label, and the event's
 * long URL is sent to a URL shortener. The share itself happens later in the asynchronous success
 * callback, but the window is dismissed right away. The window size and offset are computed once,
 * before the PopupWindow is built, and show uses the offset plus the anchor's height to place the
 * sheet.
 */
package com.fenroza.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.share.widget.ShareDialog;
import com.fenroza.app.datamodel.Event;
import com.fenroza.app.features.posts.details.FenrozaShareActivity;
import com.rove.travel.app.R;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Bottom share sheet for an Event, with one click handler for every target. Subclasses get
 * onPopupDismissed whenever the window closes.
 */
public abstract class SharePopup implements View.OnClickListener {

    private View anchorView;
    private View popupView;
    private PopupWindow popupWindow;
    private TextView headerText;
    private Event event;
    private Context context;
    private String userId = UserPreferences.getUserInfo().get("id").toString();
    private int screenWidth;
    private int popupHeight;
    private int yOffset;

    public SharePopup(View anchorView, Context context, Event event) {
        this.context = context;
        this.event = event;
        this.anchorView = anchorView;

        LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.popup_share, null, false);

        // Must run before the PopupWindow is created, because the constructor below reads
        // screenWidth and popupHeight, which are still 0 until this call.
        returnWidthAndHeightOfPopup();

        popupWindow = new PopupWindow(popupView, screenWidth, popupHeight, true);
        popupWindow.setContentView(popupView);

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A transparent background drawable together with outside touch lets a tap outside the
        // window dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                SharePopup.this.onPopupDismissed();
            }
        });

        headerText = (TextView) popupView.findViewById(R.id.share_popup_header_text);

        headerText.setText("Invite to this activityRefrence");

        // All six targets share this object as listener; onClick tells them apart by view id.
        popupView.findViewById(R.id.share_popup_fenroza).setOnClickListener(this);
        popupView.findViewById(R.id.share_popup_whatsapp).setOnClickListener(this);
        popupView.findViewById(R.id.share_popup_twitter).setOnClickListener(this);
        popupView.findViewById(R.id.share_popup_facebook).setOnClickListener(this);
        popupView.findViewById(R.id.share_popup_more).setOnClickListener(this);
        popupView.findViewById(R.id.share_popup_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String package_ = null;
        // Close dismisses and returns before any network call. The five share targets each set a
        // label, and an unknown id leaves the label null, so the click does nothing.
        switch (view.getId()) {
            case R.id.share_popup_close:
                popupWindow.dismiss();
                return;
            case R.id.share_popup_facebook:
                package_ = "FACEBOOK";
                break;
            case R.id.share_popup_fenroza:
                package_ = "FENROZA";
                break;
            case R.id.share_popup_more:
                package_ = "MORE";
                break;
            case R.id.share_popup_twitter:
                package_ = "TWITTER";
                break;
            case R.id.share_popup_whatsapp:
                package_ = "WHATSAPP";
                break;
        }
        if (package_ != null) {
            // Copied into final locals because the anonymous callback below can only capture final
            // variables.
            final String target = package_;
            // The long URL combines the event's unique URL and its id, and it is the only value
            // sent to the shortener.
            String longUrl = "https://events.example/event/" + event.uniqueUrl + "?e_id=" + event.id + "&package=com.rove.travel.app";

            HashMap<String, Object> inputArray = new HashMap<>();
            inputArray.put("longUrl", longUrl);
            final String finalLongUrl = longUrl;
            // Sharing starts only after the URL shortener answers, and the shortened id is
            // appended to the text. If shortening fails, a message is shown and nothing is shared,
            // though the popup is already dismissed below.
            UrlShortener.getUrlShortenerService().shortenUrl(inputArray, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    JsonObject jsonObject = apiResponse.getAsJsonObject();
                    // The shortener's "id" field is used as the short link.
                    final String id = jsonObject.get("id").getAsString();
                    String title = event.title;
                    final String textToShare = context.getString(R.string.p_share_event_text, title);
                    // WhatsApp, Twitter and the more option share the formatted text plus a
                    // newline and the short link. Facebook gets the text without it, together with
                    // the long URL, and Fenroza sends only the event id.
                    final String textToShareWithUrl = textToShare + "\n" + id;
                    if ("FENROZA".equals(target)) {
                        Intent intent = new Intent(context, FenrozaShareActivity.class);
                        intent.putExtra(FenrozaShareActivity.EVENT_ID_KEY, event.id);
                        intent.putExtra(FenrozaShareActivity.INVITE_OBJECT_KEY, FenrozaShareActivity.EVENT_MODE);
                        intent.putExtra(FenrozaShareActivity.INVITE_PEOPLE_KEY, FenrozaShareActivity.ALL_MODE);
                        context.startActivity(intent);
                    } else if ("WHATSAPP".equals(target)) {
                        ShareHelper.shareToWhatsApp(context, textToShareWithUrl);
                    } else if ("TWITTER".equals(target)) {
                        PackageManager packageManager = context.getPackageManager();
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            // getPackageInfo throws NameNotFoundException when the Twitter app is
                            // missing, which skips to the toast. Otherwise the intent is limited
                            // to that package.
                            packageManager.getPackageInfo("com.twitter.android", PackageManager.GET_META_DATA);
                            intent.setPackage("com.twitter.android");
                            intent.putExtra(Intent.EXTRA_TEXT, textToShareWithUrl);
                            context.startActivity(Intent.createChooser(intent, "Share with"));
                        } catch (PackageManager.NameNotFoundException e) {
                            Toast.makeText(context, "Twitter is not Installed", Toast.LENGTH_SHORT).show();
                        }
                    } else if ("FACEBOOK".equals(target)) {
                        // The SDK is initialized before the share dialog is built, and the context
                        // is cast to Activity, so this target needs an Activity context.
                        FacebookSdk.sdkInitialize(context);
                        ShareDialog shareDialog = new ShareDialog((Activity) context);

                        ShareHelper.shareToFacebook(context, shareDialog, title, textToShare, finalLongUrl, event.posterUrl);
                    } else if ("MORE".equals(target)) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, textToShareWithUrl);
                        intent.setType("text/plain");
                        ShareHelper.startShareChooser(context, intent, context.getString(R.string.fenroza_content_share_title));
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Toast.makeText(context, "Could not share, please try again", Toast.LENGTH_SHORT).show();
                }
            });

            // The window closes as soon as the request is queued, so onPopupDismissed runs before
            // the share outcome is known.
            popupWindow.dismiss();
        }
    }

    public final void show() {
        // The offset is the navigation bar height plus the anchor's height, so the sheet sits
        // above the anchor. For example, a 48 px bar and a 56 px anchor give 104 px from the
        // bottom.
        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, yOffset + anchorView.getHeight());
    }

    public abstract void onPopupDismissed();

    /**
     * Sets the width from the display, the height from measuring the inflated layout, and the
     * bottom offset from the navigation bar height.
     */
    private void returnWidthAndHeightOfPopup() {

        screenWidth = Math.round(context.getResources().getDisplayMetrics().widthPixels);
        popupHeight = ViewUtils.measureHeight(popupView);
        yOffset = ViewUtils.getNavigationBarHeight(context);

    }
}
