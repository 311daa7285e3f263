/*
 * Lists the users currently viewing a post, meetup or place. The list comes live from a Firebase
 * Realtime Database node chosen by whichever ID extra is present. A single value read first counts
 * distinct viewers into uniqueUsers. It then attaches a child listener limited to the last 250
 * keys, which puts each new viewer at the top of the list or moves a returning viewer there.
 * usersById tracks the users held by the adapter, while uniqueUsers drives the header count; both
 * are keyed by user id. onDestroy detaches both listeners.
 */
package com.fenroza.app.features.posts.details;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.UserListAdapter;
import com.fenroza.app.ViewUtils;
import com.fenroza.app.custom.observablescrollview.ObservableRecyclerView;
import com.fenroza.app.custom.widgets.FenrozaLoaderView;
import com.fenroza.app.custom.widgets.animationutil.LoadingPage;
import com.fenroza.app.datamodel.User;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ListUserViewingPostActivity extends LocationHeaderActivity implements View.OnClickListener {

    ObservableRecyclerView recyclerView;
    UserListAdapter adapter;
    TextView countView;

    String postId;
    String meetupId;
    String placeId;
    String placeName;
    private TextView titleView;
    private String tag = "ListUserOnlinePostActivity";

    View footerView;
    LoadingPage loadingPage;

    int page = 0;
    Long totalCount = 0L;

    boolean loading;

    DatabaseReference chatRef;
    private ValueEventListener presenceListener;
    ChildEventListener childListener;
    FenrozaLoaderView loader;

    /**
     * Users already held by the adapter, used to tell a new viewer from a returning one.
     */
    HashMap<String, User> usersById = new HashMap<>();
    /**
     * Every distinct viewer seen so far, from the initial read and from later child events; its
     * size is the count shown in the header.
     */
    HashMap<String, User> uniqueUsers = new HashMap<>();
    /**
     * Number of onChildAdded events received, used to choose how the adapter is notified.
     */
    int eventCount = 0;

    int counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // Only one ID is used, checked in the order post, meetup, place; a place name is read
            // only together with a place id.
            if (bundle.containsKey("KEY_ARG_POST_ID")) {
                postId = bundle.getString("KEY_ARG_POST_ID");
            } else if (bundle.containsKey("KEY_ARG_MEETUP_ID")) {
                meetupId = bundle.getString("KEY_ARG_MEETUP_ID");
            } else if (bundle.containsKey("KEY_ARG_PLACE_ID")) {
                placeId = bundle.getString("KEY_ARG_PLACE_ID");
                if (bundle.containsKey("KEY_ARG_PLACE_NAME")) {
                    placeName = bundle.getString("KEY_ARG_PLACE_NAME");
                }
            }
        }

        setContentView(R.layout.activity_post_following_people);
        loader = (FenrozaLoaderView) findViewById(R.id.loader);
        countView = (TextView) findViewById(R.id.activity_post_following_count);
        titleView = (TextView) findViewById(R.id.activity_post_following_title);
        if (postId != null) {
            titleView.setText("Travellers currently viewing this post");
        } else if (meetupId != null) {
            titleView.setText("Travellers currently viewing this meetup");
        } else if (placeId != null) {
            if (placeName != null) {
                titleView.setText("Currently viewing in " + placeName);
            } else {
                titleView.setText("Currently viewing");
            }
        }

        recyclerView = (ObservableRecyclerView) findViewById(R.id.activity_post_following_listview);
        recyclerView.setLayoutManager(new LinearLayoutManager(ListUserViewingPostActivity.this, LinearLayoutManager.VERTICAL, false));

        ArrayList<User> userArrayList = new ArrayList<>();

        // Shows (0) until the first database read completes.
        countView.setText("(" + usersById.size() + ")");

        adapter = new UserListAdapter(this, userArrayList);
        adapter.addHeaderView(LayoutInflater.from(this).inflate(R.layout.view_fake_header_8, null));
        footerView = ViewUtils.createLoadingView(this);
        recyclerView.setAdapter(adapter);

        loadingPage = (LoadingPage) findViewById(R.id.loading_page);
        // This screen shows progress with the loader view, so the loading page is hidden from the
        // start.
        loadingPage.dismiss();

        page = 0;
        loading = false;

        findViewById(R.id.header_back_button).setOnClickListener(this);
        findViewById(R.id.activity_post_following_header_view).setOnClickListener(this);

        if (postId != null) {
            chatRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://messaging-db.example/posts/" + postId + "/viewing");
        } else if (meetupId != null) {
            chatRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://messaging-db.example/meetup/" + meetupId + "/viewing");
        } else if (placeId != null) {
            chatRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://messaging-db.example/places/" + placeId + "/viewing");
        }

        presenceListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Each child's value is a map bound into a User. A user appearing under several
                // keys is counted once, because only the first entry per id is kept.
                if (snapshot != null) {
                    loader.setVisibility(View.GONE);
                    for (DataSnapshot d : snapshot.getChildren()) {
                        User user = new User();
                        user.bindHashMap((HashMap) d.getValue());
                        if (!uniqueUsers.containsKey(user.id)) {
                            uniqueUsers.put(user.id, user);
                        }
                    }
                    countView.setText("(" + uniqueUsers.size() + ")");

                    // The child listener is attached only after the initial read, so the count
                    // starts from the full snapshot before live additions.
                    childListener = new ChildEventListener() {
                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                            if (dataSnapshot != null) {
                                eventCount++;
                                User user = new User();
                                user.bindHashMap((HashMap) dataSnapshot.getValue());
                                if (!usersById.containsKey(user.id)) {
                                    usersById.put(user.id, user);
                                    adapter.users.add(0, user);
                                    // The first 200 events refresh the whole list, and later ones
                                    // notify a single insertion at the top. For example, the 201st
                                    // added child is reported with notifyItemInserted(0).
                                    if (eventCount > 200) {
                                        adapter.notifyItemInserted(0);
                                    } else {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    // Move a returning viewer back to the top of the list
                                    user = usersById.get(user.id);
                                    adapter.users.remove(user);
                                    adapter.users.add(0, user);
                                    adapter.notifyDataSetChanged();
                                }
                                // A viewer not seen in the initial read raises the header count
                                // when first added.
                                if (!uniqueUsers.containsKey(user.id)) {
                                    uniqueUsers.put(user.id, user);
                                    countView.setText("(" + uniqueUsers.size() + ")");
                                }
                            }
                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {

                        }

                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                        }

                        @Override
                        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    };
                    // The listener first receives the existing last 250 children in key order,
                    // then new ones. Because each is inserted at index 0, the highest key ends up
                    // at the top.
                    chatRef.limitToLast(250).orderByKey().addChildEventListener(childListener);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                loader.setVisibility(View.GONE);
                Toast.makeText(ListUserViewingPostActivity.this, "Could not load viewers", Toast.LENGTH_SHORT).show();
            }
        };
        chatRef.addListenerForSingleValueEvent(presenceListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each listener is removed only if it was created, since childListener exists only after a
        // successful initial read.
        if (chatRef != null) {
            if (presenceListener != null) {
                chatRef.removeEventListener(presenceListener);
            }
            if (childListener != null) {
                chatRef.removeEventListener(childListener);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_back_button:
                onBackPressed();
                break;
            case R.id.activity_post_following_header_view:
                // Tapping the header behaves the same as the back button.
                onBackPressed();
                break;
        }
    }
}
