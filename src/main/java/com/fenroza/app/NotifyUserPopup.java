/*
 * Shows a full-screen, transparent popup with a message naming the given user, which closes when
 * tapped anywhere. Because it is focusable and outside-touchable, it also closes on back presses
 * and outside touches. After layout, its inner root gets a bottom margin equal to the navigation
 * bar height plus 48dp, which places the content above the system bar. The constructor only builds
 * the popup; the caller must show it.
 */
package com.fenroza.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rove.travel.app.R;

public final class NotifyUserPopup extends PopupWindow {
    public NotifyUserPopup(final Context context, String userName) {
        super();
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_train_notify_user, null);
        setContentView(contentView);
        // A non-null background lets outside touches and back dismiss a PopupWindow on older
        // platform versions, and transparency keeps the screen behind it visible.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(true);
        setOutsideTouchable(true);
        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.chatRequestAnimation);
        TextView mMessage = (TextView) contentView.findViewById(R.id.tv_message);
        mMessage.setText("Never miss out on a post by " + userName);

        final LinearLayout rootView = (LinearLayout) contentView.findViewById(R.id.rootview);

        // Posted so that it runs after layout, when the root has layout params from its parent.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rootView.getLayoutParams();
                if (params != null) {
                    int bottomHeight = ViewUtils.getNavigationBarHeight(context);
                    float density = context.getResources().getDisplayMetrics().density;
                    // For example, a 126px navigation bar at density 3 gives 126 + 144 = 270px of
                    // bottom margin.
                    params.setMargins(0, 0, 0, bottomHeight + (int)(48.0F * density));
                    rootView.setLayoutParams(params);
                }
            }
        });

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
