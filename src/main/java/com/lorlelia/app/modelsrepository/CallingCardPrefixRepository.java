/*
 * Stores per-card prefix rules in the CallingCardPrefix table, each pairing a StartingWith value
 * with a ReplaceWith value for one card. Both values are saved with separators stripped, and a
 * card's rules can be deleted together or read back in _id order. A SQLException during the read
 * is logged at verbose level and the list built so far is returned.
 */
package com.lorlelia.app.modelsrepository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.lorlelia.app.model.CallingCardPrefix;

import java.util.ArrayList;

public class CallingCardPrefixRepository {
	private Context context = null;
	private DatabaseHelper databaseHelper = null;
	
	public CallingCardPrefixRepository(Context context) {
		this.context = context;
		this.databaseHelper = new DatabaseHelper(this.context);
	}
	
	public CallingCardPrefixRepository(Context context, DatabaseHelper databaseHelper) {
		this.context = context;
		this.databaseHelper = databaseHelper;
	}

	/**
	 * Both strings are stripped, so a rule entered as "+1 (800)" is stored as "+1800"; returns the
	 * new row id or -1.
	 */
	public long add(CallingCardPrefix prefix) {
		ContentValues values = new ContentValues();
		values.put("CallingCardId", prefix.getCallingCardId());
		values.put("StartingWith", PhoneNumberUtils.stripSeparators(prefix.getStartingWith()));
		values.put("ReplaceWith", PhoneNumberUtils.stripSeparators(prefix.getReplaceWith()));
		return this.databaseHelper.getDatabase().insert("CallingCardPrefix", null, values);
    }
	
	/**
	 * Removes every rule of the card; true when any row was deleted.
	 */
	public boolean deletePrefixesForCallingCard(long callingCardId) {
		String whereClause = "CallingCardId = " + callingCardId;
		return this.databaseHelper.getDatabase().delete("CallingCardPrefix", whereClause, null) > 0;
	}

	public ArrayList<CallingCardPrefix> getAllPrefixForCallingCard(long callingCardId) {
		ArrayList<CallingCardPrefix> listPrefix = new ArrayList<CallingCardPrefix>();
		Cursor	cursor = null;
		String whereClause = "CallingCardId=" + callingCardId;
		try{
			cursor = this.databaseHelper.getDatabase().query(true, "CallingCardPrefix",
					new String[] { "_id", "CallingCardId", "StartingWith", "ReplaceWith" }, whereClause,
                    null, null, null, "_id ASC", null);

			// Reads count rows starting at the first, copying each into a new CallingCardPrefix,
			// so no matches gives an empty list.
			int count = cursor.getCount();
			cursor.moveToFirst();
			for(int i = 0; i < count; i++){
				CallingCardPrefix prefix = new CallingCardPrefix();
				prefix.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			    prefix.setCallingCardId(cursor.getLong(cursor.getColumnIndex("CallingCardId")));
			    prefix.setStartingWith(cursor.getString(cursor.getColumnIndex("StartingWith")));
			    prefix.setReplaceWith(cursor.getString(cursor.getColumnIndex("ReplaceWith")));
			    listPrefix.add(prefix);
			    cursor.moveToNext();
			}
        }catch(SQLException e){
            Log.v("CallingCard", "CallingCardPrefix", e);
        }
        finally{
            // Ensures the cursor is closed on both success and failure.
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
		return listPrefix;
	}
    
    public void cleanup() {
        this.databaseHelper.cleanup();
    }
}
