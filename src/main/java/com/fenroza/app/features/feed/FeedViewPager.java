package com.fenroza.app.features.feed;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import android.support.v4.view.PagerAdapter;

/**
 * A {@link ViewPager} with support for {@link PagerAdapter}
 * <p>
 * This class is just like {@link android.support.v4.view.ViewPager} only with support to the custom methods of the
 * {@link android.support.v4.view.PagerAdapter} custom adapter. Its {@link #setAdapter(android.support.v4.view.PagerAdapter)} does nothing;
 * if the pager is detached from the window, it holds the adapter, and attaches it again when attached to the window.
 */
public class FeedViewPager extends ViewPager {
    
    /**
     * Adapter kept across detach so onAttachedToWindow can bind it again. It stays null until
     * setAdapterForced or setAdapterIfAttached runs, so attaching before then binds nothing.
     */
    PagerAdapter adapter;

    public FeedViewPager(Context context) {
        super(context);
    }

    public FeedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // If custom adapter is set and we detach from window, we remove the
        // internal-adapter reference. We keep hold to our own.
        super.setAdapter(null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-attach adapter again when we start working again.
        if (adapter != null) {
            super.setAdapter(adapter);
            // Refresh after rebinding so pages pick up data that changed while the pager was
            // detached.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Force setting the adapter even if this view is not attached to the window.
     *
     * @param adapter adapter class
     */
    public void setAdapterForced(PagerAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
        // The adapter must be non-null: the field is dereferenced here, so null throws
        // NullPointerException.
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Sets the adapter, but binds to it only if the view is attached to the window (on API >= 19), or always if the API level is lower than that.
     * <p>
     * While the view is detached, the adapter is not released, and it will be bound to the view in {@link #onAttachedToWindow()} as a saved
     * reference is kept internally.
     */
    public final void setAdapterIfAttached(PagerAdapter adapter) {
        this.adapter = adapter;
        // View.isAttachedToWindow() exists only from API 19 (KITKAT), so older devices always
        // bind.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) || (isAttachedToWindow())) {
            super.setAdapter(this.adapter);
            this.adapter.notifyDataSetChanged();
        }
    }

    /** Ignored; use {@link #setAdapterForced(android.support.v4.view.PagerAdapter)} instead. */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        
    }

}
