/*
 * Runs a hashtag search screen with three parts: a text box that keeps a leading '#', a live
 * suggestion list, and a ViewPager of result tabs. The suggestion list is fetched from the
 * search-suggestion endpoint once the trimmed text reaches three characters, and the result tabs
 * page through the search endpoint. The shared query field links them: onCreate and onNewIntent
 * take it from the argQuery extra, onResume or the loading page's dismissal writes it into the box
 * and calls runSearch, and runSearch reads it back from the box before every tab clears and loads
 * page one. Each ResultsTab keeps its own page counter and end flag, loads further pages as its
 * list scrolls, and passes each page to its subclass through appendResults. The activity-level
 * suggestion and topic are filled from the first result page and handed on when the create-post
 * button starts the next screen.
 */
package com.fenroza.app.features.search;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenroza.app.LocationHeaderActivity;
import android.support.v4.view.PagerAdapter;
import com.fenroza.app.PaginatedScrollListener;
import com.fenroza.app.PeopleAdapter;
import com.fenroza.app.PostFeedAdapter;
import com.fenroza.app.ScrollCallbacks;
import com.fenroza.app.SearchResultsAdapter;
import com.fenroza.app.TextFormatter;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.ViewUtils;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.observablescrollview.ObservableListView;
import com.fenroza.app.custom.widgets.animationutil.LoadingPage;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.datamodel.Topic;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.posts.create.CreatePostRecoActivity;
import com.rove.travel.app.R;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchActivity extends LocationHeaderActivity {
    /**
     * Opacity the results list fades to while a swipe refresh runs; finishLoading fades it back to
     * 1.0.
     */
    private final float dimAlpha = 0.35F;
    /**
     * Length in milliseconds of the fade-out on refresh; the fade back in uses its own literal
     * 250.
     */
    private final long animDuration = 250L;
    /**
     * Callbacks handed to every SearchResultsAdapter this screen creates; every method body is
     * empty, so loading, like, action, user and mention events from result rows have no effect
     * here.
     */
    private final PostFeedAdapter.PostCallbacks resultListener = new PostFeedAdapter.PostCallbacks() {
        @Override
        public final void onLoadingChanged(boolean loading)
        {
        }

        @Override
        public final void onLikeChanged(String postId, boolean liked)
        {
        }

        @Override
        public final void onPostAction(String postId, int action, String value)
        {
        }

        @Override
        public final void onUserClicked(User user)
        {
        }

        @Override
        public final void onMentionsChanged(String postId, String text, JsonArray mentions, int position)
        {
        }
    };
    /**
     * Result tabs in pager order; SearchPagerAdapter reads its count and pages from this array,
     * and runSearch reloads each entry.
     */
    private ResultsTab[] tabs;
    LoadingPage loadingPage;
    ImageView searchIcon;
    EditText searchEditBox;
    ListView autosuggestListView;
    View autosuggestHeader,autosuggestFooter;
    LinearLayout autosuggestLayout;
    private View frameContainer;
    /**
     * Set from the first entry of people_to_meet on a first result page and passed as
     * ARG_SUGGEST_TO_MEET when the create-post button is tapped; null until such a page arrives.
     */
    SuggestionToMeet suggestion;
    Topic topic;
    private RelativeLayout createPostFab;
    private TextView guidedText;
    ViewPager tabPager;
    float density;
    /**
     * -1 means no tab was asked for, and the suggestion header sets 0; loadPage compares this with
     * a tab's index to decide whether to bring that tab forward.
     */
    int activeTab = -1;
    /**
     * Search text shared by all tabs; it starts empty, may be replaced by the argQuery extra, and
     * is overwritten from the edit box on each runSearch.
     */
    String query = "";
    ImageView backLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        this.density = getResources().getDisplayMetrics().density;
            searchEditBox = (EditText) findViewById(R.id.search_edit_box);
            autosuggestListView = (ListView) findViewById(R.id.autosuggest_listview);
        //if footer hasn't been inflated yet, inflate it
            if(autosuggestFooter == null)
            {
                LayoutInflater inflater = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE));
                autosuggestFooter= inflater.inflate(R.layout.view_autosuggest_footer, null);
            }
            //add footer to listview
            autosuggestListView.addFooterView(autosuggestFooter);
            // Header and footer are attached before the list gets any adapter, so the list wraps
            // its adapter in a HeaderViewListAdapter, which the suggestion callback relies on when
            // it casts getAdapter.
            if(autosuggestHeader == null)
            {
                LayoutInflater headerInflater = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE));
                autosuggestHeader = headerInflater.inflate(R.layout.view_autosuggest_header, null);
                // Tapping the header, which shows the typed text and its post count, runs the full
                // search, drops the box's focus and, after 1.2 seconds, may show the create-post
                // hint.
                autosuggestHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activeTab = 0;
                        runSearch();
                        searchEditBox.clearFocus();
                        showFilterIntro(1200);
                    }
                });
            }
            //add header to listview
            autosuggestListView.addHeaderView(autosuggestHeader);
            autosuggestLayout = (LinearLayout) findViewById(R.id.autosuggest_layout) ;
            // Suggestions stay hidden until a suggestion request succeeds.
            autosuggestLayout.setVisibility(View.GONE);
        backLogo = (ImageView) findViewById(R.id.iv_back_fenroza_logo);
        backLogo.setVisibility(View.VISIBLE);
            searchIcon = (ImageView) findViewById(R.id.iv_search_icon);
            searchIcon.setVisibility(View.INVISIBLE);
            frameContainer = findViewById(R.id.frame_container_search_activity);
            this.loadingPage = (LoadingPage) findViewById(R.id.loading_page);
            // When the loading overlay is dismissed, a query of two or more characters is put in
            // the box with the cursor at its end and searched; otherwise the soft keyboard is
            // asked to show. onResume runs the same steps.
            this.loadingPage.setLoadingListener(new LoadingPage.LoadingListener() {
                @Override
                public void onDismissed() {
                    if(query!=null && !query.isEmpty() && query.length()>=2){
                        searchEditBox.setText(query);
                        searchEditBox.setSelection(query.length());
                        searchEditBox.clearFocus();
                        activeTab = -1;
                        runSearch();
                    }else {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    }
                }
            });
        // A query passed by the caller replaces the empty default; getString keeps the current
        // value when the extra maps to null.
        Bundle args = getIntent().getExtras();
        if (args != null && args.containsKey("argQuery"))
            query = args.getString("argQuery", query);
            // Only a posts tab is created, and it is pinned, so loadPage does not move the pager
            // to it.
            ResultsTab[] tabArray = new ResultsTab[1];
            ResultsTab postTab = new PostsResultsTab(this);
            tabArray[0] = postTab;
            tabs = tabArray;
            postTab.pinned = true;
        tabPager = (ViewPager) findViewById(R.id.tab_pager);
        tabPager.setAdapter(new SearchPagerAdapter());


        // Create-a-post
        createPostFab = (RelativeLayout) findViewById(R.id.create_post_fab);
        guidedText = (TextView) findViewById(R.id.guided_text);
        // The hint text is built from the query as it stands at creation, so a query typed later
        // does not change it.
        guidedText.setText(String.format("Create a post with %s", new Object[]{query}));
        // Schedules the hint eight seconds out; showFilterIntro decides whether it appears at all.
        showFilterIntro(8000);

        // Opens the create-post screen with the current query as the hashtag and the suggestion
        // from the first result page, which may be null.
        createPostFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FenrozaApp.trackEvent("HASHTAG_CREATE_POST_ICON");
                Intent intent = new Intent(SearchActivity.this, CreatePostRecoActivity.class);
                intent.putExtra("ARG_CALLING_CONTEXT", "SearchActivity");
                intent.putExtra("argHashTag", query);
                intent.putExtra("ARG_ENTRY_POINT", "HashtagCreatePost");
                intent.putExtra("ARG_SUGGEST_TO_MEET", suggestion);
                startActivity(intent);
            }
        });




        // add listener to search edit box
        searchEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus swaps the back logo for the search icon and shows the cursor at
                // the end of the text; losing focus reverses both.
                if(hasFocus)
                {
                    searchIcon.setVisibility(View.VISIBLE);
                    backLogo.setVisibility(View.INVISIBLE);
                    searchEditBox.setCursorVisible(true);
                    searchEditBox.setSelection(searchEditBox.getText().length());
                }
                else
                {
                    searchIcon.setVisibility(View.INVISIBLE);
                    backLogo.setVisibility(View.VISIBLE);
                    searchEditBox.setCursorVisible(false);
                }
            }
        });
        searchEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action with non-empty text starts a search; returning
                // false in the other cases lets the editor handle the action itself.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Editable editable = searchEditBox.getText();
                    if( editable != null && editable.length() != 0) {
                        FenrozaApp.trackEvent("HASHTAG_SEARCHED");
                        activeTab = -1;
                        runSearch();
                        hideKeyboard();
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });
        searchEditBox.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // keep the query prefixed with '#'
                if (((editable.length() == 0) || (editable.charAt(0) != '#')) && !editable.toString().contains("#"))
                {
                    // Runs only when the text contains no '#' at all: 'abc' becomes '#abc' with
                    // the cursor after the '#', and an emptied box becomes '#'. Setting the text
                    // fires this watcher again, and the second pass finds the '#' and stops. Text
                    // with a '#' further in, such as 'a#b', is left as it is.
                    StringBuilder stringBuilder = new StringBuilder(editable);
                    stringBuilder.insert(0, "#");
                    searchEditBox.setText(stringBuilder.toString());
                    searchEditBox.setSelection(1);
                }
            }
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after){
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Changes made while the box lacks focus, such as text set in code, do not request
                // suggestions.
                if (searchEditBox.hasFocus()) {
                    final String searchQuery = searchEditBox.getText().toString().trim();
                    // The length counts the '#': '#a' (two characters) hides the panel and shows
                    // the pager, while '#ab' sends a request. From three characters on, every
                    // keystroke sends a new request.
                    if (searchQuery.length() < 3) {
                        autosuggestLayout.setVisibility(View.GONE);
                        tabPager.setVisibility(View.VISIBLE);
                    } else {
                        ApiClient.getMainService().getSearchSuggestions(searchQuery, new retrofit.Callback<JsonElement>()
                        {
                            // A failed suggestion request leaves the screen as it was.
                            public void failure(RetrofitError error) {

                            }

                            public void success(JsonElement apiResponse, Response response)
                            {
                                    JsonObject json = apiResponse.getAsJsonObject();
                                    // On a passing status, the suggestion panel replaces the
                                    // pager. The results array fills the list, and post_count goes
                                    // into the header as, for example, '12 results'.
                                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                                        autosuggestLayout.setVisibility(View.VISIBLE);
                                        searchIcon.setVisibility(View.VISIBLE);
                                        backLogo.setVisibility(View.INVISIBLE);
                                        tabPager.setVisibility(View.GONE);
                                        final JsonArray results = json.getAsJsonArray("results");
                                        final int postCount = json.get("post_count").getAsInt();
                                        autosuggestHeader.setVisibility(View.VISIBLE);
                                        TextView searchtext   = (TextView) autosuggestHeader.findViewById(R.id.search_text_post);
                                        searchtext.setTypeface(searchtext.getTypeface(), Typeface.BOLD);
                                        TextView countText = (TextView) autosuggestHeader.findViewById(R.id.post_summary_result);
                                        searchtext.setText(searchQuery);
                                        countText.setText(postCount + " results");
                                        // A null adapter means no reply has succeeded yet, so a
                                        // new PeopleAdapter is set. Otherwise the wrapper holds
                                        // the PeopleAdapter from an earlier reply, and its users
                                        // array is replaced in place and refreshed.
                                        final HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter)autosuggestListView.getAdapter();
                                        if (headerViewListAdapter == null)
                                        {
                                            final PeopleAdapter adapter = new PeopleAdapter(SearchActivity.this, results);
                                            autosuggestListView.setAdapter(adapter);
                                        } else {
                                            final PeopleAdapter adapter = (PeopleAdapter) headerViewListAdapter.getWrappedAdapter();
                                            adapter.users = new JsonArray();
                                            adapter.users.addAll(results);
                                            adapter.notifyDataSetChanged();
                                        }
                                        // With no posts and no people, the footer reads 'No
                                        // results found' in grey and a tap only closes the panel.
                                        // Otherwise it reads 'Show all results' and a tap runs the
                                        // full search.
                                        if ((postCount == 0) && (results.size() == 0)) {
                                            TextView footer_text = (TextView) autosuggestFooter.findViewById(R.id.show_all_message);
                                            autosuggestFooter.findViewById(R.id.show_all_message);
                                            footer_text.setText("No results found");
                                            footer_text.setTextColor(Color.parseColor("#888888"));
                                            autosuggestFooter.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                                public void onClick(View view) {
                                                    autosuggestLayout.setVisibility(View.GONE);
                                                    searchIcon.setVisibility(View.INVISIBLE);
                                                    backLogo.setVisibility(View.VISIBLE);
                                                }
                                            });
                                        } else {
                                            TextView footer_text = (TextView) autosuggestFooter.findViewById(R.id.show_all_message);
                                            footer_text.setText("Show all results");
                                            footer_text.setTextColor(Color.parseColor("#00b7d8"));
                                            autosuggestFooter.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    activeTab = -1;
                                                    runSearch();
                                                }
                                            });
                                        }
                                }
                            }
                        });
                    }
                }
            }
        });
        // Clear action
        findViewById(R.id.edit_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing sets empty text, which the watcher turns into '#', so selection 1 puts
                // the cursor just after it.
                showKeyboard(searchEditBox);
                searchEditBox.setText("");
                searchEditBox.requestFocus();
                searchEditBox.setSelection(1);
            }
        });

        // Back logo
        findViewById(R.id.iv_back_fenroza_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Focus is cleared after the default back handling; the focus listener then restores the
        // back logo.
        super.onBackPressed();
        searchEditBox.clearFocus();
    }

     @Override
      protected void onNewIntent(Intent newIntent) {
         // Only the query field is updated here; the box and the results change when onResume runs
         // the search next.
         super.onNewIntent(newIntent);
         // to listen to new intent calls
         Bundle args = newIntent.getExtras();
         if (args != null && args.containsKey("argQuery"))
            query = args.getString("argQuery", query);
     }
    /**
     * The hint can appear on at most three calls across launches. The stored count starts at 1 and
     * rises on each call that schedules it, so counts 1, 2 and 3 pass and 4 stops. onCreate and
     * the header tap share this allowance, and the count is saved before the delay, even if the
     * hint never shows.
     */
    private void showFilterIntro(int delaytime) {
        int existingCount = UserPreferences.getSharedPreferences().getInt("KEY_SHOWN_FILTER_INTRO_COUNT", 1);
        if(existingCount <=3) {
            UserPreferences.editor.putInt("KEY_SHOWN_FILTER_INTRO_COUNT", existingCount+1).commit();

            // A Handler made without a Looper uses the calling thread's, here the main thread, so
            // the delayed runnable may touch views.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Tapping the hint hides it at once.
                    guidedText.setVisibility(View.VISIBLE);
                    guidedText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            guidedText.setVisibility(View.GONE);
                        }
                    });
                    guidedText.setVisibility(View.VISIBLE);
                    // The hint slides 20 pixels in from the left and back, 800 ms each way. The
                    // run plays once plus ten reversing repeats, about 8.8 seconds, and the end
                    // callback then hides the hint.
                    TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE,-20,
                            Animation.ABSOLUTE, 0,
                            Animation.ABSOLUTE,0,
                            Animation.ABSOLUTE,0 );
                    animation.setDuration(800);
                    animation.setRepeatCount(10);
                    animation.setRepeatMode(Animation.REVERSE);
                    animation.setInterpolator(new LinearInterpolator());
                    guidedText.setAnimation(animation);
                    animation.start();
                    animation.setAnimationListener(new Animation.AnimationListener()
                    {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            guidedText.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            }, delaytime);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume with a query of two or more characters repeats the search from page one,
        // clearing what the tabs showed; a shorter or empty query asks for the soft keyboard
        // instead.
        if(query!=null && !query.isEmpty() && query.length()>=2){
            searchEditBox.setText(query);
            searchEditBox.setSelection(query.length());
            searchEditBox.clearFocus();
            activeTab = -1;
            runSearch();
        }else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    // Runs the search for the current text again on every tab
    final void runSearch() {
        // The panel is closed and query is reread from the box before the tabs load, because each
        // tab's request sends the query field.
        hideKeyboard();
        autosuggestLayout.setVisibility(View.GONE);
        searchIcon.setVisibility(View.INVISIBLE);
        backLogo.setVisibility(View.VISIBLE);
        query = searchEditBox.getText().toString();
        // Each tab clears first, so loadPage sees pageNumber 0, shows its full progress bar and
        // requests page 1.
        for (ResultsTab tab : tabs) {
            tab.clearResults();
            tab.loadPage();
        }
    }

    /**
     * A pager page holding a swipe-to-refresh list of search results. It requests pages one at a
     * time from the search endpoint with the subclass's tab name and sort order, and counts what
     * it receives. While later pages load, it adds a loading footer.
     */
    abstract class ResultsTab extends FrameLayout implements ScrollCallbacks {
        /**
         * Last page requested; 0 means nothing has been requested since the last clear. loadPage
         * raises it before sending, so the first request asks for page 1.
         */
        protected int pageNumber = 0;
        /**
         * loadPage never brings a pinned tab forward.
         */
        protected boolean pinned = false;
        /**
         * Running count of results received since the last clear, not counting the end marker row.
         */
        int totalResults = 0;
        private int scrollOffset = 0;

        protected ObservableListView listView;
        SwipeRefreshLayout swipeRefresh;
        protected View progressBar;
        protected TextView noResultsText;
        View footerView;
        private View fakeHeader;

        /**
         * Set once an empty page after page 1 is answered, and while it is set, reaching the
         * list's end requests no more pages. clearResults and any non-empty page reset it.
         */
        boolean endReached = false;

        /**
         * Pager position that loadPage compares with activeTab and that bringToFront moves the
         * pager to.
         */
        final int index = 1;

        ResultsTab(Context context) {
            super(context);

            View view = LayoutInflater.from(context).inflate(R.layout.view_search_result_page, this);

            progressBar = view.findViewById(R.id.progress_bar);

            noResultsText = (TextView) view.findViewById(R.id.no_results);
            footerView = ViewUtils.createLoadingView(context);

            listView = (ObservableListView) view.findViewById(R.id.search_results_list_view);

            // An 8 dp spacer above the results, for example 16 px at density 2. Because the list
            // has a header, getAdapter returns a wrapper, which getResultAdapter unwraps.
            fakeHeader = LayoutInflater.from(getContext()).inflate(R.layout.view_fake_header, null);
            fakeHeader.setMinimumHeight((int) (8 * getResources().getDisplayMetrics().density));
            listView.addHeaderView(fakeHeader);

            // Asks for the next page when scrolling reaches the end; loadPage uses the tab's own
            // pageNumber, not the page number passed in.
            listView.setOnScrollListener(new PaginatedScrollListener() {
                @Override
                public void onScrollIdle() {}

                @Override
                public void onLoadNextPage(int page) {
                    if (!endReached) {
                        loadPage();
                    }
                }
            });

            listView.setScrollViewCallbacks(this);

            swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
            swipeRefresh.setColorSchemeResources(R.color.swipe_refresh_color_2);
            // A pull dims the list to 0.35 over 250 ms and reloads from page 1; finishLoading
            // stops the spinner and fades the list back.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    ObjectAnimator.ofFloat(listView, "alpha", new float[]{1.0F, dimAlpha}).setDuration(animDuration).start();

                    clearResults();
                    loadPage();
                }
            });
        }

        @Override
        public final void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging)
        {
        }

        @Override
        public final void onScrollStateChanged(int scrollState)
        {
            this.scrollOffset = 0;
        }

        public abstract void appendResults(JsonArray results);

        @Override
        public void bringToFront() {
            // Overrides the View method: rather than reordering views, it smooth-scrolls the pager
            // to this tab's index.
            tabPager.setCurrentItem(index, true);
        }

        /**
         * Resets paging so the next loadPage starts at page 1. Only the counters and the loading
         * footer are reset here; PostsResultsTab also empties its adapter.
         */
        protected void clearResults() {
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(footerView);
            }

            pageNumber = 0;
            endReached = false;
            totalResults = 0;
        }

        public abstract String getSortOrder();

        public abstract String getTabName();

        private void setLoading(boolean loading)
        {
            this.progressBar.setVisibility( loading ? View.VISIBLE : View.GONE);
        }

        /**
         * Page 1 shows the full progress bar. Later pages show the loading footer at the list's
         * end instead, and it is added only if no footer is present.
         */
        private void loadPage()
        {
            autosuggestLayout.setVisibility(View.GONE);
            searchIcon.setVisibility(View.INVISIBLE);
            backLogo.setVisibility(View.VISIBLE);
            if (pageNumber == 0) {
                setLoading(true);
            } else if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerView);
            }

            // Raised before the request, so the success handler's pageNumber == 1 checks refer to
            // the page just received. A failed request is not rolled back, so the next call asks
            // for the following page.
            pageNumber = (1 + pageNumber);
            ApiClient.getMainService().search(SearchActivity.this.query, getTabName(), getSortOrder(), this.pageNumber, new retrofit.Callback<JsonElement>()
            {
                public void failure(RetrofitError error)
                {
                    // The error goes to the loading page along with the activity's class name,
                    // then the spinners stop.
                    loadingPage.showError(SearchActivity.this.getClass().getSimpleName(), error);

                    finishLoading();
                }

                public void success(JsonElement apiResponse, Response response)
                {
                    // Any reply, passing or not, dismisses the loading overlay, and dismissal
                    // fires its listener.
                    loadingPage.dismiss();

                    JsonObject json = apiResponse.getAsJsonObject();
                    if (ApiClient.checkStatusPass(apiResponse, response))
                    {
                        setLoading(false);
                        JsonArray results = json.getAsJsonArray("results");
                        totalResults = (totalResults + results.size());
                        autosuggestLayout.setVisibility(View.GONE);
                        searchIcon.setVisibility(View.INVISIBLE);
                        backLogo.setVisibility(View.VISIBLE);
                        tabPager.setVisibility(View.VISIBLE);

                        // An empty first page shows the no-results message with the query in
                        // coloured markup, for example We couldn't find anything for #abc, and
                        // appends nothing.
                        if ((results.size() == 0) && (pageNumber == 1))
                        {
                            String strFormat = "We couldn't find anything for <font color='#4a434e'>" + query + "</font>";
                            noResultsText.setText(TextFormatter.fromHtml(strFormat));
                            noResultsText.setVisibility(View.VISIBLE);
                        }

                        else
                        {
                            if (noResultsText != null) {
                                noResultsText.setVisibility(View.GONE);
                            }

                            // An empty later page gets one RESULTS_END object for the adapter to
                            // show and sets the end flag. An empty page while the flag is already
                            // set adds no marker and passes an empty array to appendResults.
                            if ((results.size() == 0) && (!endReached))
                            {
                                results.add(new JsonParser().parse("{\n    \"obj_type\": \"RESULTS_END\"\n}\n").getAsJsonObject());

                                endReached = true;
                            }
                            else if (results.size() > 0)
                            {
                                endReached = false;
                            }
                            // On the first page, the first result's people_to_meet array gives the
                            // suggestion and its topic object gives the topic, and the topic is
                            // attached to the suggestion. Fields that are absent or JSON null are
                            // skipped, so values from an earlier search stay.
                            if (pageNumber == 1)
                            {
                                // The first result may carry a suggestion to meet and its topic
                                JsonObject firstPost = (JsonObject)results.get(0);
                                if(firstPost.has("people_to_meet") && !(firstPost.get("people_to_meet") instanceof JsonNull))
                                {
                                JsonObject suggestionObj= (JsonObject) firstPost.getAsJsonArray("people_to_meet").get(0) ;
                                    suggestion = new SuggestionToMeet(suggestionObj);
                                }

                                if(firstPost.has("topic") && !(firstPost.get("topic") instanceof JsonNull) )
                                {
                                JsonObject topicObj = firstPost.getAsJsonObject("topic");
                                 topic = new Topic(topicObj);
                                }
                                if(suggestion!= null && topic!=null)
                                suggestion.topic = topic;
                            }

                            appendResults(results);
                        }

                        // Only an unpinned tab moves the pager. It moves for the tab whose index
                        // matches the requested tab, or, when no tab was requested, for the tab at
                        // index 0 once its first page has results.
                        if ((activeTab == index) && (!pinned))
                            bringToFront();
                        else if ((activeTab == -1) && (index == 0) && (pageNumber == 1) &&
                                (results.size() > 0) && (!pinned)) {
                            bringToFront();
                        }
                    }
                    // Runs after every successful reply, passing or not, so the spinners stop
                    // after each response.
                    finishLoading();
                }
            });
        }

        /**
         * Whatever the request's outcome, removes the loading footer and hides the progress bar.
         */
        private void finishLoading() {
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(footerView);
            }

            // The indicator is stopped and the list faded from 0.35 back to 1.0 only when
            // swipeRefresh is refreshing.
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);

                ObjectAnimator.ofFloat(listView, "alpha", new float[]{dimAlpha, 1.0F}).setDuration(250L).start();
            }

            setLoading(false);
        }
    }

    /**
     * The posts tab requests POST results sorted by recent. It shows them through a
     * SearchResultsAdapter that is created on the first page and extended on later ones.
     */
    final class PostsResultsTab extends ResultsTab {
        public PostsResultsTab(Context context) {
            super(context);
        }

        @Override
        public final void appendResults(JsonArray results) {

            // The first page creates the adapter, and later pages add to its items. The query is
            // copied each time so the adapter holds the current search text.
            SearchResultsAdapter resultAdapter = getResultAdapter();
            if(resultAdapter ==null){
                SearchResultsAdapter adapter = new SearchResultsAdapter(SearchActivity.this, results, SearchActivity.this.resultListener);
                adapter.searchQuery = query;
                listView.setAdapter(adapter);
            }else{
                resultAdapter.items.addAll(results);
                resultAdapter.searchQuery = query;
                resultAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void clearResults() {
            super.clearResults();
            if(listView.getAdapter() !=null) {
                SearchResultsAdapter resultAdapter = getResultAdapter();
                resultAdapter.items = new JsonArray();
                resultAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Unwraps the HeaderViewListAdapter that the list puts around its adapter when it has
         * headers or footers. Returns the adapter itself when it is not wrapped, or null before
         * the first page.
         */
        private SearchResultsAdapter getResultAdapter(){

            ListAdapter headerAdapter = listView.getAdapter();
            if (headerAdapter != null) {
                if(headerAdapter instanceof HeaderViewListAdapter) {
                    HeaderViewListAdapter headerViewAdapter = (HeaderViewListAdapter) headerAdapter;
                    SearchResultsAdapter resultAdapter = (SearchResultsAdapter) headerViewAdapter.getWrappedAdapter();
                    return resultAdapter;
                }
                return (SearchResultsAdapter)headerAdapter;
            }
            return null;
        }

        @Override
        public final String getTabName() {
            // Sent as the tab name in every search request from this tab.
            return "POST";
        }

        @Override
        public final String getSortOrder() {
            return "recent";
        }
    }

/**
 * Adapter class to provide pages in hashag page
 */
final class SearchPagerAdapter extends PagerAdapter
        {
@Override
public int getCount() {
        // One pager page per entry of tabs.
        return tabs.length;
        }

@Override
public void destroyItem(ViewGroup parent, int position, Object object) {
        // Only detaches the view; the tab object and its loaded results remain in tabs for reuse.
        parent.removeView((View) object);
        }

@Override
public CharSequence getPageTitle(int position) {
        // Titles exist only for positions 0 to 2; any other position gets null.
        switch (position) {
        case 0: {
        return getResources().getString(R.string.tab_title_posts);
        }
        case 1: {
        return getResources().getString(R.string.tab_title_people);
        }
        case 2: {
        return getResources().getString(R.string.tab_title_event);
        }
        }
        return null;
        }

@Override
public Object instantiateItem(ViewGroup parent, int position) {
        // Each page is the tab view made in onCreate, added to the pager and returned as its key,
        // so isViewFromObject can compare by identity.
        final ResultsTab resultsTab = tabs[position];
        parent.addView(resultsTab);
        return resultsTab;
        }

@Override
public boolean isViewFromObject(View view, Object object) {
        return view == object;
        }
        }
}
