/*
 * Maps a dialed number to the calling card chosen for it, in the DefaultCallingCard table. A
 * lookup returns the stored card id, or INVALID_CARD_ID when there is no mapping or any exception
 * occurs. Mappings can be removed by card, by number or all at once, the last inside a
 * transaction.
 */
package com.lorlelia.app.modelsrepository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.lorlelia.app.model.DefaultCallingCard;
import com.lorlelia.app.utils.Log;

public class DefaultCallingCardRepository {
    /**
     * Card id meaning the number is dialed directly; CallHistoryRepository uses it to split direct
     * calls from calling card calls.
     */
    public final static int DIRECT_CARD_ID = -1;
    /**
     * Returned by getCallingCardId when no card is mapped, kept distinct from DIRECT_CARD_ID.
     */
    public final static int INVALID_CARD_ID = -99;
	private DatabaseHelper databaseHelper = null;

	public DefaultCallingCardRepository(Context context) {
		this.databaseHelper = new DatabaseHelper(context);
	}
    
    public DefaultCallingCardRepository(Context context, DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

	/**
	 * Returns the new row id, or -1 on failure.
	 */
	public long add(DefaultCallingCard defaultCard) {
		ContentValues values = new ContentValues();
		values.put("CallingCardId", defaultCard.getCallingCardId());
		values.put("CallingCardName", defaultCard.getCallingCardName());
		values.put("DialedNumber", defaultCard.getDialedNumber());
		return this.databaseHelper.getDatabase().insert("DefaultCallingCard", null, values);
    }

	/**
	 * Reads the first row for the number; with no row, or after any caught exception, the result
	 * stays -99, so an unknown "5551234" yields INVALID_CARD_ID.
	 */
	public long getCallingCardId(String dialedNumber) {
        long defaultCardId = INVALID_CARD_ID;

        Cursor	cursor = null;
		try{
            cursor = this.databaseHelper.getDatabase().query(true, "DefaultCallingCard",
			new String[] { "_id", "CallingCardId", "CallingCardName", "DialedNumber" }, "DialedNumber=?",
			new String[] { String.valueOf(dialedNumber) }, null, null, null, null);
			if (cursor.getCount() > 0){
				cursor.moveToFirst();
				defaultCardId = cursor.getLong(cursor.getColumnIndex("CallingCardId"));
			}
		}catch(SQLException e){
            Log.error(e.getMessage());
		}catch(Exception e){
            Log.error(e.getMessage());
		}
        finally{
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
		return defaultCardId;
	}

    /**
     * Removes every number mapped to this card; true when at least one went.
     */
    public boolean deleteCallingCardId(long callingCardId) {
        String whereClause = "CallingCardId = " + callingCardId;
        return this.databaseHelper.getDatabase().delete("DefaultCallingCard", whereClause, null) > 0;
    }
    
    /**
     * Bound as a parameter, so the number is matched as text; true when a mapping was removed.
     */
    public boolean deleteDialedNumber(String dialedNumber) {
        String whereClause = "DialedNumber = ?";
        return this.databaseHelper.getDatabase().delete("DefaultCallingCard", whereClause, new String[] { String.valueOf(dialedNumber) }) > 0;
    }
    
    public void cleanup() {
        this.databaseHelper.cleanup();
    }

	/**
	 * Empties the table inside a transaction closed in finally; returns true whenever no exception
	 * escapes.
	 */
	public boolean clear() {
		try{
			this.databaseHelper.getDatabase().beginTransaction();
			this.databaseHelper.getDatabase().delete("DefaultCallingCard", null, null);
			this.databaseHelper.getDatabase().setTransactionSuccessful();
		}
		finally{
			this.databaseHelper.getDatabase().endTransaction();
		}
		return true;
	}
}
