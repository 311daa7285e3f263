/*
 * Confirms deleting the chat shown in a summary row. On yes it toasts, clears the conversation's
 * last message and unread count, notifies the row's listener through onBlockRequested, and then
 * sends deleteChat for the current user and roomId. The local changes happen before the server
 * answers, and a failure only shows a toast from DeleteChatCallback; no just closes the dialog.
 */
package com.fenroza.app;

import android.content.Context;

import com.fenroza.app.application.FenrozaApp;

final class DeleteChatDialog extends YesNoDialog {
    final ConversationSummaryView summaryView;

    DeleteChatDialog(ConversationSummaryView conversationSummaryView, Context context) {
        super(context);
        this.summaryView = conversationSummaryView;
    }

    @Override
    public final void onYesClicked() {
        FenrozaApp.showToast(getContext(), "You've deleted the chat with " + this.summaryView.partnerName);
        this.summaryView.conversation.setLastMessage(null);
        this.summaryView.conversation.setUnreadCount(0);
        if (this.summaryView.listener != null) {
            ConversationSummaryView.ConversationActionListener conversationActionListener = this.summaryView.listener;
            conversationActionListener.onBlockRequested();
        }
        ChatClient.getChatService().deleteChat(UserPreferences.getUserId(), this.summaryView.roomId, new DeleteChatCallback(getContext()));
        dismiss();
    }

    @Override
    public final void onNoClicked() {
        dismiss();
    }
}
