package com.fenroza.app;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.rove.travel.app.R;

/**
 * Explains what thanks, likes and views on a profile count. Its button closes it.
 */
public class ThanksLikesViewsDialog extends Dialog {

    public ThanksLikesViewsDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_thanks_likes_views);
        findViewById(R.id.thanks_likes_views_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
