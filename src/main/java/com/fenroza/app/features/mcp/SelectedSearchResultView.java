/*
 * Editable variant of the selected-result card, with the same info and large-image modes. Its
 * title is an EditText the user can change before it is read back through getTitle. Each bind
 * method fills the card and wires a tap that opens ImageViewerActivity, using a shared-element
 * "image" transition from Lollipop on. It then calls focusTitleAndCheckEmpty, which focuses the
 * title and raises the soft keyboard. Owners can cap the title length, restyle the title
 * background and set the remove action; the fields are public so callers can reach child views
 * directly.
 */
package com.fenroza.app.features.mcp;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenroza.app.ImageLoader;
import com.fenroza.app.ViewUtils;
import com.fenroza.app.common.activity.ImageViewerActivity;
import com.fenroza.app.datamodel.BingImageData;
import com.fenroza.app.datamodel.MCPResultItemData;
import com.rove.travel.app.R;

public class SelectedSearchResultView extends LinearLayout {
    
    public EditText titleEditText;
    public TextView sourceView;
    public ImageView thumbnailView;
    public View videoIconView;
    public View removeButton;
    public ProgressBar progressBar;
    
    public SelectedSearchResultView(Context context) {
        super(context);
        initView(context);
    }
    
    public SelectedSearchResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    
    public SelectedSearchResultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }
    
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_selected_serch_result, this);
        titleEditText = (EditText) findViewById(R.id.editable_title);
        titleEditText.setCursorVisible(true);
        sourceView = (TextView) findViewById(R.id.textview_mcp_result_source);
        thumbnailView = (ImageView) findViewById(R.id.imageview_mcp_result_thumbnail);
        videoIconView = findViewById(R.id.imageview_mcp_result_video_icon);
        removeButton = findViewById(R.id.imageview_mcp_result_remove);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        ViewUtils.styleProgressBar(context, progressBar);
    }
    
    /**
     * Checks for emptiness before focusing, so the result reflects the text as bound. It then puts
     * the cursor after the last character and asks the input method to show the keyboard. The bind
     * methods call it for this focus effect and drop the returned flag.
     */
    public final boolean focusTitleAndCheckEmpty() {
        boolean empty = TextUtils.isEmpty(titleEditText.getText());
        titleEditText.requestFocus();
        // A 12-character title puts the cursor at index 12, after the text.
        titleEditText.setSelection(titleEditText.getText().length());
        titleEditText.setFocusableInTouchMode(true);
        // Flag 0 makes this an explicit request rather than a SHOW_IMPLICIT one.
        InputMethodManager imm = ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.showSoftInput(titleEditText, 0);
        return empty;
    }
    
    public EditText getEditableView() {
        return titleEditText;
    }
    
    public String getTitle() {
        return titleEditText.getText().toString();
    }
    
    public void setTitleLayoutBackground(int res) {
        View titleLayout = findViewById(R.id.linearlayout_title_layout);
        // Null-guarded, so the call does nothing when no view with this id is found.
        if(null !=titleLayout) {
            titleLayout.setBackgroundResource(res);
        }
    }
    
    public void setTitlemaxLength(int maxLength){
        // Replaces every existing filter with one LengthFilter; with 40, pasting 50 characters
        // keeps the first 40.
        InputFilter[] inputFilters = {new InputFilter.LengthFilter(maxLength)};
        titleEditText.setFilters(inputFilters);
    }
    
    public void setOnRemoveClickListener(OnClickListener listener) {
        removeButton.setOnClickListener(listener);
    }

    
    /**
     * The query is written into the editable title, so getTitle returns it unless the user edits
     * it.
     */
    public final void showLargeImage(final Uri uri, final String query) {
    
    
        progressBar.setVisibility(GONE);
        findViewById(R.id.info_container).setVisibility(GONE);
        findViewById(R.id.large_image_container).setVisibility(VISIBLE);
        // Final so the click listener can use it as the shared element of the transition.
        final ImageView largeImage = findViewById(R.id.imageview_mcp_result_large);
        ImageLoader.loadImageFromUri(getContext(), uri, largeImage);
        titleEditText.setText(query);
        
        largeImage.setOnClickListener(new OnClickListener() {

    
    
        @Override
        public void onClick(View v) {
    
            Context context = getContext();
            Intent intent = new Intent(context, ImageViewerActivity.class);
            // String form of the URI, since the extra carries plain URL strings.
            intent.putExtra("image_url", uri.toString());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The cast needs an Activity context.
                ActivityOptions activityOptions = ActivityOptions.makeSceneTransitionAnimation((Activity) context,
                        largeImage, "image");
                // start the new activity
                context.startActivity(intent, activityOptions.toBundle());
            } else {
                // start the new activity
                context.startActivity(intent);
            }
    
        }
    });
    
        // Ends with the title focused and the keyboard up, like the other binds.
        focusTitleAndCheckEmpty();
    }
    
    /**
     * Web photo result: the title is prefilled with the search query, the source is fixed to
     * "bing.com", and no video icon is shown.
     */
    public final void bindBingResult(final BingImageData result) {
        progressBar.setVisibility(GONE);
        findViewById(R.id.info_container).setVisibility(VISIBLE);
        findViewById(R.id.large_image_container).setVisibility(GONE);

        titleEditText.setText(result.searchQuery);
        sourceView.setText("bing.com");
        ImageLoader.loadImage(getContext(),
                              result.thumbnailUrl,
                              thumbnailView);
        videoIconView.setVisibility(GONE);


        thumbnailView.setOnClickListener(new OnClickListener() {
    

    
    @Override
    public void onClick(View v) {
    
        Context context = getContext();
        Intent intent = new Intent(context, ImageViewerActivity.class);
        // Opens the full imageurl, while the card shows thumbnailUrl.
        intent.putExtra("image_url", result.imageurl);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptions activityOptions = ActivityOptions.makeSceneTransitionAnimation((Activity) context,
                    thumbnailView, "image");
            // start the new activity
            context.startActivity(intent, activityOptions.toBundle());
        } else {
            // start the new activity
            context.startActivity(intent);
        }
    
    }
});
    
        focusTitleAndCheckEmpty();

    }

    /**
     * Result item: title, source URL and small thumbnail. The video icon follows result.isVideo
     * both ways, so a rebound card does not keep a stale icon.
     */
    public final void bindMcpResult(final MCPResultItemData result) {
        progressBar.setVisibility(GONE);
        findViewById(R.id.info_container).setVisibility(VISIBLE);
        findViewById(R.id.large_image_container).setVisibility(GONE);
        titleEditText.setText(result.title);
        sourceView.setText(result.sourceUrl);
        ImageLoader.loadImage(getContext(),
                result.thumbNailSmall,
                thumbnailView);
        if (result.isVideo) {
            videoIconView.setVisibility(VISIBLE);
        } else {
            videoIconView.setVisibility(GONE);
        }
    
    
        thumbnailView.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                Context context = getContext();
                Intent intent = new Intent(context, ImageViewerActivity.class);
                // A tap opens thumbNail, not the thumbNailSmall shown on the card.
                intent.putExtra("image_url", result.thumbNail);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptions activityOptions = ActivityOptions.makeSceneTransitionAnimation((Activity) context,
                            thumbnailView, "image");
                    // start the new activity
                    context.startActivity(intent, activityOptions.toBundle());
                } else {
                    // start the new activity
                    context.startActivity(intent);
                }

            }
        });
    
        focusTitleAndCheckEmpty();
    }

    /**
     * A tap on a result's large image opens it full screen, the image sliding over as "image".
     */
    public static final class LargeImageClickListener implements View.OnClickListener {
        final SelectedSearchResultView resultView;
        /**
         * URL sent to the viewer under "image_url".
         */
        final String imageUrl;
        /**
         * View animated into the viewer as the shared element.
         */
        final ImageView imageView;

        public LargeImageClickListener(SelectedSearchResultView resultView, String imageUrl, ImageView imageView) {
            this.resultView = resultView;
            this.imageUrl = imageUrl;
            this.imageView = imageView;
        }

        @Override
        public void onClick(View v) {
            // Context is taken from the owning card and cast to Activity on Lollipop and later.
            Context context = resultView.getContext();
            Intent intent = new Intent(context, ImageViewerActivity.class);
            intent.putExtra("image_url", imageUrl);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                context.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation((Activity) context,
                        imageView, "image").toBundle());
            } else {
                context.startActivity(intent);
            }
        }
    }
}
