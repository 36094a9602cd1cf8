package com.brideno.core;

/**
 * One item a product unlocks: a child of type "video", "tab" or "collection" by childId, or every
 * item when the type is "all". All fields are strings that default to "" rather than null.
 */
public class ProductItem {
    String id = "";
    String appId = "";
    String productId = "";
    String childId = "";
    String type = "";

    public void setId(String id) {
        this.id = id;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getChildId() {
        return childId;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
