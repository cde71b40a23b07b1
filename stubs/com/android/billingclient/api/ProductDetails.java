// Stand-in for Google Play Billing's ProductDetails: a subscription with one offer of one pricing phase.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final String name;
    private final String description;
    private final SubscriptionOfferDetails offer;

    ProductDetails(String productId, String name, String description, long priceAmountMicros, String formattedPrice) {
        this.productId = productId;
        this.name = name;
        this.description = description;
        // The token here is the product id plus a fixed suffix; Play issues offer tokens as opaque
        // strings.
        this.offer = new SubscriptionOfferDetails(productId + ":base", new PricingPhase(priceAmountMicros, formattedPrice));
    }

    public String getProductId() { return productId; }

    public String getName() { return name; }

    /**
     * Returns the bare name here. Play Billing's title also carries the app's name in parentheses
     * after the product name.
     */
    public String getTitle() { return name; }

    public String getDescription() { return description; }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return Collections.singletonList(offer); }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhase phase) {
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(Collections.singletonList(phase));
        }

        public String getOfferToken() { return offerToken; }

        public PricingPhases getPricingPhases() { return pricingPhases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) { this.list = list; }

        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final long priceAmountMicros;
        private final String formattedPrice;

        PricingPhase(long priceAmountMicros, String formattedPrice) {
            this.priceAmountMicros = priceAmountMicros;
            this.formattedPrice = formattedPrice;
        }

        public long getPriceAmountMicros() { return priceAmountMicros; }

        public String getFormattedPrice() { return formattedPrice; }
    }
}
