/*
 * A message dialog opened by MeetupEligibilityCallback that keeps a reference to that callback;
 * tapping OK adds no action of its own.
 */
package com.fenroza.app;

import android.content.Context;

final class NotEnoughThanksDialog extends MessageDialog {
    final MeetupEligibilityCallback eligibilityCallback;

    NotEnoughThanksDialog(MeetupEligibilityCallback meetupEligibilityCallback, Context context) {
        super(context);
        eligibilityCallback = meetupEligibilityCallback;
    }

    @Override
    public final void onOkClicked() {

    }
}
