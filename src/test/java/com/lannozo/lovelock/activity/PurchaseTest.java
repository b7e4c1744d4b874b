/*
 * Tests that buy a plan from the profile page's subscribe button and check the server's /feature
 * answer together with the app's AppFeature values. setUp starts a new process, takes a new spot
 * from SettingsTest and signs up a user there. openPlans launches the logged-in main screen,
 * follows it to the purchase screen, opens the plans and asserts their texts. A paid case records
 * a purchase token in PaidPurchases before PlayPayment.pay hands the purchase to the plans
 * fragment, so the server accepts the receipt.
 */
package com.lannozo.lovelock.activity;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.android.billingclient.api.PlayPayment;
import com.lannozo.lovelock.AppHost;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.fragment.PurchaseFragment;
import com.lannozo.lovelock.utility.AppFeature;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.UUID;

import server.PaidPurchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Buying a plan (J60) from the Subscribe button of the profile page: the plans show; the unpaid
 * answer, the only one here, leaves the features as they were, and the server refuses a receipt
 * that Play has not reported paid. A paid purchase, handed to the app as Play would, starts the
 * plan and the quotas grow.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private AppHost.User ann;

    @Before
    public void setUp() {
        AppHost.newProcess();
        // A new spot is set up for each test, and the user signs up at SettingsTest's lat and lng.
        SettingsTest.newSpot();
        ann = AppHost.signUp("Ann", "F", SettingsTest.lat, SettingsTest.lng, null);
    }

    /**
     * Opens the purchase screen from the profile page and opens the plans; returns the purchase
     * screen.
     */
    private Activity openPlans() {
        Activity main = SettingsTest.launchLoggedIn(ann);
        main.findViewById(R.id.btn_my_lovelock_plus).performClick();
        Activity purchase = AppHost.follow(main);
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.lovelock_plus_btn).getVisibility());
        purchase.findViewById(R.id.lovelock_plus_btn).performClick();
        AppHost.settle();
        List<String> shown = AppHost.texts(purchase);
        // All the listed texts must appear among the screen's texts, in any order; the full list
        // is the failure message.
        assertTrue(shown.toString(), shown.containsAll(List.of("1", "Month", "$9.99", "6", "$29.99", "12", "$47.99")));
        return purchase;
    }

    private static PurchaseFragment plans(Activity purchase) {
        // The plans are a framework fragment tagged "dialog"; the lookup returns null once it is
        // dismissed.
        return (PurchaseFragment) purchase.getFragmentManager().findFragmentByTag("dialog");
    }

    private JSONObject serverFeatures() throws Exception {
        return new JSONObject(AppHost.http("GET", "/feature", ann.token).body).getJSONObject("data");
    }

    @Test
    public void unpaidPurchaseLeavesTheFeatures() throws Exception {
        Activity purchase = openPlans();
        // Continuing with no purchase handed back is the unpaid answer, so no plan should start.
        plans(purchase).getView().findViewById(R.id.continue_btn).performClick();
        AppHost.settle();

        assertEquals(View.VISIBLE, purchase.findViewById(R.id.lovelock_plus_btn).getVisibility());
        assertEquals(View.GONE, purchase.findViewById(R.id.text_view_already_subscribed).getVisibility());
        assertEquals("FREE", serverFeatures().getString("plan"));
        // The free plan's local SUPER_LIKE quota is 3.
        assertEquals(3, AppFeature.getInstance(purchase).getValue("SUPER_LIKE"));
        // The receipt's purchase token was never recorded as paid, so the server answers 402 and
        // the plan stays FREE.
        assertEquals(402, AppHost.http("POST", "/subscription", ann.token, "type", "ANDROID_PLAYSTORE",
                "receipt", "{\"productId\":\"plus_1_month\",\"purchaseToken\":\"made-up\"}").status);
        assertEquals("FREE", serverFeatures().getString("plan"));
    }

    @Test
    public void paidPurchaseStartsThePlanAndTheQuotasGrow() throws Exception {
        Activity purchase = openPlans();
        String purchaseToken = UUID.randomUUID().toString();
        // Recorded before paying so the server finds the token paid when the receipt arrives.
        PaidPurchases.record(purchaseToken);
        // The checked_plan_id resource is both the product paid for and the plan name expected
        // from the server.
        PlayPayment.pay(plans(purchase), purchase.getString(R.string.checked_plan_id), purchaseToken);
        AppHost.settle();

        assertEquals(View.VISIBLE, purchase.findViewById(R.id.text_view_already_subscribed).getVisibility());
        assertEquals(View.GONE, purchase.findViewById(R.id.lovelock_plus_btn).getVisibility());
        JSONObject features = serverFeatures();
        assertEquals(purchase.getString(R.string.checked_plan_id), features.getString("plan"));
        // The server returns the quota as the string "10", while AppFeature holds it as the int
        // 10.
        assertEquals("10", features.getJSONObject("feature").getJSONObject("SUPER_LIKE").getString("value"));
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(10, AppFeature.getInstance(app).getValue("SUPER_LIKE"));
        // LIKE reports Integer.MAX_VALUE under the plan, and CUSTOM_LOCATION becomes usable.
        assertEquals(Integer.MAX_VALUE, AppFeature.getInstance(app).getValue("LIKE"));
        assertTrue(AppFeature.getInstance(app).canUse("CUSTOM_LOCATION"));
    }

    @Test
    public void paidPurchaseClosesWhenTheFeaturesCannotBeFetched() throws Exception {
        Activity purchase = openPlans();
        String purchaseToken = UUID.randomUUID().toString();
        PaidPurchases.record(purchaseToken);
        // Set up before paying, so the feature fetch that follows the purchase cannot get its
        // data.
        AppHost.answer(null, "/feature");
        PlayPayment.pay(plans(purchase), purchase.getString(R.string.checked_plan_id), purchaseToken);
        AppHost.settle();

        // Even without the features, the dialog closes and the plans fragment is gone.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(plans(purchase));
    }
}
