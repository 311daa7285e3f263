/*
 * Runs a one-on-one chat screen. History is loaded page by page over REST into a ChatAdapter that
 * sits behind ListView header views. Live messages, typing and presence travel over a shared
 * Socket.IO socket, while Firebase Realtime Database listeners mirror messages, room presence and
 * block state. onCreate reads the other user from the intent, registers socket handlers and
 * Firebase listeners, starts history loading and requests the other user's details; loadOtherUser
 * then attaches the message listeners and applies block state. Socket handlers hop to the UI
 * thread before touching shared fields such as chatSystem, blockedBy, otherOnline, historyReady
 * and unseenMessageIds, and lifecycle callbacks publish Online/Offline presence.
 */
package com.fenroza.app.features.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenroza.app.ChatClient;
import com.fenroza.app.DeleteChatCallback;
import com.fenroza.app.UnfriendCallback;
import com.fenroza.app.ApiClient;
import com.fenroza.app.YesNoDialog;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.TextFormatter;
import com.fenroza.app.ImageLoader;
import com.fenroza.app.ViewUtils;
import com.fenroza.app.application.FenrozaApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.greenrobot.eventbus.Subscribe;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import com.fenroza.app.custom.emoji.EmojiconEditText;
import com.fenroza.app.custom.emoji.KeyBoardSwitchButton;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.custom.widgets.animationutil.LoadingPage;
import com.fenroza.app.datamodel.ChatUserModel;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.fenroza.app.service.GcmService;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.EndlessScrollListener;
import com.fenroza.app.RequestStatus;
import com.fenroza.app.EmojiKeyboardHelper;
import com.fenroza.app.ChatMessage;
import com.fenroza.app.MessageStatus;
import com.fenroza.app.AuthPassEvent;
import com.fenroza.app.BooleanValue;
import com.fenroza.app.ChatAdapter;
import com.fenroza.app.TypingFooterView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings("ALL")
public class ChatActivity extends LocationHeaderActivity {

    private static String TAG = "CHAT_ACTIVITY";
    private Typeface semiboldFont;
    private Typeface regularFont;
    EmojiconEditText messageEditText;

    private ImageButton sendButton;
    ListView messageListView;

    private TextView userNameText;
    private TextView detailsText;
    private ImageView blockUserButton;
    private ImageView deleteChatButton;

    private LoadingPage loadingPage;
    private View footerLoader;
    private EndlessScrollListener scrollListener;

    /**
     * Comes from the "argUserID" extra and feeds roomId, Firebase paths and REST calls. The socket
     * handlers call equals on it, so it must be set by the intent before socket events arrive.
     */
    String otherUserId;

    /**
     * Starts from the "user_obj" extra and is replaced by a User built from the details JSON once
     * loadOtherUser succeeds.
     */
    User otherUser;

    /**
     * First entry of the "users" array from getUserDetails. It stays null until that call passes,
     * and sendMessageStatus, updateTypingFooter and onBlockUserClicked each check it before
     * reading keys.
     */
    JsonObject otherUserJson;

    View chatFooter;

    CircularImageView userPictureView;

    /**
     * When present, getOtherUserId prefers this over otherUser, even after loadOtherUser has
     * replaced otherUser.
     */
    private ChatUserModel chatUser;
    private boolean showAcceptMessage = false;

    private View backDrop;

    //One on one chat
    String roomId;
    /**
     * Decides whether a sent message asks the server to notify the recipient. It is seeded by
     * getOnlineStatus and updated by join_chat and user_room_presence events.
     */
    boolean otherOnline = false;
    /**
     * An empty string means not blocked; isBlocked only tests its length. It is filled from the
     * Firebase "blocked" node and from the "blocked_by" key in the user details.
     */
    String blockedBy = "";

    Socket socket;
    ImageView onlineStatusView;


    TextView percentageMatchText;

    TypingFooterView typingFooter;

    String otherFirstName;


    private static void onConnectTimeout() {

    }

    /**
     * Captured once when the activity is constructed. Only the Firebase payload in sendMessage
     * uses these, while socket payloads call UserPreferences.getUserId afresh each time.
     */
    private String currentUserId = UserPreferences.getUserId();
    private String currentUserName = UserPreferences.getFullName();
    /**
     * sendMessageStatus sends a notification only while this is non-null, and clears it after a
     * passing response so the same message is not reported twice.
     */
    ChatMessage pendingMessage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FenrozaApp.trackScreen(getApplicationContext(), "Open Chat");
        setContentView(R.layout.activity_chat);
        // The room id, the presence refs and the block listener are set up only when extras exist;
        // without them roomId and the status refs stay null.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            otherUserId = bundle.getString("argUserID");

            if (bundle.containsKey("SHOW_ACCEPT_MESSAGE")) {
                showAcceptMessage = bundle.getBoolean("SHOW_ACCEPT_MESSAGE");
            }

            if (this.getIntent().getParcelableExtra("user_obj") != null) {
                otherUser = (User) bundle.get("user_obj");
            }

            if (this.getIntent().getParcelableExtra("ARG_CHAT_USER_MODEL") != null) {
                chatUser = (ChatUserModel) bundle.get("ARG_CHAT_USER_MODEL");
            }

            roomId = TextFormatter.getRoomId(otherUserId);

            // onDisconnect is registered before Online is written. That way the server already
            // holds the Offline fallback when the Online value lands, so a dropped connection
            // cannot leave this user shown as Online.
            selfStatusRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat-db.example/rooms/" + roomId + "/users/" + currentUserId + "/status");
            selfStatusRef.onDisconnect().setValue("Offline");
            selfStatusRef.setValue("Online");

            otherStatusRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat-db.example/rooms/" + roomId + "/users/" + otherUserId + "/status");
            otherStatusListener = new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Tracks the other user's presence inside this room. Online there means they
                    // have the chat open, so every message this user sent is marked seen locally.
                    if (dataSnapshot.getValue() != null) {
                        otherStatus = dataSnapshot.getValue(String.class);
                        // the other user being in the room means our messages have been read
                        if ("Online".equals(otherStatus)) {
                            markOwnMessagesSeen();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // not much we can do
                }
            };

            otherStatusRef.addValueEventListener(otherStatusListener);

            blockedRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat-db.example/rooms/" + roomId + "/blocked");
            blockedListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Any non-null value becomes blockedBy, so isBlocked turns true as soon as the
                    // node holds a non-empty id.
                    if (dataSnapshot.getValue() != null) {
                        blockedBy = dataSnapshot.getValue(String.class);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            blockedRef.addValueEventListener(blockedListener);
        }

        GcmService.cancelMessagePushNotif(this);

        semiboldFont = Typeface.createFromAsset(this.getAssets(), "fonts/Lato-Semibold.ttf");
        regularFont = Typeface.createFromAsset(this.getAssets(), "fonts/Lato-Regular.ttf");
        // The socket is shared through the application. Handlers are registered before connect()
        // so the connect event reliably triggers emitJoinChat. Both connect_error and
        // connect_timeout use the same listener.
        socket = FenrozaApp.getChatSocket();

        socket.on("connect", connectListener);
        socket.on("disconnect", disconnectListener);
        socket.on("connect_error", connectErrorListener);
        socket.on("connect_timeout", connectErrorListener);
        socket.on("join_chat", joinChatListener);
        socket.on("new_message", newMessageListener);
        socket.on("sync_new_message", syncMessageListener);
        socket.on("typing", typingListener);
        socket.on("stop_typing", stopTypingListener);
        socket.on("mark_message_seen", seenListener);
        socket.on("mark_message_delivered", deliveredListener);
        socket.on("user_room_presence", presenceListener);
        socket.connect();

        backDrop = findViewById(R.id.back_drop);
        backDrop.setVisibility(View.GONE);

        messageListView = (ListView) this.findViewById(R.id.messageListView);
        // chatFooter is only assigned further down in onCreate. The posted runnable runs after
        // onCreate returns, so by then chatFooter is non-null and the empty header can take on its
        // height.
        final View emptyView = LayoutInflater.from(this).inflate(R.layout.view_all_empty, null);
        emptyView.post(new Runnable() {
            @Override
            public void run() {
                emptyView.setMinimumHeight(chatFooter.getHeight());
            }
        });

        // The headers are added here in onCreate, before getChatAdapter first sets the
        // adapter. Older Android versions reject addHeaderView after setAdapter.
        messageListView.addHeaderView(emptyView);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The loader is added as a header rather than a footer because older pages are inserted at
        // the top of the list.
        footerLoader = inflater.inflate(R.layout.view_listview_loader_footer, null);
        ProgressBar p = (ProgressBar) footerLoader.findViewById(R.id.progressBar2);
        ViewUtils.tintProgressBar(this, p);
        footerLoader.setVisibility(View.GONE);
        messageListView.addHeaderView(footerLoader);
        // Reaching the top loads the next page. The listener is attached only when getChatAdapter
        // first creates the adapter.
        scrollListener = new EndlessScrollListener() {
            @Override
            public void onLoadMore() {
                loadMessages();
            }
        };

        loadingPage = (LoadingPage) findViewById(R.id.loading_page);
        // A retry after an error resets currentPage so the loadMessages guard passes again. For
        // example, if page 1 fails, currentPage is 1 and lastPageLoaded is 0, which would block
        // every call; resetting to 0 lets page 1 be requested again.
        loadingPage.setLoadingListener(new LoadingPage.LoadingListener() {
            @Override
            public void onDismissed() {
                currentPage = 0;
                loadMessages();
            }
        });

        messageEditText = (EmojiconEditText) findViewById(R.id.chat_edit_text);
        messageEditText.setTypeface(regularFont);
        messageEditText.setEnabled(true);
        messageEditText.setClickable(true);
        messageEditText.setFocusable(true);
        messageEditText.setFocusableInTouchMode(true);
        // Prefills a greeting when the chat is opened after accepting a request. The cursor is
        // moved to the end of the text.
        if (showAcceptMessage) {
            messageEditText.setText("Hey! Thanks for sending me a friend request. What's up?");
            messageEditText.setSelectAllOnFocus(true);
            messageEditText.setSelection(messageEditText.getText().length());
            messageEditText.clearFocus();
            showKeyboard(messageEditText);
        }

        chatFooter = findViewById(R.id.chat_footer);

        // Whenever the footer's bounds change, the list is redrawn, but only once it holds more
        // than 5 items. getChatAdapter creates the adapter if it does not exist yet.
        chatFooter.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ChatAdapter adapter = getChatAdapter();
                if (adapter != null) {
                    if (adapter.getCount() > 5) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        sendButton = (ImageButton) this.findViewById(R.id.sendBtn);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        userNameText = (TextView) this.findViewById(R.id.chat_user_name);
        userNameText.setTypeface(regularFont);

        userPictureView = (CircularImageView) this.findViewById(R.id.chat_user_picture);

        detailsText = (TextView) this.findViewById(R.id.details);
        detailsText.setTypeface(regularFont);
        percentageMatchText = (TextView) this.findViewById(R.id.percentage_match);
        percentageMatchText.setTypeface(regularFont);

        onlineStatusView = (ImageView) this.findViewById(R.id.imageview_online_status);
        onlineStatusView.setVisibility(View.GONE);

        blockUserButton = (ImageView) this.findViewById(R.id.imageview_block_user);

        deleteChatButton = (ImageView) findViewById(R.id.imageview_delete_chat);
        deleteChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteChatDialog();
            }
        });

        blockUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBlockUserClicked(v);
            }
        });

        final View root = this.findViewById(R.id.root_view);
        final EmojiKeyboardHelper helper = new EmojiKeyboardHelper(this, root);
        helper.setup();
        KeyBoardSwitchButton emojiSwitchButton = (KeyBoardSwitchButton) this.findViewById(R.id.keyboard_switch_action);
        helper.attach(messageEditText, emojiSwitchButton);

        this.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackClicked(view);
            }
        });

        // Requests page 1 of history. historyReady stays false until a response arrives, so
        // Firebase and sync events are ignored until then.
        loadMessages();
        setupBackButton();

        messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
                return handleEditorAction(textView, actionId, keyEvent);
            }
        });

        // Sends a single "typing" when the text becomes non-empty and a single "stop_typing" when
        // it empties; isTyping stops a repeat on every keystroke. For example, typing "hi" emits
        // typing once at "h", and deleting both letters emits stop_typing once.
        messageEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String txt = s.toString();

                if (txt.length() > 0) {
                    try {
                        if (!isTyping) {
                            isTyping = true;
                            JSONObject data = new JSONObject();
                            data.put("room_id", roomId);
                            data.put("from_user_id", UserPreferences.getUserId());
                            data.put("to_user_id", getOtherUserId());
                            data.put("blocked", isBlocked());
                            socket.emit("typing", data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (isTyping) {
                    isTyping = false;
                    emitStopTyping();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        messageEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onMessageTextClicked(view);
            }
        });

        userPictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserProfile(v);
            }
        });

        // Seeds otherOnline before any socket presence event arrives; the value is kept only when
        // checkStatusPass accepts the response.
        ApiClient.getMainService().getOnlineStatus(otherUserId, new retrofit.Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    ChatActivity.this.otherOnline = apiResponse.getAsJsonObject().get("is_online").getAsBoolean();
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        ApiClient.getMainService().getRoomInfo(roomId, new retrofit.Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        // The details request runs asynchronously. Binding from the intent's User straight away
        // shows a header until the response rebinds it.
        loadOtherUser();

        if (otherUser != null) {
            bindOtherUser();
        }

        if (chatUser != null) {
            if (chatUser != null) {
                this.otherFirstName = chatUser.getFirstName();
                // Builds the header from chatUser. For example, gender "female" and age 30 give "F
                // 30"; an unknown gender gives " 30", which trim reduces to "30".
                String name = chatUser.getFirstName() + " " + chatUser.getLastName();
                String otherProfileText = "";
                if ("male".equals(chatUser.getGender())) {
                    otherProfileText = "M";
                } else if ("female".equals(chatUser.getGender())) {
                    otherProfileText = "F";
                }

                otherProfileText += " " + chatUser.getAge();

                this.userNameText.setText(name.trim());
                detailsText.setText(otherProfileText.trim());

                this.userPictureView.setTag(chatUser.getProfilePic());
                ImageLoader.loadImage(this, chatUser.getProfilePic(), userPictureView);
                ChatAdapter adapter = getChatAdapter();
                if (adapter != null) {
                    // The adapter receives the other user's picture as its default image, as
                    // bindOtherUser also does.
                    adapter.defaultImageUrl = chatUser.getProfilePic();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // goOffline also runs from onPause, onDestroy and onBackPressed, so it can run several
        // times in one exit; each run writes Offline and emits presence again.
        goOffline();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        goOffline();

        // Every Firebase listener is detached so none calls back into the destroyed activity. Null
        // checks cover refs that were never created, such as messagesRef when Firebase was signed
        // out.
        if (messagesRef != null) {
            if (messagesValueListener != null) {
                messagesRef.removeEventListener(messagesValueListener);
            }

            if (messagesChildListener != null) {
                messagesRef.removeEventListener(messagesChildListener);
            }

            if (timestampListener != null) {
                messagesRef.removeEventListener(timestampListener);
            }
        }

        if (otherStatusRef != null) {
            if (otherStatusListener != null) {
                otherStatusRef.removeEventListener(otherStatusListener);
            }
        }

        if (userStatusRef != null) {
            if (userStatusListener != null) {
                userStatusRef.removeEventListener(userStatusListener);
            }
        }

        if (blockedRef != null) {
            if (blockedListener != null) {
                blockedRef.removeEventListener(blockedListener);
            }
        }

        if (socket != null) {
            // stop_typing is emitted before disconnect so it can still go out. The off() calls
            // then remove this activity's handlers from the shared socket.
            emitStopTyping();
            socket.disconnect();
            socket.close();
            socket.off("join_chat",joinChatListener);
            socket.off("new_message",newMessageListener);
            socket.off("sync_new_message",syncMessageListener);
            socket.off("typing",typingListener);
            socket.off("stop_typing",stopTypingListener);
            socket.off("mark_message_seen",seenListener);
            socket.off("mark_message_delivered",deliveredListener);
            socket.off("user_room_presence",presenceListener);
            socket.off("connect",connectListener);
            socket.off("disconnect",disconnectListener);
            socket.off("connect_error",connectErrorListener);
            socket.off("connect_timeout",connectErrorListener);
        }
    }

    /**
     * Set true when the first typing event for non-empty text is sent, and back to false once
     * stop_typing is sent.
     */
    boolean isTyping;

    @Override
    public void onBackPressed() {
        goOffline();
        // backToHome reopens the tab screen on tab 3 before this activity finishes.
        if (backToHome) {
            startActivity(new Intent(this, TabScreenActivity.class).putExtra("keyWhichTab", 3));
        }
        finish();
    }

    /**
     * Defaults to "SOCKETIO" and is overwritten by "chat_system" from the user details. Any socket
     * event from the other user sets it back to "SOCKETIO". It gates the local echo in sendMessage
     * and message handling in handleNewMessage and handleSyncMessage.
     */
    String chatSystem = "SOCKETIO";

    @Subscribe
    public void authPassEvent(AuthPassEvent event) {

    }

    @Override
    protected void onPause() {
        super.onPause();

        // The draft is saved per room before going offline; onResume restores it.
        UserPreferences.saveChatDraft(roomId, messageEditText.getText().toString());
        goOffline();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On every resume the server is told the chat was opened. The saved draft is restored only
        // when it has non-blank text.
        ApiClient.getMainService().reportChatOpened(otherUserId, new retrofit.Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

        String draft = UserPreferences.getChatDraft(roomId);
        if (draft != null && draft.trim().length() > 0) {
            messageEditText.setText(draft);
            FenrozaApp.trackEvent("CACHE_COPY_PASTE", "CHAT");
        }

        // Online is written only while not blocked; emitRoomPresence applies the same check
        // itself.
        if (selfStatusRef != null && !isBlocked()) {
            selfStatusRef.setValue("Online");
        }
        emitRoomPresence(true);

        if (roomId != null) {
            ApiClient.getMainService().reportRoomOpened(roomId, new retrofit.Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {

                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }

        // Flushes ids queued while paused, which now go out as seen because the activity is
        // resumed.
        markMessagesSeen();
    }

    private void goOffline() {
        emitStopTyping();
        if (selfStatusRef != null) {
            selfStatusRef.setValue("Offline");
        }

        emitRoomPresence(false);
    }

    /**
     * Stays null until loadOtherUser finds a signed-in Firebase user. sendMessage skips the
     * Firebase write while it is null.
     */
    DatabaseReference messagesRef;
    DatabaseReference userStatusRef;

    private ValueEventListener otherStatusListener;
    private ValueEventListener userStatusListener;
    private ValueEventListener messagesValueListener;
    private ChildEventListener messagesChildListener;
    private ValueEventListener blockedListener;
    private ValueEventListener timestampListener;

    private DatabaseReference otherStatusRef;
    DatabaseReference selfStatusRef;
    private DatabaseReference blockedRef;

    private long openedAt;

    /**
     * Sends the same payload shape as the typing event in the text watcher, so the receiver can
     * pair the two events by room and user.
     */
    final void emitStopTyping() {
        JSONObject data = new JSONObject();
        try {
            data.put("room_id", roomId);
            data.put("from_user_id", UserPreferences.getUserId());
            data.put("to_user_id", getOtherUserId());
            data.put("blocked", isBlocked());
            socket.emit("stop_typing", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is emitted while isBlocked is true, so a blocked room never receives presence from
     * this client.
     */
    private void emitRoomPresence(boolean isOnline) {
        if (!isBlocked()) {
            JSONObject data = new JSONObject();
            try {
                data.put("room_id", roomId);
                data.put("user_id", UserPreferences.getUserId());
                data.put("blocked", isBlocked());
                data.put("is_online", isOnline);
                socket.emit("user_room_presence", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds a message to the end of the list. Messages from the other user are queued as unseen and
     * flushed right away, while this user's own messages scroll the list toward the bottom.
     */
    private void appendMessage(ChatMessage chatMessage) {
        FenrozaApp.trackEvent("NEW_CHAT", "MESSAGE_RECEIVED_IN_SOCKET");
        ChatAdapter adapter = getChatAdapter();
        adapter.messages.add(chatMessage);
        adapter.notifyDataSetChanged();

        if (!UserPreferences.isCurrentUserId(chatMessage.getFromUserId())) {
            unseenMessageIds.add(chatMessage.getId());
            markMessagesSeen();
        } else {
            int pos = adapter.messages.size();
            messageListView.setSelection(pos);
        }
    }

    private boolean handleEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
        // actionId is checked first, so keyEvent, which is null for soft-keyboard actions, is only
        // read for IME_NULL. Only the Enter key-down sends the message, and returning false leaves
        // the default handling in place.
        if (actionId == EditorInfo.IME_NULL && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            sendMessage();
        }
        return false;
    }

    private void onMessageTextClicked(final View view) {
        // Focus is requested 100 ms after the click rather than during it.
        messageEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                focusMessageText();
            }
        }, 100);
    }

    private void focusMessageText() {
        messageEditText.requestFocus();
    }

    private void openUserProfile(View v) {
        Intent intent = new Intent(this, UserProfileActivity.class);
        // Starts the profile in a new task and finishes the chat, so going back from the profile
        // does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("argUserID", otherUserId);
        startActivity(intent);
        finish();
    }

    /**
     * Prefers chatUser, then otherUser, and returns an empty string when neither is set, so
     * payloads always get a string.
     */
    final String getOtherUserId() {
        if (chatUser != null) {
            return chatUser.getUserId();
        } else if (otherUser != null) {
            return otherUser.id;
        }
        return "";
    }

    /**
     * Creates the adapter on the first call and attaches the scroll listener with it, so every
     * caller gets a non-null adapter. Because header views exist, ListView wraps the adapter in a
     * HeaderViewListAdapter, which is unwrapped here.
     */
    final ChatAdapter getChatAdapter() {
        if (messageListView.getAdapter() == null) {
            ChatAdapter adapter = new ChatAdapter(this, roomId, new ArrayList<ChatMessage>(), "");
            messageListView.setAdapter(adapter);
            messageListView.setOnScrollListener(scrollListener);
        }

        ListAdapter listAdapter = messageListView.getAdapter();
        ChatAdapter adapter = null;

        if (listAdapter instanceof HeaderViewListAdapter) {
            adapter = (ChatAdapter) ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
        } else {
            adapter = (ChatAdapter) listAdapter;
        }
        return adapter;
    }

    /**
     * Fills the header from otherUser. For example, a male aged 28 with location "Lyon" gives "M
     * 28, Lyon"; for an admin the location is left out. The blank picture is set before the async
     * load so an older image does not stay visible meanwhile.
     */
    private void bindOtherUser() {
        if (otherUser == null) {
            return;
        }

        this.otherFirstName = otherUser.firstName;

        String name = otherUser.firstName + " " + otherUser.lastName;
        String otherProfileText = "";
        if ("male".equals(otherUser.gender)) {
            otherProfileText = "M";
        } else if ("female".equals(otherUser.gender)) {
            otherProfileText = "F";
        }

        if (otherUser.age != null) {
            otherProfileText += " " + otherUser.age;
        }

        if (!otherUser.isAdmin) {
            if (otherUser.location != null) {
                otherProfileText += ", " + otherUser.location;
            }
        }

        detailsText.setText(otherProfileText);
        userNameText.setText(name);

        userPictureView.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
        userPictureView.setTag(otherUser.profilePicture);
        ImageLoader.loadImage(this, otherUser.profilePicture, userPictureView);
        ChatAdapter adapter = getChatAdapter();
        if (adapter != null) {
            adapter.defaultImageUrl = otherUser.profilePicture;
        }
    }

    final void sendMessage() {
        // The text is trimmed first, so whitespace-only input sends nothing and leaves the field
        // as it is.
        String text = messageEditText.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }

        // Without network the message is still sent down every path, but marked ERROR instead of
        // SENT.
        String messageStatus = MessageStatus.SENT;
        if (!ApiClient.isNetworkAvailable(getApplicationContext())) {
            messageStatus = MessageStatus.ERROR;
        }

        if (messagesRef != null) {
            // The Firebase write happens only once loadOtherUser has set messagesRef. Before that
            // point, the socket and the REST call are the only delivery paths.
            MessageStatus chatMessage = new MessageStatus(text, currentUserId, currentUserName);
            chatMessage.setStatus(messageStatus);

            messagesRef.push().setValue(chatMessage).addOnSuccessListener(ChatActivity.this::onMessageSavedInFirebase);
        }

        try {
            JSONObject data = new JSONObject();
            data.put("room_id", roomId);
            data.put("message", text);
            data.put("from_user_id", UserPreferences.getUserId());
            data.put("to_user_id", getOtherUserId());
            data.put("status", messageStatus);
            // A fresh uuid lets handleNewMessage match the server's copy of this message to the
            // local echo below and replace it.
            data.put("uuid", UUID.randomUUID().toString());
            // notify_user is true only when the room is not blocked and the other user is offline;
            // the REST call below encodes the same rule as 1 or 0.
            data.put("notify_user", !isBlocked() && !otherOnline);
            data.put("blocked", isBlocked());

            if ("SOCKETIO".equals(chatSystem)) {
                // The echo is built from the same payload, so it carries the uuid the server will
                // send back.
                ChatMessage chatMessage = ChatMessage.createNewMessage(data);
                ChatAdapter adapter = getChatAdapter();
                adapter.messages.add(chatMessage);
                adapter.notifyDataSetChanged();
            }

            socket.emit("new_message", data);
            FenrozaApp.trackEvent("NEW_CHAT", "MESSAGE_SENT_IN_SOCKET");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A disconnected socket is only logged; the REST call below still sends the message.
        if (!socket.connected()) {
            logChatEvent("Chat_Message_Fail_Socket_Disconnected");
        }

        // Clearing the field fires the text watcher, which sends stop_typing if isTyping was set.
        messageEditText.setText("");

        int notifyUser = isBlocked() || otherOnline ? 0 : 1;
        ApiClient.getMainService().sendChatMessage(roomId, text, notifyUser, new retrofit.Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

        logChatEvent("Chat_Message");
    }

    /**
     * Runs after the Firebase write succeeds and, unless blocked, asks for a notification (1) when
     * the other user is offline or none (0) when they are online.
     */
    private void onMessageSavedInFirebase(Void v) {
        FenrozaApp.trackEvent("NEW_CHAT", "MESSAGE_SENT_IN_FIREBASE");
        if (!isBlocked()) {
            if (!otherOnline) {
                sendMessageStatus(1);
            } else {
                sendMessageStatus(0);
            }
        }
    }

    /**
     * Notifies the server only when the details are loaded, the chat is APPROVED or the other user
     * allows anyone to message, a pendingMessage exists, roomId is set and the room is not
     * blocked.
     */
    private void sendMessageStatus(int notifyStatus) {
        if (otherUserJson == null) {
            return;
        }

        String chatStatus = otherUserJson.get("chat_status").getAsString();
        boolean allowAnyone = otherUserJson.get("allow_anyone_to_message").getAsBoolean();
        if (!RequestStatus.APPROVED.value.equals(chatStatus) &&
                !allowAnyone) {
            return;
        }

        if (pendingMessage == null || roomId == null || isBlocked()) {
            return;
        }

        ApiClient.getMainService().notifyMessage(roomId,
                pendingMessage.getId(),
                pendingMessage.getText(),
                pendingMessage.getStatus(),
                pendingMessage.getFromUserId(),
                notifyStatus,
                new retrofit.Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement apiResponse, Response response) {
                        if (ApiClient.checkStatusPass(apiResponse, response)) {
                            pendingMessage = null;
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });

    }

    /**
     * Creates the footer on first use. While details are loaded, every call (hiding included)
     * reloads the picture, picks the pink frame for "female" and the purple frame otherwise, and
     * restarts the animation.
     */
    private void updateTypingFooter(boolean show) {
        if (typingFooter == null) {
            typingFooter = new TypingFooterView(getBaseContext());
        }

        if (otherUserJson != null) {
            String profilePicture = otherUserJson.get("profile_picture").getAsString();
            CircularImageView pictureView = (CircularImageView) typingFooter.footerView.findViewById(R.id.profile_picture);
            pictureView.setBorderWidth(4);
            ImageLoader.loadImage(typingFooter.getContext(), profilePicture, pictureView);
            if ("female".equals(otherUserJson.get("gender").getAsString())) {
                typingFooter.frameView.setBackgroundResource(R.drawable.typing_frame_pink_animation);
            } else {
                typingFooter.frameView.setBackgroundResource(R.drawable.typing_frame_purple_animation);
            }
            AnimationDrawable animation = (AnimationDrawable) typingFooter.frameView.getBackground();
            // Stopping before starting makes the frame animation begin again from its first frame.
            animation.stop();
            animation.start();
        }

        // The footer is added only when the list has no footers and removed only when it has
        // exactly one, so repeated show or hide calls do not stack or fail.
        if (show) {
            if (messageListView.getFooterViewsCount() == 0) {
                messageListView.addFooterView(typingFooter);
            }
        } else {
            if (messageListView.getFooterViewsCount() == 1) {
                messageListView.removeFooterView(typingFooter);
            }
        }
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * Fetches the other user's details. On success it stores the JSON, block state and chat
     * system, attaches the Firebase message listeners, rebinds the header, watches global online
     * status and enables or disables the input.
     */
    public final void loadOtherUser() {
        ApiClient.getMainService().getUserDetails(otherUserId, new retrofit.Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                JsonObject jo = apiResponse.getAsJsonObject();
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonArray ja = jo.getAsJsonArray("users");
                    if (ja != null) {
                        otherUserJson = ja.get(0).getAsJsonObject();
                        otherUser = new User(otherUserJson);

                        blockedBy = otherUserJson.get("blocked_by").getAsString();
                        String chatStatus = otherUserJson.get("chat_status").getAsString();
                        chatSystem = otherUserJson.get("chat_system").getAsString();

                        // Firebase listeners are attached only with a room id and a signed-in
                        // Firebase user. The getChatAdapter call also ensures the adapter exists.
                        if (roomId != null && getChatAdapter() != null) {
                            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                openedAt = System.currentTimeMillis();
                                messagesRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat-db.example/rooms/" + roomId + "/messages");
                                // The null checks keep a second successful details response from
                                // adding duplicate listeners.
                                if (messagesChildListener == null) {
                                    messagesChildListener = new ChildEventListener() {
                                        @Override
                                        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                                            // Firebase first replays every existing child. Events
                                            // that arrive before the first REST page are dropped
                                            // and not replayed later.
                                            if (!historyReady) {
                                                return;
                                            }

                                            ChatMessage chatMessage = dataSnapshot.getValue(ChatMessage.class);
                                            ChatAdapter adapter = getChatAdapter();
                                            int size = adapter.messages.size();
                                            boolean alreadyInList = false;
                                            // only the most recent 50 messages are checked for a match
                                            for (int i = size - 1; i > Math.max(-1, size - 50); i--) {
                                                ChatMessage existingChat = adapter.messages.get(i);
                                                if (existingChat.getId().equals(chatMessage.getId())) {
                                                    alreadyInList = true;
                                                    // A matching id is replaced only when its status
                                                    // differs; otherwise the message counts as already
                                                    // shown and is not appended.
                                                    if (!existingChat.getStatus().equals(chatMessage.getStatus())) {
                                                        adapter.messages.set(i, chatMessage);
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                    break;
                                                }
                                            }

                                            if (!alreadyInList) {
                                                appendMessage(chatMessage);
                                            }
                                        }

                                        @Override
                                        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                                            if (!historyReady) {
                                                return;
                                            }

                                            ChatMessage chatMessage = dataSnapshot.getValue(ChatMessage.class);

                                            ChatAdapter adapter = getChatAdapter();
                                            int size = adapter.messages.size();
                                            for (int i = size - 1; i > Math.max(-1, size - 50); i--) {
                                                ChatMessage chat = adapter.messages.get(i);
                                                // A local copy already marked SEEN keeps that
                                                // status. For example, an incoming DELIVERED leaves
                                                // a SEEN entry unchanged.
                                                if (chat.getId().equals(chatMessage.getId()) &&
                                                        !chat.getStatus().equals(ChatMessage.SEEN)) {
                                                    chat.setStatus(chatMessage.getStatus());
                                                    break;
                                                }
                                            }

                                            adapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onChildRemoved(DataSnapshot dataSnapshot) {

                                        }

                                        @Override
                                        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    };

                                    messagesRef.orderByChild("timestamp").addChildEventListener(messagesChildListener);
                                }

                                if (messagesValueListener == null) {
                                    // A single-value event fires once the initial data has loaded
                                    // and scrolls the list to its end.
                                    messagesValueListener = new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            int pos = getChatAdapter().getCount();
                                            messageListView.setSelection(pos);
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    };

                                    messagesRef.addListenerForSingleValueEvent(messagesValueListener);
                                }
                            }
                        }

                        bindOtherUser();

                        // Global online status is watched only if this user opted to show online
                        // status and the room is not blocked. Online turns the indicator on and
                        // moves this user's SENT messages to DELIVERED.
                        if (UserPreferences.isShowOnlineStatus() && !isBlocked()) {
                            userStatusRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat-db.example/users/" + otherUserId + "/status");
                            userStatusListener = new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.getValue() != null) {
                                        userStatus = dataSnapshot.getValue(String.class);
                                        if ("Online".equals(userStatus)) {
                                            onlineStatusView.setVisibility(View.VISIBLE);
                                            markOwnMessagesDelivered();
                                        } else {
                                            onlineStatusView.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    // not much we can do
                                }
                            };

                            userStatusRef.addValueEventListener(userStatusListener);
                        }

                        // Only the blocker's input is disabled. For example, if blockedBy equals
                        // this user's id the field is locked with "You've blocked this chat"; if
                        // it holds the other user's id the input stays enabled with "Type
                        // here...".
                        if (isBlocked() && UserPreferences.getUserId().equals(blockedBy)) {
                            findViewById(R.id.chat_edit_text_holder).setBackgroundResource(R.drawable.footer_chat_textbox_balloon_disabled);
                            sendButton.setImageResource(R.drawable.footer_chat_send_disabled);
                            sendButton.setEnabled(false);
                            messageEditText.setEnabled(false);
                            findViewById(R.id.keyboard_switch_action).setEnabled(false);
                            messageEditText.setHint("You've blocked this chat");
                        } else {
                            findViewById(R.id.chat_edit_text_holder).setBackgroundResource(R.drawable.footer_chat_textbox_balloon_active);
                            sendButton.setImageResource(R.drawable.footer_chat_send_normal);
                            sendButton.setEnabled(true);
                            messageEditText.setEnabled(true);
                            findViewById(R.id.keyboard_switch_action).setEnabled(true);
                            messageEditText.setHint("Type here...");
                        }

                        // Delete and unfriend are hidden unless the chat status is APPROVED.
                        if (!RequestStatus.APPROVED.value.equals(chatStatus)) {
                            deleteChatButton.setVisibility(View.GONE);
                            blockUserButton.setVisibility(View.GONE);
                        }

                        if (otherUser.isAdmin) {
                            percentageMatchText.setText("Customer support at Examplechat");
                        }
                    }
                }

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Set true on any successful history response, even one that fails the pass check. Until then,
     * Firebase child events and sync events are ignored.
     */
    private boolean historyReady = false;
    /**
     * Ids of the other user's messages not yet reported as seen. As a set it ignores duplicate ids
     * from history, Firebase and socket paths.
     */
    private SortedSet<String> unseenMessageIds = new TreeSet<>();

    private void markMessagesSeen() {
        // Iterates over a copy because ids are removed during the loop. While resumed each id is
        // sent as seen and removed; otherwise it is sent as delivered and kept, so a later resumed
        // call sends it as seen. An id whose emit throws stays queued.
        for (String id : new TreeSet<>(unseenMessageIds)) {
            try {
                JSONObject data = new JSONObject();
                data.put("message_id", id);
                data.put("user_id", UserPreferences.getUserId());
                data.put("blocked", isBlocked());

                if (isResumed) {
                    socket.emit("mark_message_seen", data);
                    unseenMessageIds.remove(id);
                } else {
                    socket.emit("mark_message_delivered", data);
                }
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Socket callbacks arrive off the main thread, so each handler is posted to the UI thread
     * before it touches the adapter or fields.
     */
    private Emitter.Listener newMessageListener = args -> runOnUiThread(() -> handleNewMessage(args));

    private void handleNewMessage(Object[] args) {
        JSONObject data = (JSONObject) args[0];
        ChatMessage chatMessage = new ChatMessage(data);

        // Only messages with a uuid are handled here, and only while chatSystem is "SOCKETIO". A
        // uuid match replaces the local echo with the server copy.
        if ("SOCKETIO".equals(chatSystem) && chatMessage.getUuid().length() > 0) {
            ChatAdapter adapter = getChatAdapter();
            int size = adapter.messages.size();
            boolean alreadyInList = false;
            // only the most recent 50 messages are checked for a match
            for (int i = size - 1; i > Math.max(-1, size - 50); i--) {
                ChatMessage chat = adapter.messages.get(i);
                if (chat.getUuid().equals(chatMessage.getUuid())) {
                    adapter.messages.set(i, chatMessage);
                    alreadyInList = true;
                    adapter.notifyDataSetChanged();
                    break;
                }
            }

            if (!alreadyInList) {
                appendMessage(chatMessage);
            }
        }

        // The switch happens after the check above, so a message that triggers it is not appended
        // by this call.
        if (!UserPreferences.isCurrentUserId(chatMessage.getFromUserId()) &&
                otherUserId.equals(chatMessage.getFromUserId())) {
            chatSystem = "SOCKETIO";
        }
    }

    private Emitter.Listener joinChatListener = args -> runOnUiThread(() -> handleJoinChat(args));

    private void handleJoinChat(Object[] args) {
        try {
            JSONObject data = (JSONObject) args[0];
            String userId = data.getString("user_id");

            // When the other user joins, they are marked online unless the room is blocked. If
            // this activity is resumed, presence is sent again so they learn this user is in the
            // room.
            if (!UserPreferences.isCurrentUserId(userId) &&
                    otherUserId.equals(userId)) {
                chatSystem = "SOCKETIO";

                if (!isBlocked()) {
                    otherOnline = true;
                    if (isResumed) emitRoomPresence(true);
                }
            }
        } catch (JSONException e) {
            //ignore
        }
    }

    private Emitter.Listener presenceListener = args -> runOnUiThread(() -> handlePresence(args));

    private void handlePresence(Object[] args) {
        try {
            JSONObject data = (JSONObject) args[0];
            String userId = data.getString("user_id");

            // Takes the other user's is_online value unless the room is blocked. A payload without
            // user_id or is_online is ignored through the JSONException.
            if (!UserPreferences.isCurrentUserId(userId) &&
                    otherUserId.equals(userId)) {
                chatSystem = "SOCKETIO";

                if (!isBlocked()) {
                    otherOnline = data.getBoolean("is_online");
                }
            }
        } catch (JSONException e) {
            //ignore
        }
    }

    /**
     * Runs on every connect, so a reconnection joins the room again.
     */
    private Emitter.Listener connectListener = args -> runOnUiThread(() -> emitJoinChat());

    private void emitJoinChat() {
        try {
            JSONObject data = new JSONObject();
            data.put("room_id", roomId);
            data.put("user_id", UserPreferences.getUserId());

            socket.emit("join_chat", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Emitter.Listener disconnectListener = args -> runOnUiThread(() -> handleDisconnect());

    /**
     * After a disconnect no stop_typing can arrive, so the indicator is cleared here.
     */
    private void handleDisconnect() {
        typingShown = false;
        updateTypingFooter(false);
    }

    private Emitter.Listener connectErrorListener = args -> runOnUiThread(() -> onConnectTimeout());

    private Emitter.Listener typingListener = args -> runOnUiThread(() -> showTyping());

    private boolean typingShown = false;

    /**
     * typingShown keeps repeated typing events from reloading the footer picture and restarting
     * its animation.
     */
    private void showTyping() {
        if (!typingShown) {
            typingShown = true;
            updateTypingFooter(true);
        }
    }

    private Emitter.Listener stopTypingListener = args -> runOnUiThread(() -> hideTyping());

    private void hideTyping() {
        typingShown = false;
        updateTypingFooter(false);
    }

    private Emitter.Listener seenListener = args -> runOnUiThread(() -> handleSeen(args));

    /**
     * Scans from the newest message and marks the first id match SEEN.
     */
    private void handleSeen(Object[] args) {
        JSONObject data = (JSONObject) args[0];
        ChatMessage chatMessage = new ChatMessage(data);
        ChatAdapter adapter = getChatAdapter();
        for (int i = adapter.messages.size() - 1; i >= 0; i--) {
            ChatMessage chat = adapter.messages.get(i);
            if (chat.getId().equals(chatMessage.getId())) {
                chat.setStatus(ChatMessage.SEEN);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    private Emitter.Listener deliveredListener = args -> runOnUiThread(() -> handleDelivered(args));

    private void handleDelivered(Object[] args) {
        JSONObject data = (JSONObject) args[0];
        ChatMessage chatMessage = new ChatMessage(data);
        ChatAdapter adapter = getChatAdapter();
        for (int i = adapter.messages.size() - 1; i >= 0; i--) {
            ChatMessage chat = adapter.messages.get(i);
            // A message already SEEN is skipped, so delivery never lowers its status.
            if (chat.getId().equals(chatMessage.getId()) && !ChatMessage.SEEN.equals(chat.getStatus())) {
                chat.setStatus(ChatMessage.DELIVERED);
                break;
            }
        }

        adapter.notifyDataSetChanged();
    }

    private Emitter.Listener syncMessageListener = args -> runOnUiThread(() -> handleSyncMessage(args));

    private void handleSyncMessage(Object[] args) {
        // Ignored unless the socket system is active and history has loaded; a message whose id is
        // already among the recent entries is dropped.
        if (!"SOCKETIO".equals(chatSystem)) {
            return;
        }

        if (!historyReady) {
            return;
        }

        JSONObject data = (JSONObject) args[0];

        ChatMessage chatMessage = new ChatMessage(data);
        ChatAdapter adapter = getChatAdapter();
        int size = adapter.messages.size();
        // only the most recent 50 messages are checked for a match
        for (int i = size - 1; i > Math.max(-1, size - 50); i--) {
            if (adapter.messages.get(i).getId().equals(chatMessage.getId())) {
                return;
            }
        }

        appendMessage(chatMessage);
    }

    String nextPageToken = null;
    Long lastTimestamp = null;
    String lastMessageId = null;
    private int loadedCount = 0;
    private int pageSize = 20;
    private boolean firstLoad = true;
    /**
     * currentPage is the page requested last and lastPageLoaded is the page the server last
     * returned; loadMessages runs only while the two match.
     */
    int currentPage = 0;
    private int totalPages = 0;

    private int lastPageLoaded = 0;

    final void loadMessages() {
        // Allows only one request in flight. For example, starting at 0 and 0 it requests page 1;
        // until the response sets lastPageLoaded to 1, later calls see 1 against 0 and return.
        if (currentPage != lastPageLoaded) return;
        currentPage++;

        long start = System.currentTimeMillis();
        retrofit.Callback<JsonElement> callback = new retrofit.Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                loadingPage.dismiss();

                // Set before the pass check, so even a failing response opens the gate for
                // Firebase and sync events.
                historyReady = true;
                if (ChatClient.isPassResponse(apiResponse)) {
                    JsonObject jo = apiResponse.getAsJsonObject();
                    JsonArray ja = jo.getAsJsonArray("messages");
                    ChatAdapter adapter = getChatAdapter();

                    int page = jo.get("page").getAsInt();
                    totalPages = jo.get("pages").getAsInt();
                    // lastPageLoaded takes the server's page number, which reopens the guard in
                    // loadMessages.
                    lastPageLoaded = page;

                    // loading is cleared only when the page returned messages.
                    if (ja.size() != 0) {
                        scrollListener.loading = false;
                    }

                    for (int i = 0; i < ja.size(); i++) {
                        try {
                            // The Gson object is turned into an org.json object through its string
                            // form, because ChatMessage is built from a JSONObject.
                            JSONObject data = new JSONObject(ja.get(i).getAsJsonObject().toString());
                            ChatMessage chatMessage = new ChatMessage(data);
                            // Each entry is inserted at index 0. For example, an array [a, b] puts
                            // b and then a in front of the existing list.
                            adapter.messages.add(0, chatMessage);

                            // Only the other user's messages that are not already SEEN are queued
                            // for markMessagesSeen.
                            if (!UserPreferences.isCurrentUserId(chatMessage.getFromUserId()) &&
                                    !chatMessage.getStatus().equals(ChatMessage.SEEN)) {
                                unseenMessageIds.add(chatMessage.getId());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    adapter.notifyDataSetChanged();

                    markMessagesSeen();

                    FenrozaApp.trackEvent("NEW_CHAT", "ONE_ON_ONE_CHAT_LOAD", String.valueOf(ja.size()));
                    long end = System.currentTimeMillis();
                    long taken = end - start;
                    FenrozaApp.trackTiming(ChatActivity.this, "NEW_CHAT", "ONE_ON_ONE_CHAT_LOAD", taken);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The error is shown on the loading page; dismissing it triggers the retry
                // listener set in onCreate.
                loadingPage.showError(ChatActivity.this.getClass().getSimpleName(), error);
            }
        };

        ChatClient.getChatService().getMessages(UserPreferences.getUserId(), roomId, currentPage, callback);
    }

    private void logChatEvent(String eventName) {
        HashMap<String, Object> extras = new HashMap<>();
        // Both genders are lower-cased, and to_gender is left out while the other user's gender is
        // unknown.
        extras.put("from_gender", UserPreferences.getSharedPreferences().getString("gender", "").toLowerCase());
        if (otherUser != null && otherUser.gender != null) {
            extras.put("to_gender", otherUser.gender.toLowerCase());
        }
        extras.put("screen", "Chat_Screen");
        FenrozaApp.trackEvent(eventName, extras);
    }

    @Subscribe
    public void appNetworkStateReceiver(final BooleanValue networkEvent) {
        // Redraws the list when the network flag is true.
        if (networkEvent.flag) {
            getChatAdapter().notifyDataSetChanged();
        }
    }

    final boolean isBlocked() {
        return blockedBy.length() > 0;
    }

    String otherStatus = "Offline";
    String userStatus = "Offline";

    /**
     * The confirmation unfriends the other user and appears only after their details have loaded.
     * The toast is shown before the request completes.
     */
    private void onBlockUserClicked(View v) {
        if (otherUserJson != null) {
            YesNoDialog d = new YesNoDialog(this, this) {
                @Override
                public void onYesClicked() {
                    FenrozaApp.showToast(ChatActivity.this, "You've unfriended " + otherFirstName + "!");
                    ApiClient.getMainService().unfriendUser(otherUserId, new UnfriendCallback(ChatActivity.this));
                    dismiss();
                }
            };

            d.setIconResource(R.drawable.dialog_block_confirmation);
            d.setTitle("Unfriend " + otherFirstName);
            d.setMessage("You both will not be able to chat with each other.\n\n Are you sure you want to remove " + otherFirstName + " as your friend?");
            d.show();
        }
    }

    /**
     * Marks every message this user sent as SEEN, whatever its current status, by changing the
     * list's items in place.
     */
    private void markOwnMessagesSeen() {
        ChatAdapter adapter = getChatAdapter();
        List<ChatMessage> messages = adapter.messages;
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage chatMessage = messages.get(i);
            if (UserPreferences.getUserId().equals(chatMessage.getFromUserId())) {
                chatMessage.setStatus(MessageStatus.SEEN);
            }
        }
        adapter.messages = messages;
        adapter.notifyDataSetChanged();
    }

    /**
     * Only SENT messages move to DELIVERED; ERROR and SEEN entries keep their status.
     */
    private void markOwnMessagesDelivered() {
        ChatAdapter adapter = getChatAdapter();
        List<ChatMessage> messages = adapter.messages;
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage chatMessage = messages.get(i);
            if (UserPreferences.getUserId().equals(chatMessage.getFromUserId()) && MessageStatus.SENT.equals(chatMessage.getStatus())) {
                chatMessage.setStatus(MessageStatus.DELIVERED);
            }
        }
        adapter.messages = messages;
        adapter.notifyDataSetChanged();
    }

    /**
     * Deletes the chat through the chat service after confirmation, while the friendship stays in
     * place.
     */
    private void showDeleteChatDialog() {
        YesNoDialog d = new YesNoDialog(this, this) {
            @Override
            public void onYesClicked() {
                FenrozaApp.showToast(ChatActivity.this, "You've deleted the chat with " + otherFirstName);
                ChatClient.getChatService().deleteChat(UserPreferences.getUserId(), roomId, new DeleteChatCallback(ChatActivity.this));
                dismiss();
            }
        };

        d.setIconResource(R.drawable.dialog_delete_confirmation);
        d.setTitle("Delete Chat");
        d.setMessage("This will delete the entire chat for you and " + otherFirstName
                + ". You both will continue to be friends.\n\n Are you sure you want to delete this chat?");
        d.show();
    }
}
