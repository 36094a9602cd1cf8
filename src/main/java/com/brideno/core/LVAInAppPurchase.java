package com.brideno.core;

/**
 * An in-app product of the legacy (properties_app) path, as LVATabUtilities.getIAP returns it.
 * purchaseType is "Subscription" for subscriptions; freeTrialPeriod is "No Trial" when there is
 * none; price is shown without a currency sign.
 */
public class LVAInAppPurchase {
    String price;
    String title;
    String purchaseType;
    String rentalDurationInWords;
    String freeTrialPeriod;

    public LVAInAppPurchase(String price, String title, String purchaseType, String rentalDurationInWords, String freeTrialPeriod) {
        this.price = price;
        this.title = title;
        this.purchaseType = purchaseType;
        this.rentalDurationInWords = rentalDurationInWords;
        this.freeTrialPeriod = freeTrialPeriod;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getPurchaseType() {
        return purchaseType;
    }

    public String getRentalDurationInWords() {
        return rentalDurationInWords;
    }

    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }
}
