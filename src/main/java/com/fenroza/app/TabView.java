/*
 * Base class for the tab screens: it ties each tab to its hosting TabScreenActivity and defines
 * the hooks the host calls. The constructor inflates getLayoutId() into itself and posts
 * onViewReady. Subclass setup therefore runs after the current message, not inside the super
 * constructor, where subclass fields would still be unset.
 */
package com.fenroza.app;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.fenroza.app.features.tabscreen.TabScreenActivity;

public abstract class TabView extends FrameLayout {

    public TabScreenActivity activity;
    protected boolean introShown;

    public TabView(Context context) {
        super(context);
        if (context instanceof TabScreenActivity) {
            activity = (TabScreenActivity) context;
        } else {
            throw new IllegalArgumentException("Tab view can not be used other than TabBarActiviy context");
        }
        introShown = false;
        // getLayoutId is called from the super constructor before subclass field initializers run,
        // so it must return a value that does not depend on subclass fields.
        final View view = inflate(context, getLayoutId(), this);
        view.post(new Runnable() {
            @Override
            public void run() {
                onViewReady(view);
            }
        });
    }

    public boolean onBackPressed() {
        return false;
    }

    public void onDetach() {
        // After detach, activity is null, so subclasses that use it later must check for null.
        activity = null;
    }

    public void onEventReceived(AuthPassEvent e) {
    }

    public void onTabSelected() {

    }

    public void onTabHidden() {

    }

    public void onScrollToTop() {

    }

    protected abstract void onViewReady(View view);

    protected abstract int getLayoutId();
}
