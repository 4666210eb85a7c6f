/*
 * Stores and reads SMS records in the SMSHistory table through a DatabaseHelper that the
 * repository either builds itself or receives from its caller. Rows are keyed by an autoincrement
 * _id and looked up mostly by the pair of MyNumber and ContactNumber, while OrginTimestamp plus
 * ContactNumber is used to detect an existing message or to edit its text. The three flags are
 * stored as integer 1 or 0. create and drop manage the schema, and create also installs a trigger
 * that trims old rows: if an insert finds 503 rows, it deletes the 3 with the lowest _id. The two
 * getAllSMSHistory methods return open cursors, or null after a failed query.
 */
package com.lorlelia.app.modelsrepository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorlelia.app.model.SMSHistory;

public class SMSHistoryRepository {
    private Context context;
    /**
     * When it comes from the second constructor, the helper is shared with the caller, and cleanup
     * below acts on it all the same.
     */
    private DatabaseHelper databaseHelper = null;
    public static final String FILENAME = "Global_SMSLog";

    /**
     * Builds a helper of its own from the context, so this repository is the only user of that
     * helper.
     */
    public SMSHistoryRepository(Context context) {
        this.context = context;
        this.databaseHelper = new DatabaseHelper(this.context);
    }

    /**
     * Takes an existing helper, so several repositories can pass in the same one and work on one
     * database.
     */
    public SMSHistoryRepository(Context context, DatabaseHelper databaseHelper) {
        this.context = context;
        this.databaseHelper = databaseHelper;
    }

    /**
     * add new SMS history
     *
     * @param instance SMSHistory to add
     * @return database row id
     */
    public long add(SMSHistory instance) {
        // Each field maps to a column of the same role, and each boolean becomes 1 or 0 because
        // the columns are INTEGER. insert returns the new _id, or -1 when SQLite rejects the row,
        // for example when a NOT NULL column such as ContactNumber gets null. A successful insert
        // can also fire the trim trigger.
        ContentValues values = new ContentValues();
        values.put("MyNumber", instance.getMyNumber());
        values.put("ContactNumber", instance.getContactNumber());
        values.put("Timestamp", instance.getTimestamp());
        values.put("OrginTimestamp", instance.getOriginTimestamp());
        values.put("Message", instance.getMessage());
        values.put("IsRead", instance.isRead() ? 1 : 0);
        values.put("IsComing", instance.isComing() ? 1 : 0);
        values.put("Failed", instance.isFailed() ? 1 : 0);
        return databaseHelper.getDatabase().insert("SMSHistory", null,
                values);
    }

    /**
     * update the message of SMS history
     *
     * @param originTimestamp check timestamp
     * @return how many rows affected
     */
    public long update(long originTimestamp, String contactNumber, String message) {
        ContentValues values = new ContentValues();
        values.put("Message", message);
        // The long timestamp is written into the SQL text, while the contact number is bound to
        // the placeholder. Every row holding both values gets the new message, so the result
        // counts all of them, or is 0 when nothing matches.
        String where = "OrginTimestamp = "
                + originTimestamp + " AND "
                + "ContactNumber = ?";
        // String.valueOf turns a null contactNumber into the text null and binds that text, so no
        // exception is thrown here.
        return databaseHelper.getDatabase().update("SMSHistory",
                values, where, new String[]{String.valueOf(contactNumber)});
    }

    /**
     * add new group SMSHistory
     *
     * @param SMSHistorys list target
     */
    public void add(SMSHistory[] SMSHistorys) {
        // The database is fetched once and reused for every insert in the loop.
        SQLiteDatabase db = databaseHelper.getDatabase();

        // Rows are inserted one by one in array order, so lower indexes get lower _id values.
        // insert results are not checked, so a rejected row is skipped and the loop goes on. An
        // empty array inserts nothing.
        for (SMSHistory instance : SMSHistorys) {
            ContentValues values = new ContentValues();
            values.put("MyNumber",
                    instance.getMyNumber());
            values.put("ContactNumber",
                    instance.getContactNumber());
            values.put("Timestamp",
                    instance.getTimestamp());
            values.put("OrginTimestamp", instance.getOriginTimestamp());
            values.put("Message",
                    instance.getMessage());
            values.put("IsRead",
                    instance.isRead() ? 1 : 0);
            values.put("IsComing",
                    instance.isComing() ? 1 : 0);
            values.put("Failed", instance.isFailed() ? 1 : 0);
            // Each insert runs on its own and can fire the trim trigger, so a large batch may
            // remove earlier rows, including ones added by this same call.
            db.insert("SMSHistory", null, values);
        }
    }

    /**
     * check whether an SMS history with the origin timestamp and contact number exists
     *
     * @param originTimestamp origin timestamp
     * @return whether such SMS history exists
     */
    public boolean isExistSMSHistory(long originTimestamp, String contactNumber) {
        // The result stays false unless the query below returns at least one row.
        boolean hasObject = false;
        String where = "OrginTimestamp = "
                + originTimestamp + " AND "
                + "ContactNumber = ?";

        // Only _id is fetched, and the limit is "1", so the cursor holds zero or one row. The
        // Timestamp ordering only decides which matching row comes back, not whether one does.
        String[] columns = new String[]{"_id"};
        Cursor cursor = null;

        try {
            cursor = databaseHelper.getDatabase().query(true,
                    "SMSHistory", columns, where, new String[]{String.valueOf(contactNumber)}, null, null,
                    "Timestamp ASC", "1");
        } catch (SQLException e) {
            // The error is only logged at verbose level, and the method goes on with a null
            // cursor.
            Log.v(SMSHistory.class.getSimpleName(),
                    SMSHistory.class.getSimpleName(), e);
        }

        // A failed query leaves cursor null, which counts as not found.
        if (cursor != null && cursor.getCount() > 0) {
            hasObject = true;
        }
        // The cursor is closed here because only its count was needed, so nothing is left open for
        // the caller.
        if (cursor != null)
            cursor.close();

        return hasObject;
    }

    /**
     * delete a SMSHistory
     *
     * @param rowId row to delete
     * @return whether any row was deleted
     */
    public boolean deleteSMSHistory(long rowId) {
        // The long id is written into the where text. delete returns how many rows it removed, so
        // an id that is not in the table gives false.
        String where = "_id = " + rowId;
        return databaseHelper.getDatabase().delete("SMSHistory", where,
                null) > 0;
    }

    /**
     * delete SMSHistory(s)
     *
     * @param contactNumber SMSHistory(s) to delete
     * @param myNumber SMSHistory(s) to delete
     * @return how many rows affected
     */
    public int deleteSMSHistory(String contactNumber, String myNumber) {
        // Removes every message between the two numbers in either direction, since IsComing is not
        // part of the filter.
        String where = "MyNumber=?"
                + " AND " + "ContactNumber=?";

        // The argument order, myNumber first and contactNumber second, has to match the
        // placeholder order. Swapping them would target the conversation with the two numbers
        // reversed.
        return databaseHelper.getDatabase().delete("SMSHistory", where,
                new String[]{String.valueOf(myNumber), String.valueOf(contactNumber)});
    }

    /**
     * load all SMS History of the contact
     *
     * @param contactNumber number of correspondent
     * @param myNumber my number
     * @return cursor
     */
    public Cursor getAllSMSHistory(String contactNumber, String myNumber) {
        // Stays null if the query throws, so callers must check for null before reading or closing
        // the result.
        Cursor cursor = null;
        String where = "MyNumber=?"
                + " AND "
                + "ContactNumber=?";
        // These are the same columns create declares, so a cursor reader can look up any of them
        // by name.
        String[] columns = new String[]{"_id",
                "ContactNumber",
                "MyNumber",
                "Timestamp",
                "OrginTimestamp",
                "Message",
                "IsComing",
                "IsRead", "Failed"};

        try {
            // DISTINCT changes nothing here because every row has its own _id. Rows come back
            // oldest first by Timestamp, which fits reading a conversation from the top.
            cursor = databaseHelper.getDatabase().query(true,
                    "SMSHistory", columns, where,
                    new String[]{String.valueOf(myNumber), String.valueOf(contactNumber)}, null, null,
                    "Timestamp ASC", null);
        } catch (SQLException e) {
            Log.v(SMSHistory.class.getSimpleName(),
                    SMSHistory.class.getSimpleName(), e);
        }
        return cursor;
    }

    /**
     * get all SMS History grouped by my number and contact number
     *
     * @return cursor
     */
    public Cursor getAllSMSHistory() {
        Cursor cursor = null;
        // The query groups by the number pair, so each conversation gives one row. If A and B
        // share three messages and A and C share one, two rows come back, with ContactNumberCount
        // 3 and 1. MaxTimestamp is the latest Timestamp in each group, and the plain columns come
        // from one row of that group.
        String[] columns = new String[]{"_id",
                "ContactNumber",
                "MyNumber",
                "Timestamp",
                "OrginTimestamp",
                "Message", "IsRead",
                "IsComing", "Failed",
                "COUNT(ContactNumber) AS ContactNumberCount",
                "MAX(Timestamp) AS MaxTimestamp"};
        try {
            // Ordering is applied to the grouped rows, and there is no where clause, so every
            // conversation in the table is returned.
            cursor = databaseHelper.getDatabase().query(true,
                    "SMSHistory", columns, null, null, "MyNumber, ContactNumber", null,
                    "Timestamp DESC", null);
        } catch (SQLException e) {
            Log.v(SMSHistory.class.getSimpleName(),
                    SMSHistory.class.getSimpleName(), e);
        }

        return cursor;
    }

    /**
     * mark SMSHistory as failed when sending
     *
     * @param contactNumber contact number of the SMSHistory
     * @param myNumber my number of the SMSHistory
     * @param rowId table primary key
     * @return how many rows affected
     */
    public int markAsFailed(String contactNumber, String myNumber,
                            long rowId) {
        // rowId, MyNumber and ContactNumber all have to match, so an id that belongs to another
        // conversation updates nothing and returns 0.
        ContentValues values = new ContentValues();
        values.put("Failed", 1);
        // rowId is wrapped in quotes, but _id is an INTEGER column, so SQLite turns the quoted
        // text back into a number before comparing.
        String where = "MyNumber=?"
                + " AND "
                + "ContactNumber=?"
                + " AND " + "_id='" + rowId
                + "'";

        return databaseHelper.getDatabase().update("SMSHistory",
                values, where, new String[]{String.valueOf(myNumber), String.valueOf(contactNumber)});
    }

    /**
     * mark as reading all SMSHistorys of the contact
     *
     * @param contactNumber number of correspondent
     * @param myNumber my number
     * @return how many rows was affected
     */
    public int markAsRead(String contactNumber, String myNumber) {
        // Every message in the conversation is set to read, incoming and outgoing alike. Rows
        // already at 1 still match and so still count in the returned number.
        ContentValues values = new ContentValues();
        values.put("IsRead", 1);
        String where = "MyNumber=?"
                + " AND "
                + "ContactNumber=?";

        return databaseHelper.getDatabase().update("SMSHistory",
                values, where, new String[]{String.valueOf(myNumber), String.valueOf(contactNumber)});
    }

    /**
     * clear all SMSHistory in the table
     *
     * @return operation state
     */
    public boolean clear() {
        // All rows are deleted inside one transaction. The method returns true whenever no
        // exception escapes, even if the table was already empty.
        try {
            databaseHelper.getDatabase().beginTransaction();
            databaseHelper.getDatabase().delete("SMSHistory", null,
                    null);

            // Without this mark, endTransaction would roll the delete back and the rows would
            // stay.
            databaseHelper.getDatabase().setTransactionSuccessful();
        } finally {
            // The transaction is closed in finally, so an exception from delete still ends it
            // before the exception moves up.
            databaseHelper.getDatabase().endTransaction();
        }
        return true;
    }

    /* clean up */
    public void cleanup() {
        // Calls cleanup on the helper even when the caller supplied it, so other repositories
        // sharing that helper are affected too.
        this.databaseHelper.cleanup();
    }

    /* drop the table */
    public void drop() {
        // Dropping the table also removes its trigger, so a later create can rebuild both without
        // a name clash.
        databaseHelper.getDatabase().execSQL("DROP TABLE IF EXISTS SMSHistory");
    }

    /* create the table */
    public void create() {
        // Rebuilds the schema that drop removes, so call drop first or this fails on an existing
        // table. It declares the Failed column that add and markAsFailed write.
        databaseHelper.getDatabase().execSQL(
                "CREATE TABLE SMSHistory("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "Timestamp INTEGER NOT NULL, "
                        + "OrginTimestamp INTEGER NOT NULL, "
                        + "ContactNumber VARCHAR(20) NOT NULL, "
                        + "MyNumber VARCHAR(20) NOT NULL, "
                        + "IsComing INTEGER DEFAULT 1, "
                        + "IsRead INTEGER DEFAULT 0, "
                        + "Message VARCHAR(255), "
                        + "Failed INTEGER DEFAULT 0)");
        // create trigger for delete sms log just hold 500 message or details
        databaseHelper.getDatabase().execSQL(
                "CREATE TRIGGER delete_sms_history_till_500 INSERT ON SMSHistory"
                        + " WHEN (SELECT count(*) FROM SMSHistory) > 500 "
                        + " BEGIN "
                        + " DELETE FROM SMSHistory"
                        + " WHERE SMSHistory._id IN"
                        + " (SELECT SMSHistory._id"
                        + " FROM SMSHistory ORDER BY SMSHistory._id"
                        + " LIMIT (SELECT count(*) - 500 FROM SMSHistory ));"
                        + "  END;");
    }

    /* update sms test data */
    public void updateSomeSMSHistoryTestData() {
        // Builds 26 sample records that share the same third argument and use six distinct fourth
        // arguments. Some of them pass three extra flag arguments. Math.round(Math.random() *
        // 10000) adds 0 to 10000 to the current millisecond time in the first argument, so values
        // there differ from run to run. Because they go through the array add, each row is
        // inserted separately and can fire the trim trigger.
        SMSHistory[] SMSHistorys = new SMSHistory[]{
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100102",
                        "Welcom 0. This is a new message ", false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100101",
                        "Welcom 1. This is a new message ", false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100102",
                        "Welcom 10. This is a new message ", false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100115",
                        "Welcom 2. This is a new message ", false, true, false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100112",
                        "Welcom 4. This is a new message ", false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100117",
                        "Welcom 3. This is a new message ", false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100115",
                        "Welcom 2. This is a new message ", false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100112",
                        "Welcom 4. This is a new message ", false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100102",
                        "Welcom 0. This is a new message ", false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100101",
                        "Welcom 1. This is a new message ", false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100102",
                        "Welcom 10. This is a new message ", false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100117",
                        "Welcom 3. This is a new message ", false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100118",
                        "Welcom 7. This is a new message ", false, true, false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100102",
                        "Welcom 0. This is a new message ", false, true, false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100101",
                        "Welcom 1. This is a new message ", false, true, false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100102",
                        "Welcom 10. This is a new message ", false, true, false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100115",
                        "Welcom 2. This is a new message ", false, true, false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100112",
                        "Welcom 4. This is a new message ", false, true, false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100117",
                        "Welcom 3. This is a new message ", false, true, false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100115",
                        "Welcom 2. This is a new message ", false, true, false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100112",
                        "Welcom 4. This is a new message ", false, true, false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100102",
                        "Welcom 0. This is a new message ", false, true, false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100101",
                        "Welcom 1. This is a new message ", false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100102",
                        "Welcom 10. This is a new message ", false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100117",
                        "Welcom 3. This is a new message ", false),
                new SMSHistory(System.currentTimeMillis()
                        + Math.round(Math.random() * 10000),
                        System.currentTimeMillis(), "15550100100", "15550100118",
                        "Welcom 7. This is a new message ", false),};
        // add the test data array
        add(SMSHistorys);
    }

}
