/*
 * Receives each purchase outcome as a result code, a message and a purchase JSON string.
 */
package dml.iap;

public interface PluginPurchaseCallback {
    public void onPurchase(int result, String message, String purchaseJson);
}
