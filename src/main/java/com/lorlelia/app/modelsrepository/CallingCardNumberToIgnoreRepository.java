/*
 * Keeps per-card lists of numbers in the CallingCardNumbersToIgnore table, each row linked to a
 * card by CallingCardId. Numbers are stored with separators stripped; a whole card's list can be
 * removed at once and read back as model objects in _id order. Reads return an empty list when
 * there are no rows or a SQLException is caught and logged.
 */
package com.lorlelia.app.modelsrepository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.telephony.PhoneNumberUtils;

import com.lorlelia.app.model.CallingCardNumberToIgnore;
import com.lorlelia.app.utils.Log;

import java.util.ArrayList;

public class CallingCardNumberToIgnoreRepository {
	private Context context = null;
	private DatabaseHelper databaseHelper = null;
	
	public CallingCardNumberToIgnoreRepository(Context context) {
		this.context = context;
		this.databaseHelper = new DatabaseHelper(this.context);
	}
	
	public CallingCardNumberToIgnoreRepository(Context context, DatabaseHelper databaseHelper) {
		this.context = context;
		this.databaseHelper = databaseHelper;
	}

	/**
	 * stripSeparators drops formatting such as spaces, dashes and brackets, so "555-123 4" is
	 * stored as "5551234"; returns the new row id or -1.
	 */
	public long add(CallingCardNumberToIgnore number) {
		ContentValues values = new ContentValues();
		values.put("CallingCardId", number.getCallingCardId());
		values.put("NumberToIgnore", PhoneNumberUtils.stripSeparators(number.getNumberToIgnore()));
		return this.databaseHelper.getDatabase().insert("CallingCardNumbersToIgnore", null, values);
    }
	
	/**
	 * Removes every entry for the card; true when at least one was deleted.
	 */
	public boolean deleteNumbersToIgnoreForCallingCard(long callingCardId) {
		String whereClause = "CallingCardId = " + callingCardId;
		return this.databaseHelper.getDatabase().delete("CallingCardNumbersToIgnore", whereClause, null) > 0;
	}

    public ArrayList<CallingCardNumberToIgnore> getAllNumbersToIgnoreForCallingCard(long callingCardId) {
        ArrayList<CallingCardNumberToIgnore> listNumberToIgnore = new ArrayList<CallingCardNumberToIgnore>();
        Cursor  cursor = null;
        String whereClause = "CallingCardId=" + callingCardId;
        try{
            cursor = this.databaseHelper.getDatabase().query(true, "CallingCardNumbersToIgnore",
                    new String[] { "_id", "CallingCardId", "NumberToIgnore" }, whereClause,
                    null, null, null, "_id ASC", null);

            // The loop runs exactly count times after moveToFirst, so an empty result never reads
            // a row; each pass copies the current row into a new object and then advances.
            int count = cursor.getCount();
            cursor.moveToFirst();
            for(int i = 0; i < count; i++){
                CallingCardNumberToIgnore numberToIgnore = new CallingCardNumberToIgnore();
                numberToIgnore.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                numberToIgnore.setCallingCardId(cursor.getLong(cursor.getColumnIndex("CallingCardId")));
                numberToIgnore.setNumberToIgnore(cursor.getString(cursor.getColumnIndex("NumberToIgnore")));
                listNumberToIgnore.add(numberToIgnore);
                cursor.moveToNext();
            }
        }catch(SQLException e){
            Log.error(e.getMessage());
        }
        finally{
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return listNumberToIgnore;
    }
    
    /**
     * Passes to the helper, which may be shared with other repositories.
     */
    public void cleanup() {
        this.databaseHelper.cleanup();
    }
}
