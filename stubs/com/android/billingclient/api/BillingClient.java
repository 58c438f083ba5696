// Stand-in for Play Billing Library 7, which only binds to the Play Store app's billing service:
// it plays the store in memory for tests and the example. Not shipped in the jar.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every client shares one store, as every app shares the Play Store app. The store's products,
 * payments and next connection result are set only by a test's or the example's own calls.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface FeatureType {
        String PRODUCT_DETAILS = "fff";
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    private static final Map<String, JSONObject> products = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final KeyPair keyPair = newKeyPair();
    private static int nextConnectionCode = BillingResponseCode.OK;
    private static int orders;

    /** Lists a product in the store, in the store's JSON form. */
    public static void addProduct(String productJson) throws JSONException {
        JSONObject product = new JSONObject(productJson);
        products.put(product.getString("productId"), product);
    }

    /** Pays for the next purchase of the product; an unpaid purchase is canceled by the user. */
    public static void pay(String productId) {
        paid.add(productId);
    }

    /** The next connection answers this code instead of OK. */
    public static void failNextConnection(int responseCode) {
        nextConnectionCode = responseCode;
    }

    /** The app's public key that checks the store's signatures, base64 X.509 as the Play Console gives it. */
    public static String publicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    /** Empties the store. */
    public static void reset() {
        products.clear();
        paid.clear();
        owned.clear();
        nextConnectionCode = BillingResponseCode.OK;
    }

    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * This stub builds with no checks, but the library's build throws IllegalArgumentException
         * when no purchases listener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        int code = nextConnectionCode;
        nextConnectionCode = BillingResponseCode.OK;
        connected = code == BillingResponseCode.OK;
        // The state listener is called here, before startConnection returns, while the library
        // answers later and asynchronously. This class never calls onBillingServiceDisconnected.
        stateListener.onBillingSetupFinished(connected ? connectionResult() : new BillingResult(code, "Billing setup failed with code " + code));
    }

    /**
     * Ignores which feature is asked for: once connected, every feature counts as supported, while
     * the library can answer FEATURE_NOT_SUPPORTED.
     */
    public BillingResult isFeatureSupported(String feature) {
        return connectionResult();
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        // Answers before it returns, unlike the library's asynchronous query; product details and
        // consumption below work the same way.
        responseListener.onQueryPurchasesResponse(connectionResult(), connected ? new ArrayList<>(owned) : null);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (connected && products.containsKey(product.productId)) {
                found.add(new ProductDetails(products.get(product.productId)));
            }
        }
        responseListener.onProductDetailsResponse(connectionResult(), found);
    }

    /** Reports the outcome to the PurchasesUpdatedListener before it returns OK. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        if (!connected) {
            return connectionResult();
        }
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) {
                return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
            }
        }

        if (paid.remove(productId)) {
            Purchase purchase = signedPurchase(productId);
            owned.add(purchase);
            // The result goes to the listener at once, with no purchase screen; the library shows
            // the flow and reports only after the user finishes it.
            listener.onPurchasesUpdated(connectionResult(), List.of(purchase));
        } else {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
        }
        return connectionResult();
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult result = connectionResult();
        if (connected && !owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken))) {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned");
        }
        responseListener.onConsumeResponse(result, params.purchaseToken);
    }

    private BillingResult connectionResult() {
        return connected ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service is disconnected");
    }

    private static Purchase signedPurchase(String productId) {
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA." + ++orders)
                    .put("productId", productId)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false)
                    .toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keyPair.getPrivate());
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
