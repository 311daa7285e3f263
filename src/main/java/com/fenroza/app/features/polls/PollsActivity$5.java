package com.fenroza.app.features.polls;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

final class PollsActivity$5 implements PopupWindow.OnDismissListener {
	final PollsActivity activity;
	final LinearLayout layout;

	PollsActivity$5(PollsActivity pollsActivity, LinearLayout linearLayout) {
        this.activity = pollsActivity;
        this.layout = linearLayout;
    }

	@Override
    public void onDismiss() {
        // Hides the back drop whenever the filter popup closes, whatever closed it.
        this.layout.setVisibility(View.GONE);
        this.activity.filterPopup.dismiss();
    }
}
