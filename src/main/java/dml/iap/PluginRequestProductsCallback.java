/*
 * Receives a product query result, with the products as a JSON array string.
 */
package dml.iap;

public interface PluginRequestProductsCallback {
    public void onRequest(int result, String message, String productsJson);
}
