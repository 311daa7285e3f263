/*
 * Checks the home feed's cards against a local server. Each test seeds the server's store directly
 * with topics, users, posts, meetups or settings before it builds a screen. signIn starts the
 * server, adds topic t1 and signs in Ana before every test. The feed helper waits until the
 * current pager page's RecyclerView holds enough items, lays the list out and returns it, and the
 * tests then look up card views by class. The create, details and editor helpers each wait for
 * their screen to reach a known state before returning, because the server answers asynchronously.
 * Tests change store rows such as me and a stored post in place, and some await changes to those
 * same objects.
 */
package com.fenroza.app;

import static com.fenroza.app.TestUsers.json;
import static com.fenroza.app.Screens.find;
import static com.fenroza.app.Screens.laidOut;
import static com.fenroza.app.Screens.next;
import static com.fenroza.app.Screens.started;
import static com.fenroza.app.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.datamodel.Topic;
import com.fenroza.app.features.account.UserAccountActivity;
import com.fenroza.app.features.feed.cardview.PollSuggestionCardView;
import com.fenroza.app.features.meetups.AskRecomendationActivity;
import com.fenroza.app.features.posts.create.CreatePostRecoActivity;
import com.fenroza.app.features.posts.create.TopicSubSelectionLayout;
import com.fenroza.app.features.posts.details.PostDetailActivity;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.fenroza.server.AccountRoutes;
import com.fenroza.server.Call;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.rove.travel.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.Callable;

/**
 * The home screen as the local server answers it: questions in the QUESTIONS tab, the poll,
 * meetups and people cards among the posts, a post made in the app liked, reposted and edited, and
 * discover's interest filter over interests kept as the app sets them.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedCardsTest {

    /**
     * The server from LocalServers.start. Tests seed its store and read back what the app sent.
     */
    RestServer server;
    /**
     * The signed-in user's row. Tests add interest or city fields to it before they build screens.
     */
    JsonObject me;

    @Before
    public void signIn() throws Exception {
        server = LocalServers.start();
        // Topic t1 with suggestion s1 matches the pair that create() sets on the selection layout.
        server.store.insert("topics", json("{id:'t1',topic:'Food',people_to_meet:[{id:'s1',name:'Ramen lovers'}]}"));
        me = TestUsers.signIn("Ana");
    }

    /**
     * Polls done for up to five seconds.
     */
    static void await(Callable<Boolean> done) {
        Waits.until(5000, true, done);
    }

    /** Opens the create popup's entry on the home screen and the screen that it starts. */
    static <T extends Activity> T create(TabScreenActivity home, int entry, Class<T> screen) {
        home.findViewById(R.id.create_post_button).performClick();
        // The create button shows a popup window, and the entry id chosen there decides which
        // screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
        T activity = next(home, screen);
        ((TopicSubSelectionLayout) activity.findViewById(R.id.topic_sub_selection_layout)).setTopicSubItem(new TopicMeetPair(
                new Topic(json("{id:'t1',topic:'Food'}")), new SuggestionToMeet(json("{id:'s1',name:'Ramen lovers'}"))));
        // The topic and suggestion are set directly on the selection layout, which skips the topic
        // picker. Their ids match the topic seeded in signIn.
        return activity;
    }

    /** The feed list of the home tab now shown, laid out whole once it holds more than count items. */
    static RecyclerView feed(TabScreenActivity home, int count) {
        // A one-element array lets the lambda hand out the list it found, since a lambda can only
        // capture effectively final locals.
        RecyclerView[] list = new RecyclerView[1];
        await(() -> {
            // The feed's pager gets its adapter once the server's suggestions to meet are in.
            FeedTabsPagerAdapter pager = find(home.getWindow().getDecorView(), HomeTabView.class).pagerAdapter;
            // The pager, its current fragment or the fragment's view can still be null while the
            // page loads. Any null makes this poll fail and try again.
            View page = pager == null || pager.currentFragment == null ? null : pager.currentFragment.getView();
            list[0] = page == null ? null : (RecyclerView) page.findViewById(R.id.my_feed_player_container);
            // Requires more than count items, so feed(home, -1) accepts an empty list, feed(home,
            // 0) needs at least one item and feed(home, 6) needs at least seven.
            return list[0] != null && ((FeedAdapter) list[0].getAdapter()).items.size() > count;
        });
        // Laid out so that the card views exist as children and find can reach them.
        return laidOut(list[0]);
    }

    @Test
    public void theComposerCardsPictureOpensTheAccountOfAUserWithoutOne() {
        TabScreenActivity home = Robolectric.buildActivity(TabScreenActivity.class).setup().get();
        // A count of -1 accepts any number of items, because the test wants the composer card and
        // not a post.
        FenrozaItCardView composer = find(feed(home, -1), FenrozaItCardView.class);
        Screens.tap(composer.findViewById(R.id.circular_imageview_feed_fenroza_it_userpic));
        started(home, UserAccountActivity.class);
    }

    @Test
    public void aQuestionAskedFromHomeShowsInTheQuestionsTab() {
        // Following s1 makes the question's interest one that the user follows, which the capsule
        // tap below relies on to open that interest's tab.
        me.addProperty("people_to_meet", "s1");
        AskRecomendationActivity ask = create(Robolectric.buildActivity(TabScreenActivity.class).setup().get(),
                R.id.p_create_post_ask_question, AskRecomendationActivity.class);
        ((EditText) ask.findViewById(R.id.activity_create_post_edit_text)).setText("Where to eat ramen in Tokyo?");
        Screens.tap(ask.findViewById(R.id.activity_create_post_button));
        await(ask::isFinishing);

        // A new home screen, so its feed loads after the question exists.
        TabScreenActivity home = Robolectric.buildActivity(TabScreenActivity.class).setup().get();
        // In the ALL feed the question's card shows its text, as a question: no title row.
        FeedPostCardView card = find(feed(home, 0), FeedPostCardView.class);
        // The card fills its text asynchronously, so the text is awaited before the title's
        // visibility is checked.
        await(() -> "Where to eat ramen in Tokyo?".equals(((TextView) card.findViewById(R.id.textview_feed_post_text)).getText().toString()));
        assertEquals(View.GONE, card.findViewById(R.id.textview_feed_post_title).getVisibility());
        assertEquals("Ramen lovers", ((TextView) card.findViewById(R.id.textview_feed_post_topic)).getText().toString());
        // Its interest, which the user follows, opens that interest's tab.
        Screens.tap(card.findViewById(R.id.fl_preference_capsule));
        // Waits until the pager shows a SuggestedPersonFragment whose suggestion is s1, the
        // interest that was tapped.
        await(() -> find(home.getWindow().getDecorView(), HomeTabView.class).pagerAdapter.currentFragment instanceof SuggestedPersonFragment
                && "s1".equals(((SuggestedPersonFragment) find(home.getWindow().getDecorView(), HomeTabView.class).pagerAdapter.currentFragment).suggestion.id));

        // The label found by its text may not take clicks itself, so the loop climbs its parents
        // until it reaches the view that does.
        View tab = withText(find(home.getWindow().getDecorView(), com.fenroza.app.custom.widgets.SlidingTabLayout.class), "QUESTIONS");
        while (!tab.hasOnClickListeners()) {
            tab = (View) tab.getParent();
        }
        tab.performClick();
        await(() -> find(home.getWindow().getDecorView(), HomeTabView.class).pagerAdapter.currentFragment instanceof AskRecosFeedFragment);
        // The QUESTIONS fragment's list, which must hold at least the one question asked above.
        RecyclerView questions = feed(home, 0);
        assertEquals("Where to eat ramen in Tokyo?", ((FeedAdapter) questions.getAdapter()).items.get(0).getAsJsonObject()
                .getAsJsonObject("post").get("text").getAsString());
    }

    @Test
    public void theFeedShowsAPollAMeetupsAndAPeopleCard() throws Exception {
        // Interests as the app's interest screen keeps them: ids joined by commas.
        me.addProperty("people_to_meet", "79,30");
        // Bo shares interest 30 with Ana, who follows 79 and 30. Cy follows only 12, so the people
        // card is expected to list Bo alone.
        TestUsers.create("Bo").addProperty("people_to_meet", "30,12");
        TestUsers.create("Cy").addProperty("people_to_meet", "12");
        // Di is the author of the seeded post and the host of the meetup.
        String host = TestUsers.create("Di").get("id").getAsString();
        server.store.insert("posts", json("{type:'RECOMMEND',title:'Ramen',text:'Try Ichiran',created_by:'" + host + "',topic:{id:'t1',topic:'Food'}}"));
        server.store.insert("meetups", json("{host_id:'" + host + "',created:'2030-01-01 10:00:00',title:'Board games',text:'',topic_id:'t1',activity_id:'coffee',image_url:'',lat:'52.5',long:'13.4'}"));

        TabScreenActivity home = Robolectric.buildActivity(TabScreenActivity.class).setup().get();
        // Waits for more than three items, so that the poll, people and meetups cards can arrive
        // along with the post.
        RecyclerView feed = feed(home, 3);
        assertTrue(find(feed, PollSuggestionCardView.class) != null);
        UsersCardView people = find(feed, UsersCardView.class);
        assertEquals(1, people.users.size());
        assertEquals("Bo", people.users.get(0).getAsJsonObject().get("first_name").getAsString());
        MeetupsCardView meetups = find(feed, MeetupsCardView.class);
        assertEquals("Board games", find(meetups, MeetupFeedCardView.class).titleText.getText().toString());
        // The row's last card opens every meetup.
        find(meetups, ActionCardView.class).performClick();
        started(home, com.fenroza.app.features.meetups.MeetupsListActivity.class);
    }

    /** A post's screen, once it shows the post's text. */
    static PostDetailActivity details(String postId, String text) {
        // The post id travels in the argPostId extra.
        PostDetailActivity details = Robolectric.buildActivity(PostDetailActivity.class, new Intent().putExtra("argPostId", postId)).setup().get();
        await(() -> text.equals(((TextView) details.findViewById(R.id.textview_post_detail_text)).getText().toString()));
        return details;
    }

    /** The create screen that from started for the post, once it shows the post's title. */
    static CreatePostRecoActivity editor(Intent intent, String title) {
        // The intent is the one the previous screen started, so it carries whatever the repost or
        // edit passes on.
        CreatePostRecoActivity editor = Robolectric.buildActivity(CreatePostRecoActivity.class, intent).setup().get();
        // The title field fills from the server asynchronously, so the screen is returned only
        // once it shows the expected title.
        await(() -> title.equals(((TextView) editor.findViewById(R.id.edittext_search)).getText().toString()));
        return editor;
    }

    @Test
    public void aPostMadeInTheAppIsLikedRepostedAndEdited() throws Exception {
        CreatePostRecoActivity create = create(Robolectric.buildActivity(TabScreenActivity.class).setup().get(),
                R.id.p_create_post_recommend, CreatePostRecoActivity.class);
        ((TextView) create.findViewById(R.id.edittext_search)).setText("Noodles by the river");
        ((TextView) create.findViewById(R.id.activity_create_post_edit_text)).setText("The stall opens at six");
        create.findViewById(R.id.activity_create_post_button).performClick();
        await(create::isFinishing);
        // At this point the store holds only the post just created. Its id drives both detail
        // screens below.
        JsonObject post = server.store.all("posts").get(0);
        String postId = post.get("id").getAsString();

        // Another user likes it in the feed and reposts it.
        String bo = TestUsers.signIn("Bo").get("id").getAsString();
        // Built after Bo's sign-in, so the like from this feed is sent as Bo.
        TabScreenActivity home = Robolectric.buildActivity(TabScreenActivity.class).setup().get();
        find(feed(home, 0), FeedPostCardView.class).findViewById(R.id.imageview_feed_post_like_icon).performClick();
        // The stored post object itself is polled. Its likers array gains Bo's id once the server
        // applies the like.
        await(() -> post.getAsJsonArray("likers").contains(new JsonPrimitive(bo)));
        PostDetailActivity details = details(postId, "The stall opens at six");
        // The repost control starts the create screen. started() returns that intent, and editor()
        // waits for the original's title to appear.
        details.findViewById(R.id.ll_repost).performClick();
        CreatePostRecoActivity repost = editor(started(details, CreatePostRecoActivity.class), "Noodles by the river");
        ((TextView) repost.findViewById(R.id.activity_create_post_edit_text)).setText("Went there, loved it");
        // This first tap only brings up the rules dialog. The tap after agreeing is the one that
        // sends the repost.
        repost.findViewById(R.id.activity_create_post_button).performClick();
        // The install's second post first shows the community rules, once; agreed, the tap posts.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        repost.findViewById(R.id.activity_create_post_button).performClick();
        await(() -> server.store.all("posts").size() == 2);
        // get(0) is taken to be the repost, so the test expects the store to list the newest row
        // first.
        JsonObject reposted = server.store.all("posts").get(0);
        assertEquals(postId, reposted.get("parent_post_id").getAsString());
        // The repost must keep the original's interest, Ramen lovers (s1).
        assertEquals("Ramen lovers", reposted.getAsJsonArray("people_to_meet").get(0).getAsJsonObject().get("name").getAsString());

        // Its author edits it.
        UserPreferences.saveUserData(AccountRoutes.answer(me));
        // Ana's user data and a new session cookie switch the app back to the author, whose menu
        // on the post offers the edit entry.
        UserPreferences.saveCookie(Call.COOKIE + "=" + server.store.newSession(me.get("id").getAsString()));
        PostDetailActivity own = details(postId, "The stall opens at six");
        own.findViewById(R.id.imageview_post_detail_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow's listener is called with the edit item, which is the same path a tap on that
        // item takes.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.edit_post));
        // Edit starts its screen for a result, so the intent comes from
        // getNextStartedActivityForResult.
        CreatePostRecoActivity edit = editor(shadowOf(own).getNextStartedActivityForResult().intent, "Noodles by the river");
        ((TextView) edit.findViewById(R.id.activity_create_post_edit_text)).setText("The stall opens at seven");
        edit.findViewById(R.id.activity_create_post_button).performClick();
        // The same stored post row is polled; its text changes once the edit is saved.
        await(() -> "The stall opens at seven".equals(post.get("text").getAsString()));
    }

    @Test
    public void aPostForTheUsersCityShowsInTheCityFeed() {
        // The user's city as the details step sets it on the server and keeps it in the app.
        me.addProperty("city_place_id", "g-lis");
        me.addProperty("city", "Lisbon");
        // The preferences hold the same city as the server row, plus KEY_SHOW_MY_FEED.
        UserPreferences.editor.putString("KEY_CITY_PLACE_ID", "g-lis").putString("KEY_CITY_NAME", "Lisbon").putBoolean("KEY_SHOW_MY_FEED", true).commit();
        CreatePostRecoActivity create = create(Robolectric.buildActivity(TabScreenActivity.class).setup().get(),
                R.id.p_create_post_recommend, CreatePostRecoActivity.class);
        ((TextView) create.findViewById(R.id.edittext_search)).setText("Tram 28");
        ((TextView) create.findViewById(R.id.activity_create_post_edit_text)).setText("Ride it at dawn");
        // Picks city visibility so the post goes to the Lisbon feed.
        Screens.tap(create.findViewById(R.id.post_visibility_city));
        create.findViewById(R.id.activity_create_post_button).performClick();
        await(create::isFinishing);

        TabScreenActivity home = Robolectric.buildActivity(TabScreenActivity.class).setup().get();
        // Loads the home feed first so the tab strip is in place, including a tab labelled with
        // the city's name in capitals.
        feed(home, 0);
        View tab = withText(find(home.getWindow().getDecorView(), com.fenroza.app.custom.widgets.SlidingTabLayout.class), "LISBON");
        while (!tab.hasOnClickListeners()) {
            tab = (View) tab.getParent();
        }
        tab.performClick();
        // Once the city feed is the current page, feed() returns its list, and the new post must
        // be its first item.
        await(() -> find(home.getWindow().getDecorView(), HomeTabView.class).pagerAdapter.currentFragment instanceof CityFeedFragment);
        assertEquals("Ride it at dawn", ((FeedAdapter) feed(home, 0).getAdapter()).items.get(0).getAsJsonObject()
                .getAsJsonObject("post").get("text").getAsString());
    }

    @Test
    public void aThreeLetterCommentIsSentFromAFeedCard() throws Exception {
        String host = TestUsers.create("Bo").get("id").getAsString();
        // The post has comments enabled, so its card shows the write-comment section that the test
        // taps.
        server.store.insert("posts", json("{type:'RECOMMEND',title:'Ramen',text:'Try Ichiran',created_by:'" + host + "',topic:{id:'t1',topic:'Food'},comments_enabled:true,num_comments:0}"));
        TabScreenActivity home = Robolectric.buildActivity(TabScreenActivity.class).setup().get();
        FeedPostCardView card = find(feed(home, 0), FeedPostCardView.class);
        // Tapping the write section brings up the comment field that the next line fills.
        Screens.tap(card.findViewById(R.id.linearlayout_write_comment_section));
        ((EditText) card.findViewById(505)).setText("Yum");
        Screens.tap(card.findViewById(R.id.send_comment));
        // The limit here is ten seconds rather than the five that await uses.
        Waits.until(10000, true, () -> server.store.all("comments").size() == 1);
        assertEquals("Yum", server.store.all("comments").get(0).get("text").getAsString());
    }

    @Test
    public void theRateUsCardJoinsTheFeedWithoutTakingTheEndCardsPlace() throws Exception {
        // A remote_config settings row turns on the review card; the test then expects a
        // TYPE_SHOW_RATE_US item in the feed.
        server.store.insert("settings", json("{id:'remote_config',show_review_card:'true',show_review_on_session_count:'1',dont_show_review_on_session:'0'}"));
        // Four posts by Ana, each tagged with topic t1.
        for (int i = 0; i < 4; i++) {
            server.store.insert("posts", json("{type:'RECOMMEND',text:'Tip " + i + "',created_by:'" + me.get("id").getAsString() + "',topic:{id:'t1',topic:'Food'}}"));
        }
        TabScreenActivity home = next(Screens.launch(), TabScreenActivity.class);
        // Four posts, the poll card and the end card, as the server sends them, and the rate-us card.
        FeedAdapter feed = (FeedAdapter) feed(home, 6).getAdapter();
        // Four posts, the poll card and the end card make six items from the server; the added
        // rate-us card makes seven.
        assertEquals(7, feed.items.size());
        // The rate-us card is placed inside the list at index 2, and the FEED_END card stays last
        // at index 6.
        assertEquals("TYPE_SHOW_RATE_US", feed.items.get(2).getAsJsonObject().get("type").getAsString());
        assertEquals("FEED_END", feed.items.get(6).getAsJsonObject().get("type").getAsString());
    }

    @Test
    public void discoverKeepsThoseWhoShareThePickedInterest() throws Exception {
        // Interests as the app's interest screen keeps them: ids joined by commas.
        TestUsers.create("Bo").addProperty("people_to_meet", "30,12");
        TestUsers.create("Cy").addProperty("people_to_meet", "12");
        TabScreenActivity home = Robolectric.buildActivity(TabScreenActivity.class).setup().get();
        home.findViewById(R.id.tab_discover).performClick();
        DiscoverPeopleTab tab = find(home.getWindow().getDecorView(), DiscoverPeopleTab.class);
        // Filters by interest id 30, which Bo follows and Cy does not.
        tab.meetupId = "30";
        // Called directly so the list reloads with the new filter.
        tab.getPeopleNetwork();
        // Waits for the first result, then checks that exactly one user came back.
        await(() -> tab.adapter.items.size() > 0);
        assertEquals(1, tab.adapter.items.size());
        assertEquals("Bo", tab.adapter.items.get(0).getAsJsonObject().get("first_name").getAsString());
    }
}
