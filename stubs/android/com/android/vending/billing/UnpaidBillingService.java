// Stand-in for the store side of in-app billing v3: a billing service that takes no payment.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A billing service that answers unpaid: it lists the products it was given, cannot take
 * payment (BILLING_UNAVAILABLE), owns no purchases, and has nothing to consume (ITEM_NOT_OWNED).
 * Register it under Robolectric with ShadowApplication.setComponentNameAndServiceForBindService.
 */
public class UnpaidBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Map<String, JSONObject> mProducts = new LinkedHashMap<String, JSONObject>();

    /** Adds a product that getSkuDetails describes. */
    public UnpaidBillingService addProduct(String sku, String title, String description, String price) {
        try {
            mProducts.put(sku, new JSONObject().put("productId", sku).put("title", title)
                    .put("description", description).put("price", price));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /** OK, with the details of the requested skus that were added. */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                if (mProducts.containsKey(sku)) {
                    details.add(mProducts.get(sku).toString());
                }
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /** BILLING_UNAVAILABLE: no payment can be taken. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    /** OK, with no purchases and no further page. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return result;
    }

    /** ITEM_NOT_OWNED: nothing was bought. */
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
