/*
 * Runs the onboarding step where the user writes a description for an item picked earlier and
 * publishes it as a post. onCreate reads the title (or search), interest, image and optional mcp
 * extras, fills the header and a randomised count line for the interest, shows shuffled profile
 * pictures and starts the arrow animation. The NEXT/POST button works in two taps: an empty first
 * tap opens the keyboard and relabels the button POST, and a later tap sends createPost and, on
 * success, opens TabScreenActivity and finishes. screenName records the latest stage reached and
 * is reported on every onStop, while layoutPassCount is reset on resume and gates auto-scrolling.
 */
package com.fenroza.app.features.onboarding;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.fenroza.app.DisplayUtils;
import com.squareup.picasso.Callback;
import com.fenroza.app.ImageLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.Gson;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.OnboardingState;
import com.fenroza.app.UserDropManager;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.custom.widgets.FenrozaLoaderView;
import com.fenroza.app.custom.widgets.OverlappingQueueLayout;
import com.fenroza.app.datamodel.MCPResultItemData;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.google.gson.JsonIOException;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class OnboardingMCPPostActivity extends LocationHeaderActivity {
    /**
     * Read once, when the activity instance is constructed, from floats stored in preferences (0
     * when absent); createPost later gets them as strings by concatenation, so a stored 12.5f is
     * sent as "12.5".
     */
    Double latitude = Double.valueOf(UserPreferences.getSharedPreferences().getFloat("latitude", 0.0f));
    Double longitude = Double.valueOf(UserPreferences.getSharedPreferences().getFloat("longitude", 0.0f));
    String title, interest, imageUrl;
    EditText descriptionEdit;
    /**
     * The launching intent, kept so the post click handler can read the mcp extra long after
     * onCreate.
     */
    Intent intent;

    private OverlappingQueueLayout peopleList;
    private TextView textContainer;
    /**
     * Counts global layout callbacks since the last resume; the scroll listener in onCreate does
     * nothing until this passes 4.
     */
    private int layoutPassCount;


    /**
     * Kept in a field so animateArrow(false) can cancel the animation that animateArrow(true)
     * started.
     */
    private TranslateAnimation arrowAnimation;
    FenrozaLoaderView postLoader;

    /**
     * Stage name sent with each onStop; the click handlers move it through MCP_POST_NEXT, MCP_Post
     * and MCP_Post_Success as the user advances.
     */
    String screenName = "MCP_Post_Screen";

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, including the one after finish() on success, so the last stage set
        // before leaving is the one reported.
        UserDropManager.submitUserDrop(this, "LOGIN", screenName);
    }

    @Override
    protected void onResume() {
        // Reset before super.onResume so that layout passes caused by returning to the screen
        // count from zero again.
        layoutPassCount = 0;
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_post);

        // The enter transition is resumed by the image callback, on success or error, or right away
        // when there is no image URL.
        supportPostponeEnterTransition();

        peopleList = (OverlappingQueueLayout) findViewById(R.id.people_list);
        peopleList.setOverlap(0);
        peopleList.setMaxItemCount(5);
        intent = getIntent();

        imageUrl = intent.getStringExtra("image");

        final View progressView = findViewById(R.id.progress);

        // A full-width, 2 dp high LayoutParams aligned to the start, applied to the progress view
        // 500 ms later through a Handler tied to the main looper.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(getApplicationContext(), 2));
        layoutParams.gravity = Gravity.START;

        Handler handler = new Handler();
        postLoader = (FenrozaLoaderView) findViewById(R.id.post_loader);
        handler.postDelayed(() -> progressView.setLayoutParams(layoutParams), 500);


        // Falls back to the search extra; if both are missing title stays null, the title view
        // shows nothing and createPost receives null.
        title = intent.getStringExtra("title");
        if(title == null){
            title = getIntent().getStringExtra("search");
        }

        layoutPassCount = 0;

        interest = intent.getStringExtra("interest");

        textContainer = (TextView) findViewById(R.id.text_container);
        FenrozaLoaderView imageLoader = (FenrozaLoaderView) findViewById(R.id.image_loader);

        // interest must be non-null, since a switch on a null String throws NullPointerException;
        // a code matching no case leaves the header and text container as the layout defines them.
        switch (interest) {

            case "17": {

                // Each case shuffles the same ten counts and shows the first, so the number varies
                // per visit; if the shuffle puts "433" first, the line renders as "and 433 more
                // like this movie" with "433 more" in bold.
                String options = "322,433,569,244,292,502,603,98,369,469";
                List<String> items = Arrays.asList(options.split(","));

                ArrayList<String> items2 = new ArrayList<>(items);

                Collections.shuffle(items2);



                String text = "";

                String textBold;

                textBold = "<font><b>" + items2.get(0).toString() + "</b></font>";
                text = "and " + textBold ;
                text += "<font><b> more</b> like this movie</font>";

                // Html.fromHtml turns the font and b tags into styled spans instead of showing
                // them as text.
                textContainer.setText(Html.fromHtml(text));

                TextView headerText = (TextView) findViewById(R.id.tv_header_title);
                ImageView headerImage = (ImageView) findViewById(R.id.iv_header_icon);

                headerText.setText("What's so good about it?");
                // Loads a bundled drawable into the header icon with no completion callback.
                Picasso.with(getApplicationContext()).load(R.drawable.mcp_movies).into(headerImage, null);

                break;
            }

            case "86": {

                String options = "322,433,569,244,292,502,603,98,369,469";
                List<String> items = Arrays.asList(options.split(","));

                ArrayList<String> items2 = new ArrayList<>(items);

                Collections.shuffle(items2);

                String text = "";

                String textBold;

                textBold = "<font><b>" + items2.get(0).toString() + "</b></font>";


                text = "and " + textBold ;
                text += "<font><b> more</b> like this song</font>";

                textContainer.setText(Html.fromHtml(text));

                TextView headerText = (TextView) findViewById(R.id.tv_header_title);
                ImageView headerImage = (ImageView) findViewById(R.id.iv_header_icon);

                headerText.setText("What's so good about it?");
                Picasso.with(getApplicationContext()).load(R.drawable.music_mcp).into(headerImage, null);

                break;
            }

            case "88": {

                String options = "322,433,569,244,292,502,603,98,369,469";
                List<String> items = Arrays.asList(options.split(","));

                ArrayList<String> items2 = new ArrayList<>(items);

                Collections.shuffle(items2);

                String text = "";

                String textBold;

                textBold = "<font><b>" + items2.get(0).toString() + "</b></font>";

                text = "and " + textBold ;
                text += "<font><b> more</b> like this place</font>";

                textContainer.setText(Html.fromHtml(text));

                TextView headerText = (TextView) findViewById(R.id.tv_header_title);
                ImageView headerImage = (ImageView) findViewById(R.id.iv_header_icon);

                headerText.setText("What's so good about it?");
                Picasso.with(getApplicationContext()).load(R.drawable.mcp_travel).into(headerImage, null);

                break;
            }

            case "27": {

                String options = "322,433,569,244,292,502,603,98,369,469";
                List<String> items = Arrays.asList(options.split(","));

                ArrayList<String> items2 = new ArrayList<>(items);

                Collections.shuffle(items2);

                String text = "";

                String textBold;

                textBold = "<font><b>" + items2.get(0).toString() + "</b></font>";


                text = "and " + textBold ;
                text += "<font><b> more</b> like this TV Show</font>";

                textContainer.setText(Html.fromHtml(text));

                TextView headerText = (TextView) findViewById(R.id.tv_header_title);
                ImageView headerImage = (ImageView) findViewById(R.id.iv_header_icon);

                headerText.setText("What's so good about it?");
                Picasso.with(getApplicationContext()).load(R.drawable.mcp_tv).into(headerImage, null);

                break;
            }

            case "143": {

                String options = "322,433,569,244,292,502,603,98,369,469";

                List<String> items = Arrays.asList(options.split(","));

                ArrayList<String> items2 = new ArrayList<>(items);

                Collections.shuffle(items2);

                // Unlike the other cases this one sets plain text without HTML, so nothing is
                // bold, e.g. "and 244 others love this place".
                textContainer.setText("and " + items2.get(0).toString() + " others love this place");

                TextView headerText = (TextView) findViewById(R.id.tv_header_title);
                ImageView headerImage = (ImageView) findViewById(R.id.iv_header_icon);

                // The non-breaking space keeps "Why" and "is" on the same line when the header
                // wraps.
                headerText.setText("Why\u00a0is it so special?");
                Picasso.with(getApplicationContext()).load(R.drawable.mcp_travel).into(headerImage, null);

                break;
            }

            case "4": {


                String options = "322,433,569,244,292,502,603,98,369,469";
                List<String> items = Arrays.asList(options.split(","));

                ArrayList<String> items2 = new ArrayList<>(items);

                Collections.shuffle(items2);

                String text = "";

                String textBold;

                textBold = "<font><b>" + items2.get(0).toString() + "</b></font>";


                text = "and " + textBold ;
                text += "<font><b> more</b> like this dish</font>";

                textContainer.setText(Html.fromHtml(text));

                TextView headerText = (TextView) findViewById(R.id.tv_header_title);
                ImageView headerImage = (ImageView) findViewById(R.id.iv_header_icon);

                headerText.setText("What's so good about it?");
                Picasso.with(getApplicationContext()).load(R.drawable.mcp_food).into(headerImage, null);

                break;
            }

        }

        ImageView imageView = (ImageView) findViewById(R.id.image);
        descriptionEdit = (EditText) findViewById(R.id.description_edit_text);

        TextView titleText = (TextView) findViewById(R.id.text_title);

        // The cursor stays hidden until the user taps the field or the first NEXT tap switches to
        // POST.
        descriptionEdit.setCursorVisible(false);

        // The image extra must be present, since length() on a null imageUrl throws; an empty
        // string skips loading and resumes the transition at once.
        if (imageUrl.length() != 0) {
            final RequestCreator imageRequest = Picasso.with(getApplicationContext()).load(imageUrl);
            imageRequest.noFade();
            imageRequest.into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    supportStartPostponedEnterTransition();
                    // The image spinner is hidden only on success; on error it stays visible while
                    // the transition still resumes.
                    imageLoader.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    supportStartPostponedEnterTransition();
                }
            });
        } else {
            supportStartPostponedEnterTransition();
        }

        // One stored country place id selects the first picture set from OnboardingState; every
        // other value, including the empty default, selects the second.
        if (UserPreferences.getSharedPreferences().getString("KEY_COUNTRY_PLACE_ID","").equals("2914")) {
            showUserPictures(OnboardingState.profilePictures);
        } else {
            showUserPictures(OnboardingState.otherProfilePictures);
        }

        TextView buttonText = (TextView) findViewById(R.id.button_text);
        LinearLayout nextLayout = (LinearLayout) findViewById(R.id.ll_next);
        // highlightArrow has to be set before animateArrow(true) below, which uses it right
        // away.
        highlightArrow = (ImageView) findViewById(R.id.highlight_arrow);

        titleText.setText(title);

        final ScrollView scrollView = (ScrollView) findViewById(R.id.container_mcp);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        // Once the layout has settled, keep the view scrolled to the bottom
        scrollView.getRootView().getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // Post-increment compares the old value, so passes seeing 0 to 4 are skipped and from
            // the sixth pass after a reset every layout scrolls the view to the bottom.
            if (layoutPassCount++ > 4) {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });

        // Tapping the field switches to POST mode like the first NEXT tap but without showing the
        // keyboard, tracking or changing screenName; after that any NEXT tap posts, even with an
        // empty description.
        descriptionEdit.setOnClickListener(v -> {
            animateArrow(false);
            descriptionEdit.setCursorVisible(true);
            buttonText.setText("POST");
            highlightArrow.setVisibility(View.GONE);
        });

        titleText.setTypeface(Typeface.DEFAULT_BOLD);

        // The callback runs after onCreate returns; on a passing status it removes the users
        // member from the parsed response object, and failures are ignored.
        ApiClient.getMainService().getUserDetails("-1", new retrofit.Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonElement result = (JsonElement) o;
                JsonObject user = result.getAsJsonObject();
                if (ApiClient.checkStatusPass(result, response)) {
                    user.remove("users");
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }
        });

        // Started after highlightArrow is assigned; it moves until a tap on the field or on NEXT
        // cancels it, or its twenty runs finish.
        animateArrow(true);

        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty description while the label still reads NEXT takes this branch;
                // typed text posts right away, whatever the label.
                if(descriptionEdit.getText().toString().equals("") && buttonText.getText().toString().equals("NEXT")) {
                    showKeyboard(descriptionEdit);

                    FenrozaApp.trackEvent("MCP_POST_NEXT");

                    screenName = "MCP_POST_NEXT";

                    buttonText.setText("POST");
                    animateArrow(false);
                    highlightArrow.setVisibility(View.GONE);
                    descriptionEdit.setCursorVisible(true);
                } else {

                    // The loader is shown and the button disabled so a second createPost cannot
                    // start while one is in flight; failure re-enables the button.
                    postLoader.setVisibility(View.VISIBLE);

                    nextLayout.setEnabled(false);

                    hideKeyboard();

                    FenrozaApp.trackEvent("MCP_Post");

                    screenName = "MCP_Post";

                    MCPResultItemData mcpResultItemData;
                    // The mcp extra is a JSON string deserialised by Gson; without it a new
                    // MCPResultItemData is used and its fields are passed as they are.
                    if (intent.hasExtra("mcp")) {
                        Gson serializer = new Gson();
                        mcpResultItemData = serializer.fromJson(intent.getStringExtra("mcp"), MCPResultItemData.class);
                    } else {
                        mcpResultItemData = new MCPResultItemData();
                    }

                    // This overwrites the imageUrl field, not a local copy, so a retry after a
                    // failed post also sends an empty image for this interest.
                    if (interest.equals("86")) {
                        imageUrl = "";
                    }
                    ArrayList<String> interests = new ArrayList<>();
                    interests.add(interest);

                    // Arguments run title, description, interest, the five mcp item fields, image,
                    // latitude, longitude, then fixed values and a one-item interest list; the
                    // callback runs on the main thread under Retrofit 1 on Android.
                    ApiClient.getMainService().createPost(title, descriptionEdit.getText().toString(), interest, mcpResultItemData.url, mcpResultItemData.thumbNailLarge, mcpResultItemData.title, mcpResultItemData.source, mcpResultItemData.id,
                            imageUrl, latitude + "", longitude + "", "-1", new HashMap<>(), "", interests, "MCP_V2", new retrofit.Callback() {
                                @Override
                                public void success(Object o, Response response) {

                                    int landingPosition;
                                    try{
                                        SharedPreferences sharedPreferences = UserPreferences.getSharedPreferences();
                                        // The landing tab is stored as a string: "2" opens tab 2,
                                        // while a non-numeric value such as "abc" makes parseInt
                                        // throw and the catch falls back to tab 0.
                                        landingPosition = Integer.parseInt(sharedPreferences.getString("KEY_NEW_USER_LANDING_SCREEN", "0"));
                                    }catch(Exception exception){
                                        landingPosition = 0;
                                    }

                                    postLoader.setVisibility(View.GONE);

                                    FenrozaApp.trackEvent("MCP_Post_Success");

                                    screenName = "MCP_Post_Success";

                                    Intent tabIntent = new Intent(getApplicationContext(), TabScreenActivity.class);
                                    tabIntent.putExtra("app_start_flag", true);
                                    tabIntent.putExtra("NEW_USER_FLAG", true);
                                    tabIntent.putExtra("keyWhichTab", landingPosition);
                                    // The new tab screen is started before this activity finishes,
                                    // and overridePendingTransition has to follow startActivity or
                                    // finish immediately to replace the default animation.
                                    startActivity(tabIntent);
                                    finish();
                                    OnboardingMCPPostActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                }

                                @Override
                                public void failure(RetrofitError retrofitError) {
                                    postLoader.setVisibility(View.GONE);
                                    nextLayout.setEnabled(true);
                                    // Only a non-null error message is shown, trimmed of
                                    // surrounding whitespace; otherwise the failure is silent
                                    // apart from re-enabling the button.
                                    String message = retrofitError.getMessage();
                                    if (message != null) {
                                        FenrozaApp.showMessage(getApplicationContext(), message.trim());
                                    }
                                }
                            });
                }
            }
        });

    }

    /**
     * Fills peopleList with up to seven profile bubbles in random order; each element must be a
     * JSON object with a string profile_picture, and an array of three gives three bubbles.
     */
    private void showUserPictures(JsonArray images) {
        View view;
        ArrayList<String> images2 = new ArrayList<>();
        peopleList.removeAllViews();
        // shuffleArray reorders the passed array itself and returns it, so reading images below
        // sees the shuffled order and the shared OnboardingState array stays shuffled after this
        // screen.
        final JsonArray randomizedImages = shuffleArray(images);

        for (int i = 0; i < Math.min(randomizedImages.size(), 7); i++) {
            JsonObject imageObject = (JsonObject) images.get(i);
            images2.add(imageObject.get("profile_picture").getAsString());
        }

        for (String image : images2) {
            // Inflated without a parent, so the bubble root's layout_ attributes are not applied
            // and addView gives it peopleList's default parameters.
            view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.chat_request_user_bubble, null);

            CircularImageView profilePicture = (CircularImageView) view.findViewById(R.id.user_pic);
            profilePicture.setBorderWidth(2);
            peopleList.addView(view);

            ImageLoader.loadImage(getApplicationContext(), image, profilePicture);
        }
    }

    // Shuffles the array in place (Fisher-Yates) and returns it
    private static JsonArray shuffleArray(final JsonArray array) throws JsonIOException {
        // Walks from the last index down, swapping each slot with a random index from 0 to i
        // inclusive; for size 3, i=2 picks j in 0..2, i=1 picks j in 0..1, and i=0 swaps the first
        // element with itself.
        final Random rng = new Random();
        rng.setSeed(System.currentTimeMillis());
        for (int i = array.size() - 1; i >= 0; i --) {
            int j = rng.nextInt(i + 1);
            // Every element must be a JsonObject, since getAsJsonObject throws
            // IllegalStateException for any other element type.
            final JsonObject object = array.get(j).getAsJsonObject();
            array.set(j, array.get(i));
            array.set(i, object);
        }
        return array;
    }

    /**
     * With start true, restarts the arrow's back-and-forth slide; with false, only cancels the
     * current animation and leaves visibility to the caller.
     */
    private void animateArrow(boolean start) {
        if(start) {
            highlightArrow.setVisibility(View.VISIBLE);
            highlightArrow.setAlpha(1f);

            // ABSOLUTE values are pixel offsets, so the arrow slides horizontally from 5 px left
            // to 2 px right of its place with no vertical motion.
            arrowAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, -5.0f, TranslateAnimation.ABSOLUTE, 2.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0f);
            arrowAnimation.setDuration(300);
            // Nineteen repeats in REVERSE mode give twenty runs of 300 ms, so one start animates
            // for six seconds.
            arrowAnimation.setRepeatCount(19);
            arrowAnimation.setRepeatMode(Animation.REVERSE);
            arrowAnimation.setInterpolator(new AccelerateInterpolator());

            // Clears any animation still attached to the view before starting the new one.
            highlightArrow.setAnimation(null);
            highlightArrow.startAnimation(arrowAnimation);
        } else {
            // Null only if animateArrow(true) has never run on this instance.
            if(arrowAnimation != null) {
                arrowAnimation.cancel();
            }
        }
    }

    /**
     * Assigned in onCreate; the click handlers hide it when the user starts writing.
     */
    private ImageView highlightArrow;
}
