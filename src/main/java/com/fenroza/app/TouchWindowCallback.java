/*
 * Wraps a window's original Window.Callback, builds TouchEvent records from key and touch input,
 * and forwards every call to the wrapped callback, returning its result unchanged. A touch down
 * starts a record, hands it to the shared GestureTracker and notifies tick listeners; moves store
 * the first and latest positions; an up feeds the GestureDetector before the end point is stamped
 * and the record goes to ApxController.trackTouchEvent. Key events are paired by a toggle: one
 * call opens a record and the next closes it as a key_tap. Every timestamp is the shared
 * TickScheduler tick count.
 */
package com.fenroza.app;

import android.annotation.TargetApi;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.Arrays;
import java.util.List;

public final class TouchWindowCallback implements Window.Callback {
    /**
     * Indexed by key code, so codes 0 to 6 map to names; for example KEYCODE_BACK (4) maps to
     * "back". Any other code is recorded as keyButton.
     */
    private static List<String> keyNames = Arrays.asList(new String[]{"unknown", "soft_left", "soft_right", "home", "back", "call", "end_call"});
    private Window.Callback delegate;
    private GestureDetector gestureDetector;
    private GestureTracker gestureTracker;
    /**
     * Toggled on each dispatched key event rather than by action: the first call of a pair starts
     * a record and the second ends it.
     */
    private boolean keyDown = false;
    /**
     * The record under construction. It is null between touches and between key pairs.
     */
    private TouchEvent currentRecord;
    private ApxController controller;

    public TouchWindowCallback(Window.Callback realCallback, GestureDetector gestureDetector) {
        this.delegate = realCallback;
        this.gestureDetector = gestureDetector;
        this.controller = ApxController.getInstance();
        // Read only once here, so the controller's gestureTracker must be set before this wrapper
        // is built.
        this.gestureTracker = this.controller.gestureTracker;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (!this.keyDown) {
            this.keyDown ^= true;
            this.currentRecord = new TouchEvent();
            if (event.getKeyCode() < 0 || event.getKeyCode() >= keyNames.size()) {
                this.currentRecord.eventView = "keyButton";
            } else {
                // Back listeners get the current tick and key code.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    int keyCode = event.getKeyCode();
                    long tick = this.controller.tickScheduler.getTickCount();
                    for (Observation listener : this.controller.observationRegistry.pendingListeners) {
                        listener.onMetricEvent(tick, keyCode);
                    }
                }
                this.currentRecord.eventView = keyNames.get(event.getKeyCode());
            }
            this.currentRecord.setStartPoint(0.0f, 0.0f, this.controller.tickScheduler.getTickCount());
        } else if (this.currentRecord != null) {
            this.currentRecord.eventType = "key_tap";
            this.currentRecord.setEndPoint(0.0f, 0.0f, this.controller.tickScheduler.getTickCount());
            this.controller.trackTouchEvent(this.currentRecord);
            this.currentRecord = null;
            this.keyDown = false;
        }
        // The wrapped callback always receives the key, and its result is what the window sees.
        return this.delegate.dispatchKeyEvent(event);
    }

    @Override
    @TargetApi(11)
    public final boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return this.delegate.dispatchKeyShortcutEvent(event);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Every branch passes the event to the gesture detector; the branches differ only in when
        // the record is handled relative to that call.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The record is created before the detector sees the down, so
                // GestureTracker.onDown writes view details into the new record. A second pointer
                // going down starts a fresh record in place of the first.
                beginTouch(event);
                this.gestureDetector.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Any pointer going up ends the record. With two fingers, the first lift closes it
                // and the later lift finds null.
                this.gestureDetector.onTouchEvent(event);
                endTouch(this.currentRecord, event);
                this.currentRecord = null;
                break;

            case MotionEvent.ACTION_MOVE:
                this.gestureDetector.onTouchEvent(event);
                if (this.currentRecord != null) {
                    TouchEvent record = this.currentRecord;
                    TouchEvent.TouchPoint point = record.new TouchPoint(event.getRawX(), event.getRawY(), this.controller.tickScheduler.getTickCount());
                    // The first move point is kept, later ones replace the last one
                    if (record.moved.start == null) {
                        record.moved.start = point;
                        break;
                    }
                    // For example, moves at points A, B and C leave start at A and end at C.
                    record.moved.end = point;
                }
                break;

            // Other actions, such as cancel, change no record, so a cancelled touch stays open
            // until the next down replaces it.
            default:
                this.gestureDetector.onTouchEvent(event);
                break;
        }
        return this.delegate.dispatchTouchEvent(event);
    }

    /**
     * Notifies every registered listener with the tick before the new record exists. It then
     * shares the record with GestureTracker, so gesture callbacks and this class write into one
     * object.
     */
    private void beginTouch(MotionEvent event) {
        Long tick = ApxController.getInstance().tickScheduler.getTickCount();
        for (Observation listener : this.controller.observationRegistry.listeners) {
            listener.onTick(tick);
        }
        this.currentRecord = new TouchEvent();
        this.gestureTracker.setTouchRecord(this.currentRecord);
        this.currentRecord.setStartPoint(event.getRawX(), event.getRawY(), this.controller.tickScheduler.getTickCount());
    }

    /**
     * Null when an up arrives with no open record, for example after another pointer's up has
     * already closed it.
     */
    private void endTouch(TouchEvent record, MotionEvent motionEvent) {
        if (record == null) {
            return;
        }
        record.setEndPoint(motionEvent.getRawX(), motionEvent.getRawY(), this.controller.tickScheduler.getTickCount());
        this.controller.trackTouchEvent(record);
    }

    /**
     * This callback and the ones after it pass straight through to the wrapped callback.
     */
    @Override
    public final boolean dispatchTrackballEvent(MotionEvent event) {
        return this.delegate.dispatchTrackballEvent(event);
    }

    @Override
    @TargetApi(12)
    public final boolean dispatchGenericMotionEvent(MotionEvent event) {
        return this.delegate.dispatchGenericMotionEvent(event);
    }

    @Override
    public final boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return this.delegate.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public final View onCreatePanelView(int featureId) {
        return this.delegate.onCreatePanelView(featureId);
    }

    @Override
    public final boolean onCreatePanelMenu(int featureId, Menu menu) {
        return this.delegate.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public final boolean onPreparePanel(int featureId, View view, Menu menu) {
        return this.delegate.onPreparePanel(featureId, view, menu);
    }

    @Override
    public final boolean onMenuOpened(int featureId, Menu menu) {
        return this.delegate.onMenuOpened(featureId, menu);
    }

    @Override
    public final boolean onMenuItemSelected(int featureId, MenuItem item) {
        return this.delegate.onMenuItemSelected(featureId, item);
    }

    @Override
    public final void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams) {
        this.delegate.onWindowAttributesChanged(layoutParams);
    }

    @Override
    public final void onContentChanged() {
        this.delegate.onContentChanged();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        this.delegate.onWindowFocusChanged(hasFocus);
    }

    @Override
    public final void onAttachedToWindow() {
        this.delegate.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        this.delegate.onDetachedFromWindow();
    }

    @Override
    public final void onPanelClosed(int featureId, Menu menu) {
        this.delegate.onPanelClosed(featureId, menu);
    }

    @Override
    public final boolean onSearchRequested() {
        return this.delegate.onSearchRequested();
    }

    @Override
    @TargetApi(23)
    public final boolean onSearchRequested(SearchEvent searchEvent) {
        return this.delegate.onSearchRequested(searchEvent);
    }

    @Override
    @TargetApi(11)
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return this.delegate.onWindowStartingActionMode(callback);
    }

    @Override
    @TargetApi(23)
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return this.delegate.onWindowStartingActionMode(callback, type);
    }

    @Override
    @TargetApi(11)
    public final void onActionModeStarted(ActionMode mode) {
        this.delegate.onActionModeStarted(mode);
    }

    @Override
    @TargetApi(11)
    public final void onActionModeFinished(ActionMode mode) {
        this.delegate.onActionModeFinished(mode);
    }
}
