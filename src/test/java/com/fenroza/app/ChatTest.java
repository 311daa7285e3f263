/*
 * Drives the chat features end to end against local REST and socket.io servers that are started
 * before each test: the chat request dialog, the request list, the chat screen, the messages tab
 * and the share screen. Users are created and signed in through TestUsers, and friendships are
 * made with the app's own requestChat and acceptChatRequest calls, so server.store holds the rows
 * the assertions read. A second device is played by a separate socket.io client joined to the chat
 * room. It both collects what the app sends and emits messages for the app to receive. Every
 * asynchronous outcome is awaited with waitFor before it is asserted.
 */
package com.fenroza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.chat.ChatActivity;
import com.fenroza.app.features.chat.ChatRequestListActivty;
import com.fenroza.app.features.chat.ChatRequestListHeader;
import com.fenroza.app.features.posts.details.ShareActivity;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.socket.client.IO;
import io.socket.client.Socket;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Chat requests, the messages tab and the chat against the local server replacements (REST and
 * socket.io).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Handle to the local REST server; its store is read directly to check what the app's calls
     * wrote.
     */
    private RestServer server;

    @Before
    public void startServers() throws Exception {
        // Assigned again before each test from LocalServers.start, replacing the previous test's
        // handle.
        server = LocalServers.start();
    }

    @Test
    public void chatRequestDialogSendsTheTypedMessage() throws Exception {
        String a = newUser("Ann"), b = newUser("Bob");
        signIn(a);
        // A bare Activity built by open serves as the dialog's host.
        ChatRequestDialog dialog = new ChatRequestDialog(open(Activity.class, new Intent()));
        dialog.user = user(b);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.edittext_message)).setText("Hi Bob, let's talk");
        dialog.findViewById(R.id.btn_send).performClick();

        JsonObject[] chat = new JsonObject[1];
        // The one-element array lets the lambda hand the found row out to the assertions; the chat
        // row is looked up by TextFormatter.getRoomId of the recipient while the sender is signed
        // in.
        waitFor(() -> (chat[0] = server.store.get("chats", TextFormatter.getRoomId(b))) != null);
        assertEquals("REQUESTED", chat[0].get("status").getAsString());
        assertEquals("Hi Bob, let's talk", chat[0].get("request_message").getAsString());
    }

    @Test
    public void chatRequestToAnUnknownUserReportsAnError() throws Exception {
        signIn(newUser("Cid"));
        boolean[] error = new boolean[1];
        ChatRequestDialog dialog = new ChatRequestDialog(open(Activity.class, new Intent()));
        // No store row exists for this id, so userJson fills every field except id with an empty
        // string, and the test then waits for the listener's onError.
        dialog.user = user("no-such-user");
        dialog.listener = new ChatRequestDialog.ChatRequestListener() {
            @Override
            public void onSend() {
            }

            @Override
            public void onError() {
                error[0] = true;
            }
        };
        dialog.show();
        dialog.findViewById(R.id.btn_send).performClick();
        waitFor(() -> error[0]);
    }

    @Test
    public void chatRequestIsAcceptedFromTheList() throws Exception {
        String a = newUser("Dan"), b = newUser("Eve");
        signIn(a);
        // The sender requests the chat through the app's service before the recipient signs in and
        // opens the list.
        call(cb -> ApiClient.getMainService().requestChat(b, "hello", cb));
        signIn(b);
        Activity activity = open(ChatRequestListActivty.class, new Intent());
        // The accept button belongs to a list row that exists only once the request list has
        // loaded, so the click waits for it.
        waitFor(() -> activity.findViewById(R.id.accept_chat_request_action) != null);
        activity.findViewById(R.id.accept_chat_request_action).performClick();

        // Waits both for the stored status to read APPROVED and for an activity to have been
        // started; peek leaves the intent queued for getNextStartedActivity below.
        waitFor(() -> "APPROVED".equals(server.store.get("chats", TextFormatter.getRoomId(a)).get("status").getAsString())
                && shadowOf(activity).peekNextStartedActivity() != null);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.fenroza.app.features.chat.ChatActivity", chat.getComponent().getClassName());
        // The chat is opened with the requester, passed as argUserID.
        assertEquals(a, chat.getStringExtra("argUserID"));
    }

    @Test
    public void messageSentInTheChatArrivesForTheOtherUserAndBack() throws Exception {
        String a = newUser("Fay"), b = newUser("Gus");
        friends(a, b);
        // friends leaves the second user signed in, so this room id is computed in that user's
        // session.
        String room = TextFormatter.getRoomId(a);
        // Fay is on another device: a socket of her own in the same room.
        BlockingQueue<JSONObject> toFay = new LinkedBlockingQueue<>();
        BlockingQueue<String> joined = new LinkedBlockingQueue<>();
        // The other socket joins as the first user, and joined records every user id announced by
        // join_chat, so the test can tell when the app's own user has entered the room.
        Socket fay = otherDevice(room, a, toFay, joined);
        try {
            Activity chat = open(ChatActivity.class, new Intent().putExtra("argUserID", a));
            // Sending waits until the other socket has seen the app's user join the room.
            waitFor(() -> joined.contains(b));

            ((EditText) chat.findViewById(R.id.chat_edit_text)).setText("Hi Fay");
            chat.findViewById(R.id.sendBtn).performClick();
            // poll returns null after five seconds without a message, which assertNotNull then
            // reports.
            JSONObject received = toFay.poll(5, TimeUnit.SECONDS);
            assertNotNull(received);
            assertEquals("Hi Fay", received.getString("text"));
            assertEquals(b, received.getString("from_user_id"));

            // The reverse direction: the other device emits a message addressed to the app's user,
            // which must become the last item in the chat list.
            fay.emit("new_message", message(room, a, b, "Hi Gus"));
            waitFor(() -> "Hi Gus".equals(lastMessage(chat).getText()));
        } finally {
            // Closing in finally keeps the extra socket from outliving a failed assertion.
            fay.close();
        }
    }

    @Test
    public void messagesTabListsTheConversationWithItsLastMessage() throws Exception {
        String a = newUser("Hal"), b = newUser("Ida");
        conversation(a, b, "See you at eight");
        // Tab index 3 opens the tab screen on the tab that holds msgListView.
        Activity tabs = open(TabScreenActivity.class, new Intent().putExtra("keyWhichTab", 3));
        // Runs the pending main-looper tasks so that the tab finishes setting up before the event
        // is posted.
        idle();
        // What accepting a request or a message notification posts: the tab reloads its summary.
        FenrozaApp.eventBus.post(new FlagCounter());
        ListView list = (ListView) tabs.findViewById(R.id.msgListView);
        // The list puts header views before the conversations, so a conversation exists only once
        // the count exceeds the header count, and getItem at that index is the first conversation.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        ChatRoom conversation = (ChatRoom) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals(a, conversation.getPartnerUserId());
        assertEquals("See you at eight", conversation.getLastMessage().getText());
        // One stored message from the partner, not yet read, gives an unread count of 1.
        assertEquals(1, conversation.getUnreadCount());
    }

    @Test
    public void aNewUsersMessagesTabShowsItsIntroAndTheChatRequests() throws Exception {
        // Two users share a conversation, then a third requests a chat with the second user, who
        // therefore has one pending request to see.
        String a = newUser("Uma"), b = newUser("Vic"), c = newUser("Wes");
        conversation(a, b, "Hello");
        signIn(c);
        call(cb -> ApiClient.getMainService().requestChat(b, "hi", cb));
        signIn(b);
        // Vic starts on home and taps the messages tab, the first time on this install.
        Activity tabs = open(TabScreenActivity.class, new Intent());
        idle();
        // tab_friends is the button of the tab that holds msgListView.
        Screens.tap(tabs.findViewById(R.id.tab_friends));
        FenrozaApp.eventBus.post(new FlagCounter());
        ListView list = (ListView) tabs.findViewById(R.id.msgListView);
        // header builds each header view through the adapter and checks its class; once the
        // request header shows, the intro header must be there too.
        waitFor(() -> header(list, ChatRequestListHeader.class));
        assertTrue(header(list, TabIntroHeader.class));
    }

    @Test
    public void aPersonSuggestedOnTheEmptyMessagesTabOpensTheirProfile() throws Exception {
        // Suggestions are people nearby: the same city as the user's.
        String a = newUser("Lea"), b = newUser("Mo");
        // Both users get the same city_place_id in the store, which makes each one a nearby
        // suggestion for the other.
        server.store.get("users", a).addProperty("city_place_id", "g-lis");
        server.store.get("users", b).addProperty("city_place_id", "g-lis");
        signIn(a);
        Activity tabs = open(TabScreenActivity.class, new Intent().putExtra("keyWhichTab", 3));
        ViewGroup people = tabs.findViewById(R.id.people_suggestion_card).findViewById(R.id.people_list);
        // The suggestion row fills only after the server answers, so the test waits for at least
        // one person.
        waitFor(() -> people.getChildCount() > 0);
        // Mo has no picture; his bubble still has its size.
        Screens.tap(people.getChildAt(0).findViewById(R.id.user_pic));
        // Screens.started gives the intent that launched UserProfileActivity, whose argUserID must
        // be the only other user in the same city.
        assertEquals(b, Screens.started(tabs, UserProfileActivity.class).getStringExtra("argUserID"));
    }

    @Test
    public void chatBlockedByTheUserCannotBeTypedIn() throws Exception {
        String a = newUser("Jon"), b = newUser("Kim");
        friends(a, b);
        // The signed-in user blocks the chat before the chat screen opens, so the screen must
        // learn of the block when it loads.
        call(cb -> ApiClient.getMainService().blockChat(a, cb));
        Activity chat = open(ChatActivity.class, new Intent().putExtra("argUserID", a));
        TextView input = (TextView) chat.findViewById(R.id.chat_edit_text);
        // String.valueOf turns a null hint into the text "null", so the comparison is simply false
        // until the hint is set.
        waitFor(() -> "You've blocked this chat".equals(String.valueOf(input.getHint())));
        assertFalse(input.isEnabled());
        assertFalse(chat.findViewById(R.id.sendBtn).isEnabled());
    }

    @Test
    public void deleteAndUnfriendFromTheChatScreenReachTheServer() throws Exception {
        String a = newUser("Nia"), b = newUser("Oto");
        // conversation returns the room id only after the server has stored the message.
        String room = conversation(a, b, "See you");
        Activity chat = open(ChatActivity.class, new Intent().putExtra("argUserID", a));
        // Confirms the delete, after which the store must hold no messages for the room.
        confirm(chat, R.id.imageview_delete_chat);
        waitFor(() -> inRoom(room) == 0);
        // Confirming the block icon must set the stored chat status to REJECT.
        confirm(chat, R.id.imageview_block_user);
        waitFor(() -> "REJECT".equals(server.store.get("chats", room).get("status").getAsString()));
    }

    @Test
    public void messageSentWithoutNetworkIsMarkedUnsent() throws Exception {
        String a = newUser("Lea"), b = newUser("Max");
        friends(a, b);
        Activity chat = open(ChatActivity.class, new Intent().putExtra("argUserID", a));
        ConnectivityManager connectivity = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the device look offline before the send.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((EditText) chat.findViewById(R.id.chat_edit_text)).setText("Are you there?");
        chat.findViewById(R.id.sendBtn).performClick();

        // The message still appears in the list, so it is read back as the last item.
        ChatMessage sent = lastMessage(chat);
        assertEquals("Are you there?", sent.getText());
        assertEquals(MessageStatus.ERROR, sent.getStatus());
    }

    @Test
    public void enterInTheMessageBoxSendsTheMessage() throws Exception {
        String a = newUser("Pia"), b = newUser("Rex");
        friends(a, b);
        Activity chat = open(ChatActivity.class, new Intent().putExtra("argUserID", a));
        EditText input = (EditText) chat.findViewById(R.id.chat_edit_text);
        input.setText("Hi Pia");
        // Both the down and the up event are dispatched, as a real key press sends them.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        assertEquals("Hi Pia", lastMessage(chat).getText());
        // A count of one shows that the key press sent the text once.
        assertEquals(1, messages(chat).getCount());
    }

    @Test
    public void aBlankMessageIsNotSent() throws Exception {
        String a = newUser("Sol"), b = newUser("Tea");
        friends(a, b);
        Activity chat = open(ChatActivity.class, new Intent().putExtra("argUserID", a));
        ((EditText) chat.findViewById(R.id.chat_edit_text)).setText("   ");
        chat.findViewById(R.id.sendBtn).performClick();
        // Gives any queued send a chance to run before checking that nothing was added.
        idle();

        assertEquals(0, messages(chat).getCount());
    }

    @Test
    public void aFriendIsOfferedToShareAPostWith() throws Exception {
        String a = newUser("Ann"), b = newUser("Bob");
        friends(a, b);
        Activity share = open(ShareActivity.class, new Intent().putExtra("KEY_POST_ID", "1"));
        // Reads the items of the share screen's PeopleRecyclerAdapter directly as a JsonArray.
        JsonArray people = ((PeopleRecyclerAdapter) ((RecyclerView) share.findViewById(R.id.activity_share_listview)).getAdapter()).items;
        waitFor(() -> people.size() > 0);
        // friends leaves the second user signed in, so the only friend offered is the first user.
        assertEquals(1, people.size());
        assertEquals(a, people.get(0).getAsJsonObject().get("id").getAsString());
    }

    // ---- helpers ----

    /** A user of the server, as sign-in makes them; returns the id. */
    private static String newUser(String name) throws IOException {
        // Returns only the id from the created user's JSON.
        return TestUsers.create(name).get("id").getAsString();
    }

    /** Signs userId in on this device, the way a login answer is kept. */
    private void signIn(String userId) throws IOException {
        // The store row for the id is passed as the sign-in answer.
        TestUsers.signIn(server.store.get("users", userId));
    }

    /**
     * Builds the JSON a User is made from, taking the id and eight profile fields from the store
     * row; a missing row or key gives an empty string, so unknown ids still produce a User.
     */
    private JsonObject userJson(String id) {
        JsonObject user = new JsonObject();
        JsonObject row = server.store.get("users", id);
        user.addProperty("id", id);
        for (String key : new String[]{"first_name", "last_name", "username", "gender", "age", "location", "profile_picture", "type"}) {
            user.addProperty(key, row != null && row.has(key) ? row.get(key).getAsString() : "");
        }
        return user;
    }

    private User user(String id) {
        return new User(userJson(id));
    }

    /** a asks b for a chat and b accepts, through the app's own calls; b stays signed in. */
    private void friends(String a, String b) throws IOException {
        // Each call runs as the user signed in just before it: the request as a, the acceptance as
        // b.
        signIn(a);
        call(cb -> ApiClient.getMainService().requestChat(b, "hi", cb));
        signIn(b);
        call(cb -> ApiClient.getMainService().acceptChatRequest(a, cb));
    }

    interface Request {
        void send(Callback<JsonElement> callback);
    }

    /** Sends a request and waits for a passing answer. */
    private static void call(Request request) {
        // The flag sits in an array so the anonymous callback can set it.
        boolean[] passed = new boolean[1];
        request.send(new Callback<JsonElement>() {
            @Override
            public void success(JsonElement answer, Response response) {
                // A success answer counts only when checkStatusPass accepts it; otherwise waitFor
                // keeps waiting.
                passed[0] = ApiClient.checkStatusPass(answer, response);
            }

            @Override
            public void failure(RetrofitError error) {
                // A transport failure is rethrown from inside the callback.
                throw error;
            }
        });
        waitFor(() -> passed[0]);
    }

    /** The other user's phone: a socket in the chat room that queues the messages it gets. */
    private static Socket otherDevice(String room, String userId, BlockingQueue<JSONObject> messages,
                                      BlockingQueue<String> joined) throws Exception {
        IO.Options options = new IO.Options();
        // forceNew gives this socket its own connection instead of sharing one with the app's
        // socket.
        options.forceNew = true;
        Socket socket = IO.socket(ServerAddress.socket(BuildConfig.CHAT_SERVER_URL), options);
        BlockingQueue<Boolean> connected = new LinkedBlockingQueue<>();
        // Handlers are registered before connect, so no early event is missed.
        socket.on("new_message", args -> messages.add((JSONObject) args[0]));
        socket.on("join_chat", args -> joined.add(((JSONObject) args[0]).optString("user_id")));
        socket.on("connect", args -> connected.add(true));
        socket.connect();
        // join_chat is emitted only after connect has been seen, waiting up to five seconds for
        // it.
        assertNotNull(connected.poll(5, TimeUnit.SECONDS));
        socket.emit("join_chat", new JSONObject().put("room_id", room).put("user_id", userId));
        return socket;
    }

    /** a and b become friends and a writes to b from another device; their room, once the server keeps the message. */
    private String conversation(String a, String b, String text) throws Exception {
        friends(a, b);
        String room = TextFormatter.getRoomId(a);
        Socket other = otherDevice(room, a, new LinkedBlockingQueue<>(), new LinkedBlockingQueue<>());
        other.emit("new_message", message(room, a, b, text));
        // Waiting for the stored message before closing the socket means the returned room already
        // holds it.
        waitFor(() -> inRoom(room) > 0);
        other.close();
        return room;
    }

    /** What ChatActivity emits for a new message. */
    private static JSONObject message(String room, String from, String to, String text) throws Exception {
        return new JSONObject().put("room_id", room).put("message", text).put("from_user_id", from)
                .put("to_user_id", to).put("status", MessageStatus.SENT).put("uuid", UUID.randomUUID().toString())
                .put("notify_user", false).put("blocked", false);
    }

    private long inRoom(String room) {
        // Counts the room's messages by scanning every row of the messages table.
        return server.store.all("messages").stream().filter(m -> room.equals(m.get("room_id").getAsString())).count();
    }

    /** Taps a header icon of the chat screen, once it acts, and the yes of the dialog it opens. */
    private static void confirm(Activity chat, int icon) {
        // Clicks on every poll rather than once, so a click made too early is retried; a showing
        // dialog ends the loop.
        waitFor(() -> {
            chat.findViewById(icon).performClick();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        // yes_no_yes is the dialog's confirm button.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_no_yes).performClick();
    }

    private static ChatMessage lastMessage(Activity chat) {
        ListView list = (ListView) chat.findViewById(R.id.messageListView);
        ListAdapter messages = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // An empty adapter gives a blank ChatMessage, so callers can read getText without a null
        // check.
        return messages.isEmpty() ? new ChatMessage() : (ChatMessage) messages.getItem(messages.getCount() - 1);
    }

    /**
     * Unwraps the HeaderViewListAdapter to reach the message adapter alone, so headers do not
     * count.
     */
    private static ListAdapter messages(Activity chat) {
        return ((HeaderViewListAdapter) ((ListView) chat.findViewById(R.id.messageListView)).getAdapter()).getWrappedAdapter();
    }

    /** Whether one of the list's header views is of that type. */
    private static boolean header(ListView list, Class<? extends View> type) {
        for (int i = 0; i < list.getHeaderViewsCount(); i++) {
            // Each header view is built afresh through getView, with no view to reuse.
            if (type.isInstance(list.getAdapter().getView(i, null, list))) {
                return true;
            }
        }
        return false;
    }

    private Activity open(Class<? extends Activity> screen, Intent intent) {
        // setup drives the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds, for up to 5 s. */
    private static void waitFor(BooleanSupplier condition) {
        Waits.until(5000, false, condition::getAsBoolean);
    }
}
