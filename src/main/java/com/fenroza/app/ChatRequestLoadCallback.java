/*
 * Handles the reply to a chat request page load by writing straight into the fragment's fields. On
 * success it clears loading. If the status check passes, it dismisses the loading page, reports
 * the total, and then either appends the items or marks the end and drops the footer. On failure
 * it clears loading and shows the error on the loading page, whose dismissal retries from page 1.
 */
package com.fenroza.app;

import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class ChatRequestLoadCallback implements Callback {
    final ChatRequestListFragment fragment;

    ChatRequestLoadCallback(ChatRequestListFragment chatRequestListFragment) {
        this.fragment = chatRequestListFragment;
    }

    @Override
    public final void success(Object result, Response response) {
        JsonElement apiResponse = (JsonElement) result;
        // Cleared before the status check, so a failing status still lets the next load go out.
        this.fragment.loading = false;
        JsonObject data = apiResponse.getAsJsonObject();
        if (ApiClient.checkStatusPass(apiResponse, response)) {
            fragment.loadingPage.dismiss();
            JsonArray chatRequests = data.getAsJsonArray("chat_requests");
            int totalRequests = data.get("total_chat_requests").getAsInt();
            if (this.fragment.countListener != null) {
                this.fragment.countListener.onRequestCountLoaded(totalRequests);
            }
            if (chatRequests.size() > 0) {
                // The footer is created once, on the first non-empty page while the fragment is
                // attached, and added only when the total exceeds 10: a total of 25 shows it,
                // while a total of 8 creates it without adding it.
                if (fragment.loadMoreFooter == null && this.fragment.getActivity() != null) {
                    fragment.loadMoreFooter = new LoadMoreFooterView(this.fragment.getActivity());
                    fragment.loadMoreFooter.setOnClickListener(new LoadMoreClickListener(this));
                    if (totalRequests > 10) {
                        fragment.adapter.addFooterView(fragment.loadMoreFooter);
                    }
                }
                fragment.adapter.requests.addAll(chatRequests);
                fragment.adapter.notifyDataSetChanged();
            } else {
                // An empty page ends paging and removes the footer if one was created.
                fragment.endReached = true;
                if (this.fragment.loadMoreFooter != null) {
                    fragment.adapter.removeFooterView(fragment.loadMoreFooter);
                }
            }
            // Uses the page number echoed in the response; an empty first page means there are no
            // requests at all.
            if (data.get("page").getAsInt() == 1 && chatRequests.size() == 0) {
                fragment.rootView.findViewById(R.id.empty_list_msg).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
        this.fragment.loading = false;
        StringBuilder stringBuilder = new StringBuilder("error = ");
        stringBuilder.append(retrofitError.toString());
        this.fragment.loadingPage.showError(this.fragment.getClass().getSimpleName(), retrofitError);
    }
}
