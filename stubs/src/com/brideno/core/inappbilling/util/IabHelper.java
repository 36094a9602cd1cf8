/*
 * Stand-in for the in-app billing helper, which talks to the app store's billing service. Billing
 * is not rebuilt: no store is reached and nothing is ever paid. Setup succeeds; the inventory is
 * empty; every purchase flow ends unpaid, with a failure result and a Purchase that holds only the
 * SKU, and shows what the store's sheet would: a plain dialog saying it was not bought; no store
 * activity result is the helper's. Answers reach the listeners on the main thread
 * after the call returns, as the store's would, and none after dispose().
 *
 * paidSkus is the one seam for tests: the SKUs for which the store answers paid, to a purchase
 * flow and in the inventory, until consumeAsync takes them out. The app never fills it; empty,
 * all is unpaid.
 */
package com.brideno.core.inappbilling.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class IabHelper {

    /* Set by tests only. */
    public static final Set<String> paidSkus = new HashSet<String>();

    private static final int BILLING_UNAVAILABLE = 3;

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private boolean disposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        answer(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(IabResult.OK, "Billing is set up"));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        for (String sku : paidSkus) {
            inventory.purchases.put(sku, paidPurchase(sku, ""));
        }
        answer(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory answered"), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
        purchase(activity, sku, listener, developerPayload);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
        purchase(activity, sku, listener, developerPayload);
    }

    /* No store activity is ever started, so no activity result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        paidSkus.remove(purchase.getSku());
        answer(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(IabResult.OK, "Consumed " + purchase.getSku()));
            }
        });
    }

    /* Every operation ends at once, so none is ever left in progress. */
    public void flagEndAsync() {
    }

    public void dispose() {
        disposed = true;
    }

    private void purchase(final Activity activity, String sku, final OnIabPurchaseFinishedListener listener, String developerPayload) {
        final IabResult result;
        final Purchase purchase;
        if (paidSkus.contains(sku)) {
            result = new IabResult(IabResult.OK, "Paid");
            purchase = paidPurchase(sku, developerPayload);
        } else {
            result = new IabResult(BILLING_UNAVAILABLE, "In-app billing is not available: " + sku + " was not bought");
            purchase = new Purchase(sku, null, null, developerPayload);
        }
        answer(new Runnable() {
            public void run() {
                if (result.isFailure()) {
                    new AlertDialog.Builder(activity).setMessage(result.getMessage()).setPositiveButton("OK", null).show();
                }
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    private static Purchase paidPurchase(String sku, String developerPayload) {
        return new Purchase(sku, UUID.randomUUID().toString(), UUID.randomUUID().toString(), developerPayload);
    }

    private void answer(final Runnable call) {
        mainThread.post(new Runnable() {
            public void run() {
                if (!disposed) {
                    call.run();
                }
            }
        });
    }
}
