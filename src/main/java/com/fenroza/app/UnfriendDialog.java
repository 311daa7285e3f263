/*
 * Confirms unfriending the partner of a summary row. On yes it toasts, passes partnerUserId to the
 * listener's onUnfriendRequested, and then calls the unfriend API. Both happen before the server
 * answers, and a failure only shows a toast from UnfriendCallback; no just closes the dialog.
 */
package com.fenroza.app;

import android.content.Context;

import com.fenroza.app.application.FenrozaApp;

final class UnfriendDialog extends YesNoDialog {
    final ConversationSummaryView summaryView;

    UnfriendDialog(ConversationSummaryView conversationSummaryView, Context context) {
        super(context);
        this.summaryView = conversationSummaryView;
    }

    @Override
    public final void onYesClicked() {
        FenrozaApp.showToast(getContext(), "You've unfriended " + this.summaryView.partnerName + "!");
        if (this.summaryView.listener != null) {
            ConversationSummaryView.ConversationActionListener conversationActionListener = this.summaryView.listener;
            conversationActionListener.onUnfriendRequested(this.summaryView.partnerUserId);
        }
        ApiClient.getMainService().unfriendUser(this.summaryView.partnerUserId, new UnfriendCallback(getContext()));
        dismiss();
    }

    @Override
    public final void onNoClicked() {
        dismiss();
    }
}
