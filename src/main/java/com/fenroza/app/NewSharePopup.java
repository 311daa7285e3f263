/*
 * Builds a full-width bottom share sheet for a post, with its height measured from the inflated
 * layout. WhatsApp and the more option go through shareVia. The Fenroza option opens ShareActivity
 * with the post id and type, and Facebook builds a share dialog, falling back through the post's
 * images to a fixed default. postData is a public field read only inside the click handlers, so
 * the caller must set it before any target is tapped. Every dismissal, whatever closes the window,
 * reaches the abstract onPopupDismissed through the dismiss listener.
 */
package com.fenroza.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.datamodel.PostData;
import com.fenroza.app.features.posts.details.ShareActivity;
import com.rove.travel.app.R;

/**
 * NewSharePopup is a custom popoup which shows a popup anchored to the bottom of activity
 * It assumes that the anchor view passed  be bottom bar of activity and full width fo device
 * The anchorView should should not have margins from the sides of devices
 */
public abstract class NewSharePopup{

    Context context;
    PopupWindow popupWindow;
    private View anchorView;
    private View popupView;
    private LinearLayout whatsappLayout;
    private LinearLayout fenrozaLayout;
    private ImageView dismissButton;
    public TextView titleView;
    /**
     * Must be non-null by the time a target is tapped; every share handler dereferences it.
     */
    public PostData postData;

    public NewSharePopup(final Context context, View viewToAnchorPopup){
        this.context = context;
        this.anchorView = viewToAnchorPopup;

        LayoutInflater layoutInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.popup_new_share,null,false);

        int screenWidth = Math.round(this.context.getResources().getDisplayMetrics().widthPixels);
        // The height comes from measuring the unattached layout, so the window fits its content
        // rather than a fixed size.
        int popupHeight = ViewUtils.measureHeight(popupView);

        popupWindow = new PopupWindow(popupView,screenWidth,popupHeight,true);

        popupWindow.setContentView(popupView);

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        // A background drawable set together with outside touch lets a tap outside the window
        // dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        popupWindow.setAnimationStyle(R.style.CreatePostPopupAnimation);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                NewSharePopup.this.onPopupDismissed();
            }
        });


        titleView = (TextView) popupView.findViewById(R.id.textview_share_title);
        // Keeps the title's current typeface and only adds bold.
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);

        dismissButton = (ImageView) popupView.findViewById(R.id.imageview_dismis_action);

        fenrozaLayout    = (LinearLayout) popupView.findViewById(R.id.linearlayout_share_fenroza);
        whatsappLayout = (LinearLayout) popupView.findViewById(R.id.linearlayout_share_whatsapp);

        whatsappLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareVia("WHATSAPP");
                FenrozaApp.trackEvent("SHARE_POST_NEW","WHATSAPP_SHARE");
            }
        });

        fenrozaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context,ShareActivity.class);
                intent.putExtra("KEY_POST_ID"  ,postData.id);
                intent.putExtra("KEY_POST_TYPE",postData.postType);
                context.startActivity(intent);
                // Closing the sheet here also fires onPopupDismissed through the listener.
                popupWindow.dismiss();
                FenrozaApp.trackEvent("SHARE_POST_NEW","FENROZA_SHARE");
            }
        });

        popupView.findViewById(R.id.linearlayout_share_fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The share URL is the post's share link with fixed query parameters appended, and
                // the text is a localized lead-in, a space, then that URL.
                String _url = postData.getShareLink() + "?p_id=" + "&package=com.rove.travel.app";
                String textToShare = context.getString(R.string.p_share_post_type_meet_text) + " " + _url;
                String caption = postData.getShareText();
                String imageUrl = postData.imageUrl;
                // Image fallback order: the post image, then the preview image, then the fixed
                // default, each used only when the one before is null or empty.
                if(TextUtils.isEmpty(imageUrl)){
                    imageUrl = postData.previewImageUrl;
                }
                if(TextUtils.isEmpty(imageUrl)){
                    imageUrl = "http://cdn.example/posts/default-share-image.png";
                }

                // The context is cast to Activity, so this popup must be built with an Activity
                // for the Facebook option to work.
                ShareDialog shareDialog = new ShareDialog((Activity) context);
                ShareHelper.shareToFacebook(context, shareDialog, caption,textToShare, _url, imageUrl);

                popupWindow.dismiss();
                FenrozaApp.trackEvent("SHARE_POST_NEW","FB_SHARE");
            }
        });

        popupView.findViewById(R.id.linearlayout_share_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareVia("OTHER");
                FenrozaApp.trackEvent("SHARE_POST_NEW", "OTHER_APPS");
            }
        });

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    public final void showPopup(){
        // Using the navigation bar height as the y offset places the sheet just above the
        // navigation bar at the bottom of the screen.
        int offset = ViewUtils.getNavigationBarHeight(context);
        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, offset);
    }


    public final void shareVia(String target){
        String _url = postData.getShareLink() + "?p_id=" + "&package=com.rove.travel.app";
        String textToShare = context.getString(R.string.p_share_post_type_meet_text) + " " + _url;

        // The target is compared case-insensitively. Any value other than WHATSAPP, such as
        // "OTHER", falls through to a plain-text system chooser.
        if("WHATSAPP".equalsIgnoreCase(target)){
            ShareHelper.shareToWhatsApp(context, textToShare);
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
            intent.setType("text/plain");
            ShareHelper.startShareChooser(context, intent, context.getString(R.string.fenroza_content_share_title));
        }
        // Dismissing fires the dismiss listener, which calls onPopupDismissed.
        popupWindow.dismiss();
    }

    public abstract void onPopupDismissed();
}
