/*
 * Passes the "topics_all" parcelable list to the TopicRepository singleton, calling updateTopics
 * for "action_update_following" and saveTopics for "action_add"; any other action does nothing.
 */
package com.fenroza.app.service;

import android.app.IntentService;
import android.content.Intent;

import com.fenroza.app.TopicRepository;

import java.util.ArrayList;

public class TopicsSyncService extends IntentService {

    public TopicsSyncService() {
        super("TopicsSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null){
            return;
        }
        // The list is read before the action is checked and is passed on as-is, null included when
        // the extra is absent.
        ArrayList allTopics = intent.getParcelableArrayListExtra("topics_all");
        TopicRepository topicRepository = TopicRepository.getInstance(getApplicationContext());

        // Calling equals on the constant lets an intent with a null action fall through both
        // branches without an exception.
        if ("action_update_following".equals(intent.getAction())) {
            topicRepository.updateTopics(allTopics);
        } else if ("action_add".equals(intent.getAction())) {
            topicRepository.saveTopics(allTopics);
        }
    }
}
