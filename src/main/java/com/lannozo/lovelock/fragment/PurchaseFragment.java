/*
 * Shows a dialog listing subscription plans read from app resources and lets the user buy the
 * selected one through Google Play Billing, then reports the purchase to the app's server.
 * addPlans fills both the radio group and skuList; once the billing connection reports OK,
 * getPlanLists asks Play for those SKUs and stores the answer in skuDetailsList, which the
 * continue button needs before it can launch a purchase. Finished purchases arrive in
 * onPurchasesUpdated, which shows a progress dialog, posts each receipt through handlePurchase,
 * asks AppFeature to refresh from the server, and then closes both dialogs. The billing connection
 * is ended in onStop and rebuilt in onStart. requestCanSubscribeToOtherPlan is a separate GET
 * query whose result goes only to the caller's listener.
 */
package com.lannozo.lovelock.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.customview.radiogroup.SubscriptionRadioButton;
import com.lannozo.lovelock.customview.radiogroup.SubscriptionRadioGroup;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.utility.AppFeature;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.MyVolleyRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each client built in setupInAppBilling registers this fragment as its purchases listener, so
 * results of launchBillingFlow come back to onPurchasesUpdated.
 */
public class PurchaseFragment extends DialogFragment implements PurchasesUpdatedListener{

    private static final String TAG = "lovelockPurchaseFrag";
    /**
     * Set by both onAttach overloads and used for the progress dialog, billing client, inflater
     * and Volley queue.
     */
    private Context context;
    private boolean setupComplete;
    private BillingClient mBillingClient;
    /**
     * SKU ids from the plan resources in resource order; getPlanLists sends the whole list to
     * Play.
     */
    private ArrayList<String> skuList = new ArrayList<>();
    /**
     * Null until the SKU query answers, and then replaced by whatever list the callback receives.
     */
    private List<SkuDetails> skuDetailsList;
    /**
     * Non-cancelable progress dialog created in onViewCreated and shown while a purchase is sent
     * to the server.
     */
    private ProgressDialog dialog;
    private Session mSession;
    private AppFeature appFeature;

    /**
     * Optional host callback; onDismiss forwards to it before the base class handling.
     */
    private DialogInterface.OnDismissListener onDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener){
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style takes effect only if set before the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    /**
     * Older platform levels call only this Activity overload, so both overloads store the context.
     */
    @Override
    public void onAttach(Activity activity) {
        context = activity;
        super.onAttach(activity);
    }

    /**
     * Runs each time the dialog becomes visible, because onStop ends the previous connection.
     */
    @Override
    public void onStart() {
        setupInAppBilling();
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because DialogFragment places the view into its dialog itself.
        View rootView = inflater.inflate(R.layout.fragment_purchase, container, false);
        try {
            // getDialog() is null when the fragment is not hosted as a dialog; the catch absorbs
            // the resulting exception.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        try {
            setCancelable(true);
            Window window = getDialog().getWindow();
            Point size = new Point();
            Display display = window.getWindowManager().getDefaultDisplay();
            display.getSize(size);
            int width = size.x;
            // Width is three quarters of the display width, e.g. a 1080-pixel-wide display gives
            // an 810-pixel dialog; height follows the content.
            window.setLayout((int) (width * 0.75), WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "on stop");
        // Ending the connection stops billing callbacks while hidden; the flag is lowered with it.
        if (mBillingClient != null){
            mBillingClient.endConnection();
            setupComplete = false;
        }
        super.onStop();
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.processing));
        // The user cannot cancel it, so it stays until onPurchasesUpdated or the feature refresh
        // dismisses it.
        dialog.setCancelable(false);
        appFeature = AppFeature.getInstance(context);
        SubscriptionRadioGroup rg = view.findViewById(R.id.subscription_plans_radio_group);
        // Must run before billing setup so that skuList is filled when the SKU query is sent.
        addPlans(rg);
        Button continueBtn = view.findViewById(R.id.continue_btn);
        continueBtn.setOnClickListener(v -> {
            // The checked id is the plan's index from addPlans, and that button's tag holds its
            // SKU id.
            int id = rg.getCheckedId();
            View b = rg.findViewById(id);
            String skuId = (String) b.getTag();
            // plan details are not loaded yet or could not be loaded
            if (skuDetailsList == null) {
                return;
            }
            // Only the SKU matching the selected plan launches a flow; if none matches, the click
            // does nothing.
            for (SkuDetails skuDetail: skuDetailsList) {
                if (skuId.equals(skuDetail.getSku())) {
                    //launch billing activity
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetail)
                            .build();
                    // This code only says whether the flow started; the purchase outcome arrives
                    // later in onPurchasesUpdated.
                    BillingResult billingResult = mBillingClient.launchBillingFlow(getActivity(), billingFlowParams);
                    Log.d(TAG, "billing result after purchase response code=" + billingResult.getResponseCode()
                            + ",debug message=" + billingResult.getDebugMessage());
                }
            }
        });
        setupInAppBilling();
    }

    /**
     * R.array.plans lists resource ids of per-plan arrays holding period, period unit, price text
     * and SKU id at indexes 0 to 3. Each plan becomes one equally weighted button whose id is its
     * index, so with three plans the weight sum is 3 and each button takes a third of the row.
     */
    private void addPlans(SubscriptionRadioGroup rg) {
        TypedArray plansArr = getResources().obtainTypedArray(R.array.plans);
        String checkedId = getString(R.string.checked_plan_id);
        rg.setWeightSum(plansArr.length());
        LinearLayout.LayoutParams MATCH_PARENT_PARAMS
                = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        for (int i = 0; i < plansArr.length(); i++){
            int planResId = plansArr.getResourceId(i, -1);
            // An entry that is not a resource reads as -1 and is skipped, yet it still counts in
            // the weight sum set above.
            if (planResId >= 0) {
                TypedArray singlePlan = getResources().obtainTypedArray(planResId);
                String month = singlePlan.getString(0);
                String monthUnit = singlePlan.getString(1);
                String price = singlePlan.getString(2);
                String plainID = singlePlan.getString(3);
                // Recycled right after reading, since TypedArray instances are pooled by the
                // framework.
                singlePlan.recycle();
                SubscriptionRadioButton planBtn = (SubscriptionRadioButton) LayoutInflater.from(context)
                        .inflate(R.layout.view_subscription_plan_item, null);
                planBtn.setTag(plainID);
                // Ids are plan indexes, matching rg.check(i) below and getCheckedId in the click
                // handler.
                planBtn.setId(i);
                planBtn.setSubscriptionPeriod(month);
                planBtn.setSubscriptionPeriodUnit(monthUnit);
                planBtn.setSubscriptionPlan(price);
                // One params object is shared by every button; zero width with weight 1 splits the
                // row evenly.
                planBtn.setLayoutParams(MATCH_PARENT_PARAMS);
                rg.addView(planBtn);
                skuList.add(plainID);
                // Pre-selects the plan whose SKU equals the configured default plan id.
                if (checkedId != null && checkedId.equals(plainID)){
                    rg.check(i);
                }
            }
        }
        plansArr.recycle();
    }


    private void setupInAppBilling() {
        // onViewCreated and onStart both set up a client: the one before is ended first.
        if (mBillingClient != null) mBillingClient.endConnection();
        // The Play Billing library requires enablePendingPurchases before build.
        mBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                android.util.Log.d(TAG, "onBillingSetupFinished"
                        + billingResult.getResponseCode() + billingResult.getDebugMessage());
                // On any other code skuDetailsList is left as it was, so while it is still null
                // the continue button does nothing.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "billing respose ok");
                    // The billing client is ready; load the plan details.
                    setupComplete = true;
                    getPlanLists();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing reconnects here; a new connection is made only on the next onStart or
                // view creation.
                Log.d(TAG, "on billing service disconnected");
                setupComplete = false;
            }
        });
    }


    /**
     * Queries subscription details for every id in skuList; the result is stored without checking
     * the response code.
     */
    private void getPlanLists() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        PurchaseFragment.this.skuDetailsList = skuDetailsList;
                    }
                });
    }

    /**
     * One progress dialog serves every purchase in the list, and the first purchase whose server
     * call and feature refresh finish closes it together with the fragment.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.d(TAG, "called on purchases updated");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            Log.d(TAG, "length of purchase = " + purchases.size());
            for (final Purchase purchase: purchases) {
                Log.d(TAG, "purchase = " + purchase.toString());
                // The guard keeps the second and later purchases from showing the dialog again.
                if (!dialog.isShowing()) {
                    dialog.show();
                }
                //send the purchase to the server, refresh features, then dismiss the dialog
                handlePurchase(purchase, new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        // Runs after the server call whether it succeeded or failed, since
                        // handlePurchase calls onComplete in both cases.
                        appFeature.updateFeatureFromServer(new AppFeature.OnFeatureUpdatedListener() {
                            @Override
                            public void onFeatureUpdated() {
                                Log.d(TAG, "on feature updated");
                                dialog.dismiss();
                                dismiss();
                            }

                            @Override
                            public void onError(String error) {
                                Log.e(TAG, "on feature updated error:" + error);
                                dialog.dismiss();
                                dismiss();
                            }
                        });
                    }
                });
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(TAG, "user cancel billing response");
            // A cancel also closes the fragment, so the user must reopen it to pick another plan.
            dialog.dismiss();
            dismiss();
        } else {
            Log.d(TAG, "billing response error code = " + billingResult.getResponseCode()
                    + ",debug message=" + billingResult.getDebugMessage());
            // Any other code, including OK with a null purchase list, closes both dialogs too.
            dialog.dismiss();
            dismiss();
        }
    }

    /**
     * Posts the purchase receipt JSON to the subscription endpoint with a bearer token from the
     * session; the listener fires once, on success or error, so callers cannot tell the two apart.
     */
    private void handlePurchase(final Purchase purchase, final OnCompleteListener listener) {
        Session mSession = Session.getInstance(context);
        String url = getString(R.string.base_url) + "/wp-json/api/v2/subscription";
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            if (response != null) {
                Log.d(TAG, "on response = " + response);
            } else {
                Log.d(TAG, "on response is null");
            }
            listener.onComplete();
        }, error ->  {
            // Volley leaves networkResponse null for timeouts and connection failures, so a body
            // is logged only when the server answered.
            if (error != null && error.networkResponse != null) {
                Log.d(TAG, "on error = " + new String(error.networkResponse.data));
            } else {
                Log.d(TAG, "on error is null");
            }
            listener.onComplete();
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", "Bearer " + mSession.getAccessToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "ANDROID_PLAYSTORE");
                params.put("receipt", purchase.getOriginalJson());
                Log.d(TAG, "params=" + params.toString());
                return params;
            }
        };
        MyVolleyRequest.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Single-method callback handlePurchase uses to signal that its server call has ended.
     */
    private interface OnCompleteListener {
        void onComplete();
    }

    /**
     * Asks the server whether the user may switch plans and reads the boolean in the JSON field
     * named message, e.g. a body with message true gives onRequestComplete(true). A missing field,
     * an unparsable body and every error path call onRequestFailed instead.
     */
    public void requestCanSubscribeToOtherPlan(final Context context, final CanSubscribeToOtherPlanListener listener) {
        String url = context.getString(R.string.base_url) + "/wp-json/api/v2/subscription/canSubscribeToOtherPlan";
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            if (response != null) {
                Log.d(TAG, "subscription request on response = " + response);
                try {
                    JSONObject responseJson = new JSONObject(response);
                    listener.onRequestComplete(responseJson.getBoolean("message"));
                } catch (Exception e) {
                    listener.onRequestFailed();
                    e.printStackTrace();
                }
            } else {
                listener.onRequestFailed();
                Log.d(TAG, "subscription request on response is null");
            }
        }, error ->  {
            // onRequestFailed fires before the status check, so for status 500 the toast follows
            // the callback, while 404 fails without a toast.
            listener.onRequestFailed();
            if (error != null && error.networkResponse != null) {
                switch (error.networkResponse.statusCode) {
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        break;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        Toast.makeText(context, "Can't connect to server", Toast.LENGTH_SHORT).show();
                        break;
                }
                Log.d(TAG, "subscription request on error = " + new String(error.networkResponse.data));
            } else {
                Log.d(TAG, "on error is null");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", "Bearer " + Session.getInstance(context).getAccessToken());
                return params;
            }
        };

        MyVolleyRequest.getInstance(context).addToRequestQueue(request);
    }

    public interface CanSubscribeToOtherPlanListener {
        void onRequestComplete(boolean canSubscribe);
        void onRequestFailed();
    }

    /**
     * commit() throws IllegalStateException once the host has saved its state; in that case the
     * dialog is not shown and only an error is logged.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (IllegalStateException e) {
            Log.e(TAG, "error  = " + e.getMessage());
        }
    }

}
