package com.fenroza.app;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Activates the fetched Remote Config values of the holder once a fetch succeeds, as ReviewConfig's
 * own fetches do.
 */
public final class ReviewConfigFetchListener implements OnCompleteListener<Void> {

    private final ReviewConfig holder;

    public ReviewConfigFetchListener(ReviewConfig holder) {
        this.holder = holder;
    }

    @Override
    public void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            holder.remoteConfig.activateFetched();
        }
    }
}
