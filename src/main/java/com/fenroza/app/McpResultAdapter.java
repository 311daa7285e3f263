/*
 * A RecyclerView adapter that shows a list of MCPResultItemData as cards. Each card has a title,
 * description, source URL, an optional thumbnail and a video icon. Each holder records the
 * position it was last bound to. A click on its R.id.layout container waits 500 ms, then passes
 * the item at that position to itemClickListener. The list is held by reference, and setItems
 * swaps it for a full refresh.
 */
package com.fenroza.app;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.app.datamodel.MCPResultItemData;
import com.rove.travel.app.R;

import java.util.List;

public final class McpResultAdapter extends RecyclerView.Adapter {

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        McpResultViewHolder itemHolder = (McpResultViewHolder) vh;
        // Updated on every bind so that a recycled holder's click resolves to the row it now
        // shows.
        itemHolder.position = position;
        MCPResultItemData item = this.items.get(position);
        // These views are cleared before the new values are written. The drawable in particular is
        // cleared so a recycled holder does not keep the previous item's image while the new one
        // loads.
        itemHolder.titleView.setText("");
        itemHolder.descView.setText("");
        itemHolder.sourceView.setText("");
        itemHolder.thumbnailView.setImageDrawable(null);
        itemHolder.titleView.setText(item.title);
        itemHolder.descView.setText(item.description);
        // A null or empty thumbNail hides the whole R.id.layout container; otherwise
        // it is shown and thumbNailSmall is loaded.
        if (item.thumbNail == null || item.thumbNail.length() <= 0) {
            itemHolder.itemView.findViewById(R.id.layout).setVisibility(View.GONE);
        } else {
            itemHolder.itemView.findViewById(R.id.layout).setVisibility(View.VISIBLE);
            // The check is on thumbNail, but the image loaded is thumbNailSmall.
            ImageLoader.loadImage(this.context, item.thumbNailSmall, itemHolder.thumbnailView);
        }
        itemHolder.sourceView.setText(item.sourceUrl);
        if (item.isVideo) {
            itemHolder.videoIconView.setVisibility(View.VISIBLE);
        } else {
            itemHolder.videoIconView.setVisibility(View.GONE);
        }
    }

    public interface McpItemClickListener {
        void onItemClick(MCPResultItemData item);
    }

    /**
     * Holds the card's child views and doubles as the click handler for the card's R.id.layout
     * container.
     */
    public final class McpResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        int position;
        TextView titleView;
        TextView descView;
        ImageView thumbnailView;
        TextView sourceView;
        ImageView videoIconView;

        public McpResultViewHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.mcp_result_title_textview);
            this.descView = (TextView) view.findViewById(R.id.mcp_result_desc_textview);
            this.thumbnailView = (ImageView) view.findViewById(R.id.mcp_result_thumbnail_imageview);
            this.sourceView = (TextView) view.findViewById(R.id.mcp_result_source_textview);
            this.videoIconView = (ImageView) view.findViewById(R.id.mcp_result_video_icon_imageview);
            // Only the R.id.layout container gets the listener. For an item without a thumbnail
            // that container is GONE, so the row has no clickable area.
            view.findViewById(R.id.layout).setOnClickListener(this);
        }

        @Override
        public final void onClick(View view) {
            if (McpResultAdapter.this.itemClickListener != null) {
                // The Handler is created on the thread handling the click. The item is looked up
                // when the runnable runs, 500 ms later, using position and items as they are at
                // that moment.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        McpResultAdapter.this.itemClickListener.onItemClick(McpResultAdapter.this.items.get(McpResultViewHolder.this.position));
                    }
                }, 500L);
            }
        }
    }

    /**
     * Public and may stay null; while it is null, clicks do nothing.
     */
    public McpItemClickListener itemClickListener;
    Context context;
    List<MCPResultItemData> items;

    public McpResultAdapter(Context context, List<MCPResultItemData> list) {
        this.context = context;
        this.items = list;
    }

    @Override
    public final int getItemCount() {
        // The count comes straight from the list, so items must not be null.
        return this.items.size();
    }

    /**
     * The list is replaced by reference and every row is redrawn.
     */
    public final void setItems(List<MCPResultItemData> list) {
        this.items = list;
        notifyDataSetChanged();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view is inflated without a parent, so it gets explicit params: full width and
        // wrapped height.
        View itemView = LayoutInflater.from(this.context).inflate(R.layout.cardview_mcp_result_list_item, null);
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new McpResultViewHolder(itemView);
    }
}
