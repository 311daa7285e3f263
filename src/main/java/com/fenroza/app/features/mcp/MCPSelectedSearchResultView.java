/*
 * Card showing one chosen search result in one of two modes. Info mode shows title, query, source
 * and thumbnail; large-image mode shows the image and sets the query text. Each bind or show
 * method hides the progress bar and sets both containers, so a card can go from loading to either
 * mode and later switch between them. A tap on the image opens ImageViewerActivity with the URL in
 * the "image_url" extra, without a transition animation. The owner supplies the remove action
 * through setOnRemoveClickListener.
 */
package com.fenroza.app.features.mcp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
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

public class MCPSelectedSearchResultView extends LinearLayout {
    TextView titleView, sourceView,
            queryView;
    ImageView thumbnailView;
    View videoIconView;
    View  removeButton;
    private ProgressBar progressBar;

    public MCPSelectedSearchResultView(Context context) {
        super(context);
        initView(context);
    }

    public MCPSelectedSearchResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MCPSelectedSearchResultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Shared by all three constructors; inflates the layout into this LinearLayout itself and
     * caches the child views.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_mcp_selected_serch_result, this);
        titleView = (TextView) findViewById(R.id.textview_mcp_result_title);
        queryView = (TextView) findViewById(R.id.textview_query);
        sourceView = (TextView) findViewById(R.id.textview_mcp_result_source);

        thumbnailView = (ImageView) findViewById(R.id.imageview_mcp_result_thumbnail);
        videoIconView = findViewById(R.id.imageview_mcp_result_video_icon);
        removeButton = findViewById(R.id.imageview_mcp_result_remove);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_mcp_seleceted_card);
        // Styled here; each bind or show method hides it once content is set.
        ViewUtils.styleProgressBar(context, progressBar);
    }

    public void setOnRemoveClickListener(OnClickListener listener) {
        removeButton.setOnClickListener(listener);
    }

    /**
     * Loads an image from a URI into the large container instead of the info block; the query text
     * is still set.
     */
    public final void showLargeImage(final Uri uri, String query) {

        progressBar.setVisibility(GONE);
        findViewById(R.id.info_container).setVisibility(GONE);
        findViewById(R.id.large_image_container).setVisibility(VISIBLE);
        ImageView largeImage = findViewById(R.id.imageview_mcp_result_large);
        ImageLoader.loadImageFromUri(getContext(), uri, largeImage);
        queryView.setText(query);

        largeImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Context context = getContext();
                // The viewer gets the URI in string form, matching the URL strings the other binds
                // pass.
                context.startActivity(new Intent(context, ImageViewerActivity.class).putExtra("image_url", uri.toString()));

            }
        });

    }

    /**
     * Fills info mode from a result item; the query row shows result.searchQuery, not the title.
     */
    public final void bindResult(final MCPResultItemData result) {
        progressBar.setVisibility(GONE);
        findViewById(R.id.info_container).setVisibility(VISIBLE);
        findViewById(R.id.large_image_container).setVisibility(GONE);

        titleView.setText(result.title);
        queryView.setText(result.searchQuery);
        sourceView.setText(result.sourceUrl);
        // The card loads thumbNailSmall, while a tap opens result.thumbNail.
        ImageLoader.loadImage(getContext(),
                result.thumbNailSmall,
                thumbnailView);
        // Set both ways, so a card rebound from a video to a non-video result loses the icon.
        if (result.isVideo) {
            videoIconView.setVisibility(VISIBLE);
        } else {
            videoIconView.setVisibility(GONE);
        }

        thumbnailView.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                Context context = getContext();
                context.startActivity(new Intent(context, ImageViewerActivity.class).putExtra("image_url", result.thumbNail));

            }
        });

    }


    /**
     * A web photo: the search query stands as its title and bing.com as its source; a tap opens
     * the full image.
     */
    public final void bindPhotoResult(final BingImageData photo) {
        progressBar.setVisibility(GONE);
        findViewById(R.id.info_container).setVisibility(VISIBLE);
        findViewById(R.id.large_image_container).setVisibility(GONE);
        titleView.setText(photo.searchQuery);
        queryView.setText(photo.searchQuery);
        sourceView.setText("bing.com");
        ImageLoader.loadImage(getContext(), photo.thumbnailUrl, thumbnailView);
        // Photo results are always shown as non-video.
        videoIconView.setVisibility(GONE);
        thumbnailView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                // A tap opens imageurl, not the thumbnailUrl shown on the card.
                context.startActivity(new Intent(context, ImageViewerActivity.class).putExtra("image_url", photo.imageurl));
            }
        });
    }
}
