/*
 * Calls Plugin's static entry points with callbacks that record each answer as [result, message,
 * json], then asserts on those records. setUp gives each test a new activity, an emptied store
 * that lists only coins, and a Plugin with no client, so each test calls setup itself. The store's
 * state is static and only setUp clears it, so a test can simulate a restart with clearPlugin
 * between two setups while owned purchases stay in the store.
 */
package dml.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Calls Plugin as Unity does, with the Play Billing stand-in as the store. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    static final String COINS = "{\"productId\": \"coins\", \"title\": \"Coins\", \"description\": \"A bag of coins\","
            + " \"oneTimePurchaseOfferDetails\": {\"formattedPrice\": \"$1.99\", \"priceAmountMicros\": 1990000, \"priceCurrencyCode\": \"USD\"}}";

    private final List<List<Object>> setups = new ArrayList<>();
    private final List<List<Object>> purchases = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingClient.reset();
        BillingClient.addProduct(COINS);
        clearPlugin();
    }

    // Plugin keeps its client for the process; each test starts as a new process would.
    private static void clearPlugin() throws Exception {
        Field billingClient = Plugin.class.getDeclaredField("billingClient");
        billingClient.setAccessible(true);
        // The field is static, so the target object is null; with no client, the next setup is
        // accepted instead of being refused as already set up.
        billingClient.set(null, null);
    }

    private void setup(String base64PublicKey) {
        Plugin.setup(base64PublicKey,
                (result, message, purchasesJson) -> setups.add(Arrays.asList(result, message, purchasesJson)),
                (result, message, purchaseJson) -> purchases.add(Arrays.asList(result, message, purchaseJson)));
    }

    /**
     * Order matters: pay marks coins as paid, and the purchase then uses up that mark to produce a
     * signed coins purchase.
     */
    private void buyCoins(String base64PublicKey) {
        setup(base64PublicKey);
        BillingClient.pay("coins");
        Plugin.purchase("coins");
    }

    @Test
    public void setupReportsOwnedVerifiedPurchases() throws Exception {
        buyCoins(BillingClient.publicKey());
        clearPlugin();
        setup(BillingClient.publicKey());

        // The setup inside buyCoins ran before anything was bought, so it lists nothing; the
        // second setup, after the restart, finds coins still owned.
        assertEquals(Arrays.asList(0, null, "[]"), setups.get(0));
        assertEquals(Arrays.asList(0, null), setups.get(1).subList(0, 2));
        JSONArray owned = new JSONArray((String) setups.get(1).get(2));
        assertEquals(1, owned.length());
        assertEquals("coins", owned.getJSONObject(0).getString("ProductId"));
    }

    @Test
    public void requestProductDataReportsProductsAsJson() throws Exception {
        setup(BillingClient.publicKey());
        List<Object> answer = new ArrayList<>();
        Plugin.requestProductData(new String[] {"coins"}, (result, message, productsJson) -> answer.addAll(Arrays.asList(result, message, productsJson)));

        assertEquals(Arrays.asList(0, null), answer.subList(0, 2));
        JSONObject coins = new JSONArray((String) answer.get(2)).getJSONObject(0);
        assertEquals("coins", coins.getString("ProductId"));
        assertEquals("Coins", coins.getString("Title"));
        assertEquals("A bag of coins", coins.getString("Description"));
        assertEquals("$1.99", coins.getString("Price"));
        // priceAmountMicros 1990000 divided by one million gives 1.99.
        assertEquals(1.99, coins.getDouble("PriceAmount"), 0);
        assertEquals("USD", coins.getString("CurrencyCode"));
    }

    @Test
    public void paidPurchaseReachesPurchaseCallback() throws Exception {
        buyCoins(BillingClient.publicKey());

        assertEquals(Arrays.asList(0, null), purchases.get(0).subList(0, 2));
        JSONObject purchase = new JSONObject((String) purchases.get(0).get(2));
        JSONObject transaction = new JSONObject(purchase.getString("Transaction"));
        assertEquals("coins", purchase.getString("ProductId"));
        // TransactionId and Token must match the orderId and purchaseToken in the Transaction
        // JSON, which is the exact string the signature covers.
        assertEquals(transaction.getString("orderId"), purchase.getString("TransactionId"));
        assertEquals(transaction.getString("purchaseToken"), purchase.getString("Token"));
        assertTrue(Security.verifyPurchase(BillingClient.publicKey(), purchase.getString("Transaction"), purchase.getString("Signature")));
        assertEquals(false, purchase.getBoolean("Acknowledged"));
    }

    @Test
    public void consumedPurchaseIsGone() throws Exception {
        buyCoins(BillingClient.publicKey());
        Plugin.consume("coins");
        clearPlugin();
        setup(BillingClient.publicKey());

        // Consuming removed coins from the store's owned list, so the setup after the restart
        // lists nothing.
        assertEquals(Arrays.asList(0, null, "[]"), setups.get(1));
    }

    @Test
    public void callBeforeSetupReportsError() {
        List<Object> answer = new ArrayList<>();
        Plugin.requestProductData(new String[] {"coins"}, (result, message, productsJson) -> answer.addAll(Arrays.asList(result, message, productsJson)));

        assertEquals(Arrays.asList(2, "Billing client is not setup yet.", null), answer);
    }

    @Test
    public void secondSetupReportsErrorAndKeepsFirst() {
        setup(BillingClient.publicKey());
        // This setup is refused, so its key is never used; the purchase below still verifies
        // against the first key and gets result 0.
        setup("another key");
        BillingClient.pay("coins");
        Plugin.purchase("coins");

        assertEquals(Arrays.asList(Arrays.asList(0, null, "[]"), Arrays.asList(2, "IAP is already setup.", null)), setups);
        assertEquals(0, purchases.get(0).get(0));
    }

    @Test
    public void unpaidPurchaseIsCanceled() {
        setup(BillingClient.publicKey());
        Plugin.purchase("coins");

        assertEquals(Arrays.asList(Arrays.asList(1, null, "")), purchases);
    }

    @Test
    public void failedConnectionReportsStoreMessage() {
        BillingClient.failNextConnection(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        setup(BillingClient.publicKey());

        // Code 3 is BILLING_UNAVAILABLE; Plugin answers 2 and passes on the store's debug message.
        assertEquals(Arrays.asList(Arrays.asList(2, "Billing setup failed with code 3", null)), setups);
    }

    @Test
    public void unavailableServiceIsRetriedAfterDelay() {
        BillingClient.failNextConnection(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
        setup(BillingClient.publicKey());
        // The retry waits on the main looper, and 999 ms falls one short of its delay, so nothing
        // has been reported yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(0, setups.size());

        // One more millisecond reaches 1000 ms, and the retried connection succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList(Arrays.asList(0, null, "[]")), setups);
    }

    @Test
    public void purchaseSignedWithAnotherKeyIsNotReported() throws Exception {
        // The store signs with its own key, so this key rejects the purchase. After the restart
        // the store still owns coins, but setup lists none, so unverified purchases are left out.
        String anotherKey = SecurityTest.encode(SecurityTest.newKeyPair().getPublic().getEncoded());
        buyCoins(anotherKey);
        clearPlugin();
        setup(anotherKey);

        assertEquals(Arrays.asList(Arrays.asList(2, "Purchase is not verify", "")), purchases);
        assertEquals(Arrays.asList(0, null, "[]"), setups.get(1));
    }
}
