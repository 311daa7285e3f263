/*
 * Tells the user why the chat cannot be used. disableChatInput installs one instance on the chat
 * footer, keyboard switch, input and send button, and each tap shows a toast chosen from the
 * activity's current state.
 */
package com.fenroza.app.features.meetups;

import android.view.View;

import com.fenroza.app.application.FenrozaApp;
import com.rove.travel.app.R;

final class ChatDisabledClickListener implements View.OnClickListener {
    final MeetupDetailsActivity activity;

    ChatDisabledClickListener(MeetupDetailsActivity meetupDetailsActivity) {
        this.activity = meetupDetailsActivity;
    }

    @Override
    public final void onClick(View view) {
        // Online meetups get a text toast: the ended message only when meetupStatus is ENDED, and
        // the wait-for-live message for any other value, null included. Offline meetups show the
        // string resource instead.
        if (this.activity.isOnline) {
            if ("ENDED".equals(this.activity.meetupStatus)) {
                FenrozaApp.showToast(this.activity, "This live chat has ended!");
                return;
            }
            FenrozaApp.showToast(this.activity, "You can message when the group chat is LIVE!");
            return;
        }
        FenrozaApp.showToastResource(this.activity, R.string.toast_meetup_chat_disabled);
    }
}
