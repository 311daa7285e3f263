package com.fenroza.app;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of an item row shown beneath an expanded group of an {@link ExpandableAdapter}.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
