package com.fenroza.app;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter that shows its header views first, then the content rows a subclass
 * supplies, then its footer views. The content hooks take content positions: adapter position
 * less getHeaderCount().
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Header and footer views get view types from here up, one per view, so a holder always
     * wraps its own view.
     */
    private static final int VIEW_TYPE_BASE = Integer.MIN_VALUE;

    /**
     * The adapter the list shows, headers and footers included: this one.
     */
    public final RecyclerView.Adapter<RecyclerView.ViewHolder> wrapperAdapter = this;

    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();
    private final List<View> typedViews = new ArrayList<>();

    protected abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public abstract int getContentItemCount();

    protected int getContentItemViewType(int position) {
        return 0;
    }

    /**
     * Called each time a footer view is attached to the list.
     */
    protected void onFooterAttached(View view) {
    }

    @Override
    public final int getItemCount() {
        return headers.size() + getContentItemCount() + footers.size();
    }

    @Override
    public final int getItemViewType(int position) {
        View view = getHeaderOrFooter(position);
        if (view == null) {
            return getContentItemViewType(position - headers.size());
        }
        int index = typedViews.indexOf(view);
        if (index < 0) {
            typedViews.add(view);
            index = typedViews.size() - 1;
        }
        return VIEW_TYPE_BASE + index;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int index = viewType - VIEW_TYPE_BASE;
        if (index >= 0 && index < typedViews.size()) {
            // Each holder of a header or footer gets a frame of its own, and binding moves the view
            // into it: the list may keep an older holder attached for a while (fading out, or in
            // its scrap), and a view can stand in one place only.
            FrameLayout frame = new FrameLayout(parent.getContext());
            frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(frame) {
            };
        }
        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view = getHeaderOrFooter(position);
        if (view == null) {
            onBindItemViewHolder(holder, position - headers.size());
        } else if (view.getParent() != holder.itemView) {
            detach(view);
            ((ViewGroup) holder.itemView).addView(view);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        int index = holder.getItemViewType() - VIEW_TYPE_BASE;
        if (index >= 0 && index < typedViews.size() && footers.contains(typedViews.get(index))) {
            onFooterAttached(typedViews.get(index));
        }
    }

    /**
     * A view that stands elsewhere in a layout leaves it when it is added, rather than while the
     * list lays it out (its old parent could be laying out its children then).
     */
    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private View getHeaderOrFooter(int position) {
        if (position < headers.size()) {
            return headers.get(position);
        }
        int footer = position - headers.size() - getContentItemCount();
        return footer >= 0 ? footers.get(footer) : null;
    }

    public final int getHeaderCount() {
        return headers.size();
    }

    public final int getFooterCount() {
        return footers.size();
    }

    /**
     * A view is shown once: adding one that is already a header or footer does nothing.
     */
    public final void addHeaderView(View view) {
        if (headers.contains(view) || footers.contains(view)) {
            return;
        }
        detach(view);
        headers.add(view);
        notifyItemInserted(headers.size() - 1);
    }

    public final void removeHeaderView(View view) {
        int index = headers.indexOf(view);
        if (index >= 0) {
            headers.remove(index);
            notifyItemRemoved(index);
        }
    }

    public final void addFooterView(View view) {
        if (headers.contains(view) || footers.contains(view)) {
            return;
        }
        detach(view);
        footers.add(view);
        notifyItemInserted(getItemCount() - 1);
    }

    public final void removeFooterView(View view) {
        int index = footers.indexOf(view);
        if (index >= 0) {
            footers.remove(index);
            notifyItemRemoved(headers.size() + getContentItemCount() + index);
        }
    }

    /**
     * Makes view the only footer.
     */
    public final void setFooter(View view) {
        footers.clear();
        footers.add(view);
        notifyDataSetChanged();
    }
}
