/*
 * Stores and reads call log rows in the CallHistory table through a DatabaseHelper, asking it for
 * the database again on every call. Writes return SQLite's new row id, or whether at least one row
 * changed. Single-value lookups open a cursor, read its first row and close it in finally, and
 * return a default when nothing matches or a SQLException is caught. The two list queries instead
 * hand back an open Cursor that the caller must close, and return null if the query throws.
 */
package com.lorlelia.app.modelsrepository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.lorlelia.app.model.CallHistory;

public class CallHistoryRepository {
    public final static String FILENAME = "Global_CallLog";
    private Context context = null;
    private DatabaseHelper databaseHelper = null;

    /**
     * Builds a private DatabaseHelper from the context.
     */
    public CallHistoryRepository(Context context) {
        this.context = context;
        databaseHelper = new DatabaseHelper(this.context);
    }

    /**
     * Uses a helper supplied by the caller, so several repositories can share one connection;
     * cleanup on any of them then cleans up that shared helper.
     */
    public CallHistoryRepository(Context context, DatabaseHelper databaseHelper) {
        this.context = context;
        this.databaseHelper = databaseHelper;
    }

    /**
     * IsFavorite is written as 1 or 0 because SQLite has no boolean type, and isFavoriteNumber
     * reads it back by comparing with 1; insert returns the new row id, or -1 on failure.
     */
    public long add(CallHistory history) {
        ContentValues values = new ContentValues();
        values.put("CallingCardId", history.getCallingCardId());
        values.put("CallingCardName", history.getCallingCardName());
        values.put("DialedNumber", history.getDialedNumber());
        values.put("CallStartTime", history.getCallStartTime());
        values.put("CallUnique", history.getCallUniqueID());
        values.put("CallRating", history.getCallRating());
        values.put("IsFavorite", (history.isFavorite()) ? 1 : 0);
        return this.databaseHelper.getDatabase().insert("CallHistory", null, values);
    }

    /**
     * True only when at least one row with this _id was removed.
     */
    public boolean deleteCallHistory(long id) {
        String whereClause = "_id = " + id;
        return this.databaseHelper.getDatabase().delete("CallHistory", whereClause, null) > 0;
    }

    /**
     * Returns the DialedNumber of the row with this _id, or null when no row matches or a
     * SQLException was caught and logged.
     */
    public String getDialedNumber(long id) {
        String dialedNumber = null;
        Cursor cursor = null;

        try {
            cursor = this.databaseHelper.getDatabase().query(true, "CallHistory",
                    new String[] { "_id", "CallingCardId", "CallingCardName", "DialedNumber",
                            "CallStartTime", "CallUnique", "CallRating" },
                    "_id=" + id, null, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                dialedNumber = cursor.getString(cursor.getColumnIndex("DialedNumber"));
            }
        }
        catch (SQLException e) {
            Log.v("CallHistory", "CallHistory", e);
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return dialedNumber;
    }

    /**
     * Limited to one row because updateFavorite sets the flag on every row for a number, so any of
     * them carries it; a null number is bound as the text "null" by String.valueOf.
     */
    public boolean isFavoriteNumber(String dialedNumber) {
        boolean isFavorite = false;
        Cursor cursor = null;

        try {
            cursor = this.databaseHelper.getDatabase().query(true, "CallHistory", new String[] { "_id", "DialedNumber", "IsFavorite" },
                    "DialedNumber=?", new String[] { String.valueOf(dialedNumber) }, null, null, null, "1");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                isFavorite = cursor.getInt(cursor.getColumnIndex("IsFavorite")) == 1;
            }
        }
        catch (SQLException e) {
            Log.v("CallHistory", "CallHistory", e);
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return isFavorite;
    }

    /**
     * With the flag true, only rows whose CallingCardId equals DIRECT_CARD_ID (-1) are returned;
     * otherwise every other row is, so a call logged with card id 5 shows up only for false.
     * Results are newest first.
     */
    public Cursor getAllCallHistory(boolean onlyNonCallingCardCall) {
        String whereClause = null;
        Cursor cursor = null;

        if (onlyNonCallingCardCall)
            whereClause = "CallingCardId = " + DefaultCallingCardRepository.DIRECT_CARD_ID;
        else
            whereClause = "CallingCardId != " + DefaultCallingCardRepository.DIRECT_CARD_ID;

        try {
            cursor = this.databaseHelper.getDatabase().query(true, "CallHistory",
                    new String[] { "_id", "CallingCardId", "CallingCardName", "DialedNumber", "CallStartTime",
                            "CallUnique", "CallRating", "IsFavorite" },
                    whereClause, null, null, null, "CallStartTime DESC", null);
        }
        catch (SQLException e) {
            Log.v("CallHistory", "CallHistory", e);
        }
        return cursor;
    }

    /**
     * Groups favourite rows by DialedNumber into one row per number, with its call count and
     * latest start time; a number favoured and dialed three times sorts before one dialed once,
     * ties by CallStartTime. The caller closes the cursor.
     */
    public Cursor getAllFavoriteCallHistory() {
        Cursor c = null;
        try {
            c = this.databaseHelper.getDatabase().query(true, "CallHistory",
                    new String[] { "_id", "CallingCardId",
                            "CallingCardName", "DialedNumber",
                            "CallStartTime", "CallUnique",
                            "CallRating", "IsFavorite",
                            "COUNT(DialedNumber) AS DialedNumberCount",
                            "MAX(CallStartTime) AS MaxCallStartTime" },
                    "IsFavorite = 1 ",
                    null, "DialedNumber", null,
                    "DialedNumberCount DESC, CallStartTime DESC",
                    null);
        }
        catch (SQLException e) {
            Log.v("CallHistory", "CallHistory", e);
        }
        return c;
    }

    /**
     * Deletes every row in one transaction; endTransaction runs in finally so the transaction is
     * closed even when delete throws, and true is returned whenever no exception escapes.
     */
    public boolean clear() {
        try {
            this.databaseHelper.getDatabase().beginTransaction();
            this.databaseHelper.getDatabase().delete("CallHistory", null, null);
            this.databaseHelper.getDatabase().setTransactionSuccessful();
        }
        finally {
            this.databaseHelper.getDatabase().endTransaction();
        }
        return true;
    }

    public void cleanup() {
        this.databaseHelper.cleanup();
    }

    /**
     * Matches on CallUnique, so the rating lands on every row carrying that id; true when any row
     * was updated.
     */
    public boolean UpdateCallRating(String callUniqueID, float rating) {
        ContentValues values = new ContentValues();
        values.put("CallRating", rating);
        String whereClause = "CallUnique=?";
        return this.databaseHelper.getDatabase().update("CallHistory", values, whereClause, new String[] { String.valueOf(callUniqueID) }) > 0;
    }

    /**
     * Changes every history row with this number, keeping all of that number's entries in
     * agreement.
     */
    public boolean updateFavorite(String dialedNumber, boolean favorite) {
        ContentValues values = new ContentValues();
        values.put("IsFavorite", favorite ? 1 : 0);
        String whereClause = "DialedNumber=?";
        return this.databaseHelper.getDatabase().update("CallHistory", values, whereClause, new String[] { String.valueOf(dialedNumber) }) > 0;
    }

    /**
     * Rewrites the CallUnique value so later UpdateCallRating calls made with the new id find the
     * row.
     */
    public boolean updateUniqueCallID(String oldCallUniqueID, String newCallUniqueID) {
        ContentValues values = new ContentValues();
        values.put("CallUnique", newCallUniqueID);
        String whereClause = "CallUnique=?";
        return this.databaseHelper.getDatabase().update("CallHistory", values, whereClause, new String[] { String.valueOf(oldCallUniqueID) }) > 0;
    }
}
