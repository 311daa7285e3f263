package com.fenroza.app;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of a group row of an {@link ExpandableAdapter}; a tap expands or collapses the group.
 */
public class ChildViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public boolean expanded;
    ExpandableAdapter adapter;

    public ChildViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    /**
     * Called as the group toggles, with whether it was expanded before.
     */
    public void onExpansionToggled(boolean wasExpanded) {
    }

    @Override
    public void onClick(View v) {
        if (adapter != null) {
            adapter.toggle(this);
        }
    }
}
