/*
 * Screen where the user picks people in two tabs and then shares a post with them or invites them
 * to an event. Intent extras set the mode (INVITE_OBJECT_KEY: POST or EVENT), the scope
 * (INVITE_PEOPLE_KEY: all or college-only, which decides each tab's fragment type), the target ids
 * and the post type used for the header text. Each InvitePeopleFragment reports picks and removals
 * through a listener attached in instantiateItem. That listener edits selectedUserIds and
 * refreshes the done button and the count text. The done button sends the list to sharePost or
 * inviteToEvent, and a response or failure redraws the button again.
 */
package com.fenroza.app.features.posts.details;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.app.FragmentManager;
import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.InvitePeopleFragment;
import android.support.v4.app.FragmentPagerAdapter;
import com.fenroza.app.PostType;
import com.fenroza.app.SidePaneActivity;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.widgets.SlidingTabLayout;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FenrozaShareActivity extends SidePaneActivity implements InvitePeopleFragment.InviteListener {

    /**
     * Keys for reading intent extras, and the mode and scope values compared against those extras.
     */
    public static String EVENT_ID_KEY = "EVENT_ID";
    public static String POST_ID_KEY = "POST_ID";
    public static String POST_TYPE_KEY = "POST_TYPE";
    public static String INVITE_OBJECT_KEY = "KEY_INVITE_OBJECT";
    public static String INVITE_PEOPLE_KEY = "KEY_INVITE_PEOPLE";
    public static String EVENT_MODE = "EVENT";
    public static String POST_MODE = "POST";
    public static String COLLEGE_ONLY_MODE = "INVITE_COLLEGE_ONLY";
    public static String ALL_MODE = "INVITE_ALL";

    String eventId;
    String postId;

    /**
     * Filled and emptied only by the fragment listeners; remove drops the first matching id.
     */
    List<String> selectedUserIds = new ArrayList<>();
    private SlidingTabLayout tabLayout;
    private ViewPager tabPager;
    private ImageView doneButton;
    private TextView selectedCountView;
    private String inviteType;
    private String inviteScope;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fenroza_share);

        doneButton = (ImageView) findViewById(R.id.done);
        selectedCountView = (TextView) findViewById(R.id.num_users_selected_textview);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click sends nothing unless the mode is POST or EVENT and at least one person
                // is picked.
                if (POST_MODE.equals( inviteType)) {
                    if( selectedUserIds.size() > 0 ) {
                        ApiClient.getMainService().sharePost(postId, selectedUserIds, new Callback<JsonElement>() {
                            @Override
                            public void success(JsonElement apiResponse, Response response) {
                                if (ApiClient.checkStatusPass(apiResponse, response)) {
                                    FenrozaApp.trackEvent("Post_Share_Success");
                                    // A second event is logged when the response's "status" field
                                    // equals FenrozaApp.httpSuccessResponse.
                                    if (apiResponse.getAsJsonObject().get("status").getAsString().equals(FenrozaApp.httpSuccessResponse)) {
                                        FenrozaApp.trackEvent("Post_Share_Success_X");
                                    }
                                    // selectedUserIds is not cleared after sending, so the button
                                    // stays enabled with the same count.
                                    updateDoneButton();
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                updateDoneButton();
                            }
                        });
                    }
                } else if (EVENT_MODE.equals( inviteType)) {
                    if( selectedUserIds.size() > 0 ) {
                        ApiClient.getMainService().inviteToEvent(eventId, selectedUserIds, new Callback<JsonElement>() {
                            @Override
                            public void success(JsonElement apiResponse, Response response) {
                                // When the status check fails, the button is not redrawn, unlike
                                // on a network failure.
                                if(ApiClient.checkStatusPass(apiResponse, response)){
                                    FenrozaApp.trackEvent("Event_Invite_Success");
                                    if(apiResponse.getAsJsonObject().get("status").getAsString().equals(FenrozaApp.httpSuccessResponse)){
                                        FenrozaApp.trackEvent("Event_Invite_Success_X");
                                    }
                                    updateDoneButton();
                                }
                            }
                            @Override
                            public void failure(RetrofitError error) {
                                updateDoneButton();
                            }
                        });
                    }
                }
            }
        });

        setupSidePane( "");

        Bundle extras = getIntent().getExtras();

        // postId stays null when the key is absent; Bundle.getString also returns null for a
        // missing eventId.
        if(  extras.containsKey(POST_ID_KEY) ) {
            postId = extras.getString(POST_ID_KEY);
        }
        eventId = extras.getString(EVENT_ID_KEY);

        inviteType = extras.getString(INVITE_OBJECT_KEY);
        inviteScope = extras.getString(INVITE_PEOPLE_KEY);

        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        tabPager = (ViewPager) findViewById(R.id.tabs_screen_pager);
        // The adapter must be set on the pager before setViewPager, so the tab strip can read the
        // page titles.
        tabPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));

        tabPager.getAdapter().notifyDataSetChanged();
        tabPager.setCurrentItem(0);
        tabLayout.setCustomTabView(R.layout.view_tabview_purple, R.id.tab_text);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setViewPager(tabPager);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.tabs_bg));
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tabs_indicator);
            }

            @Override
            public int getDividerColor(int position) {
                return getResources().getColor(R.color.tabs_divider);
            }
        });

        // In POST mode a known post type picks a matching string, an unknown one falls back to
        // fixed text, and a null one leaves the layout's own header. EVENT mode always uses the
        // invite string.
        String postType = extras.getString(POST_TYPE_KEY);
        TextView headerView = (TextView)findViewById(R.id.headerTextView);

        if (POST_MODE.equals(inviteType))
        {

            if (postType != null) {
                if (postType.equals(PostType.discuss)) {
                    headerView.setText(getString(R.string.p_share_post_type_discuss));
                } else if (postType.equals(PostType.question)) {
                    headerView.setText(getString(R.string.p_share_post_type_question));
                } else if (postType.equals(PostType.recommend)) {
                    headerView.setText(getString(R.string.p_share_post_type_recommend));
                } else if (postType.equals(PostType.share)) {
                    headerView.setText(getString(R.string.p_share_post_type_share));
                } else if (postType.equals(PostType.lookingToMeet)) {
                    headerView.setText(getString(R.string.p_share_post_type_meet));
                } else {
                    headerView.setText("Share this post");
                }
            }
        }
        else if (EVENT_MODE.equals( inviteType))
        {
            headerView.setText(getString(R.string.invite_activity));
        }
        refreshSidePane();
    }


    public final void refreshSidePane() {
        setupFooterHamburger();
    }

    /**
     * Returns early if the views are not bound yet. With three ids picked, the button is enabled
     * and reads "3 selected"; with none, it is disabled and reads "0 selected".
     */
    public final void updateDoneButton() {
        if( doneButton == null ){
            return;
        }
        if( selectedUserIds.size() > 0 ){
            doneButton.setImageResource(R.drawable.filter_done);
            doneButton.setClickable(true);
            selectedCountView.setText(selectedUserIds.size() + " selected");
        } else{
            doneButton.setImageResource(R.drawable.filter_disabled);
            doneButton.setClickable(false);
            selectedCountView.setText("0 selected");
        }
    }


    final class TabPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * getCount follows this array's length, while getItem builds fragments only for positions
         * 0 and 1.
         */
        String[] tabNames = getResources().getStringArray(R.array.fenroza_share_tab_names);

        public TabPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public int getCount()
        {
            return tabNames.length;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return tabNames[position];
        }

        /** Each tab's fragment, new or restored after the screen is made again, reports its picks here. */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // FragmentPagerAdapter returns a fragment already held by the FragmentManager when
            // there is one and calls getItem only otherwise, so the listener is set here rather
            // than in getItem.
            Object item = super.instantiateItem(container, position);
            if (item instanceof InvitePeopleFragment) {
                ((InvitePeopleFragment) item).listener = new InvitePeopleFragment.InviteSelectionListener() {
                    @Override
                    public void onPersonSelected(String id) {
                        selectedUserIds.add(id);
                        updateDoneButton();
                    }

                    @Override
                    public void onPersonDismissed(String id) {
                        selectedUserIds.remove(id);
                        updateDoneButton();
                    }
                };
            }
            return item;
        }

        @Override
        public Fragment getItem(int position)
        {
            // Tab 0 lists friends and tab 1 lists follows. With the college-only scope each tab
            // uses the college variant of its type.
            switch (position)
            {

                case 0:
                    if( ALL_MODE.equals( inviteScope ) ) {
                        InvitePeopleFragment inviteFragment = new InvitePeopleFragment();
                        Bundle args = new Bundle();
                        args.putString(InvitePeopleFragment.KEY_ARG_DATA_TYPE, InvitePeopleFragment.TYPE_FRIEND);
                        inviteFragment.setArguments(args);
                        return inviteFragment;
                    } else if( COLLEGE_ONLY_MODE.equals( inviteScope ) ) {
                        InvitePeopleFragment inviteFragment = new InvitePeopleFragment();
                        Bundle args = new Bundle();
                        args.putString(InvitePeopleFragment.KEY_ARG_DATA_TYPE, InvitePeopleFragment.TYPE_COLLEGE_FRIEND);
                        inviteFragment.setArguments(args);
                        return inviteFragment;
                    }

                case 1:

                    if( ALL_MODE.equals( inviteScope ) ) {
                        InvitePeopleFragment inviteFragment = new InvitePeopleFragment();
                        Bundle args = new Bundle();
                        args.putString(InvitePeopleFragment.KEY_ARG_DATA_TYPE, InvitePeopleFragment.TYPE_FOLLOW);
                        inviteFragment.setArguments(args);
                        return inviteFragment;
                    } else if( COLLEGE_ONLY_MODE.equals( inviteScope ) ) {
                        InvitePeopleFragment inviteFragment = new InvitePeopleFragment();
                        Bundle args = new Bundle();
                        args.putString(InvitePeopleFragment.KEY_ARG_DATA_TYPE, InvitePeopleFragment.TYPE_COLLEGE_FOLLOW);
                        inviteFragment.setArguments(args);
                        return inviteFragment;
                    }
                default:
                    return null;
            }
        }
    }

}
