/*
 * Sells the one in-app item remove_ads through a fixed chain of steps. onCreate connects the
 * billing client, a successful setup queries the item's details, and the first returned detail
 * launches the purchase flow. The library then reports the outcome to onPurchasesUpdated, because
 * this activity is the client's purchases listener. Each failed step before the flow opens only
 * shows the billing-unavailable text. A completed purchase sets a preference flag, updates the
 * text and reports the item to the server on a background thread, and onDestroy ends the
 * connection.
 */
package com.valtevik.siirler;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.valtevik.siirler.Functions.Constants;
import com.valtevik.siirler.Functions.DBFunctions;

import java.util.Collections;
import java.util.List;

/**
 * Buys the removal of ads through the billing library. A paid purchase is stored as "purchased"
 * and sent to the server; when billing is unavailable the screen says so and nothing changes.
 */
public class ActivityPurchase extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * The product ID that is queried from the store and also sent to the server with the device ID
     * once the item is bought.
     */
    private static final String SKU_REMOVE_ADS = "remove_ads";
    private BillingClient billingClient;
    private TextView txtPurchase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        txtPurchase = findViewById(R.id.txtPurchase);

        // Pending purchases are allowed here, but only the PURCHASED state in onPurchasesUpdated
        // counts as paid.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Details are queried only after setup reports OK, because the client cannot
                    // serve queries before it is connected.
                    launchPurchase();
                } else {
                    txtPurchase.setText(R.string.billing_unavailable);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection is not retried; the screen only shows the unavailable text.
                txtPurchase.setText(R.string.billing_unavailable);
            }
        });
    }

    /**
     * Asks for the INAPP details of the single SKU; the answer arrives later on the response
     * listener, not as a return value.
     */
    private void launchPurchase() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(SKU_REMOVE_ADS)).setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // Only one SKU was requested, so the first entry is remove_ads. A null or empty
                // list ends the chain with the unavailable text, and the response code itself is
                // not checked.
                if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    billingClient.launchBillingFlow(ActivityPurchase.this,
                            BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build());
                } else {
                    txtPurchase.setText(R.string.billing_unavailable);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cancellations, errors and a null list all return without changing the flag or the text.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // A purchase in any other state, such as pending, is skipped, so nothing is stored
            // before payment completes.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // commit writes synchronously, so the flag is on disk before the purchased text is
                // shown.
                getSharedPreferences("RegDetailsSiirler", Context.MODE_PRIVATE).edit().putBoolean("purchased", true).commit();
                txtPurchase.setText(R.string.purchased);
                // The server call is network work, so it runs off the main thread; its result is
                // not checked.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        new DBFunctions().purchase(Constants.DEV_ID, SKU_REMOVE_ADS);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the billing connection that onCreate opened.
        billingClient.endConnection();
        super.onDestroy();
    }
}
