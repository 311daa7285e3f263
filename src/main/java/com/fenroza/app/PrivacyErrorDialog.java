/*
 * Message dialog shown for event privacy errors. On OK it closes the event screen held by the
 * callback, first opening the events list when that screen's backToHome flag is set.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;

import com.fenroza.app.features.events.EventsListActivty;

final class PrivacyErrorDialog extends MessageDialog {

    final EventFetchCallback callback;

    PrivacyErrorDialog(EventFetchCallback callback, Context context) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void onOkClicked() {
        if (callback.activity.backToHome) {
            Intent intent = new Intent(callback.activity, EventsListActivty.class);
            callback.activity.startActivity(intent);
        }
        callback.activity.finish();
        callback.activity.overridePendingTransition(0, 0);
    }
}
