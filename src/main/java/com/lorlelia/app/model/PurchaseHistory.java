/*
 * Holds only the table name and column names for purchase history rows. It has no fields or
 * accessors.
 */
package com.lorlelia.app.model;

public class PurchaseHistory {
    
    public static final String TABLE_NAME = "PurchaseHistory"; 

    public static final String HISTORY_ORDER_ID_COLUMN_NAME = "_id";
    public static final String HISTORY_STATE_COLUMN_NAME = "state";
    public static final String HISTORY_PRODUCT_ID_COLUMN_NAME = "productId";
    public static final String HISTORY_PURCHASE_TIME_COLUMN_NAME = "purchaseTime";
    public static final String HISTORY_DEVELOPER_PAYLOAD_COLUMN_NAME = "developerPayload";
    
    /**
     * The array order is id, productId, state, purchaseTime, developerPayload, which differs from
     * the order of the constants above it. Code that reads by index must follow the array's order.
     */
    public static final String[] HISTORY_COLUMNS = new String[] {
        HISTORY_ORDER_ID_COLUMN_NAME,HISTORY_PRODUCT_ID_COLUMN_NAME,HISTORY_STATE_COLUMN_NAME,HISTORY_PURCHASE_TIME_COLUMN_NAME,HISTORY_DEVELOPER_PAYLOAD_COLUMN_NAME};
}
