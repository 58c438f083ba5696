/*
 * Receives the setup result, with owned purchases as a JSON array string.
 */
package dml.iap;

public interface PluginSetupCallback {
    public void onSetup(int result, String message, String purchasesJson);
}
