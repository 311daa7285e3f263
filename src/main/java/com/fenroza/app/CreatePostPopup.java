/*
 * Shows a full-width popup at the bottom of the screen where the user picks one of three post
 * types, and reports the choice to a subclass through onPostTypeSelected. Each type button carries
 * its post type as a view tag. One shared click listener either shows an upgrade dialog, when the
 * recommend button hits the free daily limit, or forwards the tag and logs an analytics event.
 * After the popup appears, a posted runnable grows a circular reveal from the close button and
 * swaps its icon; tapping the close button plays a 300 ms icon animation, reverses a finished
 * reveal and dismisses the popup. Topics load on a background task, and the adapter built from
 * them forwards a picked topic with the last chosen tag. setEditPostId must run before show,
 * because show reads postType when it sizes and styles the window.
 */
package com.fenroza.app;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.crashlytics.android.Crashlytics;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.datamodel.Topic;
import com.rove.travel.app.R;

import java.util.HashMap;
import java.util.List;

/**
 * Subclasses supply the two callbacks. One instance keeps the window, views and animators from its
 * latest show call in fields, so every listener created inside show sees the same state.
 */
public abstract class CreatePostPopup {

    /**
     * Created anew by each show call and dismissed from the close button's animation listeners.
     */
    protected PopupWindow popupWindow;
    Context context;
    /**
     * Screen density read in show, used to turn the fixed 333 dp edit and share height into
     * pixels.
     */
    private float density;

    private View askQuestionButton;
    private View companyButton;
    private View recommendButton;

    /**
     * The reverse reveal started by a close tap, or null when there was no finished reveal to
     * reverse.
     */
    RevealAnimation currentAnimator;

    View popupView;
    /**
     * Set by the runnable posted in show, only when the activity is not finishing; the close
     * listener reads it to decide whether to play the reveal backwards.
     */
    RevealAnimation revealAnimator;
    public KnowMorePopup infoDialog;
    /**
     * One of "CREATE_POST", "EDIT_POST" or "SHARE_POST" as compared in show; it picks the window
     * height, the background, whether the close icon swaps on a tap, and whether closing opens
     * another screen.
     */
    public String postType = "CREATE_POST";
    String editPostId;

    /**
     * Tag of the last tapped post type button; it stays null until a button is tapped, so a topic
     * picked before then is reported with a null type.
     */
    String selectedTag = null;

    /**
     * Called with a null topic from the type buttons and with the picked topic from the topic
     * adapter.
     */
    public abstract void onPostTypeSelected(String postType, Topic topics);
    /**
     * Runs from the window's dismiss listener, so it fires both for the close button and for a
     * touch outside the popup.
     */
    public abstract void onPopupDismissed();

    /**
     * Switches the popup into edit mode; show reads postType only when it builds the window, so
     * calling this afterwards does not change an open popup's height.
     */
    public final void setEditPostId(String id) {
        postType = "EDIT_POST";
        editPostId = id;
    }

    /**
     * Builds and shows a new popup in the window of the given view, replacing the fields set by
     * any earlier call.
     */
    public final void show(final View view, Context ctx) {

        this.context = ctx;
        density = context.getResources().getDisplayMetrics().density;
        popupView = ((LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.popup_create_post, null, false);

        askQuestionButton = popupView.findViewById(R.id.p_create_post_ask_question);
        // The click listener sends tag.toString() as the post type string, so these three tags are
        // what subclasses receive.
        askQuestionButton.setTag(PostType.question);

        recommendButton = popupView.findViewById(R.id.p_create_post_recommend);
        recommendButton.setTag(PostType.recommend);

        companyButton = popupView.findViewById(R.id.p_create_post_company);
        companyButton.setTag(PostType.lookingToMeet);

        final Animation slide_out_left = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
        slide_out_left.setInterpolator(new AccelerateInterpolator());
        slide_out_left.setDuration(250);
        slide_out_left.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        final Animation slide_in_right = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
        slide_in_right.setInterpolator(new AccelerateInterpolator());
        slide_in_right.setDuration(250);
        slide_in_right.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        final View.OnClickListener postTypeButtonlistener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                boolean handled = false;
                // Only the recommend button is gated by the daily limit; the other two go straight
                // to selection.
                if (v.getId() == R.id.p_create_post_recommend){
                    // Free users are limited to 5 posts a day
                    if (!UserPreferences.isPaidUser() && UserPreferences.getNumPostsToday() >= 5) {
                        // Marks the tap as consumed so no type is selected: a free user with 5
                        // posts today sees the dialog, while at 4 posts the tap falls through to
                        // selection.
                        handled = true;
                        FenrozaApp.trackEvent("KNOW MORE POPUP", "CREATE POST POPUP");
                        infoDialog = new KnowMorePopup(v.getContext(), "Create_Post_Popup");
                        infoDialog.setTitle("You've created 5 posts for today");
                        infoDialog.setMessage("To create unlimited posts, upgrade to Rove+");
                        // The dialog opens below the tapped button and is kept in the public
                        // infoDialog field.
                        infoDialog.showBelowAnchor(v, context);
                    }
                }
                if( !handled ) {
                    // Each button got a non-null tag earlier in show, so toString here yields its
                    // post type.
                    selectedTag = v.getTag().toString();
                    onPostTypeSelected(selectedTag, null);
                    final HashMap<String, String> attributes = new HashMap<String, String>();
                    attributes.put("action", selectedTag);
                    attributes.put("num_session", UserPreferences.getSessionCount().toString());
                    FenrozaApp.trackEvent("Create_Post_Plus_Icon", attributes);
                }

            }

        };

        askQuestionButton.setOnClickListener(postTypeButtonlistener);
        recommendButton.setOnClickListener(postTypeButtonlistener);
        companyButton.setOnClickListener(postTypeButtonlistener);

        // Loads topics off the main thread; the result arrives in onPostExecute on the main
        // thread.
        new TopicLoadTask().execute();
        final int screenWidth = Math.round(context.getResources().getDisplayMetrics().widthPixels);
        // Content height is measured from the inflated layout; edit and share posts use a fixed
        // 333 dp instead, for example 666 px at density 2.0.
        int popupHeight = ViewUtils.measureHeight(popupView);

        if( "EDIT_POST".equals(postType) || "SHARE_POST".equals(postType) ) {
            popupHeight = (int)(333 * density);
        }

        popupWindow = new PopupWindow(popupView, screenWidth, popupHeight, true);
        popupWindow.setContentView(popupView);
        if(postType == "SHARE_POST") {
            popupWindow.setBackgroundDrawable(null);
        } else {
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Offsetting by the navigation bar height keeps the popup's bottom edge above that bar.
        int bottomMargin = ViewUtils.getNavigationBarHeight(ctx);
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, bottomMargin);
        // Resets the close icon and grey background after every dismissal, whichever path closed
        // the popup.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                onPopupDismissed();
                ImageView closePopUp = (ImageView) popupView.findViewById(R.id.create_post_close_popup);
                closePopUp.setImageResource(R.drawable.close_icon);
                closePopUp.setBackgroundResource(R.drawable.custom_button_round_corner_grey_ddd);
            }
        });

        final ImageView closeButton = (ImageView) popupView.findViewById(R.id.create_post_close_popup);
        // The close button's selected state drives the icon swap, the rotation direction and, in
        // the opening run, whether the popup dismisses; it starts unselected on every show.
        closeButton.setSelected(false);

        // Same view as closeButton; its screen rect and size give the reveal's center.
        final View closeButtonView = popupView.findViewById(R.id.create_post_close_popup);
        final View container = popupView.findViewById(R.id.container);

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clockView) {

                // The toggle runs before the animator starts, so closePopUp, the same view,
                // already reports the new state to both listeners; on the first tap it becomes
                // selected, turns clockwise and, for create posts, shows the pink create icon
                // halfway through.
                closeButton.setSelected(!closeButton.isSelected());
                final ImageView closePopUp = (ImageView) popupView.findViewById(R.id.create_post_close_popup);
                Animation rotateClockwise = AnimationUtils.loadAnimation(context, R.anim.rotate_clockwise);
                Animation anticlockWiseRotation = AnimationUtils.loadAnimation(context, R.anim.rotate_anticlockwise);

                final ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float val = (Float) animation.getAnimatedValue();
                        val = 1 - val;
                        // For CREATE_POST only, the icon swaps once the reversed progress reaches
                        // 0.5, the run's second half.
                        if( "CREATE_POST".equals(postType) && val <= 0.5f){
                            if( closePopUp.isSelected() ) {
                                closePopUp.setImageResource(R.drawable.create_post_static_icon_new);
                                closePopUp.setBackgroundResource(R.drawable.custom_button_round_corner_pink);
                            } else {
                                closePopUp.setImageResource(R.drawable.close_icon);
                                closePopUp.setBackgroundResource(R.drawable.custom_button_round_corner_grey_ddd);
                            }
                        }
                    }
                };

                final Animator.AnimatorListener animListener = new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        // Selected buttons rotate clockwise and unselected ones anticlockwise;
                        // these view animations run alongside the 300 ms value animator.
                        if( closePopUp.isSelected() ) {
                            closePopUp.startAnimation(rotateClockwise);
                        } else {
                            closePopUp.startAnimation(anticlockWiseRotation);
                        }

                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // On the click path the popup always closes when the 300 ms run ends; a
                        // share post then also starts the screen built by
                        // NavigationIntents.createIntent.
                        popupWindow.dismiss();
                        if("SHARE_POST".equals(postType)) {
                            context.startActivity(NavigationIntents.createIntent(context));
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {
                    }
                };

                // A 0 to 1 run over 300 ms whose progress times the icon swap and whose end closes
                // the popup.
                ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
                va.addUpdateListener(listener);
                va.addListener(animListener);
                va.setDuration(300);
                va.start();

                // Play the reveal in reverse unless it is still running
                RevealTarget target;
                // The reveal is reversed only if one was started, it has finished, and
                // target.get() still returns a target; otherwise currentAnimator becomes null and
                // the popup closes without a reverse reveal.
                if (revealAnimator != null && !revealAnimator.isRunning() && (target = revealAnimator.target.get()) != null) {
                    currentAnimator = target.startReverse();
                } else {
                    currentAnimator = null;
                }

                if(currentAnimator != null) {
                    currentAnimator.addListener(new RevealAnimation.Listener() {
                    });
                    currentAnimator.start();
                }
            }
        });

        // Runs on a later pass of the main thread, after the popup is shown, so the close button's
        // position and width can be read for the reveal center.
        closeButton.post(new Runnable() {

            @Override
            public void run() {

                // Logged once per show, with "Close" as the action.
                final HashMap<String, String> attributes = new HashMap<String, String>();
                attributes.put("action", "Close");
                attributes.put("num_session", UserPreferences.getSessionCount().toString());
                FenrozaApp.trackEvent("Create_Post_Plus_Icon", attributes);

                try {
                    final ImageView closePopUp = (ImageView) popupView.findViewById(R.id.create_post_close_popup);
                    Animation rotateClockwise = AnimationUtils.loadAnimation(context, R.anim.rotate_clockwise);
                    Animation anticlockWiseRotation = AnimationUtils.loadAnimation(context, R.anim.rotate_anticlockwise);

                    final ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float val = (Float) animation.getAnimatedValue();
                            val = 1 - val;
                            // Unlike the click path there is no post type check, so the icon swaps
                            // halfway through for every post type; right after show the button is
                            // unselected and gets the close icon on grey.
                            if( val <= 0.5f ) {
                                if( closePopUp.isSelected() ) {
                                    closePopUp.setImageResource(R.drawable.create_post_static_icon_new);
                                    closePopUp.setBackgroundResource(R.drawable.custom_button_round_corner_pink);
                                } else {
                                    closePopUp.setImageResource(R.drawable.close_icon);
                                    closePopUp.setBackgroundResource(R.drawable.custom_button_round_corner_grey_ddd);
                                }
                            }
                        }
                    };

                    final Animator.AnimatorListener animListener = new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation)
                        {
                            if( closePopUp.isSelected() ) {
                                closePopUp.startAnimation(rotateClockwise);
                            } else {
                                closePopUp.startAnimation(anticlockWiseRotation);
                            }

                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            // Dismisses only when the button is selected. Show resets it to
                            // unselected, so this run normally leaves the popup open, but a close
                            // tap before the run ends selects it and this end also closes the
                            // popup.
                            if( closePopUp.isSelected() ) {
                                if("SHARE_POST".equals(postType)) {
                                    context.startActivity(NavigationIntents.createIntent(context));
                                }
                                popupWindow.dismiss();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation)
                        {
                        }
                    };

                    ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
                    va.addUpdateListener(listener);
                    va.addListener(animListener);
                    va.setDuration(300);
                    va.start();

                    // Width and height of the popup content, combined below into the reveal's
                    // final radius.
                    int width = Math.round(context.getResources().getDisplayMetrics().widthPixels);
                    int height = ViewUtils.measureHeight(popupView);

                    Rect locationRect = ViewUtils.getViewRect(closeButtonView);

                    int centerX = locationRect.left + closeButtonView.getWidth() / 2;
                    int centerY = locationRect.top + closeButtonView.getHeight() / 2;

                    // Uses the diagonal so the circle covers the popup from any center; for 1080
                    // by 600 px, sqrt(1166400 + 360000) is about 1235.5, truncated to 1235.
                    int closeRadius = (int) Math.sqrt((height * height) + (width * width));

                    // When the activity is finishing no reveal starts, and revealAnimator keeps
                    // its previous value.
                    if (context != null && !((Activity)context).isFinishing()) {
                        // Grows from radius 0 at the close button's center to the diagonal over
                        // 200 ms, slowing towards the end.
                        revealAnimator = CircularReveal.createCircularReveal(container, centerX, centerY, 0, closeRadius);
                        revealAnimator.setInterpolator(new DecelerateInterpolator());
                        revealAnimator.setDuration(200);
                        revealAnimator.start();
                    }

                }catch (Exception e) {
                    // Any failure in this block, including a failed cast of context to Activity,
                    // is logged and the popup stays open without the reveal.
                    Crashlytics.logException(e);
                }
            }
        });

    }

    /**
     * Fetches topics on a worker thread in doInBackground and builds the picker adapter on the
     * main thread in onPostExecute.
     */
    final class TopicLoadTask extends AsyncTask<Void, Void, List<Topic>> {
        @Override
        protected void onPostExecute(final List<Topic> topics) {
            super.onPostExecute(topics);

            // A null result builds no adapter.
            if (topics != null) {
                TopicPickerAdapter tpa = new TopicPickerAdapter(context, topics) {
                    @Override
                    public void onTopicClicked(Topic topic) {
                        // Reports the topic together with the last tapped type; for example,
                        // tapping the ask-question button and then a topic reports the question
                        // tag and that topic.
                        CreatePostPopup.this.onPostTypeSelected(selectedTag, topic);
                    }
                };
            }
        }

        @Override
        protected List<Topic> doInBackground(Void... voids) {
            // Uses the context field, which show assigns before starting this task.
            return TopicRepository.getInstance(context).getAllTopics();
        }
    }
}
