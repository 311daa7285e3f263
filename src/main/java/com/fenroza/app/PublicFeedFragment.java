/*
 * Configures the shared feed fragment for the public "ALL" feed and layers extra header cards onto
 * its adapter. onFeedSetup shows a one-time tab intro, a first-session onboarding loader, and
 * either a post-from-link card or a suggestions card, and it schedules a delayed "more" link
 * through handler and retryDelays. onPageLoaded and onResume add the link card, a one-time rate-us
 * item and destination items through onFeedChanged. Most of these choices come from AppPreferences
 * flags, so a card that was shown or dismissed stays hidden on later launches.
 */
package com.fenroza.app;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.widgets.PulsarLayout;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.features.posts.details.ListUserViewingPostActivity;
import com.fenroza.app.features.tabscreen.TabItemView;
import com.rove.travel.app.R;

import java.util.ArrayList;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class PublicFeedFragment extends BaseFeedFragment {


    /**
     * Loaded from the stored flag in onFeedSetup and set true once the intro header has been
     * added.
     */
    boolean tabIntroShown;
    /**
     * Read in onFeedSetup; when true, onPageLoaded adds linkPostView as a header on page 1.
     */
    private boolean showPostFromLink;
    /**
     * Stays true until the first onPause, so the first onResume after creation skips the header
     * rebuilding that onFeedSetup has just done.
     */
    private boolean pendingResume = true;
    /**
     * Holds whichever card currently fills this header slot, either the post-from-link card or the
     * suggestions card; it is removed and replaced by reference.
     */
    View linkPostView;
    private boolean createPostDestination;
    /**
     * reviewCardShown limits the rate-us item to one insertion. retryItemShowing is true while the
     * more link is on screen, and showingRetry becomes true once retryItem has been added as a
     * header after a more-link tap.
     */
    boolean reviewCardShown, retryItemShowing, showingRetry;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedKey = "ALL";
        itemIds = new ArrayList<>();
        feedType = "ALL";
        emptyMessage = "No new posts here,yet!" +
                "<br/> Liven things up," +
                "post something you love.";
    }


    @Override
    protected void onPageLoaded(int page, JsonArray jsonArray) {
        super.onPageLoaded(page, jsonArray);

        // Adding the card only on page 1 keeps later pages from adding it again.
        if (page == 1 && showPostFromLink) {
            feedAdapter.addHeaderView(linkPostView);
        }

        // Runs at most once per fragment, and only when the page has more than three items, since
        // the rate-us item goes in at position 2. Example: with the stored flag true, a page of 4
        // items gets the rate-us item as its third entry.
        if (canLoadMore && !reviewCardShown && jsonArray.size() > 3) {
            canLoadMore = (boolean) AppPreferences.get("KEY_SHOW_REVIEW_CARD", "BOOLEAN");
            if (canLoadMore) {
                JsonObject itemJson = new JsonObject();
                itemJson.addProperty("type", "TYPE_SHOW_RATE_US");
                feedAdapter.insertItem(2, itemJson);
            }
            canLoadMore = false;
            reviewCardShown = true;
        }
        // Both branches call onFeedChanged once and then set firstSession, so destination items
        // are inserted only while firstSession is still false.
        if (UserPreferences.getSessionCount() > 1 && !firstSession) {
            onFeedChanged();
            firstSession = true;
        } else if (!firstSession) {
            onFeedChanged();
            firstSession = true;
        }
    }


    @Override
    public void onFeedReady() {
        super.onFeedReady();
        // onlineUsersBar comes from the base class and may be null. A tap opens the list of users
        // viewing posts for the saved country place id, or an empty string if none is stored.
        if (onlineUsersBar != null) {
            onlineUsersBar.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FenrozaApp.trackEvent("ONLINE_PEOPLE_VIEWING", "COUNTRY");
                    String countryPlaceId = UserPreferences.getSharedPreferences().getString("KEY_COUNTRY_PLACE_ID", "");
                    Intent listUserIntent = new Intent(getContext(), ListUserViewingPostActivity.class);
                    listUserIntent.putExtra("KEY_ARG_PLACE_ID", countryPlaceId);
                    startActivity(listUserIntent);
                }
            });
        }
    }

    @Override
    public void onFeedSetup() {
        super.onFeedSetup();

        // Tab intro
        tabIntroShown = AppPreferences.getPreferences().getBoolean("KEY_SHOWN_TAB_INTRO_HEADER_HOME_PUBLIC_FEED", false);
        if (!tabIntroShown) {
            final TabIntroHeader tabIntroHeader = new TabIntroHeader(getContext());
            tabIntroHeader.setHomeTabFeedType(feedType);
            TabItemView.Tab primary = TabItemView.Tab.Home;
            // Closing the intro removes this header through TabIntroDismissListener.
            tabIntroHeader.setup(primary, new TabIntroDismissListener(this, tabIntroHeader));
            tabIntroHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            feedAdapter.removeHeaderView(tabIntroHeader);
            feedAdapter.addHeaderView(tabIntroHeader);
            // The flag is committed as soon as the header is added, so later setups skip the intro
            // across launches.
            AppPreferences.editor.putBoolean("KEY_SHOWN_TAB_INTRO_HEADER_HOME_PUBLIC_FEED", true).commit();
            tabIntroShown = true;
        }
        // End Tab intro

        Long sessionCount = UserPreferences.getSessionCount();
        boolean showedOnboardingLoader = AppPreferences.getPreferences().getBoolean("KEY_SHOWN_ONBOARDING_LOADER", false);
        // Shown only in the first session and only once; the flag is committed before the
        // animation starts.
        if (sessionCount.intValue() == 1 && !showedOnboardingLoader) {
            AppPreferences.editor.putBoolean("KEY_SHOWN_ONBOARDING_LOADER", true).commit();
            final View loaderLayout = rootView.findViewById(R.id.ll_onboarding_loader);
            loaderLayout.setVisibility(View.VISIBLE);
            PulsarLayout pulsarLayout = (PulsarLayout) loaderLayout.findViewById(R.id.pulsar_layout);
            pulsarLayout.setVisibility(View.VISIBLE);
            pulsarLayout.startPulses();
            ImageView owlView = (ImageView) rootView.findViewById(R.id.iv_onboard_owl_anim);
            owlView.setVisibility(View.VISIBLE);
            owlView.setBackgroundResource(R.drawable.frame_owl_blink);
            ((AnimationDrawable) owlView.getBackground()).start();
            final TextSwitcher onboardingMessageView = (TextSwitcher) rootView.findViewById(R.id.tv_onboard_message);
            // Message timeline: the first text appears at once, the second at 4 s and the third at
            // 6 s, and the loader hides at 8 s. All of these are posted on the switcher view.
            final String[] messages = new String[]{"Finding <b>like-minded</b> people in your <b>interests...</b>", "Fetching <b>new</b> posts from <b>like-minded people...</b>", "<b>Preparing your feed...</b>"};

            Animation inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
            // Each new message fades in after a 400 ms offset and lasts 300 ms, while the old
            // message fades out in 300 ms, so the two fades do not overlap.
            inAnimation.setStartOffset(400);
            inAnimation.setDuration(300);

            Animation outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
            outAnimation.setDuration(300);

            onboardingMessageView.setInAnimation(inAnimation);
            onboardingMessageView.setOutAnimation(outAnimation);

            onboardingMessageView.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    TextView t = new TextView(getContext());
                    // Converts 10 dp of right padding to pixels for the current screen density.
                    int padding = ViewUtils.dpToPx(getContext().getResources(), 10);
                    t.setPadding(0, 0, padding, 0);
                    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    t.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                    return t;
                }
            });
            onboardingMessageView.setText(TextFormatter.fromHtml(messages[0]));
            onboardingMessageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onboardingMessageView.setText(TextFormatter.fromHtml(messages[1]));
                }
            }, DateUtils.SECOND_IN_MILLIS * 4);
            onboardingMessageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onboardingMessageView.setText(TextFormatter.fromHtml(messages[2]));
                }
            }, DateUtils.SECOND_IN_MILLIS * 6);

            onboardingMessageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loaderLayout.setVisibility(View.GONE);
                }
            }, DateUtils.SECOND_IN_MILLIS * 8);
        }

        // A pending post-from-link takes the header slot; otherwise the suggestions card is shown
        // unless the destination-post flag is set. The link card is not added here, because
        // onPageLoaded adds it on page 1.
        showPostFromLink = (boolean) AppPreferences.get("KEY_SHOW_POST_FROM_LINK", "BOOLEAN");
        String postData = (String) AppPreferences.get("KEY_LAST_POST_FROM_LINK", "STRING");
        if (showPostFromLink) {
            linkPostView = createLinkPostCard(postData);
        } else {
            boolean createdPost = (boolean) AppPreferences.get("KEY_CREATE_POST_DESTINATION", "BOOLEAN");
            if (!createdPost) {
                linkPostView = createSuggestionsCard();
                feedAdapter.addHeaderView(linkPostView);
            }
        }
        trackDimension("PUBLIC_FEED");
        // Delays between appearances of the more link; retryIndex selects the entry used for the
        // next post.
        ArrayList<Long> retryDelays = new ArrayList<>();

        // first: after 30 seconds
        retryDelays.add(30 * DateUtils.SECOND_IN_MILLIS);
        // second: after 3 minutes
        retryDelays.add(3 * DateUtils.MINUTE_IN_MILLIS);
        // third: after 5 minutes
        retryDelays.add(5 * DateUtils.MINUTE_IN_MILLIS);
        // fourth: after 8 minutes
        retryDelays.add(8 * DateUtils.MINUTE_IN_MILLIS);
        this.retryDelays = retryDelays;

        // Any show still pending from an earlier setup is cancelled before the runnable is
        // replaced, so only one stays queued.
        if (handler != null) {
            handler.removeCallbacks(showLinkRunnable);
        }
        showLinkRunnable = new Runnable() {
            @Override
            public void run() {
                // When the link shows, a visible retry card is swapped out for it and the list
                // scrolls to position 1. Setting alpha 1 with a duration of 0 makes the link
                // appear at once.
                if (handler != null && moreLinkView != null) {
                    retryItemShowing = true;
                    if (showingRetry) {
                        feedAdapter.removeHeaderView(retryItem);
                    }
                    feedAdapter.addHeaderView(moreLinkView);
                    moreLinkView.setVisibility(View.VISIBLE);
                    moreLinkView.animate().alpha(1.0f).setDuration(0);
                    recyclerView.scrollToPosition(1);
                }
            }
        };
        moreLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the visible link hides it, reloads destination items if a retry card
                // was already shown, adds retryItem as a header and schedules the next link
                // through scheduleNextMoreLink.
                if (retryItemShowing) {
                    feedAdapter.removeHeaderView(moreLinkView);
                    moreLinkView.setVisibility(View.GONE);
                    moreLinkView.setAlpha(0);
                    if (showingRetry) {
                        onFeedChanged();
                    }
                    if (retryItem == null) {
                        retryItem = new FenrozaItCardView(getContext(), null);
                        retryItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    feedAdapter.addHeaderView(retryItem);
                    retryItemShowing = false;
                    showingRetry = true;
                    scheduleNextMoreLink(PublicFeedFragment.this);
                }
            }
        });
        // Each setup restarts the schedule from the first delay, 30 s.
        retryIndex = 0;
        if (moreLinkView != null) {
            moreLinkView.setVisibility(View.GONE);
            moreLinkView.setAlpha(0);
        }
        if (handler != null) {
            handler.removeCallbacks(showLinkRunnable);
        }
        // The new Handler uses the current thread's looper, and the first show is posted after
        // retryDelays.get(0), which is 30 s.
        handler = new Handler();
        if (retryDelays.size() > 0) {
            handler.postDelayed(showLinkRunnable, retryDelays.get(retryIndex));
        }
    }

    @Override
    public String getPlaceId() {
        // The public feed is scoped to the saved country place id, or to an empty string when none
        // is stored.
        return UserPreferences.getSharedPreferences().getString("KEY_COUNTRY_PLACE_ID", "");
    }


    @Override
    public void onEmptyFeed() {
        super.onEmptyFeed();
        // retryItem is created lazily, so it may still be null here.
        if (retryItem != null) {
            feedAdapter.removeHeaderView(retryItem);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean showPostItem = (boolean) AppPreferences.get("KEY_SHOW_POST_FROM_LINK", "BOOLEAN");
        String postData = (String) AppPreferences.get("KEY_LAST_POST_FROM_LINK", "STRING");
        boolean insertedLink = false;

        // Skipped on the first resume after creation. Later resumes rebuild the link card from the
        // stored JSON, since that JSON may have changed while the fragment was paused.
        if (!pendingResume) {
            if (showPostItem) {
                feedAdapter.removeHeaderView(linkPostView);
                linkPostView = createLinkPostCard(postData);
                feedAdapter.addHeaderView(linkPostView);
                insertedLink = true;
            }
            // reloadRequested comes from the base class; onFeedChanged is rerun with linkPostView
            // detached, and the card is added back afterward.
            if (reloadRequested) {
                feedAdapter.removeHeaderView(linkPostView);
                onFeedChanged();
                feedAdapter.addHeaderView(linkPostView);
            }
            // Scrolls to 0 only after a link card was inserted and when the first completely visible item is at most 2.
            if (insertedLink && ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() <= 2) {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // From now on onResume treats each resume as a return to this screen.
        pendingResume = false;
    }

    /**
     * Builds a full-width card from the stored post JSON. Sending or dismissing the post swaps in
     * the suggestions card and clears the stored flag, so the link card is not rebuilt on later
     * resumes or setups.
     */
    private View createLinkPostCard(String postJsonText) {
        View view = new LinkPostCardView(getContext(),
                new LinkPostCardView.LinkPostListener() {

                    @Override
                    public void onPostSent() {
                        feedAdapter.removeHeaderView(linkPostView);
                        linkPostView = createSuggestionsCard();
                        feedAdapter.addHeaderView(linkPostView);
                        AppPreferences.put("KEY_SHOW_POST_FROM_LINK", false, "BOOLEAN");
                    }

                    @Override
                    public void onPostDismissed() {
                        feedAdapter.removeHeaderView(linkPostView);
                        linkPostView = createSuggestionsCard();
                        feedAdapter.addHeaderView(linkPostView);
                        AppPreferences.put("KEY_SHOW_POST_FROM_LINK", false, "BOOLEAN");
                    }
                },
                postJsonText);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * The card is stored in retryItem as well as returned, so the more-link tap and onEmptyFeed
     * act on this same view. The methods of its listener have empty bodies.
     */
    public View createSuggestionsCard() {
        retryItem = new FenrozaItCardView(getContext(), new FeedActionListener() {

            @Override
            public void onRefresh() {

            }

            @Override
            public void onSuggestionSelected(SuggestionToMeet suggestion) {

            }

            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemAction(int position, JsonObject item) {

            }
        });
        retryItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return retryItem;
    }

    /**
     * Inserts a destination item at the top: "next" until that post is created, then "previous" if
     * a previous destination is named and not yet posted. reloadRequested is cleared on every
     * path.
     */
    @Override
    public void onFeedChanged() {
        // Both destination items are inserted at index 0, ahead of the loaded posts. With the
        // destination flag set and content present, the link card header is removed.
        createPostDestination = (boolean) AppPreferences.get("KEY_CREATE_POST_DESTINATION", "BOOLEAN");
        if (createPostDestination) {
            boolean createdNextDesPost = (boolean) AppPreferences.get("KEY_NEXT_DESTINATION_POST_CREATED", "BOOLEAN");
            if (!createdNextDesPost) {
                JsonObject itemJson = new JsonObject();
                itemJson.addProperty("type", "TYPE_DESTINATION_POST");
                itemJson.addProperty("destination_post_type", DestinationCardView.POST_TAG_NEXT);
                feedAdapter.insertItem(0, itemJson);
            } else {
                boolean createdPrevDesPost = (boolean) AppPreferences.get("KEY_PREVIOUS_DESTINATION_POST_CREATED", "BOOLEAN");
                if (!createdPrevDesPost) {
                    String prevDestName = UserPreferences.getPreviousDestination();
                    if (!prevDestName.isEmpty()) {
                        JsonObject itemJson = new JsonObject();
                        itemJson.addProperty("type", "TYPE_DESTINATION_POST");
                        itemJson.addProperty("destination_post_type", DestinationCardView.POST_TAG_PREVIOUS);
                        feedAdapter.insertItem(0, itemJson);
                    }
                }
            }
            if (feedAdapter.getContentItemCount() > 0) {
                feedAdapter.removeHeaderView(linkPostView);
            }
        }
        // Cleared here, so onResume does not reload again until reloadRequested is set again.
        reloadRequested = false;
    }
}
