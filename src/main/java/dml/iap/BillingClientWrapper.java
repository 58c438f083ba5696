/*
 * Wraps the Play Billing client for one-time in-app products: it connects with retry, queries
 * owned purchases and product details, launches purchases and consumes them. ConnectService must
 * succeed before the query, purchase and consume calls are useful, since each goes straight to the
 * shared billingClient. Finished purchases come back through onPurchasesUpdated, which this object
 * registers as the client's listener. They reach the single PurchaseListener only after
 * handlePurchase checks their signature against base64PublicKey. One RetryRunner keeps a growing
 * attempt count across reconnects, and only a successful setup resets it.
 */
package dml.iap;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BillingClientWrapper implements PurchasesUpdatedListener {
    /**
     * Result codes handed to every listener here; Plugin reuses RESULT_OK and RESULT_ERROR as its
     * own states.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_ERROR = 2;

    /**
     * Receives every purchase outcome: from onPurchasesUpdated through handlePurchase, and from
     * early failures in Purchase.
     */
    private PurchaseListener purchaseListener;

    private final BillingClient billingClient;
    private final RetryRunner retryRunner;

    /**
     * Base delay in milliseconds for the first reconnect; RetryRunner doubles it on each attempt
     * up to MAX_RETRY_DELAY, which is 180000 ms, or three minutes.
     */
    private final int RETRY_DELAY = 1000;
    private final int MAX_RETRY_DELAY = 180000;

    private final String TAG = "billing-client-wrapper";
    /**
     * Key passed to Security.verifyPurchase for every signature check in verifyValidSignature.
     */
    private String base64PublicKey;

    public interface SetupListener {
        public void onFinished(int result, String message);
    }

    public interface QueryProductListener {
        public void onQueryResult(int result, String message, List<ProductData> products);
    }

    public interface QueryPurchaseListener {
        public void onQueryResult(List<Purchase> purchases);
    }

    public interface PurchaseListener {
        // the purchase object is not null if result is RESULT_OK;
        public void onPurchasedUpdate(int result, String message, Purchase purchase);
    }

    public BillingClientWrapper(Activity activity, String base64PublicKey, PurchaseListener listener) {
        purchaseListener = listener;
        this.base64PublicKey = base64PublicKey;

        // Registering this object as the listener means purchase results from launchBillingFlow
        // arrive in onPurchasesUpdated; pending purchases are enabled for one-time products only.
        billingClient = BillingClient
                .newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        retryRunner = new RetryRunner(RETRY_DELAY, MAX_RETRY_DELAY);
    }

    // setup IAP service
    public void ConnectService(SetupListener listener) {
        // connect to google service
        RetryAction reconnect = () -> {
            // The retry calls ConnectService again with the same listener, so the listener hears
            // only the final outcome of a chain of retries; a later disconnect starts a new chain
            // and can call onFinished again.
            Log.d(TAG, "retry connect service");
            ConnectService(listener);
        };

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect after setup schedules a reconnect with the current backoff instead
                // of telling the listener.
                retryRunner.run(reconnect);
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "onBillingSetupFinished result: " + billingResult.getResponseCode());

                int responseCode = billingResult.getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    // Transient codes are retried; with no earlier attempts the delays run 1000,
                    // 2000, 4000 ms and so on, capped at 180000. Other codes end the chain with
                    // RESULT_ERROR and the debug message.
                    if (isRetryResponseCode(responseCode)) {
                        retryRunner.run(reconnect);
                    } else {
                        listener.onFinished(RESULT_ERROR, billingResult.getDebugMessage());
                    }

                    return;
                }

                // Resetting here makes the next disconnect start again from the 1000 ms delay.
                retryRunner.resetAttempt();
                // A null message marks success; Plugin's setup listener tests the message, not the
                // code.
                listener.onFinished(RESULT_OK, null);
            }
        });
    }

    // query existing in-app purchases
    public void QueryPurchase(QueryPurchaseListener listener) {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        Log.d(TAG, "onQueryPurchasesResponse result: " + billingResult.getResponseCode());
                        // A failed query is only logged. Any list that comes back is still
                        // filtered, and the listener always gets a list, empty when nothing came
                        // back or nothing passed.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.w(TAG, "onQueryPurchaseResponse failed: " + billingResult.getDebugMessage());
                        }

                        List<Purchase> verifiedPurchases = new ArrayList<>();
                        if (list != null) {
                            for (Purchase purchase : list) {
                                // Purchases whose signature fails are dropped with only a warning,
                                // so callers never see them.
                                if (verifyPurchase(purchase)) {
                                    verifiedPurchases.add(purchase);
                                } else {
                                    Log.w(TAG, "onQueryPurchasesResponse: purchase is not verify");
                                }
                            }
                        }

                        listener.onQueryResult(verifiedPurchases);
                    }
                });
    }

    // request products data from IAP service
    public void QueryProducts(String[] productIds, QueryProductListener listener) {
        // Without product details support the query fails at once with RESULT_ERROR and a null
        // list, and the service is not asked.
        final BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            listener.onQueryResult(RESULT_ERROR, "Not support", null);
            return;
        }

        QueryProductDetails(productIds, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                Log.d(TAG, "onProductDetailsResponse result: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // On failure the products are null and the message is set; on success the
                    // message is null, which is how Plugin tells the two apart.
                    listener.onQueryResult(RESULT_ERROR, billingResult.getDebugMessage(), null);
                    return;
                }

                List<ProductData> productDatas = new ArrayList<>();
                // Each details entry becomes one ProductData, in the order the service returned
                // them.
                for (ProductDetails detail : list) {
                    productDatas.add(GetProductDataFromProductDetail(detail));
                }
                listener.onQueryResult(RESULT_OK, null, productDatas);
            }
        });
    }

    // ask store service create purchase transaction
    public void Purchase(Activity activity, String productId) {
        // Only failures before the purchase screen opens are reported from here; the outcome of
        // the purchase itself arrives later in onPurchasesUpdated.
        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            purchaseListener.onPurchasedUpdate(RESULT_ERROR, "Not support", null);
            return;
        }

        // query product detail for create billing flow params
        QueryProductDetails(new String[] { productId }, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                Log.d(TAG, "onProductDetailsResponse: query product detail to purchase");

                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    purchaseListener.onPurchasedUpdate(RESULT_ERROR, billingResult.getDebugMessage(), null);
                    return;
                }

                // Only one id was queried, so the first entry is taken as the product to buy.
                ProductDetails productDetail = list.get(0);

                List<BillingFlowParams.ProductDetailsParams> productDetailParamsList = new ArrayList<>();
                productDetailParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetail)
                                .build());

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailParamsList)
                        .build();

                // The activity is what launchBillingFlow shows the store's purchase screen over; a
                // non-OK launch is reported as RESULT_ERROR with no purchase.
                BillingResult launchFlowResult = billingClient.launchBillingFlow(activity, billingFlowParams);
                if (launchFlowResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    purchaseListener.onPurchasedUpdate(RESULT_ERROR, launchFlowResult.getDebugMessage(), null);
                }
            }
        });
    }

    @Override
    // this purchase update listener pass to BillingClient
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        Log.d(TAG, "onPurchasesUpdated result: " + billingResult.getResponseCode());

        // An OK result with a null list falls through to the last branch and is reported as
        // RESULT_ERROR. Each purchase in a non-null list gets its own callback through
        // handlePurchase.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase :list) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Cancel carries neither a message nor a purchase.
            purchaseListener.onPurchasedUpdate(RESULT_CANCEL, null, null);
        } else {
            purchaseListener.onPurchasedUpdate(RESULT_ERROR, billingResult.getDebugMessage(), null);
        }
    }

    /**
     * The purchase is found by querying owned purchases again, so only purchases that passed the
     * signature check can be consumed; the result is only logged and no listener is told.
     */
    public void Consume(String productId) {
        QueryPurchase(new QueryPurchaseListener() {
            @Override
            public void onQueryResult(List<Purchase> purchases) {
                Purchase purchase = null;
                for (Purchase p : purchases) {
                    // The break leaves only the inner loop, so when several purchases carry the
                    // id, the last one in the list is used.
                    for (String id : p.getProducts()) {
                        if (!id.equals(productId)) {
                            continue;
                        }

                        purchase = p;
                        break;
                    }
                }

                // An id with no owned purchase ends here with just a log line.
                if (purchase == null) {
                    Log.d(TAG, "Consume product ok but not found " + productId);
                    return;
                }

                // Consuming is keyed by the purchase token, not by the product id.
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        Log.d(TAG, "onConsumeResponse result: " + billingResult.getResponseCode());

                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, "onConsumeResponse failed: " + billingResult.getDebugMessage());
                            return;
                        }

                        Log.d(TAG, "onConsumeResponse success: " + productId);
                    }
                });
            }
        });
    }

    /**
     * Builds one INAPP product entry per id and starts the asynchronous details query, handing the
     * service's answer to the given listener.
     */
    private void QueryProductDetails(String[] productIds, ProductDetailsResponseListener listener)
    {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        for (String productId : productIds) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
    }

    /**
     * A failed check sends RESULT_ERROR without the purchase and a passing one sends RESULT_OK
     * with it, so a purchase is present only on OK.
     */
    private void handlePurchase(Purchase purchase) {
        if (!verifyPurchase(purchase)) {
            purchaseListener.onPurchasedUpdate(RESULT_ERROR, "Purchase is not verify", null);
            return;
        }

        purchaseListener.onPurchasedUpdate(RESULT_OK, null, purchase);
    }

    /**
     * The signature is checked over the purchase's original JSON as the store returned it.
     */
    private boolean verifyPurchase(Purchase purchase) {
        String originalJson = purchase.getOriginalJson();
        String signature = purchase.getSignature();

        return verifyValidSignature(originalJson, signature);
    }

    private boolean verifyValidSignature(String purchaseData, String signature) {
        try {
            // An IOException from the check counts as not verified.
            return Security.verifyPurchase(base64PublicKey, purchaseData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    private ProductData GetProductDataFromProductDetail(ProductDetails detail) {
        return new ProductData(detail);
    }

    /**
     * Codes ConnectService treats as transient and retries with backoff instead of reporting; the
     * two item ownership codes are in this set too.
     */
    private boolean isRetryResponseCode(int code) {
        return code == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
                code == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
                code == BillingClient.BillingResponseCode.SERVICE_TIMEOUT ||
                code == BillingClient.BillingResponseCode.ERROR ||
                code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ||
                code == BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
    }
}
