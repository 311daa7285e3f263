/*
 * Scores the visible UI by tagging views of known kinds with the hash of a description built from
 * their class, content and size, then summing the tags. collectVisibleViews walks a tree
 * breadth-first and rewrites the tags on every walk. tagScore sums one tree, and totalTagScore
 * sums every root view with window focus that WindowManagerGlobal lists. The sum is taken as a
 * long and truncated to int, so it depends on text, progress, scroll offsets, child counts and
 * sizes.
 */
package com.fenroza.app;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for scanning the view tree.
 */
public final class ViewTreeScanner {

    private static final int tagKey = "IxteLinID".hashCode();

    public static int totalTagScore() {
        long sum = 0;

        List<View> rootViews = new ArrayList();
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        if (wm != null) {
            String[] viewRootNames = wm.getViewRootNames();
            for (String tree : viewRootNames) {
                View view = wm.getRootView(tree);
                if (view != null && view.hasWindowFocus()) {
                    rootViews.add(view);
                }
            }
            for (View view : rootViews) {
                List<View> views = collectVisibleViews(view);
                int size = views.size();
                for (int i = 0; i < size; i++) {
                    View child = views.get(i);
                    // Only views from this walk are summed, and each tagged kind received a fresh
                    // tag during the walk.
                    Object tagValue = child != null ? child.getTag(tagKey) : null;
                    if (tagValue != null) {
                        sum += (long) ((Integer) tagValue);
                    }
                }
            }
        }
        // The cast keeps the low 32 bits of the long sum.
        return (int) sum;
    }

    public static int tagScore(View view) {
        int i = 0;
        long sum = 0;
        if (view == null) {
            return 0;
        }
        List<View> views = collectVisibleViews(view);
        int size = views.size();
        while (i < size) {
            View child = views.get(i);
            Object tagValue = child != null ? child.getTag(tagKey) : null;
            if (tagValue != null) {
                sum += (long) ((Integer) tagValue);
            }
            i++;
        }
        return (int) sum;
    }

    private static List<View> collectVisibleViews(View view) {
        List<View> result = new ArrayList();
        // Used as a FIFO queue: removing index 0 gives breadth-first order, starting with the root
        // itself.
        List queue = new ArrayList();
        queue.add(view);
        while (!queue.isEmpty()) {
            View popped = (View) queue.remove(0);
            // A hidden or gone view is dropped with its whole subtree, because only visible
            // parents queue their children.
            if (popped.getVisibility() == View.VISIBLE) {
                // Views of other kinds are collected but not tagged
                String content = null;
                // Order matters: EditText and Button extend TextView, and ScrollView and
                // AdapterView extend ViewGroup, so the specific checks come first.
                if (popped instanceof EditText) {
                    content = ", Text: " + ((EditText) popped).getText();
                } else if (popped instanceof Button) {
                    content = ", Text: " + ((Button) popped).getText();
                } else if (popped instanceof SeekBar) {
                    content = ", Progress: " + ((SeekBar) popped).getProgress();
                } else if (popped instanceof ScrollView) {
                    content = ": [" + popped.getScrollX() + ", " + popped.getScrollY() + "]";
                } else if (popped instanceof AdapterView) {
                    content = ", ChildCount: " + ((AdapterView) popped).getChildCount();
                } else if (popped instanceof TextView) {
                    CharSequence txt = ((TextView) popped).getText();
                    content = txt.toString();
                    // TextView text is used bare and capped at 100 characters, so a 150-character
                    // label contributes only its first 100.
                    if (content.length() > 100) {
                        content = content.substring(0, 100);
                    }
                } else if (popped instanceof ViewGroup) {
                    content = ", ChildCount: " + ((ViewGroup) popped).getChildCount();
                }
                if (content != null) {
                    String desc = popped.getClass().getName() + content;
                    // Appending the size, as in 200x48, makes a resize change the hash.
                    desc = desc + ", " + popped.getWidth() + "x" + popped.getHeight() + ".";
                    popped.setTag(tagKey, desc.hashCode());
                }
                result.add(popped);
                // AdapterView children are not walked; their count already appears in the
                // description.
                if ((popped instanceof ViewGroup) && !(popped instanceof AdapterView)) {
                    ViewGroup g = (ViewGroup) popped;
                    int count = g.getChildCount();
                    for (int i = 0; i < count; i++) {
                        queue.add(g.getChildAt(i));
                    }
                }
            }
        }
        return result;
    }
}
