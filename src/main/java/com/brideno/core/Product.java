/*
 * Models a purchasable product as string fields plus a map of the items it covers, and decides
 * whether it grants a given video or tab. includesItem checks a direct video match, then the item
 * map, then climbs the tab hierarchy through Utilities.getParentTab, calling itself with the type
 * pattern "tab|collection" at each step up. The remaining accessors read and write fields that
 * start as empty strings.
 */
package com.brideno.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Product {

	/**
	 * Every string field starts as "" so calls such as productType.equals or productId.toLowerCase
	 * here do not throw unless a setter stores null.
	 */
	String id = "";
	String appId = "";
	String productId = "";
	String referenceName = "";
	String productType = "";
	String readyForSale = "";
	String priceTier = "";
	String displayName = "";
	String description = "";
	String rentalDays = "";
	String subscriptionDuration = "";
	String subscriptionTrial = "";
	String isIndividualPurchase = "";
	String dataSource = "";
	String sourceProductId = "";
	String subscriptionDisplay = "";
	String trialDisplay = "";
	
	String price = "";
	
	/**
	 * includesItem reads only the values of this map, so its keys play no part in matching.
	 */
	Map<String, ProductItem> productItems = new HashMap<String, ProductItem>();

	/**
	 * Boxed Boolean, so setPurchased can store null and getPurchased will return it.
	 */
	private Boolean purchased = false;

	/**
	 * type is matched as a regular expression against each item's type, and when type is "video"
	 * the id is looked up in LVATabUtilities.vidAppVideos, so it must be a key there.
	 */
	public boolean includesItem(String type, String id){
		//Conditions that return true (product includes video):
		//1.- If the video is equal to the product
		//2.- If the products includes an item of type "all"
		//3.- If the products includes a matching item with the same child id
		//4.- If the product includes one of the item's parent tabs
		
		if(type.equals("video") && productId.toLowerCase().equals(LVATabUtilities.vidAppVideos.get(id).getProductId().toLowerCase())){
			// Case-insensitive, so productId "ABC" matches a video whose product id is "abc".
			return true;
		}else{
			
			for(Map.Entry<String, ProductItem> pair : productItems.entrySet()){
				ProductItem productItem = pair.getValue();
				
				// An item of type "all", in any letter case, covers everything, so the loop stops
				// at the first one.
				if(productItem.getType().toLowerCase().equals("all")){
					return true;
				}else{
		
					// The pattern must match the whole item type, so "tab|collection" accepts
					// "tab" or "collection"; unlike the "all" check this is case-sensitive, and
					// the child id must equal id exactly.
					if(productItem.getType().matches(type) && productItem.getChildId().equals(id))
						return true;
				}
			}
			
			//check recursively that the product includes a parent's id
			ArrayList<Tab> parentTabs = Utilities.getParentTab(id);

			// With several parents, the answer is that of the first parent that itself has a
			// parent; if none has one, the loop ends and false is returned.
			if(parentTabs.size() > 1){
				for(int i = 0; i < parentTabs.size(); i++){
					if(Utilities.getParentTab(parentTabs.get(i).getTabId()).size() > 0){
						Log.e("BRIDENO", "Parent TabId is " + parentTabs.get(i).getTabId());
						boolean checkRecursively = includesItem("tab|collection", parentTabs.get(i).getTabId());
						
						return checkRecursively;
					}
				}
			}else if(parentTabs.size() == 1){
				// A single parent is always climbed, so the search moves up one tab per call until
				// it finds a match or reaches a tab with no parents.
				boolean checkRecursively = includesItem("tab|collection", parentTabs.get(0).getTabId());
				return checkRecursively;
			}

			return false;
		}

	}
	
	//A product whose duration is "null" is not a subscription
	public boolean isSubscription(){
		// Any value other than the exact text "null", the empty default included, counts as a
		// subscription.
		if(!"null".equals(subscriptionDuration)){
			return true;
		}else{
			return false;
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getProductId() {
		return productId;
	}

	public String getProductIdWithPriceTierAppendedForSubscriptions(){
		String id = productId;

		// Example: type "subscription", productId "Gold" and priceTier "3" give "gold.3"; any
		// other type returns productId unchanged, case kept.
		if(getProductType().equals("subscription")){
			id = productId.toLowerCase() +  "." + getPriceTier();
		}

		return id;
	}


	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getReferenceName() {
		return referenceName;
	}

	public void setReferenceName(String referenceName) {
		this.referenceName = referenceName;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getReadyForSale() {
		return readyForSale;
	}

	public void setReadyForSale(String readyForSale) {
		this.readyForSale = readyForSale;
	}

	public String getPriceTier() {
		return priceTier;
	}

	public void setPriceTier(String priceTier) {
		this.priceTier = priceTier;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRentalDays() {
		return rentalDays;
	}

	public void setRentalDays(String rentalDays) {
		this.rentalDays = rentalDays;
	}

	public String getSubscriptionDuration() {
		return subscriptionDuration;
	}

	public void setSubscriptionDuration(String subscriptionDuration) {
		this.subscriptionDuration = subscriptionDuration;
	}

	public String getSubscriptionTrial() {
		return subscriptionTrial;
	}

	public void setSubscriptionTrial(String subscriptionTrial) {
		this.subscriptionTrial = subscriptionTrial;
	}

	public String getIsIndividualPurchase() {
		return isIndividualPurchase;
	}

	public void setIsIndividualPurchase(String isIndividualPurchase) {
		this.isIndividualPurchase = isIndividualPurchase;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getSourceProductId() {
		return sourceProductId;
	}

	public void setSourceProductId(String sourceProductId) {
		this.sourceProductId = sourceProductId;
	}

	public String getSubscriptionDisplay() {
		return subscriptionDisplay;
	}

	public void setSubscriptionDisplay(String subscriptionDisplay) {
		this.subscriptionDisplay = subscriptionDisplay;
	}

	public String getTrialDisplay() {
		return trialDisplay;
	}

	public void setTrialDisplay(String trialDisplay) {
		this.trialDisplay = trialDisplay;
	}

	public Map<String, ProductItem> getProductItems() {
		return productItems;
	}

	public void setProductItems(Map<String, ProductItem> productItems) {
		this.productItems = productItems;
	}

	public Boolean getPurchased() {
		return purchased;
	}

	public void setPurchased(Boolean purchased) {
		this.purchased = purchased;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

}
