/*
 * Flattens one store product into public fields for JSON output, taken from either ProductDetails
 * or SkuDetails, with the price given both as display text and as a decimal amount.
 */
package dml.iap;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

public class ProductData {
    public String productId;
    public String title;
    public String description;
    public String price;
    public double priceAmount;
    public String currencyCode;

    public ProductData(ProductDetails productDetails) {
        productId = productDetails.getProductId();
        title = productDetails.getTitle();
        description = productDetails.getDescription();
        // Without a one-time offer, the display price falls back to "unknown".
        price = productDetails.getOneTimePurchaseOfferDetails() != null ? productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice() : "unknown";
        // The amount keeps its fraction, so 1,990,000 micros becomes 1.99.
        priceAmount = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000.0;
        currencyCode = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
    }

    public ProductData(SkuDetails skuDetails) {
        productId = skuDetails.getSku();
        title = skuDetails.getTitle();
        description = skuDetails.getDescription();
        price = skuDetails.getPrice();
        // Micros are divided by a million, as in the other constructor.
        priceAmount = skuDetails.getPriceAmountMicros() / 1000000.0;
        currencyCode = skuDetails.getPriceCurrencyCode();
    }
}
