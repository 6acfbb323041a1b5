/*
 * Holds one purchase's fields as given to the constructor and turns them into the form parameters
 * the server's purchase registration takes, one key per field.
 */
package app.purchase;

/**
 * The purchase the app registers with the server.
 */
public class PurchaseRequest {
    final String itemType;
    final String sku;
    final String packageName;
    final String productId;
    final long purchaseTime;
    final int purchaseState;
    final String packageType;
    final String token;

    public PurchaseRequest(String itemType, String sku, String packageName, String productId, long purchaseTime,
                           int purchaseState, String packageType, String token) {
        this.itemType = itemType;
        this.sku = sku;
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.packageType = packageType;
        this.token = token;
    }

    /**
     * Builds a new table on each call, with eight keys; purchaseTime and purchaseState go as
     * decimal strings. Hashtable rejects null values, so every string field must be non-null or
     * put throws NullPointerException.
     */
    public java.util.Hashtable<String, String> toParams() {
        java.util.Hashtable<String, String> params = new java.util.Hashtable<>();
        params.put("item_type", itemType);
        params.put("sku", sku);
        params.put("package_name", packageName);
        params.put("product_id", productId);
        params.put("purchase_time", String.valueOf(purchaseTime));
        params.put("purchase_state", String.valueOf(purchaseState));
        params.put("package_type", packageType);
        params.put("token", token);
        return params;
    }
}
