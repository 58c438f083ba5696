/*
 * Runs the plugin once as Unity would: lists two products, sets up with the store's key, asks for
 * both products' details, then buys and consumes coins. Each callback prints its result code,
 * message and JSON, and nothing is asserted.
 */
package dml.iap;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part once, under Robolectric as the Android host, and prints what the plugin
 * answers. It asserts nothing and the test command leaves it out: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to the console, so log lines show up beside the printed
        // callbacks.
        ShadowLog.stream = System.out;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingClient.addProduct(PluginTest.COINS);
        BillingClient.addProduct("{\"productId\": \"gems\", \"title\": \"Gems\", \"description\": \"A handful of gems\","
                + " \"oneTimePurchaseOfferDetails\": {\"formattedPrice\": \"$4.99\", \"priceAmountMicros\": 4990000, \"priceCurrencyCode\": \"USD\"}}");

        Plugin.setup(BillingClient.publicKey(),
                (result, message, purchasesJson) -> print("setup", result, message, purchasesJson),
                (result, message, purchaseJson) -> print("purchase", result, message, purchaseJson));
        Plugin.requestProductData(new String[] {"coins", "gems"},
                (result, message, productsJson) -> print("requestProductData", result, message, productsJson));
        // Coins were never paid for here, so the store treats this purchase as canceled by the
        // user; PluginTest expects result 1 and empty JSON in that case.
        Plugin.purchase("coins");
        Plugin.consume("coins");
    }

    private static void print(String callback, int result, String message, String json) {
        System.out.println(callback + ": result " + result + ", message " + message + ", json " + json);
    }
}
