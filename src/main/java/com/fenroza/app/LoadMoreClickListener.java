/*
 * Footer click handler that reaches the fragment through the load callback and asks for its next
 * chat request page, subject to the loading and end checks.
 */
package com.fenroza.app;

import android.view.View;

final class LoadMoreClickListener implements View.OnClickListener {
    final ChatRequestLoadCallback callback;

    LoadMoreClickListener(ChatRequestLoadCallback chatRequestLoadCallback) {
        this.callback = chatRequestLoadCallback;
    }

    @Override
    public final void onClick(View view) {
        this.callback.fragment.loadChatRequests();
    }
}
