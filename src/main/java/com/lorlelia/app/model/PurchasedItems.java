/*
 * Holds only the table and column names for purchased items.
 */
package com.lorlelia.app.model;

public class PurchasedItems {
    
    public static final String TABLE_NAME = "PurchasedItems"; 

    public static final String PURCHASED_PRODUCT_ID_COLUMN_NAME = "_id";
    /**
     * The quantity constant maps to the column named "state".
     */
    public static final String PURCHASED_QUANTITY_COLUMN_NAME = "state";
    
    public static final String[] PURCHASED_COLUMNS = new String[] {
        PURCHASED_PRODUCT_ID_COLUMN_NAME,PURCHASED_QUANTITY_COLUMN_NAME};
}
