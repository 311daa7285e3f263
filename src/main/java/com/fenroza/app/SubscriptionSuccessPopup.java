/*
 * Builds a full-width popup from the subscription success layout whose done button dismisses it.
 */
package com.fenroza.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.rove.travel.app.R;

/**
 * Tells the user that the subscription was bought; its button closes it.
 */
public class SubscriptionSuccessPopup extends PopupWindow {

    public SubscriptionSuccessPopup(Activity activity) {
        // The true flag makes the popup focusable, so it receives key input such as back while
        // shown.
        super(LayoutInflater.from(activity).inflate(R.layout.popup_subscription_success, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        getContentView().findViewById(R.id.subscription_success_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resolves to the enclosing PopupWindow's dismiss, since the listener has none.
                dismiss();
            }
        });
    }
}
