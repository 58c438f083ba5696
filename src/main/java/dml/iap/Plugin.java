/*
 * Static bridge between the Unity side and BillingClientWrapper. setup must run first: it builds
 * the single wrapper, and once the wrapper connects, existing purchases are queried and sent as a
 * JSON array to the setup callback. Product queries and purchase updates are turned into JSON
 * strings and delivered to the Unity callbacks on the UI thread of UnityPlayer.currentActivity.
 * The wrapper and both stored callbacks are static and shared by all calls.
 */
package dml.iap;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Plugin {

    static final String TAG = "IAP";

    public static void setup(String base64PublicKey, PluginSetupCallback setupCallback, PluginPurchaseCallback purchaseCallback) {
        // A second setup is refused and the first callbacks stay in place.
        if (billingClient != null) {
            runOnMainThread(() -> setupCallback.onSetup(RESULT_STATE_ERROR, "IAP is already setup.", null));
            return;
        }

        Activity activity = UnityPlayer.currentActivity;

        Plugin.setupCallback = setupCallback;
        Plugin.purchaseCallback = purchaseCallback;

        // The static listeners passed here are created when the class loads, so they exist before
        // any setup call.
        billingClient = new BillingClientWrapper(activity, base64PublicKey, purchaseListener);
        billingClient.ConnectService(setupListener);
    }

    // request product data and pass the products in json format to the callback
    public static void requestProductData(String[] productIds, PluginRequestProductsCallback callback) {
        Log.d(TAG, "requestProductData: " + productIds[0]);

        // billingClient is set as soon as setup starts, so this check shows only that setup was
        // called, not that the connection finished.
        if (billingClient == null) {
            runOnMainThread(() -> callback.onRequest(RESULT_STATE_ERROR, "Billing client is not setup yet.", null));
            return;
        }

        billingClient.QueryProducts(productIds, new BillingClientWrapper.QueryProductListener() {
            @Override
            public void onQueryResult(int result, String message, List<ProductData> products) {
                Log.d(TAG, "get query product result: " + result);

                // check error message
                if (message != null) {
                    // A non-null message marks an error from QueryProducts, and it is passed on
                    // with its result code and no JSON.
                    runOnMainThread(() -> callback.onRequest(result, message, null));
                    return;
                }

                if (products == null) {
                    runOnMainThread(() -> callback.onRequest(RESULT_STATE_ERROR, "Query product failed get null.", null));
                    return;
                }

                JSONArray productsJson = new JSONArray();
                for (ProductData productData : products) {
                    JSONObject productJson = productToJsonObject(productData);
                    // Products that fail to convert are left out, so the array can be shorter than
                    // the list.
                    if (productJson == null) {
                        continue;
                    }

                    productsJson.put(productJson);
                }

                // Here result is RESULT_OK and message is null, and the products go out as a JSON
                // array string.
                runOnMainThread(() -> callback.onRequest(result, message, productsJson.toString()));
            }
        });
    }

    public static void purchase(String productId) {
        if (billingClient == null) {
            runOnMainThread(() -> purchaseCallback.onPurchase(RESULT_STATE_ERROR, "Billing client is not setup yet.", null));
            return;
        }

        Activity activity = UnityPlayer.currentActivity;
        // The outcome reaches the Unity side later through purchaseListener, not from this call.
        billingClient.Purchase(activity, productId);
    }

    public static void consume(String productId) {
        if (billingClient == null) {
            // Consume has no callback, so a missing setup is only logged.
            Log.d(TAG, "consume faild: billing client is not setup.");
            return;
        }

        billingClient.Consume(productId);
    }

    static void runOnMainThread(Runnable func) {
        Activity activity = UnityPlayer.currentActivity;
        // Every callback posted this way runs on the UI thread of the current Unity activity.
        activity.runOnUiThread(func);
    }

    // purchase as a json string, or empty string if it can't be converted
    static String purchaseToJson(Purchase purchase) {
        // When the purchase is null, as on cancel or error, purchaseToJsonObject throws inside its
        // try and returns null, so the callback gets an empty string.
        JSONObject jo = purchaseToJsonObject(purchase);
        if (jo == null) {
            return "";
        }

        return jo.toString();
    }

    // json format like {ProductId, Title, Description, Price, PriceAmount, CurrencyCode}
    static JSONObject productToJsonObject(ProductData productData) {
        // Any exception while filling the object returns null, which requestProductData skips.
        try {
            JSONObject jo = new JSONObject();
            jo.put("ProductId", productData.productId);
            jo.put("Title", productData.title);
            jo.put("Description", productData.description);
            jo.put("Price", productData.price);
            jo.put("PriceAmount", productData.priceAmount);
            jo.put("CurrencyCode", productData.currencyCode);

            return jo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Set once by setup and never reset, so setup can succeed only once.
     */
    private static BillingClientWrapper billingClient;
    private static PluginSetupCallback setupCallback;
    private static PluginPurchaseCallback purchaseCallback;

    private static final int RESULT_STATE_OK = BillingClientWrapper.RESULT_OK;
    private static final int RESULT_STATE_ERROR = BillingClientWrapper.RESULT_ERROR;

    public static BillingClientWrapper.SetupListener setupListener = new BillingClientWrapper.SetupListener() {
        @Override
        public void onFinished(int result, String message) {
            Log.d(TAG, "send setup callback result " + result);

            // send error result to the setup callback
            if (message != null) {
                // An error ends setup here; on success the owned purchases are queried and
                // setupCallback is called from queryPurchaseListener instead.
                setupCallback.onSetup(RESULT_STATE_ERROR, message, null);
                return;
            }

            // query existing purchases
            billingClient.QueryPurchase(queryPurchaseListener);
        }
    };

    public static BillingClientWrapper.QueryPurchaseListener queryPurchaseListener = new BillingClientWrapper.QueryPurchaseListener() {
        @Override
        public void onQueryResult(List<Purchase> purchases) {
            JSONArray purchasesJson = new JSONArray();
            // The wrapper never passes a null list, and the list holds only purchases whose
            // signature passed.
            for (Purchase p : purchases) {
                purchasesJson.put(purchaseToJsonObject(p));
            }

            // The third argument of the setup callback is this array of owned purchases, sent with
            // RESULT_STATE_OK and a null message.
            runOnMainThread(() -> setupCallback.onSetup(RESULT_STATE_OK, null, purchasesJson.toString()));
        }
    };

    public static BillingClientWrapper.PurchaseListener purchaseListener = new BillingClientWrapper.PurchaseListener() {
        @Override
        public void onPurchasedUpdate(int result, String message, Purchase purchase) {
            Log.d(TAG, "send purchase update");

            // Each update is converted and forwarded as it is, keeping the wrapper's result codes
            // 0, 1 and 2.
            runOnMainThread(() -> purchaseCallback.onPurchase(result, message, purchaseToJson(purchase)));
        }
    };

    static JSONObject purchaseToJsonObject(Purchase purchase) {
        try{
            JSONObject jo = new JSONObject();

            // A missing order id becomes an empty TransactionId.
            String transactionId = "";
            if (purchase.getOrderId() != null) {
                transactionId = purchase.getOrderId();
            }

            // Only the first product id of the purchase is written.
            jo.put("ProductId", purchase.getProducts().get(0));
            jo.put("TransactionId", transactionId);
            jo.put("Token", purchase.getPurchaseToken());
            jo.put("Transaction", purchase.getOriginalJson());
            jo.put("Signature", purchase.getSignature());
            jo.put("Acknowledged", purchase.isAcknowledged());

            return jo;
        } catch (Exception e) {
            return null;
        }
    }
}
