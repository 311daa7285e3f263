package com.fenroza.app.features.posts.details;

import com.fenroza.app.ceg;
import com.fenroza.app.ceh;
import com.fenroza.app.cej;
import com.fenroza.app.cem;
import com.fenroza.app.ceo;
import com.fenroza.app.datamodel.User;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles a user search response for the comment field. The query match ignores case, and results
 * are only applied while they answer the pending query.
 */
final class PostDetailActivity$10 implements Callback<cem> {
    final PostDetailActivity activity;

    PostDetailActivity$10(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void success(cem apiResponse, Response response) {
        ceo obj = apiResponse.i();
        cej results = obj.e("results");
        String query = obj.d("q").c();
        int page = obj.d("page").g();
        ArrayList<User> users = new ArrayList<>(results.a());
        ceg gson = new ceh().a();
        // Results of an outdated query are ignored
        if (query.equalsIgnoreCase(this.activity.pendingSequence.toString())) {
            // If results.a() is 0 on a page after the first, typing is switched off and the list
            // stays unchanged.
            if (results.a() == 0 && page > 1) {
                this.activity.typingEnabled = false;
                return;
            }
            for (int i = 0; i < results.a(); i++) {
                users.add(gson.a((ceo) results.b(i), User.class));
            }
            // Page 1 replaces the users in the comment field, and later pages append to them.
            if (page == 1) {
                this.activity.commentEditText.setUsers(users);
            } else {
                this.activity.commentEditText.addUsers(users);
            }
        }
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
        // Any failure closes the comment field's popup.
        this.activity.commentEditText.popupWindow.dismiss();
    }
}
