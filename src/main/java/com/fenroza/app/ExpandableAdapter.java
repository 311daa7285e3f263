/*
 * Flattens groups into rows: a group's row, then its items while its index is in expandedGroups.
 * Counting, typing and binding each walk the groups from the first, and every toggle redraws the
 * whole list.
 */
package com.fenroza.app;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A list of groups, each shown as one row, whose items are shown beneath it while it is expanded.
 */
public abstract class ExpandableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_ITEM = 1;

    private final List<? extends ItemGroup> groups;
    /**
     * Holds group indices, not row positions, so expanding one group does not disturb which others
     * are open.
     */
    private final Set<Integer> expandedGroups = new HashSet<>();

    public ExpandableAdapter(List<? extends ItemGroup> groups) {
        this.groups = groups;
    }

    public abstract ChildViewHolder createTopicHolder(ViewGroup parent);

    public abstract ItemViewHolder createSubTopicHolder(ViewGroup parent);

    public abstract void bindTopic(ChildViewHolder holder, ItemGroup group);

    public abstract void bindSubTopic(ItemViewHolder holder, Object item);

    public void collapseAll() {
        expandedGroups.clear();
        notifyDataSetChanged();
    }

    void toggle(ChildViewHolder holder) {
        // NO_POSITION, or a position that maps to an item row, gives -1, and the tap is ignored.
        int group = groupAt(holder.getAdapterPosition());
        if (group < 0) {
            return;
        }
        // The holder is told the state before the flip, since holder.expanded was set at bind
        // time.
        holder.onExpansionToggled(holder.expanded);
        // remove returns false when the group was collapsed, so it is added; this toggles
        // membership in one step.
        if (!expandedGroups.remove(group)) {
            expandedGroups.add(group);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int g = 0; g < groups.size(); g++) {
            count += 1 + (expandedGroups.contains(g) ? groups.get(g).getItems().size() : 0);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return groupAt(position) >= 0 ? TYPE_GROUP : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == TYPE_GROUP ? createTopicHolder(parent) : createSubTopicHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int row = 0;
        for (int g = 0; g < groups.size(); g++) {
            ItemGroup group = groups.get(g);
            if (row == position) {
                ChildViewHolder groupHolder = (ChildViewHolder) holder;
                groupHolder.adapter = this;
                groupHolder.expanded = expandedGroups.contains(g);
                bindTopic(groupHolder, group);
                return;
            }
            row++;
            if (expandedGroups.contains(g)) {
                int size = group.getItems().size();
                // Example: group 0 is expanded with 3 items and position is 2; row is 1 after the
                // group row, so item index 2 - 1 = 1 is bound.
                if (position < row + size) {
                    bindSubTopic((ItemViewHolder) holder, group.getItems().get(position - row));
                    return;
                }
                row += size;
            }
        }
    }

    /** The group whose row is at position, or -1 when an item row is there. */
    private int groupAt(int position) {
        int row = 0;
        for (int g = 0; g < groups.size() && row <= position; g++) {
            if (row == position) {
                return g;
            }
            // Skips the group row plus its items when expanded; for groups of sizes 3 (expanded)
            // and 2, group 1's row is at position 4.
            row += 1 + (expandedGroups.contains(g) ? groups.get(g).getItems().size() : 0);
        }
        return -1;
    }
}
