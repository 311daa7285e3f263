/*
 * Sells a subscription through Google Play in-app billing, using the anjlab BillingProcessor for
 * three product ids. onCreate shows the plan popup once the layout is attached and creates the
 * billing processor. When billing initializes, onBillingInitialized loads the SKU details and
 * writes their prices into the popup. Picking a plan starts a purchase. Its activity result is
 * handed to the processor, which calls onProductPurchased. That method marks the user as
 * subscribed, sets result 101, shows a success popup and reports the purchase to the server
 * through Retrofit. Backing out without a purchase returns 102, and dismissing either popup
 * finishes the activity.
 */
package com.fenroza.app.features.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.fenroza.app.ApiClient;
import com.fenroza.app.ParentActivity;
import com.fenroza.app.SubscriptionPopup;
import com.fenroza.app.SubscriptionSuccessPopup;
import com.fenroza.app.UserPreferences;
import com.google.gson.GsonBuilder;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class GetSubscription extends ParentActivity implements View.OnClickListener, BillingProcessor.IBillingHandler {

    public static String merchantId = "YOUR_MERCHANT_ID";
    /**
     * Passed to the BillingProcessor constructor in onCreate.
     */
    public static String licenseKey = "YOUR_LICENSE_KEY";

    BillingProcessor billingProcessor;
    Context context;
    /**
     * Stays null until billing initializes; while it is null, a purchase skips the server report.
     */
    List<SkuDetails> skuDetails;
    String TAG = "GetSubscription";
    SubscriptionPopup plansPopup;
    SubscriptionSuccessPopup successPopup;
    /**
     * -1 means nothing was bought in this activity; after a purchase it holds 0, 1 or 2, which
     * indexes skuDetails and decides the back-press result code.
     */
    int selectedPlanIndex = -1;
    /**
     * One empty intent serves as the result data for both result codes.
     */
    Intent resultIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From KitKat on, the window may draw past the screen limits.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        }
        setContentView(R.layout.activity_get_paid_feature);
        resultIntent = new Intent();
        context = this;
        plansPopup = new SubscriptionPopup(context, this::onPlanSelected);
        successPopup = new SubscriptionSuccessPopup(this);
        plansPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                finish();
            }
        });
        LinearLayout layout = (LinearLayout) findViewById(R.id.root_view);
        // Posting defers showing the popup until the root view is attached, because a PopupWindow
        // needs the decor view's window token.
        layout.post(new Runnable() {
            @Override
            public void run() {
                plansPopup.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                plansPopup.onShown();
            }
        });
        // Created after the popup is queued, so the popup can appear with its layout text and get
        // prices only later, in onBillingInitialized.
        billingProcessor = new BillingProcessor(this, licenseKey, this);
    }

    /**
     * Matches each detail by productId, so the list order does not matter and unknown ids are
     * ignored; e.g. productId "rove_plus_two" with priceText "$4.99" sets the middle row to "2
     * months for $4.99".
     */
    private void updatePlanPrices(List<SkuDetails> skuDetails) {
        for (int i = 0; i < skuDetails.size(); i++) {
            switch (skuDetails.get(i).productId) {
                case "rove_plus_one":
                    plansPopup.oneMonthView.setText("1 month for " + skuDetails.get(i).priceText);
                    break;
                case "rove_plus_two":
                    plansPopup.twoMonthsView.setText("2 months for " + skuDetails.get(i).priceText);
                    break;
                case "rove_plus_three":
                    plansPopup.threeMonthsView.setText("3 months for " + skuDetails.get(i).priceText);
                    break;
            }
        }
    }


    /**
     * Given to the popup as its selection callback; the one-month row and its text both buy the
     * one-month product, and any other view id starts nothing.
     */
    private void onPlanSelected(final View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.rl_one_month:
                case R.id.tv_one_month:
                    billingProcessor.purchase(GetSubscription.this, "rove_plus_one");
                    break;
                case R.id.tv_two_months:
                    billingProcessor.purchase(GetSubscription.this, "rove_plus_two");
                    break;
                case R.id.tv_three_months:
                    billingProcessor.purchase(GetSubscription.this, "rove_plus_three");
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
    }


    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // commit() writes the flag synchronously, before and regardless of the server report
        // below.
        UserPreferences.editor.putBoolean("KEY_SUBSCRIBED_USER", true).commit();
        setResult(101, resultIntent);
        successPopup.showAtLocation(((Activity) GetSubscription.this).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        successPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                finish();
            }
        });
        // Maps the bought product to index 0–2; an unrecognised id leaves the previous value in
        // place.
        switch (productId) {
            case "rove_plus_one":
                selectedPlanIndex = 0;
                break;
            case "rove_plus_two":
                selectedPlanIndex = 1;
                break;
            case "rove_plus_three":
                selectedPlanIndex = 2;
                break;
        }
        if (skuDetails != null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            // The whole TransactionDetails, serialized with Gson, is sent to the server as the
            // purchase payload.
            String details1 = gsonBuilder.create().toJson(details);
            details.purchaseInfo.purchaseData.purchaseTime.toString();
            // Reads the currency and price of the SKU at selectedPlanIndex; e.g. a two-month
            // purchase reads entry 1 of the list.
            String productName = skuDetails.get(selectedPlanIndex).currency;
            float priceValue = skuDetails.get(selectedPlanIndex).priceValue.floatValue();
            // Asynchronous Retrofit call; both outcomes only show a toast, and a failure is logged
            // without clearing the subscribed flag or the result code.
            ApiClient.getMainService().savePurchase(productName, priceValue, details1, new Callback() {
                @Override
                public void success(Object o, Response response) {
                    Toast.makeText(context, "Purchase Success", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e("Purchase",error.getMessage());
                    Log.e("Purchase",error.toString());
                    Toast.makeText(context, "Purchase Failed", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The processor consumes the billing flow's result and then calls onProductPurchased; any
        // other result goes to the superclass.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Reports 101 to the caller if a purchase completed here and 102 otherwise.
        if (selectedPlanIndex != -1) {
            setResult(101, resultIntent);
        } else {
            setResult(102, resultIntent);
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Releasing the processor ends its connection to the billing service before the activity
        // goes away.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with Calligraphy so that its custom fonts apply to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }



    @Override
    public void onBillingInitialized() {
        ArrayList<String> list = new ArrayList<String>();
        list.add("rove_plus_one");
        list.add("rove_plus_two");
        list.add("rove_plus_three");
        // May return null or an empty list, in which case the popup keeps its layout text.
        skuDetails = billingProcessor.getPurchaseListingDetails(list);
        if (skuDetails != null && plansPopup != null && skuDetails.size() != 0) {
            updatePlanPrices(skuDetails);
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }
}
