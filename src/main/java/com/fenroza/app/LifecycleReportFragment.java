/*
 * Forwards the host activity's lifecycle callbacks, through a headless platform fragment, as
 * Lifecycle events to the activity's LifecycleRegistry. attach adds at most one such fragment per
 * FragmentManager, found by a fixed tag. Each callback runs super first and then dispatches;
 * ON_CREATE comes from onActivityCreated, so it follows the activity's own onCreate.
 */
package com.fenroza.app;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.LifecycleRegistryOwner;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

public final class LifecycleReportFragment extends Fragment {
    private LifecycleListener listener;

    interface LifecycleListener {
    }

    public static void attach(Activity activity) {
        FragmentManager manager = activity.getFragmentManager();
        // The tag lookup keeps a second fragment from being added, which would deliver every event
        // twice.
        if (manager.findFragmentByTag("android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
            manager.beginTransaction().add(new LifecycleReportFragment(), "android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag").commit();
            // Runs the add now, so a repeated attach right after this one finds the tag instead of
            // adding again.
            manager.executePendingTransactions();
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dispatchEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public final void onStart() {
        super.onStart();
        dispatchEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public final void onResume() {
        super.onResume();
        dispatchEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public final void onPause() {
        super.onPause();
        dispatchEvent(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public final void onStop() {
        super.onStop();
        dispatchEvent(Lifecycle.Event.ON_STOP);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        dispatchEvent(Lifecycle.Event.ON_DESTROY);
        // Cleared after the final event has been dispatched.
        this.listener = null;
    }

    /**
     * A LifecycleRegistryOwner takes precedence. Other owners get the event only if their
     * lifecycle is a LifecycleRegistry. When no activity is attached, nothing is sent.
     */
    private void dispatchEvent(Lifecycle.Event event) {
        Activity activity = getActivity();
        if (activity instanceof LifecycleRegistryOwner) {
            ((LifecycleRegistryOwner) activity).getLifecycle().handleLifecycleEvent(event);
            return;
        }
        if (activity instanceof LifecycleOwner) {
            Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();
            if (lifecycle instanceof LifecycleRegistry) {
                ((LifecycleRegistry) lifecycle).handleLifecycleEvent(event);
            }
        }
    }
}
