package com.fenroza.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.rove.travel.app.R;

/**
 * The one-time hint on the post details screen that points at the repost control; a tap anywhere
 * closes it.
 */
public final class RepostPopup extends PopupWindow {
    public RepostPopup(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_repost_intro, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
