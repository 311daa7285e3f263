/*
 * Tracks the resumed activity and the in-app messages shown on it, kept in separate inline and
 * modal lists. showMessage, reached through DelayedShowTask or PostedShowTask, builds an
 * InlineMessage or a ModalMessageView from an InlineUiConfig, copies its styling, attaches it to
 * the activity's decor view and records it. When the activity pauses, each recorded message is
 * stopped and dropped, the IN_LINE flag on ApxController is cleared and the pending runnable
 * reference is released. onResult prunes messages that report themselves running.
 */
package com.fenroza.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class InAppMessageManager implements Application.ActivityLifecycleCallbacks, ResultCallback {
    /**
     * Set only on resume and never cleared here, so showMessage uses whichever activity resumed
     * last.
     */
    Activity currentActivity = null;
    /**
     * Copy-on-write lists let the loops below remove entries while iterating, since each iterator
     * walks a fixed snapshot.
     */
    CopyOnWriteArrayList<Monitor> inLineMessages = new CopyOnWriteArrayList<>();
    CopyOnWriteArrayList<Monitor> modalMessages = new CopyOnWriteArrayList<>();
    /**
     * Set from outside; onActivityPaused tries to cancel it on the main looper and always sets it
     * back to null.
     */
    public Runnable pendingRunnable;

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        this.currentActivity = activity;
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        // Each message is stopped before it is removed; the snapshot iterator means removals never
        // make the loop skip an element.
        for (Monitor message : this.inLineMessages) {
            message.stop();
            this.inLineMessages.remove(message);
        }
        Iterator<Monitor> it = this.modalMessages.iterator();
        while (it.hasNext()) {
            Monitor message = it.next();
            message.stop();
            this.modalMessages.remove(message);
        }
        // Clears the IN_LINE active flag after teardown, the same flag showMessage clears when a
        // dynamic view id cannot be found.
        ApxController.getInstance().setActive("IN_LINE", false);
        if (this.pendingRunnable != null) {
            // The finally block nulls pendingRunnable even if creating the Handler throws, so a
            // later pause does not try it again.
            try {
                new Handler(Looper.getMainLooper()).removeCallbacks(this.pendingRunnable);
            } catch (Exception e) {
                ApxController.getInstance().logError("HANDLER_CREATION_FAILED", e);
            } finally {
                this.pendingRunnable = null;
            }
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    @Override
    public final void onResult(TouchEvent touchEvent) {
        // Removes from both lists every message whose isRunning returns true; the touch event
        // itself is not read.
        for (Monitor message : this.inLineMessages) {
            if (message.isRunning()) {
                this.inLineMessages.remove(message);
            }
        }
        Iterator<Monitor> it = this.modalMessages.iterator();
        while (it.hasNext()) {
            Monitor message = it.next();
            if (message.isRunning()) {
                this.modalMessages.remove(message);
            }
        }
    }

    // Shows the configured message when it targets the current activity.
    static void showMessage(InAppMessageManager manager, InlineUiConfig config) {
        // Relies on currentActivity having been set by onActivityResumed. config.activity must
        // equal that activity's fully qualified class name, otherwise nothing is shown and no flag
        // changes. A displayType of "inline" builds an InlineMessage; any other value builds a
        // ModalMessageView.
        String borderColor;
        if (manager.currentActivity.getClass().getName().equals(config.activity)) {
            if (config.displayType.equals("inline")) {
                String viewId = config.viewId;
                // With a dynamic view id, the id comes from the viewId parameter of the named app
                // event; if it is absent, an error is logged, IN_LINE is set inactive and nothing
                // is shown or recorded.
                if (config.dynamicViewIdEnabled) {
                    viewId = ApxController.getInstance().getParameter(config.dynamicViewIdEvent, "viewId");
                    if (viewId == null) {
                        Logger.error("InLineMessageHandler", "Failed to find the app_event with name: " + config.dynamicViewIdEvent);
                        ApxController.getInstance().setActive("IN_LINE", false);
                        return;
                    }
                }
                InlineMessage inlineMessage = new InlineMessage(config.campaignId, viewId, config.getLocalizedText(), config.autoDismissDuration, manager.currentActivity);
                inlineMessage.position = config.position;
                inlineMessage.customRadius = config.cornersEnabled;
                inlineMessage.cornerRadius = (float) config.cornerWidth;
                inlineMessage.fillColor = config.bgColor;
                // An empty border color or a bare "#" leaves the message's own stroke color in
                // place.
                borderColor = config.borderColor;
                if (!borderColor.isEmpty()) {
                    if (!borderColor.equals("#")) {
                        inlineMessage.strokeColor = borderColor;
                    }
                }
                inlineMessage.strokeWidth = config.borderWidth;
                inlineMessage.textSize = config.textSize;
                inlineMessage.fontStyle = config.textStyle;
                inlineMessage.textColor = config.textColor;
                inlineMessage.fontFamily = config.fontFamily;
                inlineMessage.animated = config.animationEnabled;
                inlineMessage.animationType = config.animationType;
                int duration = config.animationDuration;
                // A zero or negative duration falls back to 400, so a configured -1 animates over
                // 400.
                if (duration <= 0) {
                    duration = 400;
                }
                inlineMessage.animationDuration = duration;
                inlineMessage.alpha = config.opacity;
                SpacingConfig spacingConfig = config.margin;
                // Margins and padding are copied only when their SpacingConfig parsed; otherwise
                // the enabled flags stay unset and the layout keeps its own values.
                if (spacingConfig.parsed) {
                    InlineMessage.InlineLayout inlineLayout = inlineMessage.view;
                    inlineLayout.owner.marginsEnabled = true;
                    inlineLayout.owner.marginTop = spacingConfig.top;
                    inlineLayout.owner.marginLeft = spacingConfig.left;
                    inlineLayout.owner.marginBottom = spacingConfig.bottom;
                    inlineLayout.owner.marginRight = spacingConfig.right;
                }
                spacingConfig = config.padding;
                if (spacingConfig.parsed) {
                    InlineMessage.InlineLayout inlineLayout = inlineMessage.view;
                    inlineLayout.owner.paddingEnabled = true;
                    inlineLayout.owner.paddingTop = spacingConfig.top;
                    inlineLayout.owner.paddingLeft = spacingConfig.left;
                    inlineLayout.owner.paddingBottom = spacingConfig.bottom;
                    inlineLayout.owner.paddingRight = spacingConfig.right;
                }
                InlineMessage.InlineLayout inlineLayout2 = inlineMessage.view;
                ViewGroup viewGroup = inlineMessage.decorView;
                // The layout is attached only when anchorVisible is set, yet the message is
                // recorded below either way, so the next pause still stops it.
                if (inlineLayout2.anchorVisible) {
                    // The overlay fills the decor view.
                    viewGroup.addView(inlineLayout2, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                }
                manager.inLineMessages.add(inlineMessage);
            } else {
                // The modal path repeats the dynamic view id lookup, with the same logging and
                // flag reset when it fails.
                Activity activity = manager.currentActivity;
                String viewId = config.viewId;
                if (config.dynamicViewIdEnabled) {
                    viewId = ApxController.getInstance().getParameter(config.dynamicViewIdEvent, "viewId");
                    if (viewId == null) {
                        Logger.error("InLineMessageHandler", "Failed to find the app_event with name: " + config.dynamicViewIdEvent);
                        ApxController.getInstance().setActive("IN_LINE", false);
                        return;
                    }
                }
                ModalMessageView modalMessageView = new ModalMessageView(config.campaignId, viewId, config.getLocalizedText(), activity);
                modalMessageView.content.coachMarkType = config.coachMarkType;
                // The position string that the inline path assigns directly is parsed here into
                // the modal content's own form.
                modalMessageView.content.position = ModalMessageView.ModalMessageContent.parsePosition(config.position);
                modalMessageView.content.bgColor = config.bgColor;
                modalMessageView.content.textSize = config.textSize;
                modalMessageView.content.textStyle = config.textStyle;
                modalMessageView.content.textColor = config.textColor;
                modalMessageView.content.fontFamily = config.fontFamily;
                modalMessageView.content.opacity = (float) config.opacity;
                modalMessageView.content.hasTextConfig = config.hasTextConfig;
                modalMessageView.content.dismissOutsideTouch = config.dismissOutsideTouch;
                modalMessageView.autoDismissDuration = config.autoDismissDuration;
                modalMessageView.hasRipple = config.hasRipple;
                modalMessageView.hasArrow = config.hasArrow;
                SpacingConfig spacingConfig = config.margin;
                if (spacingConfig.parsed) {
                    ModalMessageView.ModalMessageContent modalContent = modalMessageView.content;
                    modalContent.marginsEnabled = true;
                    modalContent.marginTop = spacingConfig.top;
                    modalContent.marginLeft = spacingConfig.left;
                    modalContent.marginBottom = spacingConfig.bottom;
                    modalContent.marginRight = spacingConfig.right;
                }
                spacingConfig = config.padding;
                if (spacingConfig.parsed) {
                    ModalMessageView.ModalMessageContent modalContent = modalMessageView.content;
                    modalContent.paddingEnabled = true;
                    modalContent.paddingTop = spacingConfig.top;
                    modalContent.paddingLeft = spacingConfig.left;
                    modalContent.paddingBottom = spacingConfig.bottom;
                    modalContent.paddingRight = spacingConfig.right;
                }
                // Arrow width and color are copied only when an arrow is requested.
                if (config.hasArrow) {
                    modalMessageView.arrowStrokeWidth = config.arrowStrokeWidth;
                    modalMessageView.arrowColor = config.arrowColor;
                }
                ModalMessageView.ModalMessageContent modalContent = modalMessageView.content;
                ViewGroup viewGroup2 = modalMessageView.decorView;
                if (modalContent.visible) {
                    // Auto dismissal is scheduled on the main looper only for a positive duration,
                    // in milliseconds as postDelayed takes them, and only when the content is
                    // visible and about to be attached.
                    if (modalContent.owner.autoDismissDuration > 0) {
                        modalContent.handler = new Handler(Looper.getMainLooper());
                        modalContent.handler.postDelayed(modalContent.dismissRunnable, modalContent.owner.autoDismissDuration);
                    }
                    viewGroup2.addView(modalContent, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                }
                // As with inline messages, the modal view is recorded even when its content was
                // not attached.
                manager.modalMessages.add(modalMessageView);
            }
        }
    }

    public static final class DelayedShowTask implements Runnable {
        final InAppMessageManager manager;
        final InlineUiConfig config;

        public DelayedShowTask(InAppMessageManager inAppMessageManager, InlineUiConfig inlineUiConfig) {
            this.manager = inAppMessageManager;
            this.config = inlineUiConfig;
        }

        @Override
        public final void run() {
            try {
                // Any exception from showMessage, including one thrown while building views, is
                // caught and logged as IN_LINE_SHOWN_FAILED, so it does not escape to the thread
                // running this task.
                InAppMessageManager.showMessage(this.manager, this.config);
            } catch (Exception e) {
                ApxController.getInstance().logError("IN_LINE_SHOWN_FAILED", e);
            }
        }
    }

    /**
     * Same deferred show as DelayedShowTask, with the same catch-and-log of any failure.
     */
    public static final class PostedShowTask implements Runnable {
        final InAppMessageManager manager;
        final InlineUiConfig config;

        public PostedShowTask(InAppMessageManager inAppMessageManager, InlineUiConfig inlineUiConfig) {
            this.manager = inAppMessageManager;
            this.config = inlineUiConfig;
        }

        @Override
        public final void run() {
            try {
                InAppMessageManager.showMessage(this.manager, this.config);
            } catch (Exception e) {
                ApxController.getInstance().logError("IN_LINE_SHOWN_FAILED", e);
            }
        }
    }
}
