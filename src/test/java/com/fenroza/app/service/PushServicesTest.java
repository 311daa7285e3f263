/*
 * Covers three background services against the local server. Device registration stores the
 * InstanceID token for the signed-in user. Topics fetched through ApiClient, once handed to
 * TopicsSyncService, end up in TopicRepository. An install referrer broadcast puts the post and
 * user it names into the shared preferences. Its await is also used by GcmServiceTest.
 */
package com.fenroza.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fenroza.app.ApiClient;
import com.fenroza.app.TopicRepository;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.Waits;
import com.fenroza.app.datamodel.Topic;
import com.fenroza.server.Call;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class PushServicesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void registrationSendsTheDeviceTokenForTheSignedInUser() throws Exception {
        final RestServer server = LocalServers.start();
        // The store gives the empty user row an id, and the test reads that id back from the row
        // it returns.
        String userId = server.store.insert("users", new JsonObject()).get("id").getAsString();
        // Saves the session as a cookie in the form name=session, so the app's requests are made
        // as this user.
        UserPreferences.saveCookie(Call.COOKIE + "=" + server.store.newSession(userId));

        Robolectric.buildService(RegistrationIntentService.class,
                new Intent(context, RegistrationIntentService.class)).create().startCommand(0, 1);

        // The devices row is keyed by this token: the one InstanceID gives for the service's
        // sender id and the "GCM" scope.
        final String token = InstanceID.getInstance(context).getToken(RegistrationIntentService.senderId, "GCM", null);
        await(() -> server.store.get("devices", token) != null);
        assertEquals(userId, server.store.get("devices", token).get("user_id").getAsString());
    }

    @Test
    public void topicsSyncStoresTheTopicsTheServerAnswered() throws Exception {
        RestServer server = LocalServers.start();
        server.store.insert("topics", topic("701", "Jazz"));
        server.store.insert("topics", topic("702", "Hiking"));
        final ArrayList<Topic> answered = new ArrayList<>();
        // The callback turns each item of the answer's "topics" array into a Topic. On failure
        // nothing is added, so the list stays empty.
        ApiClient.getMainService().getTopics(new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                JsonArray items = apiResponse.getAsJsonObject().getAsJsonArray("topics");
                for (int i = 0; i < items.size(); i++) {
                    answered.add(new Topic((JsonObject) items.get(i)));
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
        // The topics are handed to the sync service only once the server has answered.
        await(() -> !answered.isEmpty());

        final TopicRepository repository = TopicRepository.getInstance(context);
        // The intent uses the "action_add" action, with the answered topics as the parcelable list
        // extra "topics_all".
        Intent intent = new Intent(context, TopicsSyncService.class).setAction("action_add")
                .putParcelableArrayListExtra("topics_all", answered);
        Robolectric.buildService(TopicsSyncService.class, intent).create().startCommand(0, 1);

        // The check is at least two, not exactly two, because the repository may hold other topics
        // too.
        await(() -> repository.getTopicCount() >= 2);
        ArrayList<String> titles = new ArrayList<>();
        for (Topic topic : repository.getAllTopics()) {
            // Each topic becomes "id:title", for example "701:Jazz".
            titles.add(topic.id + ":" + topic.title);
        }
        // The assertion message is the whole list, so a failure shows what was actually stored.
        assertTrue(titles.toString(), titles.contains("701:Jazz") && titles.contains("702:Hiking"));
    }

    @Test
    public void theInstallReferrerKeepsThePostAndUserItNames() {
        // The broadcast is limited to the app's own package. The referrer
        // "postreferrer_12__userreferrer_34" names post 12 and user 34.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context.getPackageName())
                .putExtra("referrer", "postreferrer_12__userreferrer_34"));
        // Idling the main looper lets the receiver handle the broadcast before the preferences are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("12", UserPreferences.getSharedPreferences().getString("referred_from_post", null));
        assertEquals("34", UserPreferences.getSharedPreferences().getString("referred_from_user", null));
    }

    /**
     * Builds a topic row with the id and topic fields that the topics answer is read from.
     */
    private static JsonObject topic(String id, String title) {
        JsonObject topic = new JsonObject();
        topic.addProperty("id", id);
        topic.addProperty("topic", title);
        return topic;
    }

    /** Runs the main looper (its clock too) until the condition holds, for up to 5 s. */
    static void await(Callable<Boolean> condition) {
        Waits.until(5000, true, condition);
    }
}
