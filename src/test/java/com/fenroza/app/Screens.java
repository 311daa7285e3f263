package com.fenroza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Moving between screens as the app does, finding what a screen shows, and whether it draws its
 * content, for tests.
 */
public final class Screens {

    private Screens() {
    }

    /** The manifest's launcher activity, started as Android starts it. */
    public static Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        return open(main.setClassName(RuntimeEnvironment.getApplication(), name));
    }

    /** Starts the activity that the intent names, as Android starts it. */
    public static Activity open(Intent intent) {
        try {
            Class<?> screen = Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the activity (or the app, for what it starts) has started the screen, and starts it. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        return screen.cast(open(started(from, screen)));
    }

    /**
     * Waits, up to 5 s, until the activity (or the app, for what it starts: Robolectric keeps one
     * list of the activities started) has started the screen, passing over what it started
     * before; its intent.
     */
    public static Intent started(Activity from, Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        Waits.until(5000, true, () -> {
            for (Intent started; (started = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null && started.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = started;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Waits, up to 5 s, until the view is shown with a size of its own, and fails otherwise: a
     * screen whose main content takes no room, or is pushed out by a view that takes it all, fails.
     */
    public static void assertDrawn(View view) {
        try {
            Waits.until(5000, true, () -> view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        } catch (AssertionError e) {
            throw new AssertionError(view + " draws nothing: " + view.getWidth() + "x" + view.getHeight());
        }
    }

    /** Taps the view as a user does: fails when it is not shown with a size of its own to tap. */
    public static void tap(View view) {
        assertDrawn(view);
        view.performClick();
    }

    /**
     * Waits until the list shows its row at the adapter position with a size of its own, and fails
     * otherwise. The list is scrolled to the row and laid out again on each turn: a device lays out
     * again what asks for it during a layout (a page loaded from the list's scroll callback); the
     * test's window doesn't.
     */
    public static void assertRowDrawn(RecyclerView list, int position) {
        Waits.until(5000, true, () -> {
            list.scrollToPosition(position);
            list.requestLayout();
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
            return row != null && row.itemView.isShown() && row.itemView.getWidth() > 0 && row.itemView.getHeight() > 0;
        });
    }

    /** The first view under root of the given type, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first text view under root that shows text, or null. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view laid out 480 pixels wide and up to 8000 tall, as a list shows all of its rows. */
    public static <T extends View> T laidOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 8000);
        return view;
    }
}
