/*
 * Sends one screen-view hit for each subclass fragment once its activity is created, first setting
 * the application tracker's &cd field to the subclass's simple name; a null tracker skips the hit,
 * and the application object must be a FenrozaApp or the cast fails.
 */
package com.fenroza.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.fenroza.app.application.FenrozaApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public abstract class AnalyticsFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Tracker t = ((FenrozaApp) getActivity().getApplication()).getTracker();

        if (t != null) {
            t.set("&cd", getClass().getSimpleName());
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
