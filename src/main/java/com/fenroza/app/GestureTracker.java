/*
 * Turns gestures reported by GestureDetector into labels on the TouchEvent held in touchRecord,
 * and sends that record to ApxController.trackTouchEvent for directional flings and for scrolls.
 * setTouchRecord must supply a fresh record at each touch down before onDown runs, because every
 * callback writes into whichever record is held at that moment. onDown hit-tests the app window at
 * the raw touch point through findTouchedView to fill the record's view name, id and text. With no
 * record set, nothing is written or tracked.
 */
package com.fenroza.app;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

public final class GestureTracker extends GestureDetector.SimpleOnGestureListener {
    /**
     * Replaced on every down by TouchWindowCallback. Callbacks that fire after the up, such as a
     * confirmed single tap, still write into it.
     */
    private TouchEvent touchRecord = null;
    private ApxController context = null;

    public GestureTracker(ApxController dataloggerSession) {
        this.context = dataloggerSession;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Horizontal checks come first, so a diagonal fling that passes both tests is labelled
        // Left or Right. Each direction needs more than 120 px of travel and more than 200 px/s on
        // that axis: e1.x 500, e2.x 300 and velocityX -800 give Left. Any exception is swallowed,
        // so the superclass result is still returned.
        try {
            if (e1.getX() - e2.getX() > 120.0f && Math.abs(velocityX) > 200.0f) {
                recordGesture("Fling", "Left");
            } else if (e2.getX() - e1.getX() > 120.0f && Math.abs(velocityX) > 200.0f) {
                recordGesture("Fling", "Right");
            } else if (e1.getY() - e2.getY() > 120.0f && Math.abs(velocityY) > 200.0f) {
                recordGesture("Fling", "Up");
            } else if (e2.getY() - e1.getY() > 120.0f && Math.abs(velocityY) > 200.0f) {
                recordGesture("Fling", "Down");
            } else {
                // Too short or too slow: the fling is labelled without a direction and is not sent
                // for tracking.
                recordGesture("Fling");
            }
        } catch (Exception ignored) {
        }

        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Tracks the record on every scroll callback, not once per gesture.
        recordGesture("Scroll", null);
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        recordGesture("Single Tap");
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        recordGesture("Double Tap");
        return super.onDoubleTap(e);
    }

    @Override
    public final void onLongPress(MotionEvent e) {
        recordGesture("Long Press");
        super.onLongPress(e);
    }

    /**
     * Returns the deepest visible descendant whose on-screen rectangle contains (lastX, lastY), or
     * view itself when no child contains the point or view is not a ViewGroup. Children are
     * scanned from the last index down, so where siblings overlap the one drawn on top wins. The
     * coordinates must be raw screen values to match getLocationOnScreen.
     */
    private View findTouchedView(View view, int lastX, int lastY, MotionEvent event) {
        View hitView = null;
        if (!(view instanceof ViewGroup)) {
            return view;
        }
        ViewGroup viewGroup = (ViewGroup) view;

        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            View currChild = viewGroup.getChildAt(i);

            int[] location = new int[2];
            currChild.getLocationOnScreen(location);
            int left = location[0];
            int top = location[1];
            int right = left + currChild.getWidth();
            int bot = top + currChild.getHeight();

            Rect mRect = new Rect(left, top, right, bot);
            if (mRect.contains(lastX, lastY) && currChild.getVisibility() == View.VISIBLE) {
                hitView = findTouchedView(currChild, lastX, lastY, event);
                // Recursion runs first, so the deepest hit child gets the first chance to fill
                // eventView, and parents on the way back up only fill fields that are still null.
                // A child claims the record only if it handles the copied event.
                if (touchRecord != null && touchRecord.eventView == null) {
                    if (currChild.dispatchTouchEvent(event)) {
                        touchRecord.eventView = currChild.getClass().getSimpleName();
                        touchRecord.eventViewId = currChild.getId();
                    }
                    if (touchRecord.eventViewText == null) {
                        touchRecord.eventViewText = getViewText(currChild);
                    }
                }
                return hitView != null ? hitView : view;
            }
        }
        return view;
    }

    /**
     * A view that is not a TextView makes the cast throw, so it yields null. Text over 100
     * characters is cut: 150 characters become the first 100 plus "...", 103 in all.
     */
    private static String getViewText(View view) {
        try {
            String viewText = ((TextView) view).getText().toString();
            if (viewText.length() <= 100) {
                return viewText;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(viewText.substring(0, 100));
            sb.append("...");
            return sb.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public final boolean onDown(MotionEvent motionEvent) {
        Window appWindow = this.context.windowHolder != null ? this.context.windowHolder.window : null;
        if (appWindow != null) {
            View decorView = appWindow.peekDecorView();
            View appRoot = decorView == null ? appWindow.getCurrentFocus() : decorView.getRootView();
            if (appRoot != null) {
                int touchX = (int) motionEvent.getRawX();
                int touchY = (int) motionEvent.getRawY();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Touch Point: (");
                stringBuilder.append(touchX);
                stringBuilder.append(", ");
                stringBuilder.append(touchY);
                stringBuilder.append(")");
                // The copy is set to action 3, MotionEvent.ACTION_CANCEL, so probed children
                // receive a cancel rather than a second real down. The copy is recycled once the
                // walk is done.
                MotionEvent obtain = MotionEvent.obtain(motionEvent);
                obtain.setAction(3);
                final View hitTest = findTouchedView(appRoot, touchX, touchY, obtain);
                obtain.recycle();
                if (touchRecord != null) {
                    // If no child claimed the record during the walk, the class and id of the
                    // returned hit view are used.
                    if (touchRecord.eventView == null) {
                        touchRecord.eventView = hitTest.getClass().getSimpleName();
                        touchRecord.eventViewId = hitTest.getId();
                    }
                    stringBuilder = new StringBuilder();
                    stringBuilder.append("ViewHit: ");
                    stringBuilder.append(touchRecord.eventView);
                    stringBuilder.append(", Text: ");
                    stringBuilder.append(touchRecord.eventViewText);
                }
            }
        }
        return super.onDown(motionEvent);
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent e) {
        return super.onDoubleTapEvent(e);
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        recordGesture("Tap");
        return super.onSingleTapUp(e);
    }

    private void recordGesture(String gestureType, String direction) {
        if (touchRecord != null) {
            touchRecord.setType(gestureType, direction);
            context.trackTouchEvent(touchRecord);
        }
    }

    private void recordGesture(String gestureType) {
        if (touchRecord != null) {
            touchRecord.setType(gestureType, null);
        }
    }

    final synchronized void setTouchRecord(TouchEvent gestureRecognizer) {
        touchRecord = gestureRecognizer;
    }
}
