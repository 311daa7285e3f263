/*
 * Shows one business place where the user is checked in: it loads the place details and the first
 * page of conversations over the API, and streams new conversation entries from a Firebase
 * location into the same list. The user can post messages, guarded by a character counter, and
 * check out through a confirmation dialog. The feed list holds three header views, so its adapter
 * comes back wrapped in a HeaderViewListAdapter. getPlaceAdapter unwraps it for the Firebase
 * listener, the send handler and the keyboard callback. The place field stays null until the
 * details request succeeds, so actions that need it are ignored or skipped before then. The
 * Firebase listener is attached in onCreate and removed in onDestroy.
 */
package com.fenroza.app.features.checkin;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.greenrobot.eventbus.Subscribe;
import com.fenroza.app.BooleanCallback;
import com.fenroza.app.CheckInPeopleView;
import com.fenroza.app.DateTimeUtils;
import com.fenroza.app.EmojiKeyboardHelper;
import com.fenroza.app.HeaderSearchClickListener;
import com.fenroza.app.ImageLoader;
import com.fenroza.app.InvalidSessionEvent;
import com.fenroza.app.NavigationIntents;
import com.fenroza.app.NewUpdateEvent;
import com.fenroza.app.MessageStatus;
import com.fenroza.app.PlaceConversationAdapter;
import com.fenroza.app.PlaceHeaderView;
import com.fenroza.app.SidePaneActivity;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.ViewUtils;
import com.fenroza.app.YesNoDialog;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.emoji.EmojiconEditText;
import com.fenroza.app.custom.emoji.KeyBoardSwitchButton;
import com.fenroza.app.custom.observablescrollview.ObservableListView;
import com.fenroza.app.common.activity.UserFeedbackActivity;
import com.fenroza.app.datamodel.Place;
import com.fenroza.app.features.people.PeopleListActivity;
import com.fenroza.app.features.search.SearchActivity;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.rove.travel.app.R;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Check-in screen for a business place, built on the side-pane base activity, which supplies
 * headerHeight, header scrolling and the footer menu.
 */
public class BusinessPlaceActivity extends SidePaneActivity {
    TextView placeNameView;
    View alphaOverlay;
    ImageView sendButton;
    TextView charLimitInfo;
    ProgressBar progressBar;
    String placeId;
    Place place;
    /**
     * Read once when the activity is constructed, with 300 as the default; both the
     * remaining-characters counter and the send button's enabled state are measured against it.
     */
    int charLimit = UserPreferences.getSharedPreferences().getInt("character_limit_post", 300);
    private DatabaseReference conversationsRef;
    private ChildEventListener conversationsListener;
    EmojiconEditText conversationEditText;
    ObservableListView feedList;
    View headerLayout;
    /**
     * Set for three seconds after a back press; a second press inside that window leaves the
     * screen.
     */
    boolean backPressed = false;
    /**
     * Keeps a second checkout dialog from opening while one is on screen; reset when the dialog is
     * dismissed or No is chosen.
     */
    boolean checkoutShowing = false;
    /**
     * Incremented before each conversation request, so the first request asks for page 1.
     */
    private int feedPage = 0;
    boolean feedLoaded = false;

    /**
     * Its image and visibility are filled in only once the place details and the place image have
     * loaded.
     */
    PlaceHeaderView placeHeader;
    private View peopleCheckinLayout;
    private CheckInPeopleView checkInView;
    private View checkoutAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_checkin);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        ViewUtils.tintProgressBar(this, progressBar);
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // Stays null when the intent has no extras; every later request and the Firebase path
            // are built from this value.
            placeId = extras.getString("argPlaceId");
        }
        // Points at the conversations child of this place, i.e. places/<placeId>/conversations.
        conversationsRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat-db.example").child("places/" + placeId + "/conversations");
        // The listener is kept in a field so onDestroy can detach exactly this instance.
        conversationsRef.addChildEventListener(conversationsListener = new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                        // Firebase calls this once for each child already present when the
                        // listener attaches, then once for each new child; each value is read as a
                        // map with a nested "user" map that carries an "id".
                        HashMap<String, Object> map = (HashMap<String, Object>) dataSnapshot.getValue();
                        // Entries written by the current user are skipped, because the send
                        // handler has already added them locally.
                        if (!UserPreferences.isCurrentUserId(((HashMap<String,Object>) map.get("user")).get("id").toString())) {
                            final PlaceConversationAdapter adapter = getPlaceAdapter();
                            // A null adapter means none has been set on the list yet, and the
                            // entry is dropped.
                            if (adapter != null) {
                                adapter.conversations.add(PlaceConversationAdapter.parseConversation(map));
                                adapter.notifyDataSetChanged();
                                // Moves the list selection toward the end so the new entry comes
                                // into view.
                                feedList.setSelection(adapter.getCount());
                            }
                        }
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }

                }

        );

        setupSidePane("");
        alphaOverlay = findViewById(R.id.blue_alpha_overlay);

        placeNameView = (TextView) findViewById(R.id.textview_placecheckin_name);
        checkoutAction = findViewById(R.id.linearlayout_placecheckin_checkout_action);
        checkoutAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the checkout action opens the same confirmation dialog that back uses on
                // a first visit.
                showCheckoutDialog();
            }
        });
        charLimitInfo = (TextView) findViewById(R.id.char_limit_info);
        // Before anything is typed, the counter shows the full limit.
        charLimitInfo.setText(String.valueOf(charLimit));
        conversationEditText = (EmojiconEditText) findViewById(R.id.edittext_place_checkin_conversation);
        conversationEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Counts trimmed text, so surrounding spaces are ignored. With a limit of 300, "
                // hi " counts as 2 and the counter shows 298; 305 characters show -5 in red with
                // send disabled.
                int charCount = conversationEditText.getText().toString().trim().length();
                // Empty text shows a grey counter and a disabled send button, text within the
                // limit shows grey and enabled, and text over the limit shows red and disabled.
                if (charCount == 0) {
                    charLimitInfo.setTextColor(Color.parseColor("#ff888888"));
                    sendButton.setEnabled(false);
                    sendButton.setImageResource(R.drawable.footer_chat_send_disabled);
                } else if (charCount <= charLimit) {
                    charLimitInfo.setTextColor(Color.parseColor("#ff888888"));
                    sendButton.setEnabled(true);
                    sendButton.setImageResource(R.drawable.footer_chat_send_normal);
                } else {
                    charLimitInfo.setTextColor(0xffff0000);
                    sendButton.setEnabled(false);
                    sendButton.setImageResource(R.drawable.footer_chat_send_disabled);
                }
                charLimitInfo.setText(String.valueOf(charLimit - charCount));
            }
        });

        sendButton = (ImageView) findViewById(R.id.imageview_place_checkin_conv_send_action);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same trim as the counter, so whitespace-only input is never sent.
                final String msg = conversationEditText.getText().toString().trim();
                if (!TextUtils.isEmpty(msg)) {
                    // Show the message locally right away, then post it to the server
                    final PlaceConversationAdapter adapter = getPlaceAdapter();
                    // This object is kept so the failure callback can remove exactly this entry.
                    final MessageStatus conversation = new MessageStatus();
                    if (adapter != null) {
                        conversation.setUserId(UserPreferences.getUserId());
                        conversation.setName(UserPreferences.getFullName());
                        conversation.setUserPic(UserPreferences.getProfilePicture());
                        conversation.setMessage(msg);
                        conversation.setType("CHAT");
                        // Stamped locally in GMT, because no server copy of the entry is
                        // displayed.
                        conversation.setTimestampStr(DateTimeUtils.currentGmtTimestamp());
                        adapter.conversations.add(conversation);
                        adapter.notifyDataSetChanged();
                        feedList.setSelection(adapter.getCount());
                    }
                    // Clearing the field also runs the text watcher, which disables send until new
                    // text is typed.
                    conversationEditText.setText("");
                    ApiClient.getMainService().postPlaceConversation(placeId, msg, new Callback<JsonElement>() {
                        @Override
                        public void success(final JsonElement apiResponse, final Response response) {
                            // On success only the status check runs; the locally added entry stays
                            // as it is.
                            ApiClient.checkStatusPass(apiResponse, response);
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            // Undoes the local entry. The text is put back only if the field is
                            // still empty; if the user has typed since, "hello" stays lost and
                            // only the toast shows.
                            if (adapter != null && adapter.conversations.remove(conversation)) {
                                adapter.notifyDataSetChanged();
                            }
                            if (conversationEditText.getText().length() == 0) {
                                conversationEditText.setText(msg);
                            }
                            Toast.makeText(BusinessPlaceActivity.this, "Message could not be sent", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        feedList = (ObservableListView) findViewById(R.id.list_view_place_checkin_feed);
        peopleCheckinLayout = findViewById(R.id.linearlayout_placecheckin_people_checkin);
        peopleCheckinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The place is null until its details load, so taps before then do nothing.
                if (place == null) {
                    return;
                }
                Intent intent = new Intent(BusinessPlaceActivity.this,
                        PeopleListActivity.class);
                // PeopleListActivity receives the id and type of the loaded place, not the raw
                // placeId extra.
                intent.putExtra("placeId", place.getId());
                intent.putExtra("placeType", place.getType());
                BusinessPlaceActivity.this.startActivity(intent);
            }
        });
        // The check-in view is tied to this place with type "BUSINESS_PLACE"; its listener updates
        // the people count text and opens the same people list as the check-in layout.
        checkInView = new CheckInPeopleView(
                this, placeId, "BUSINESS_PLACE");
        checkInView.setOnNewCheckInListener(new CheckInPeopleView.OnNewCheckInListener() {
            @Override
            public void onCheckInCountChanged(Long count) {
                ((TextView) findViewById(R.id.textview_placecheckin_people_count)).setText(count.toString());
            }

            @Override
            public void onShowPeople() {
                if (place == null) {
                    return;
                }
                Intent intent = new Intent(BusinessPlaceActivity.this,
                        PeopleListActivity.class);
                intent.putExtra("placeId", place.getId());
                intent.putExtra("placeType", place.getType());
                BusinessPlaceActivity.this.startActivity(intent);
            }
        });
        final LayoutInflater inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // An empty spacer header. Its minimum height is set after layout, so the first real rows
        // start below the overlaid header area.
        final View fakeHeader = inflater.inflate(R.layout.view_fake_header, null);
        // Header order is spacer, place header, then check-in view. Because headers exist, the
        // ListView wraps whatever adapter it gets in a HeaderViewListAdapter.
        feedList.addHeaderView(fakeHeader);
        placeHeader = new PlaceHeaderView(this);

        feedList.addHeaderView(placeHeader);
        feedList.addHeaderView(checkInView);

        final View layoutView = findViewById(R.id.linearlayout_place_checkin_layout);
        feedList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The scroll distance over which the overlay fades in. For example, a place header
                // of 400, headerHeight 120 and a layout of 100 give 420, so a scroll of 210 sets
                // alpha 0.5.
                float endAlpha = placeHeader.getHeight() + headerHeight - layoutView.getHeight();
                alphaOverlay.setAlpha(feedList.getCurrentScrollY() / endAlpha);
            }
        });
        // Set after the headers are added, so getPlaceAdapter finds this adapter inside the
        // wrapper.
        feedList.setAdapter(new PlaceConversationAdapter(this));
        layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToTop();
            }
        });
        headerLayout = findViewById(R.id.linearlayout_place_checkin_header);
        // Posted so it runs after layout; before then both heights read 0.
        headerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Spacer height is the header area minus the check-in layout. For example, 300 -
                // 100 gives 200.
                fakeHeader.setMinimumHeight(headerLayout.getHeight() - layoutView.getHeight());
            }
        });
        setupFooterHamburger();
        setupHeaderScroll(feedList, headerLayout, findViewById(R.id.header));
        final EmojiKeyboardHelper emojiKeyboardHelper = new EmojiKeyboardHelper(this, findViewById(R.id.frame_container));
        emojiKeyboardHelper.setup();
        emojiKeyboardHelper.attach(conversationEditText,
                (KeyBoardSwitchButton) findViewById(R.id.keyboard_switch_action));
        // When the callback reports true, the footer menu is hidden and the list jumps to the end;
        // false shows the footer again.
        emojiKeyboardHelper.keyboardListener = new BooleanCallback() {
            @Override
            public void onResult(boolean b) {
                findViewById(R.id.footer_hamburger).setVisibility(b ? View.GONE : View.VISIBLE);
                if (b) {
                    final PlaceConversationAdapter adapter = getPlaceAdapter();
                    if (adapter != null) {
                        feedList.setSelection(adapter.getCount());
                    }
                }
            }
        };

        // The overlay stays fully opaque while the details load. It is cleared on any success
        // response, and stays opaque if the request fails.
        alphaOverlay.setAlpha(1);
        ApiClient.getMainService().getPlaceDetails(placeId, new Callback<JsonElement>() {
            @Override
            public void success(final JsonElement apiResponse, final Response response) {
                alphaOverlay.setAlpha(0);
                JsonObject jsonObj = apiResponse.getAsJsonObject();
                if(ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonArray places = jsonObj.getAsJsonArray("places");
                    // Only the first entry of "places" is used; an empty array leaves place null
                    // and the name blank.
                    if (places.size() > 0) {
                        JsonObject placeJson = (JsonObject) places.get(0);
                        place = new Place(placeJson);
                        final PlaceHeaderView headerView = placeHeader;
                        Place loadedPlace = place;
                        headerView.place = loadedPlace;
                        // An image is requested only for a non-empty URL, and the header becomes
                        // visible only once the image has arrived.
                        if (loadedPlace.getImage().length() > 0) {
                            ImageLoader.loadImage(headerView.getContext(), loadedPlace.getImage(),
                                    new ImageLoader.ImageLoaderCustomTarget() {

                                        @Override
                                        public void onSuccess(Drawable result) {
                                            headerView.setVisibility(View.VISIBLE);
                                            headerView.image.setImageDrawable(result);
                                            headerView.invalidate();
                                        }
                                    }
                            );
                        }
                        // The name comes from the field that was assigned just above.
                        placeNameView.setText(BusinessPlaceActivity.this.place.getName());
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }
        });
        // The spinner covers the conversation request and is hidden on both success and failure.
        showProgress(true);
        final Callback<JsonElement> conversationsCallback = new Callback<JsonElement>() {
            @Override
            public void success(final JsonElement apiResponse, final Response response) {
                showProgress(false);
                JsonObject jsonObj = apiResponse.getAsJsonObject();
                if(ApiClient.checkStatusPass(apiResponse, response)) {
                    final JsonArray conversations = jsonObj.getAsJsonArray("place_conversations");
                    PlaceConversationAdapter placeAdapter = null;
                    // Because an adapter is already set earlier in onCreate, the existing wrapped
                    // adapter is normally reused and its conversations replaced. The other branch
                    // builds and sets a fresh adapter.
                    HeaderViewListAdapter feedAdapter = (HeaderViewListAdapter) feedList.getAdapter();
                    if (feedAdapter == null) {
                        placeAdapter = new PlaceConversationAdapter(BusinessPlaceActivity.this);
                        placeAdapter.setConversations(conversations);
                        feedList.setAdapter(placeAdapter);
                    } else {
                        placeAdapter = (PlaceConversationAdapter) feedAdapter.getWrappedAdapter();
                        placeAdapter.setConversations(conversations);
                        placeAdapter.notifyDataSetChanged();
                    }
                    if (placeAdapter.getCount() > 0) {
                        boolean loaded = feedLoaded;
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                showProgress(false);
            }
        };
        // Goes from 0 to 1 before the first conversation request.
        feedPage++;
        ApiClient.getMainService().getPlaceConversation(placeId, feedPage, conversationsCallback);

        ImageView headerSearchView = (ImageView) findViewById(R.id.header_search);
        if (headerSearchView != null) {
            headerSearchView.setVisibility(View.VISIBLE);
            Intent searchIntent = new Intent(BusinessPlaceActivity.this, SearchActivity.class);
            // SINGLE_TOP reuses a search screen that is already on top instead of stacking another
            // one.
            searchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            headerSearchView.setOnClickListener(new HeaderSearchClickListener(this, this, searchIntent));
        }
        View menuView = findViewById(R.id.header_menu);
        menuView.setVisibility(View.VISIBLE);
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The theme wrapper applies MenuStyle to the popup without changing the activity
                // theme.
                ContextThemeWrapper ctw = new ContextThemeWrapper(BusinessPlaceActivity.this, R.style.MenuStyle);
                PopupMenu menu = new PopupMenu(ctw, view);
                menu.inflate(R.menu.menu_tab_screens);
                final ImageView menuIcon = (ImageView) findViewById(R.id.header_menu_icon);
                // The icon shows as selected while the menu is open; the dismiss listener restores
                // it.
                menuIcon.setImageResource(R.drawable.header_menu_selected);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.app_invite:
                                ApiClient.shareInvite(BusinessPlaceActivity.this);
                                break;
                            case R.id.feedback:
                                // Both feedback and rate-us mark the app as rated before opening
                                // their screen.
                                UserPreferences.markAppRated();
                                Intent intentFeedback =
                                        new Intent(BusinessPlaceActivity.this, UserFeedbackActivity.class);
                                BusinessPlaceActivity.this.startActivity(intentFeedback);
                                break;
                            case R.id.rate_us:
                                UserPreferences.markAppRated();
                                Intent intentRateUs =
                                        new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(
                                                        "https://play.google.com/store/apps/details?id=com.example.placeholder"));
                                BusinessPlaceActivity.this.startActivity(intentRateUs);
                                break;
                        }
                        // Returns false for every item, after the chosen action has already run.
                        return false;
                    }
                });
                menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(final PopupMenu popupMenu) {
                        menuIcon.setImageResource(R.drawable.header_menu_normal);
                    }
                });
                menu.show();
            }
        }
        );

    }

    @Override
    public void onBackPressed() {
        // When the screen was opened with the "firstTime" extra, back asks to check out instead of
        // starting the double-back exit.
        if (getIntent().getBooleanExtra("firstTime", false)) {
            showCheckoutDialog();
            return;
        }
        final Toast toast = Toast.makeText(this, R.string.doubleback_exit_message, Toast.LENGTH_SHORT);
        // A second press within three seconds hides the toast, moves the task to the background
        // and finishes this activity.
        if (backPressed) {
            toast.cancel();
            moveTaskToBack(true);
            finish();
            return;
        }
        backPressed = true;
        toast.show();
        // The handler clears the flag after 3000 ms, so a press after that counts as a new first
        // press.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressed = false;
            }
        }, 3000L);
    }

    @Override
    public void onDestroy() {
        // Detaching here stops Firebase from delivering entries to a destroyed activity; both null
        // checks cover a teardown before the listener was set.
        if (conversationsRef != null && conversationsListener != null) {
            conversationsRef.removeEventListener(conversationsListener);
        }
        super.onDestroy();
    }

    @Override
    protected final void navigateTo(String selectedMenu) {
        // HOME is ignored here, and every other selection goes to the base behaviour.
        if (!"HOME".equals(selectedMenu)) {
            super.navigateTo(selectedMenu);
        }
    }

    @Override
    protected final void onHeaderOffsetChanged(float translationY) {
        // Made visible first, because a finished fade from onHeaderVisibilityChanged may have left
        // it GONE.
        peopleCheckinLayout.setVisibility(View.VISIBLE);
        // Any running fade is cancelled so the alpha follows the offset directly. For example, translationY =
        // -60 with headerHeight 120 gives alpha 0.5.
        peopleCheckinLayout.animate().cancel();
        peopleCheckinLayout.setAlpha(Math.abs(translationY / headerHeight));
    }

    @Override
    protected final void onHeaderVisibilityChanged(final boolean visible) {
        // Over 200 ms, a visible header fades the check-in layout to 0 and sets it GONE at the
        // end; a hidden header makes it visible at the start and fades it to 1.
        peopleCheckinLayout.animate().alpha(visible ? 0.0f : 1.0f).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animator) {
                if (!visible) {
                    peopleCheckinLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(final Animator animator) {
                if (visible) {
                    peopleCheckinLayout.setVisibility(View.GONE);
                    // After hiding, the overlay alpha is recomputed with the same formula as the
                    // scroll listener, so it matches the current scroll.
                    float endAlpha = placeHeader.getHeight() + headerHeight - findViewById(R.id.linearlayout_place_checkin_layout).getHeight();
                    alphaOverlay.setAlpha(feedList.getCurrentScrollY() / endAlpha);
                }
            }

            @Override
            public void onAnimationCancel(final Animator animator) {
                // A cancel, such as one caused by onHeaderOffsetChanged, also resyncs the overlay
                // with the scroll position.
                float endAlpha = placeHeader.getHeight() + headerHeight - findViewById(R.id.linearlayout_place_checkin_layout).getHeight();
                alphaOverlay.setAlpha(feedList.getCurrentScrollY() / endAlpha);
            }

            @Override
            public void onAnimationRepeat(final Animator animator) {
            }
        }).start();
    }

    /**
     * Unwraps the adapter from the header wrapper; returns null while no adapter is set.
     */
    final PlaceConversationAdapter getPlaceAdapter() {
        final HeaderViewListAdapter adapter = (HeaderViewListAdapter) feedList.getAdapter();
        PlaceConversationAdapter placeAdapter = null;
        if (adapter != null) {
            placeAdapter = (PlaceConversationAdapter) adapter.getWrappedAdapter();
        }
        return placeAdapter;
    }

    /**
     * Only toggles visibility, so the calls must be paired by the caller.
     */
    final void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Guarded by checkoutShowing, which is set after show() and cleared on dismiss or No, so
     * repeated back presses or taps open one dialog.
     */
    final void showCheckoutDialog() {
        if (!this.checkoutShowing) {
            final YesNoDialog yesNoDialog = new YesNoDialog(this) {
                @Override
                public void onYesClicked() {
                    // The event is tracked and the spinner shown before the request is sent.
                    FenrozaApp.trackEvent("PLACES", "CHECK_OUT");
                    showProgress(true);
                    // The toast reads the place name, so it shows only once the place details
                    // have loaded.
                    if (BusinessPlaceActivity.this.place != null) {
                        Toast.makeText(BusinessPlaceActivity.this, getString(R.string.toast_checkout, BusinessPlaceActivity.this.place.getName()), Toast.LENGTH_SHORT).show();
                    }
                    // Checks out by the placeId extra, so this works even when the place details
                    // never loaded.
                    ApiClient.getMainService().checkOut(BusinessPlaceActivity.this.placeId, new Callback<JsonElement>() {
                        @Override
                        public void success(final JsonElement apiResponse, final Response response) {
                            // Any success response closes the screen and clears the stored
                            // check-in.
                            BusinessPlaceActivity.this.finish();
                            UserPreferences.clearCheckin();
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            // On failure the spinner is hidden and the screen stays open, so the
                            // user can try again.
                            showProgress(false);
                            Toast.makeText(BusinessPlaceActivity.this, "Checkout failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onNoClicked() {
                    checkoutShowing = false;
                }
            };
            yesNoDialog.setTitle(R.string.checkout_title_on_back_button);
            yesNoDialog.setMessage(R.string.checkout_msg_on_back_button);
            yesNoDialog.hideIcon();
            yesNoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    checkoutShowing = false;
                }
            });
            yesNoDialog.show();
            this.checkoutShowing = true;
        }
    }

    /**
     * Runs when EventBus delivers a NewUpdateEvent; skipped while the activity is finishing, so no
     * dialog is attached to a closing window.
     */
    @Subscribe
    public void newUpdateEvent(NewUpdateEvent event) {
        if (!isFinishing()) {
            NavigationIntents.showUpdateDialog(this);
        }
    }

    @Subscribe
    public void invalidSessionEvent(InvalidSessionEvent event) {
        // An invalid-session event logs the user out through UserPreferences with this activity as
        // context.
        UserPreferences.logout(this);
    }
}
