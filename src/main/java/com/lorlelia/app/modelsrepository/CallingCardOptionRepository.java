/*
 * Stores per-card options in the CallingCardOptions table: a name, a value and an integer Pause,
 * linked to a card by CallingCardId. A card's options can be added one at a time, deleted
 * together, or read back in insertion (_id) order as model objects. A SQLException during the read
 * is logged and whatever was collected so far is returned, so callers get an empty or partial list
 * rather than an exception.
 */
package com.lorlelia.app.modelsrepository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.lorlelia.app.model.CallingCardOption;
import com.lorlelia.app.utils.Log;

import java.util.ArrayList;

public class CallingCardOptionRepository {
	private Context context = null;
	private DatabaseHelper databaseHelper = null;
	
	public CallingCardOptionRepository(Context context) {
		this.context = context;
		this.databaseHelper = new DatabaseHelper(this.context);
	}
	
	public CallingCardOptionRepository(Context context, DatabaseHelper databaseHelper) {
		this.context = context;
		this.databaseHelper = databaseHelper;
	}

	/**
	 * Writes the option's pause under the column Pause; returns the new row id or -1 on failure.
	 */
	public long add(CallingCardOption option) {
		ContentValues values = new ContentValues();
		values.put("CallingCardId", option.getCallingCardId());
		values.put("OptionName", option.getOptionName());
		values.put("OptionValue", option.getOptionValue());
		values.put("Pause", option.getPauseValue());
		return this.databaseHelper.getDatabase().insert("CallingCardOptions", null, values);
    }
	
	/**
	 * Deletes all options of one card; true when at least one row went.
	 */
	public boolean deleteOptionsForCallingCard(long callingCardId) {
		String whereClause = "CallingCardId = " + callingCardId;
		return this.databaseHelper.getDatabase().delete("CallingCardOptions", whereClause, null) > 0;
	}

    public ArrayList<CallingCardOption> getAllOptionsForCallingCard(long callingCardId) {
        ArrayList<CallingCardOption> listOption = new ArrayList<CallingCardOption>();
        Cursor  cursor = null;
        String whereClause = "CallingCardId=" + callingCardId;
        try{
            // Distinct query filtered by card and ordered by _id, so options come back in the
            // order they were added.
            cursor = this.databaseHelper.getDatabase().query(true,
                    "CallingCardOptions",
                    new String[] { "_id", "CallingCardId", "OptionName", "OptionValue", "Pause" }, whereClause,
                    null, null, null, "_id ASC", null);

            int count = cursor.getCount();
            cursor.moveToFirst();
            // Iterates count times from the first row, so zero matches yields an empty list; Pause
            // is read back as an int.
            for(int i = 0; i < count; i++){
                CallingCardOption option = new CallingCardOption();
                option.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                option.setCallingCardId(cursor.getLong(cursor.getColumnIndex("CallingCardId")));
                option.setOptionName(cursor.getString(cursor.getColumnIndex("OptionName")));
                option.setOptionValue(cursor.getString(cursor.getColumnIndex("OptionValue")));
                option.setPauseValue(cursor.getInt(cursor.getColumnIndex("Pause")));
                listOption.add(option);
                cursor.moveToNext();
            }
        }catch(SQLException e){
            Log.error(e.getMessage());
        }
        finally{
            // Closed in finally so the cursor is released even when reading fails.
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return listOption;
    }
    
    public void cleanup() {
        this.databaseHelper.cleanup();
    }
}
