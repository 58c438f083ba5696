// Stand-in for Play Billing Library 7, which only binds to the Play Store app's billing service:
// it plays the store in memory for tests and the example. Not shipped in the jar.
package com.android.billingclient.api;

public class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
