/*
 * A card that lets the user write a short post about a destination and send it to the server. The
 * post is sent with an image URL picked at random from image search results. The constructor
 * inflates the layout and wires the focus, text and click listeners. It also creates the
 * SearchRequester whose callback fills imageUrl. Either send control calls createPost, which sets
 * postInProgress and calls the create-post API. On success it fetches the new post through
 * PostFeedCallback, which reads this card's position, listener, editor and button directly. Focus
 * changes and sending both require the hosting context to be a LocationHeaderActivity.
 */
package com.fenroza.app;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.emoji.EmojiconEditText;
import com.fenroza.app.custom.widgets.FenrozaLoaderView;
import com.fenroza.app.datamodel.BingImageData;
import com.fenroza.app.datamodel.MCPResultItemData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class DestinationCardView extends RelativeLayout implements View.OnClickListener {

    /**
     * destinationType is compared against POST_TAG_NEXT after a successful post to choose which
     * preference flag records that a post was created.
     */
    public static String POST_TAG_NEXT = "DESTINATION_POST_NEXT";
    public static String POST_TAG_PREVIOUS = "DESTINATION_POST_PREVIOUS";
    public SearchRequester imageSearcher;
    public String destinationId;
    public JsonObject postData;
    public int position;
    public TextView recommendTitle, interestName;
    /**
     * Defaults to the next tag; any value other than POST_TAG_NEXT makes createPost set the
     * previous-destination flag instead.
     */
    public String destinationType = POST_TAG_NEXT;
    FeedItemListener destinationCardListener;
    Context activityContext;
    TextView postNowButton;
    EmojiconEditText descriptionEditText;
    /**
     * Read once when the card is built, defaulting to 300 when the preference is absent; it
     * becomes the editor's maximum length.
     */
    int characterLimit = UserPreferences.getSharedPreferences().getInt("character_limit_post_comment", 300);
    private String imageUrl;
    private String previewImageUrl;
    private CardView postImageContainer;
    /**
     * Stays true until a create request fails; while true, the Post Now button focuses the empty
     * editor rather than posting.
     */
    private boolean postWithImage = true;
    /**
     * Sent both as an analytics label and as the last string argument of the create-post call.
     */
    private String cardViewTag = "nextDestinationCardView";
    private RelativeLayout rootView;
    private ImageView closeIcon, postImage;
    private TextView messageTextView, inText;
    private ImageView descriptionHighlight, postActionSend;
    private FenrozaLoaderView progressBar;
    /**
     * True from the moment createPost starts until the server answers; the text watcher ignores
     * edits while it is set.
     */
    private boolean postInProgress = false;

    public DestinationCardView(Context context) {
        super(context);

        activityContext = context;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.cardview_destination_post, this);

        rootView = (RelativeLayout) view.findViewById(R.id.root_view);
        closeIcon = (ImageView) view.findViewById(R.id.close_icon);
        messageTextView = (TextView) view.findViewById(R.id.message_text_view);
        postImage = (ImageView) view.findViewById(R.id.post_image);
        recommendTitle = (TextView) view.findViewById(R.id.recommend_post_title);
        interestName = (TextView) view.findViewById(R.id.interest_name);

        progressBar = (FenrozaLoaderView) view.findViewById(R.id.progress_bar);
        postImageContainer = (CardView) view.findViewById(R.id.post_image_container);

        // The loader stays visible from construction until an image finishes loading; a failed
        // load leaves it showing.
        final FenrozaLoaderView loader = (FenrozaLoaderView) view.findViewById(R.id.loader);
        loader.setVisibility(VISIBLE);

        inText = (TextView) view.findViewById(R.id.in_text);
        descriptionEditText = (EmojiconEditText) view.findViewById(R.id.description_edit_text);
        // LengthFilter drops any characters that would push the text past characterLimit, so
        // pasted text is truncated rather than rejected.
        descriptionEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(characterLimit)});

        descriptionHighlight = (ImageView) view.findViewById(R.id.imageview_description_highlight);
        // The hint animation runs while the editor is empty and is stopped once text is typed.
        animateHighlight();

        postNowButton = (TextView) view.findViewById(R.id.post_now_button);
        postActionSend = (ImageView) view.findViewById(R.id.post_action_send);

        recommendTitle.setTypeface(messageTextView.getTypeface(), Typeface.BOLD);

        descriptionEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

            public void onFocusChange(View v, boolean newTextFieldHasFocus) {
                if (newTextFieldHasFocus) {

                    if (getContext() instanceof LocationHeaderActivity) {
                        ((LocationHeaderActivity) getContext()).showKeyboard(descriptionEditText);
                        if (destinationCardListener != null) {
                            // Gaining focus also tells the listener which card position is being
                            // edited, but only when a listener has been set.
                            destinationCardListener.onItemClick(rootView, position);
                        }
                    } else {
                        // Any host other than LocationHeaderActivity makes focus changes throw, so
                        // this card can only live in that activity.
                        throw new UnsupportedOperationException("Unable to show keyboard");
                    }

                } else {

                    if (getContext() instanceof LocationHeaderActivity) {
                        ((LocationHeaderActivity) getContext()).hideKeyboard();
                    } else {
                        throw new UnsupportedOperationException("Unable to hide keyboard");
                    }

                }
            }
        });


        postNowButton.setOnClickListener(this);

        postActionSend.setOnClickListener(this);

        descriptionEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                // Returning early keeps the progress bar showing during a request; otherwise any
                // edit would hide it and bring back a send control.
                if (postInProgress) {
                    return;
                }
                // Non-empty text shows the send icon and stops the hint; empty text brings back
                // Post Now and the animated hint.
                if (descriptionEditText.getText().toString().length() > 0) {
                    postActionSend.setVisibility(View.VISIBLE);
                    postNowButton.setVisibility(View.GONE);
                    progressBar.setVisibility(GONE);
                    descriptionHighlight.clearAnimation();
                    descriptionHighlight.setVisibility(View.GONE);
                } else {
                    postActionSend.setVisibility(View.GONE);
                    postNowButton.setVisibility(View.VISIBLE);
                    descriptionHighlight.setVisibility(View.VISIBLE);
                    animateHighlight();
                    progressBar.setVisibility(GONE);
                    // Emptying the editor resets postWithImage, so a failure's direct-post mode
                    // lasts only until the text is cleared.
                    postWithImage = true;
                }
            }
        });


        imageSearcher = new SearchRequester(new SearchRequester.SearchResultCallback() {

            @Override
            public void onImageResults(List<BingImageData> imgList) {
                // One result is drawn at random; its URL is both previewed and uploaded.
                Random random = new Random();
                // An empty result list leaves imageUrl unchanged, so it stays null if no earlier
                // search succeeded.
                if (imgList.size() != 0) {

                    // The index is uniform over the list: with 4 results nextInt(4) yields 0 to 3.
                    // The same URL is used for the preview and the upload.
                    previewImageUrl = imgList.get(random.nextInt(imgList.size())).imageurl;
                    imageUrl = previewImageUrl;

                    // An empty URL skips loading the preview but is still stored, so createPost
                    // sends the empty string.
                    if (!imageUrl.equals("")) {
                        loader.setVisibility(VISIBLE);
                        ImageManager.with(context)
                                .load(previewImageUrl)
                                .into(postImage, new ImageLoadCallback() {
                                    @Override
                                    public void onSuccess() {
                                        loader.setVisibility(GONE);
                                    }

                                    @Override
                                    public void onError() {

                                    }
                                });
                    }
                }
            }

            @Override
            public void onMcpResults(List<MCPResultItemData> mcpItemList) {
            }
        });

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.post_now_button:
                FenrozaApp.trackEvent("PostNow_OnFeed");
                // postWithImage is false only after a failed request, so Post Now then sends
                // immediately. Otherwise an empty editor gets focus and the send icon; non-empty
                // text does nothing here.
                if (!postWithImage) {
                    progressBar.setVisibility(View.VISIBLE);
                    postActionSend.setVisibility(GONE);
                    ((LocationHeaderActivity) activityContext).hideKeyboard();
                    postNowButton.setVisibility(View.GONE);
                    createPost(imageUrl);

                } else {
                    if (descriptionEditText.getText().toString().length() == 0) {
                        descriptionEditText.requestFocus();
                        postActionSend.setVisibility(View.VISIBLE);
                        postNowButton.setVisibility(GONE);
                        progressBar.setVisibility(GONE);
                    }
                }
                break;

            // The send icon always posts the current text, with whatever imageUrl the last search
            // left.
            case R.id.post_action_send:
                FenrozaApp.trackEvent("PinkPost_OnFeed");

                progressBar.setVisibility(View.VISIBLE);
                postActionSend.setVisibility(GONE);
                postNowButton.setVisibility(GONE);
                ((LocationHeaderActivity) activityContext).hideKeyboard();
                createPost(imageUrl);
                break;
        }
    }

    private void animateHighlight() {
        // Alpha is reset to 1 so that a highlight faded out by a previous run becomes visible
        // again.
        descriptionHighlight.setAlpha(1f);

        // The offsets are absolute pixels: the view slides from 5 pixels left of its position to 2
        // pixels right, with no vertical movement.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.ABSOLUTE, -5.0f,
                Animation.ABSOLUTE, 2.0f,
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f
        );


        // Each sweep takes 600 ms and the reverse repeat makes it swing back and forth until the
        // animation is cleared.
        animation.setDuration(600);  // animation duration
        animation.setRepeatCount(Animation.INFINITE);  // animation repeat count
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
                                           @Override
                                           public void onAnimationStart(Animation animation) {

                                           }

                                           @Override
                                           public void onAnimationEnd(Animation animation) {
                                               // When the animation ends the highlight fades to
                                               // transparent rather than snapping away.
                                               descriptionHighlight.animate().alpha(0).start();
                                           }

                                           @Override
                                           public void onAnimationRepeat(Animation animation) {

                                           }
                                       }
        );
        // Clearing any previous animation first keeps repeated calls from leaving an old animation
        // attached.
        descriptionHighlight.setAnimation(null);
        descriptionHighlight.startAnimation(animation);
    }

    public final void setDestinationCardListener(FeedItemListener listener) {
        destinationCardListener = listener;
    }

    private void createPost(String imageUrl) {
        // Set before the request so the text watcher leaves the progress state untouched until a
        // callback clears it.
        postInProgress = true;
        final String userId = AppPreferences.firstCode;
        List secondCode = new ArrayList();
        // The second code is sent as a one-element list.
        secondCode.add(AppPreferences.secondCode);
        String description = descriptionEditText.getText().toString();

        // Coordinates are stored as floats with 0 as the default, so a missing location is sent as
        // "0.0".
        Double latitude = Double.valueOf(UserPreferences.getSharedPreferences().getFloat("latitude", 0f));
        Double longitude = Double.valueOf(UserPreferences.getSharedPreferences().getFloat("longitude", 0f));
        String latitudeString = String.valueOf(latitude);
        String longitudeString = String.valueOf(longitude);

        String actionId = this.destinationId;
        String actionType = "";
        String socialUrl = "";
        String tagId = "";
        String extraData = "";
        String origin = "";
        String friends = "-1";
        HashMap<String, String> attachment = new HashMap<>();
        Gson gson = new GsonBuilder().create();
        // Mentioned users from the editor are serialized to a JSON string and sent as userData.
        List users = descriptionEditText.getMentions();
        String userData = gson.toJson(users);


        FenrozaApp.trackEvent("CreatePostReco", cardViewTag);
        FenrozaApp.trackEvent("Create_Post_Reco");

        ApiClient.getMainService().createPost(actionId, description, userId, actionType, socialUrl, tagId,
                extraData, origin, imageUrl, latitudeString, longitudeString, friends, attachment,
                userData, secondCode, cardViewTag, new Callback() {

                    @Override
                    public void success(Object object, Response response) {
                        // Cleared before the status check, so the later setText("") in
                        // PostFeedCallback runs the text watcher normally.
                        postInProgress = false;
                        JsonElement apiResponse = (JsonElement) object;
                        if (ApiClient.checkStatusPass(apiResponse, response)) {
                            // Increments the stored post count, starting from 0 when the key is
                            // absent, and commits it synchronously.
                            int posts = UserPreferences.getSharedPreferences().getInt("KEY_NUM_POSTS", 0);
                            posts++;
                            UserPreferences.editor.putInt("KEY_NUM_POSTS", posts);
                            UserPreferences.editor.commit();
                            FenrozaApp.trackEvent("Submit Share");

                            JsonObject data = apiResponse.getAsJsonObject();
                            // The response must contain post_id; its value is used to fetch the
                            // full post for the feed.
                            String postId = data.get("post_id").getAsString();

                            // PostFeedCallback inserts the fetched post through this card's
                            // listener and resets the editor.
                            ApiClient.getMainService().getSinglePost(postId, new PostFeedCallback(DestinationCardView.this));

                            if (destinationType.equals(POST_TAG_NEXT)) {
                                AppPreferences.put("KEY_NEXT_DESTINATION_POST_CREATED", Boolean.valueOf(true), "BOOLEAN");
                            } else {
                                AppPreferences.put("KEY_PREVIOUS_DESTINATION_POST_CREATED", Boolean.valueOf(true), "BOOLEAN");
                            }

                        } else {
                            // A rejected status restores the send icon but leaves postWithImage
                            // unchanged, unlike a network failure.
                            Toast.makeText(activityContext, getResources().getString(R.string.cannot_post), Toast.LENGTH_SHORT).show();
                            progressBar.setVisibility(GONE);
                            postActionSend.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        postInProgress = false;

                        progressBar.setVisibility(GONE);
                        // After a failure the Post Now path posts directly, but the text watcher
                        // resets this flag if the editor is emptied.
                        postWithImage = false;
                        FenrozaApp.showToast(activityContext, "Something went wrong!");
                        postNowButton.setVisibility(GONE);
                        progressBar.setVisibility(GONE);
                        postActionSend.setVisibility(View.VISIBLE);


                    }
                });
    }

}
