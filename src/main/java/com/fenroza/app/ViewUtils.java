package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenroza.app.common.activity.YouTubePlayerActivity;
import com.rove.travel.app.R;

/**
 * View helpers the screens share: sizes, list loading footers, link text, progress bars and the
 * small pulse that answers a tap on an icon.
 */
public final class ViewUtils {

    /** The spinner colour when the theme names no accent. */
    static final int DEFAULT_ACCENT = Color.parseColor("#4a434e");
    static final float DISABLED_ALPHA = 0.5f;

    private ViewUtils() {
    }

    public static int dpToPx(Resources resources, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /** The height of the window that holds view: the whole screen for a full-screen activity. */
    public static int getScreenHeight(Context context, View view) {
        return view.getRootView().getHeight();
    }

    /** The height of the system navigation bar, 0 where there is none. */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /** The height the view wants with no limits. */
    public static int measureHeight(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }

    /** The view's bounds in its parent. */
    public static Rect getViewRect(View view) {
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** A spinner row for the end (or top) of a list while more is loading. */
    public static View createLoadingView(Context context) {
        FrameLayout layout = new FrameLayout(context);
        int padding = dpToPx(context.getResources(), 12);
        layout.setPadding(padding, padding, padding, padding);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setId(R.id.progressBar2);
        styleProgressBar(context, progressBar);
        int size = dpToPx(context.getResources(), 32);
        layout.addView(progressBar, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        return layout;
    }

    /** Colours a spinner with the theme's accent. */
    public static void styleProgressBar(Context context, ProgressBar progressBar) {
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int color = attributes.getColor(0, DEFAULT_ACCENT);
        attributes.recycle();
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
    }

    public static void tintProgressBar(Context context, ProgressBar progressBar) {
        progressBar.setId(R.id.progressBar2);
        styleProgressBar(context, progressBar);
    }

    /** A disabled button is dimmed as well, so its state shows. */
    public static void setButtonEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : DISABLED_ALPHA);
    }

    /** Shows text whose links and clickable spans answer taps. */
    public static void setSpannedText(Context context, TextView textView, CharSequence text) {
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** A post's video link plays in the app's player, with the post's counts; other links open outside. */
    public static void openLink(Context context, String url, String postId) {
        if (url != null && (url.contains("youtube.com/") || url.contains("youtu.be/"))) {
            Intent intent = new Intent(context, YouTubePlayerActivity.class);
            intent.putExtra("youTubeLink", url);
            intent.putExtra("KEY_ARG_POST_ID", postId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        Uri uri = Uri.parse(url.contains("://") ? url : "http://" + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /** Grows the view a little and lets it settle back, as feedback for a tap. */
    public static void pulseView(final View view) {
        view.animate().cancel();
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.animate().scaleX(1.3f).scaleY(1.3f).setDuration(100).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.animate().scaleX(1f).scaleY(1f).setDuration(100);
            }
        });
    }
}
