/*
 * Shows a bottom-sheet screen where a logged-in user adds a caption to text shared in from another
 * app, picks a topic or preference, and posts it. onCreate sends logged-out users to the launcher
 * and finishes; otherwise it wires up the editor, the profile picture, a delayed background dim
 * and the topic selection listener. Picking a topic or preference calls createPost with the typed
 * text, the shared EXTRA_TEXT and a list of suggestion ids, and the screen closes only after a
 * passing response. Tapping the editor stops the pulsing hint started by animateHighlightArrow and
 * stretches the container to full screen, while CustomEditText shrinks it back to the static
 * sheetHeight when Back closes the keyboard.
 */
package com.fenroza.app.features.externalShare;

import android.animation.ArgbEvaluator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatEditText;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenroza.app.ApiClient;
import com.fenroza.app.DisplayUtils;
import com.fenroza.app.ImageLoader;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.TopicMeetGroup;
import com.fenroza.app.TopicMeetPair;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.datamodel.Place;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.features.login.AppLauncherActivity;
import com.google.gson.JsonElement;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ExternalShareActivity extends LocationHeaderActivity {
    private int stateIndex;
    private CircularImageView profileImage;
    private ImageView highlightArrow;
    ObjectAnimator textColorAnimator;
    TranslateAnimation arrowAnimation;
    Handler handler;
    /**
     * Static so the nested static CustomEditText can read it; it is set only in onCreate, to 500dp
     * converted to pixels, and holds 0 before that.
     */
    public static int sheetHeight;

    private CustomEditText descriptionEditText;

    private List<String> pendingTopics = new ArrayList<>();

    Place place = null;
    String caption = "";
    String hintText = "";
    Boolean flagged = false;
    private boolean firstOpen = true;

    boolean keyboardShown = false;
    boolean postInProgress = false;
    boolean edited = false;
    boolean finishing = false;
    /**
     * Read once when the activity object is constructed, before onCreate runs, so it reflects the
     * user info at that moment.
     */
    int characterLimit = (int) UserPreferences.getUserInfo().get("character_limit_post");
    private boolean animating = false;

    private ShareTopicSelection topicSelection;
    private String sharedText = "";
    private boolean shareEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged-out path: the start goes through the base context rather than the activity, which
        // is why FLAG_ACTIVITY_NEW_TASK is added, and finish() closes this screen before any
        // layout or field below is set up.
        if (!UserPreferences.isLoggedIn()) {
            Intent newIntent = new Intent(this, AppLauncherActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getBaseContext().startActivity(newIntent);
            finish();
        } else {
            setContentView(R.layout.handle_share_layout);
            stateIndex = 0;

            handler = new Handler();

            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);

            // The height the container returns to, pinned to the bottom, when Back dismisses the
            // keyboard in CustomEditText.
            sheetHeight = DisplayUtils.dpToPx(getApplicationContext(), 500);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            descriptionEditText = (CustomEditText) findViewById(R.id.description_edit_text);
            final View view = findViewById(R.id.container);
            Spanned html = Html.fromHtml("<font color = \"#d3d3d3\">Tell your followers what you like about this..<font>");
            descriptionEditText.setHint(html);
            // CustomEditText uses this root view to find the container on Back, so it must be set
            // before any key event reaches the editor.
            descriptionEditText.setRootView(view.getRootView());

            profileImage = (CircularImageView) findViewById(R.id.user_pic);
            profileImage.setBorderWidth(1);
            // getStringExtra returns null when the intent carries no EXTRA_TEXT, and that value is
            // passed to createPost as it stands.
            sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);

            profileImage.setBorderColor(Color.parseColor("#f2f2f2"));
            // The cursor stays hidden until the first tap, where onClick turns it on.
            descriptionEditText.setCursorVisible(false);
            descriptionEditText.setTextColor(getResources().getColor(R.color.black));

            final ViewGroup container = (ViewGroup) findViewById(R.id.container);
            // Enabling CHANGING makes the container animate its own size changes when its layout
            // params are replaced below; the layout must give the container a LayoutTransition,
            // since getLayoutTransition returns null otherwise.
            LayoutTransition lt = container.getLayoutTransition();
            lt.enableTransitionType(LayoutTransition.CHANGING);

            final Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            final Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_image);

            // A cached bitmap is used first; otherwise the picture is loaded from the stored URL,
            // with an empty string when none is saved.
            if (UserPreferences.getProfileBitmap() != null) {
                profileImage.setImageBitmap(UserPreferences.getProfileBitmap());
            } else {
                String profilePicUrl = UserPreferences.getSharedPreferences().getString("profile_picture", "");
                ImageLoader.loadImage(getBaseContext(), profilePicUrl, profileImage);
            }

            // After 650 ms the root background fades from transparent to semi-transparent black
            // over 100 ms, dimming what lies behind the sheet once the slide-in has played.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    ColorDrawable[] color = {new ColorDrawable(getResources().getColor(R.color.transparent)), new ColorDrawable(getResources().getColor(R.color.black_semi_transparent))};

                    TransitionDrawable trans = new TransitionDrawable(color);


                    descriptionEditText.getRootView().setBackground(trans);

                    trans.startTransition(100);

                }
            }, 650);

            highlightArrow = (ImageView) findViewById(R.id.highlight_arrow);
            topicSelection = (ShareTopicSelection) findViewById(R.id.topic_sub_selection_layout);
            // Both callbacks build a list of suggestion ids and send it with the current caption,
            // sharing the single posted callback declared below.
            topicSelection.setOnTopicSelectedListener(new ShareTopicSelection.TopicSelectionListener() {
                // The toast, the analytics and finish() wait for the post to succeed. A failure
                // shows an error toast and keeps the screen open.
                final Callback posted = new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        // A response that fails the status check counts as a failure: the toast is
                        // shown and the screen stays open.
                        if (!ApiClient.checkStatusPass((JsonElement) o, response)) {
                            FenrozaApp.showToast(getBaseContext(), "Could not post. Please try again.");
                            return;
                        }
                        // The dim is cleared before finishing, as onBackPressed also does, so the
                        // background is transparent while the activity closes.
                        descriptionEditText.getRootView().setBackgroundColor(getResources().getColor(R.color.transparent));
                        FenrozaApp.showToast(getBaseContext(), "Posted successfully on Postwave!");
                        FenrozaApp.setEventProperty("Post Source", "External_Share_v2");
                        FenrozaApp.trackEvent("External_Share_v2");
                        // finish() runs 100 ms after the toast is shown, on the handler created in
                        // onCreate.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ExternalShareActivity.this.finish();
                            }
                        }, 100);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        FenrozaApp.showToast(getBaseContext(), "Could not post. Please try again.");
                    }
                };

                @Override
                public void onTopicSelected(TopicMeetPair selectedPair) {
                    List<String> suggestions = new ArrayList<>();
                    String text = "";
                    // A null editable gives an empty caption rather than a NullPointerException.
                    if (descriptionEditText.getText() != null) {
                        text = descriptionEditText.getText().toString();
                    }
                    // For a group, each direct child that is not itself a group adds its
                    // suggestion id; nested groups are skipped, not walked. For example, children
                    // A, B and subgroup G send [A.id, B.id] with the group's own topic id.
                    if (selectedPair instanceof TopicMeetGroup) {
                        for (TopicMeetPair childTopic : ((TopicMeetGroup) selectedPair).children) {
                            if (!(childTopic instanceof TopicMeetGroup)) {
                                suggestions.add(childTopic.suggestion.id);
                            }
                        }
                    } else {
                        suggestions.add(selectedPair.suggestion.id);
                    }

                    ApiClient.getMainService().createPost(text, selectedPair.topic.id, sharedText, suggestions, "EXTERNAL_SHARE_NEW", posted);
                }

                @Override
                public void onPreferenceSelected(SuggestionToMeet preference) {
                    List<String> suggestions = new ArrayList<>();
                    suggestions.add(preference.id);
                    String text = "";
                    if (descriptionEditText.getText() != null) {
                        text = descriptionEditText.getText().toString();
                    }
                    // The preference id is sent both as the topic id and as the only suggestion
                    // id.
                    ApiClient.getMainService().createPost(text, preference.id, sharedText, suggestions, "EXTERNAL_SHARE_NEW", posted);
                }

            });

            // setStatusBarColor exists only from API 21, so older devices keep the translucent
            // status flag set above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final Window window = getWindow();
                window.setStatusBarColor(getResources().getColor(R.color.transparent));
            }

            // The hint arrow and the text color pulse until the editor is first tapped.
            animateHighlightArrow(true);

            descriptionEditText.setOnClickListener(new View.OnClickListener() {
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        profileImage.setVisibility(View.GONE);

                        animateHighlightArrow(false);

                        FrameLayout.LayoutParams containerParams =
                                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        containerParams.setMargins(0, 0, 0, 0);

                        ViewGroup subcontainer = (ViewGroup) findViewById(R.id.sub_container);
                        FrameLayout.LayoutParams subContainerParams =
                                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        subContainerParams.setMargins(0, 0, 0, 0);

                        subcontainer.setLayoutParams(subContainerParams);
                        container.setLayoutParams(containerParams);

                        descriptionEditText.setPadding(DisplayUtils.dpToPx(getApplicationContext(), 8), DisplayUtils.dpToPx(getApplicationContext(), 12), DisplayUtils.dpToPx(getApplicationContext(), 8), DisplayUtils.dpToPx(getApplicationContext(), 8));
                        descriptionEditText.setTextColor(getResources().getColor(R.color.black));

                    }
                };

                @Override
                public void onClick(View v) {
                    // The first tap fades out the profile picture, hides the arrow, clears the
                    // hint and shows the cursor.
                    profileImage.setAnimation(fadeOutAnimation);
                    highlightArrow.setVisibility(View.GONE);
                    descriptionEditText.setHint("");
                    descriptionEditText.setCursorVisible(true);

                    profileImage.setVisibility(View.GONE);

                    // Cancels both endless animators; without this the text color would keep
                    // pulsing while the user types.
                    animateHighlightArrow(false);

                    // Both the container and the sub container become MATCH_PARENT with zero
                    // margins so the editor takes the whole screen; onKeyPreIme later resets only
                    // the container, to sheetHeight at the bottom.
                    FrameLayout.LayoutParams containerParams =
                            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    containerParams.setMargins(0, 0, 0, 0);

                    ViewGroup subcontainer = (ViewGroup) findViewById(R.id.sub_container);
                    FrameLayout.LayoutParams subContainerParams =
                            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    subContainerParams.setMargins(0, 0, 0, 0);

                    subcontainer.setLayoutParams(subContainerParams);
                    container.setLayoutParams(containerParams);

                    descriptionEditText.setPadding(DisplayUtils.dpToPx(getApplicationContext(), 8), DisplayUtils.dpToPx(getApplicationContext(), 12), DisplayUtils.dpToPx(getApplicationContext(), 8), DisplayUtils.dpToPx(getApplicationContext(), 8));
                    // A cancelled ObjectAnimator leaves the color wherever the pulse stopped, so
                    // black is set again here.
                    descriptionEditText.setTextColor(getResources().getColor(R.color.black));
                }
            });
        }

    }

    @Override
    public void onBackPressed() {
        // The dim is cleared before closing so the exit slide does not run over a darkened
        // background.
        descriptionEditText.getRootView().setBackgroundColor(getResources().getColor(R.color.transparent));
        this.finish();
    }

    /**
     * A public static nested view with the (Context, AttributeSet) constructor, which XML
     * inflation needs; it reads the outer class's static sheetHeight because it has no reference
     * to the activity.
     */
    public static class CustomEditText extends AppCompatEditText {
        View rootView;

        public void setRootView(View rootView) {
            this.rootView = rootView;
        }

        public CustomEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Back while the keyboard is up puts the container back to sheetHeight, pinned to the
         * bottom, and then lets the default handling close the keyboard. Every other key goes to
         * the default handling as well. setRootView must be
         * called before any key arrives.
         */
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                final ViewGroup container = (ViewGroup) rootView.findViewById(R.id.container);
                FrameLayout.LayoutParams containerParamsOut = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, sheetHeight);
                containerParamsOut.gravity = Gravity.BOTTOM;
                container.setLayoutParams(containerParamsOut);

                return super.onKeyPreIme(keyCode, event);
            }
            return super.onKeyPreIme(keyCode, event);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only getIntent() sees the newer intent; sharedText was read in onCreate and is not
        // refreshed here.
        setIntent(intent);
    }

    /**
     * true shows the arrow and starts two endless 300 ms animations that reverse each cycle: the
     * arrow moves from x -5 to x +2 pixels, and the text color moves between two grays. false
     * cancels whichever of them has been created. ArgbEvaluator is needed because ofInt on packed
     * ARGB ints would otherwise interpolate them as plain numbers and produce unrelated colors.
     */
    private void animateHighlightArrow(boolean shouldAnimate) {
        if (shouldAnimate) {
            highlightArrow.setVisibility(View.VISIBLE);
            highlightArrow.setAlpha(1f);
            arrowAnimation = new TranslateAnimation(
                    Animation.ABSOLUTE, -5f,
                    Animation.ABSOLUTE, 2f,
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, 0f);
            arrowAnimation.setDuration(300);
            arrowAnimation.setRepeatCount(Animation.INFINITE);
            arrowAnimation.setRepeatMode(Animation.REVERSE);
            arrowAnimation.setInterpolator(new AccelerateInterpolator());
            // Clears any animation already attached to the arrow before the new one starts.
            highlightArrow.setAnimation(null);
            highlightArrow.startAnimation(arrowAnimation);

            //text color animator
            textColorAnimator = ObjectAnimator.ofInt(descriptionEditText, "textColor",
                    Color.parseColor("#b1b1b1"), Color.parseColor("#666666"));
            textColorAnimator.setEvaluator(new ArgbEvaluator());
            textColorAnimator.setRepeatMode(Animation.REVERSE);
            textColorAnimator.setRepeatCount(Animation.INFINITE);
            textColorAnimator.setDuration(300);
            textColorAnimator.start();
        } else {
            if (arrowAnimation != null) {
                arrowAnimation.cancel();
            }
            if (textColorAnimator != null) {
                textColorAnimator.cancel();
            }
        }
    }

}
