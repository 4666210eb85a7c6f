/*
 * Keeps the PurchasedItems table in step with purchase counts. updatePurchasedItem removes a
 * product's row when its count is zero and otherwise writes one row keyed by the product id, while
 * queryAllPurchasedItems returns a cursor over every row with the columns listed in
 * PurchasedItems. Each instance builds its own DatabaseHelper, and cleanup hands it back when the
 * repository is done.
 */
package com.lorlelia.app.modelsrepository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.lorlelia.app.model.PurchasedItems;

public class PurchasedItemsRepository {

    private static final String TAG = "SmartDialBillingDatabase";
    private Context context;
    private DatabaseHelper databaseHelper = null;

    public PurchasedItemsRepository(Context context) {
        this.context = context;
        this.databaseHelper = new DatabaseHelper(this.context);
    }

    /**
     * Only a count of exactly zero deletes; any other value, negative ones included, goes through
     * replace, which keeps a single row per _id. For example, calling with 3 and then with 5 for
     * the same product leaves one row holding state 5.
     */
    public void updatePurchasedItem(String productId, int purchaseState) {
        if (purchaseState == 0) {
            Log
                    .d(
                            TAG,
                            "Deleting PurchasedItems table with "
                                    + productId
                                    + ", which was purchased "
                                    + purchaseState + " number of times");
            databaseHelper.getDatabase().delete("PurchasedItems",
                    "_id=?",
                    new String[]{productId});
        } else {
            ContentValues values = new ContentValues();
            values.put("_id", productId);
            values.put("state", purchaseState);

            databaseHelper.getDatabase().replace("PurchasedItems",
                    null /* nullColumnHack */, values);
            Log.d(TAG, "Updating PurchasedItems table with " + productId
                    + ", which was purchased " + purchaseState + " number of times");
        }
    }

    /**
     * The returned cursor stays open and belongs to the caller, who must close it after reading.
     */
    public Cursor queryAllPurchasedItems() {
        Cursor c = null;
        try {
            c = databaseHelper.getDatabase().query("PurchasedItems",
                    PurchasedItems.PURCHASED_COLUMNS, null, null, null, null,
                    null);

        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        Log.d(TAG, "PurchasedItems table was queried for " + c.getCount()
                + " purchased items");
        return c;
    }

    public void cleanup() {
        this.databaseHelper.cleanup();
    }
}
