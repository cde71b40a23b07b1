// Stand-in for Google Play Billing's BillingFlowParams.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    private final List<ProductDetailsParams> products;

    private BillingFlowParams(List<ProductDetailsParams> products) { this.products = products; }

    public static Builder newBuilder() { return new Builder(); }

    String productId() { return products.get(0).productDetails.getProductId(); }

    public static final class Builder {
        private List<ProductDetailsParams> products;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> products) { this.products = products; return this; }

        public Builder setIsOfferPersonalized(boolean personalized) { return this; }

        /**
         * Ignored in this stub, so a billing flow never replaces an old subscription; in Play
         * Billing these parameters make the flow upgrade or downgrade the subscription named by
         * the old purchase token.
         */
        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams params) { return this; }

        public BillingFlowParams build() { return new BillingFlowParams(products); }
    }

    public static final class ProductDetailsParams {
        private final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) { this.productDetails = productDetails; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails productDetails;

            public Builder setProductDetails(ProductDetails productDetails) { this.productDetails = productDetails; return this; }

            /**
             * The offer token is ignored and not required here; Play Billing's
             * ProductDetailsParams needs one for a subscription product.
             */
            public Builder setOfferToken(String offerToken) { return this; }

            public ProductDetailsParams build() { return new ProductDetailsParams(productDetails); }
        }
    }

    public static final class SubscriptionUpdateParams {
        public interface ReplacementMode { int CHARGE_PRORATED_PRICE = 2; int CHARGE_FULL_PRICE = 5; int DEFERRED = 6; }

        private SubscriptionUpdateParams() { }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            public Builder setOldPurchaseToken(String purchaseToken) { return this; }

            public Builder setSubscriptionReplacementMode(int replacementMode) { return this; }

            public SubscriptionUpdateParams build() { return new SubscriptionUpdateParams(); }
        }
    }
}
