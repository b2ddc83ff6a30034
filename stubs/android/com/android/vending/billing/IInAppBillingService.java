// Stand-in for the in-app billing v3 service interface (com.android.vending.billing.IInAppBillingService), written from
// the app's calls.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The billing service as the app binds it. */
public interface IInAppBillingService extends IInterface {
    /** Product details for the skus in skusBundle's "ITEM_ID_LIST". */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** A "BUY_INTENT" to start the purchase of sku, or a non-OK "RESPONSE_CODE". */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /** The purchases owned, one page per continuationToken. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /** Consumes the purchase with purchaseToken; returns a response code. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /** A local binder implementing the service; asInterface turns a bound IBinder back into the interface. */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind binder: the object itself for a binder of this process; for any
         * other binder, the stand-in store (it cannot speak to a remote store).
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new UnpaidBillingService();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
