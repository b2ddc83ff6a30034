// Stand-in for the in-app billing purchase verifier (jp.co.hps.android.billing.library.Security), written from the app's calls.
package jp.co.hps.android.billing.library;

/** Purchase signature check. The stand-in store sells nothing, so no purchase is ever accepted. */
public final class Security {
    private Security() {
    }

    /** Always false: refuses every purchase. */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        return false;
    }
}
