package com.fenroza.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rove.travel.app.R;

/**
 * The subscription plans: one, two and three months. A tap on a plan hands its view to the
 * listener; the prices are written into the plan views once the store lists them.
 */
public class SubscriptionPopup extends PopupWindow {

    public interface PlanListener {
        void onPlanSelected(View plan);
    }

    public final TextView oneMonthView;
    public final TextView twoMonthsView;
    public final TextView threeMonthsView;

    public SubscriptionPopup(Context context, final PlanListener listener) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_subscription, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View root = getContentView();
        oneMonthView = (TextView) root.findViewById(R.id.tv_one_month);
        twoMonthsView = (TextView) root.findViewById(R.id.tv_two_months);
        threeMonthsView = (TextView) root.findViewById(R.id.tv_three_months);
        View.OnClickListener onPlan = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPlanSelected(view);
            }
        };
        root.findViewById(R.id.rl_one_month).setOnClickListener(onPlan);
        twoMonthsView.setOnClickListener(onPlan);
        threeMonthsView.setOnClickListener(onPlan);
    }

    /** Fades the plans in once the popup is on screen. */
    public void onShown() {
        View root = getContentView();
        root.setAlpha(0f);
        root.animate().alpha(1f).setDuration(300).start();
    }
}
