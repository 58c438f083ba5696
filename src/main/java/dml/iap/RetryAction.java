/*
 * Action that RetryRunner runs after its backoff delay.
 */
package dml.iap;

interface RetryAction {
    void onAction();
}
