/*
 * Records purchase orders in the PurchaseHistory table, keyed by order id, and keeps a per-product
 * purchase count in PurchasedItemsRepository. updatePurchase writes or replaces the order,
 * recounts every order for that product, and pushes the total to the purchased-items store. States
 * are stored as the enum's ordinal and read back with valueOf. The query methods return the first
 * matching order's time or state, falling back to -99 when nothing is found.
 */
package com.lorlelia.app.modelsrepository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorlelia.app.enumandconstants.Enums;
import com.lorlelia.app.model.PurchaseHistory;

public class PurchaseHistoryRepository {
	/**
	 * Log tag for every message written by this class.
	 */
	private static final String TAG = "SmartDialBillingDatabase";
    private DatabaseHelper databaseHelper = null;
    private Context context = null;

	public PurchaseHistoryRepository(Context context){
        this.context = context;
        this.databaseHelper = new DatabaseHelper(this.context);
	}

	/**
	 * replace inserts the row or overwrites one with the same _id, so a repeated order id updates
	 * its row instead of adding another; endTransaction runs in finally either way.
	 */
	private void insertOrder(String orderId, String productId, Enums.PurchaseState purchaseState, long purchaseTime, String developerPayload){
		ContentValues values = new ContentValues();
		values.put("_id", orderId);
		values.put("productId", productId);
		values.put("state", purchaseState.ordinal());
		values.put("purchaseTime", purchaseTime);
		values.put("developerPayload", developerPayload);
		try{
			this.databaseHelper.getDatabase().beginTransaction();
			long id = this.databaseHelper.getDatabase().replace("PurchaseHistory", null, values);
			this.databaseHelper.getDatabase().setTransactionSuccessful();
			Log.d(TAG, "Now inserting record that " + productId + " was purchased at " + purchaseTime +
			" with state " + purchaseState + " to PurchaseHistory database at rowID " + id);
		}
		finally{
			this.databaseHelper.getDatabase().endTransaction();
		}
	}
	
	/**
	 * Synchronized so two calls on the same instance cannot interleave the write and the recount,
	 * which would push a stale total.
	 */
	public synchronized int updatePurchase(String orderId, String productId, Enums.PurchaseState purchaseState,
                                              long purchaseTime, String developerPayload) {
        // The order row is replaced if it already exists.
		insertOrder(orderId, productId, purchaseState, purchaseTime, developerPayload);

        final SQLiteDatabase db = this.databaseHelper.getDatabase();
        int totalPurchaseCount = 0;

		final Cursor cursor = db.query("PurchaseHistory", PurchaseHistory.HISTORY_COLUMNS, "productId=?",
			new String[]{productId}, null, null, null, null);

		Log.d(TAG, "Now querying PurchaseHistory table for " + productId + " resulting in " + cursor.getCount() + " rows");
		try{
			while(cursor.moveToNext()){
				// Takes column 2 of PurchaseHistory.HISTORY_COLUMNS as the stored ordinal.
				Enums.PurchaseState state = Enums.PurchaseState.valueOf(cursor.getInt(2));
				Log.d(TAG, productId + " with state " + state + " was purchased " + totalPurchaseCount + " number of times");
				// Both PURCHASED and REFUNDED count, so orders in those two states plus one in any
				// other state give a total of 2.
				if(state == Enums.PurchaseState.PURCHASED || state == Enums.PurchaseState.REFUNDED){
					totalPurchaseCount++;
				}
			}

            // A fresh repository with its own helper is built for each update and cleaned up right
            // after.
            PurchasedItemsRepository myPurchasedItemsRepository = new PurchasedItemsRepository(this.context);
            myPurchasedItemsRepository.updatePurchasedItem(productId, totalPurchaseCount);
            myPurchasedItemsRepository.cleanup();
        }
		finally{
			// Closes the cursor even if the count or the update throws.
			if(cursor != null){
                cursor.close();
            }
		}

		return totalPurchaseCount;
	}

    public void cleanup() {
        this.databaseHelper.cleanup();
    }

	/**
	 * Returns the purchase time of the first order for the product, or -99 when none exists or a
	 * SQLException is caught.
	 */
	public long queryPurchaseTime(String productID){
		long purchaseTime = -99;
		Cursor	cursor = null;
		try{
			cursor = this.databaseHelper.getDatabase().query(true, "PurchaseHistory",
			PurchaseHistory.HISTORY_COLUMNS, "productId=?",
			new String[]{String.valueOf(productID)}, null, null, null, null);
			if (cursor.getCount() > 0){
				cursor.moveToFirst();
				purchaseTime = cursor.getLong(cursor.getColumnIndex("purchaseTime"));
			}
		}catch(SQLException e){
			android.util.Log.e(TAG, e.getMessage());
		}
        finally{
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
		return purchaseTime;
	}

	/**
	 * When nothing is found, -99 is passed to Enums.PurchaseState.valueOf, so a missing product
	 * yields whatever that method maps -99 to.
	 */
	public Enums.PurchaseState queryPurchaseState(String productID){
		Integer purchaseState = -99;
		Cursor	cursor = null;
		try{
			cursor = this.databaseHelper.getDatabase().query(true, "PurchaseHistory",
					PurchaseHistory.HISTORY_COLUMNS, "productId=?",
					new String[]{String.valueOf(productID)}, null, null, null, null);
			if (cursor.getCount() > 0){
				cursor.moveToFirst();
			    purchaseState = cursor.getInt(cursor.getColumnIndex("state"));
			}
		}catch(SQLException e){
			android.util.Log.e(TAG, e.getMessage());
		}
        finally{
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
		return Enums.PurchaseState.valueOf(purchaseState.intValue());
	}
}
