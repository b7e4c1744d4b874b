/*
 * Shows the upgrade screen, which only offers the upgrade button when a PurchaseFragment check
 * reports that the user can subscribe to another plan. The same check runs three times: when the
 * screen is created, after the purchase dialog is dismissed, and again when the button is tapped,
 * just before the dialog would open. Each run first shows the progress bar and hides the button,
 * and its callback then picks between the button and the already-subscribed text. A single
 * PurchaseFragment instance serves as both the checker and the dialog that is shown.
 */
package com.lannozo.lovelock.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lannozo.lovelock.R;
import com.lannozo.lovelock.fragment.PurchaseFragment;
import com.lannozo.lovelock.utility.Log;

public class PurchaseActivity extends AppCompatActivity {

    /**
     * These three views are filled in by ButterKnife.bind in onCreate, so they must not be touched
     * before that call.
     */
    @BindView(R.id.lovelock_plus_btn) Button btnGetLockLockPlus;
    @BindView(R.id.check_progress_subscription) ProgressBar pbCheckProgressSubscription;
    @BindView(R.id.text_view_already_subscribed) TextView tvAlreadySubscribed;

    private String TAG = "lovelockAppCompatActivity";

    /**
     * Holds the result of the last check that completed. A failed check leaves it unchanged, so it
     * stays false until a check succeeds.
     */
    public boolean canSubscribeToOtherPlan = false;

    /**
     * One shared instance, created in onCreate and reused by every later check and by the dialog
     * shown from openPurchaseDialog.
     */
    private PurchaseFragment dialogFragment;

    /**
     * Binding must follow setContentView, since the bound views live in that layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        ButterKnife.bind(this);

        // Hides both outcome views until the first check answers, so the user cannot start a
        // purchase before eligibility is known.
        pbCheckProgressSubscription.setVisibility(View.VISIBLE);
        btnGetLockLockPlus.setVisibility(View.GONE);
        tvAlreadySubscribed.setVisibility(View.GONE);

        dialogFragment = new PurchaseFragment();
        // Maps the result to the UI. true shows the button; false shows the already-subscribed
        // text; failure still shows the button, so a failed check does not stop the user from
        // trying.
        dialogFragment.requestCanSubscribeToOtherPlan(PurchaseActivity.this, new PurchaseFragment.CanSubscribeToOtherPlanListener() {
            @Override
            public void onRequestComplete(boolean canSubscribeToOtherItem) {
                Log.d(TAG, "requestCanSubscribeToOtherPlan on request complete");
                canSubscribeToOtherPlan = canSubscribeToOtherItem;
                pbCheckProgressSubscription.setVisibility(View.GONE);
                if (canSubscribeToOtherItem) {
                    btnGetLockLockPlus.setVisibility(View.VISIBLE);
                    tvAlreadySubscribed.setVisibility(View.GONE);
                } else {
                    btnGetLockLockPlus.setVisibility(View.GONE);
                    tvAlreadySubscribed.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onRequestFailed() {
                Log.d(TAG, "requestCanSubscribeToOtherPlan on request failed");
                pbCheckProgressSubscription.setVisibility(View.GONE);
                btnGetLockLockPlus.setVisibility(View.VISIBLE);
                tvAlreadySubscribed.setVisibility(View.GONE);
            }
        });

        // Re-runs the check whenever the dialog closes, so the screen reflects a purchase made in
        // it. The already-subscribed text is left as it was until the callback decides.
        dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d(TAG, "on dismiss listener");

                pbCheckProgressSubscription.setVisibility(View.VISIBLE);
                btnGetLockLockPlus.setVisibility(View.GONE);

                dialogFragment.requestCanSubscribeToOtherPlan(PurchaseActivity.this, new PurchaseFragment.CanSubscribeToOtherPlanListener() {
                    @Override
                    public void onRequestComplete(boolean canSubscribeToOtherItem) {
                        Log.d(TAG, "requestCanSubscribeToOtherPlan on request complete");
                        canSubscribeToOtherPlan = canSubscribeToOtherItem;
                        pbCheckProgressSubscription.setVisibility(View.GONE);
                        if (canSubscribeToOtherItem) {
                            btnGetLockLockPlus.setVisibility(View.VISIBLE);
                            tvAlreadySubscribed.setVisibility(View.GONE);
                        } else {
                            btnGetLockLockPlus.setVisibility(View.GONE);
                            tvAlreadySubscribed.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onRequestFailed() {
                        Log.d(TAG, "requestCanSubscribeToOtherPlan on request failed");
                        pbCheckProgressSubscription.setVisibility(View.GONE);
                        btnGetLockLockPlus.setVisibility(View.VISIBLE);
                        tvAlreadySubscribed.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Re-checks eligibility before opening the dialog, so it only opens when the latest check
     * returns true. The transaction is prepared first: any fragment already tagged "dialog" is
     * removed and the step is put on the back stack, so Back closes the dialog.
     */
    @OnClick(R.id.lovelock_plus_btn)
    void openPurchaseDialog() {
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        pbCheckProgressSubscription.setVisibility(View.VISIBLE);
        btnGetLockLockPlus.setVisibility(View.GONE);

        // ft is used only in the true branch. On false or failure the dialog is not shown, and
        // failure just restores the button without opening anything.
        dialogFragment.requestCanSubscribeToOtherPlan(PurchaseActivity.this, new PurchaseFragment.CanSubscribeToOtherPlanListener() {
            @Override
            public void onRequestComplete(boolean canSubscribeToOtherItem) {
                Log.d(TAG, "requestCanSubscribeToOtherPlan on request complete");
                canSubscribeToOtherPlan = canSubscribeToOtherItem;
                pbCheckProgressSubscription.setVisibility(View.GONE);
                if (canSubscribeToOtherItem) {
                    dialogFragment.show(ft, "dialog");
                    btnGetLockLockPlus.setVisibility(View.VISIBLE);
                    tvAlreadySubscribed.setVisibility(View.GONE);
                } else {
                    btnGetLockLockPlus.setVisibility(View.GONE);
                    tvAlreadySubscribed.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onRequestFailed() {
                Log.d(TAG, "requestCanSubscribeToOtherPlan on request failed");
                pbCheckProgressSubscription.setVisibility(View.GONE);
                btnGetLockLockPlus.setVisibility(View.VISIBLE);
                tvAlreadySubscribed.setVisibility(View.GONE);
            }
        });
}

}
