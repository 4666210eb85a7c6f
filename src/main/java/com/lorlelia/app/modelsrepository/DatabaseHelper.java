/*
 * Opens and keeps one writable handle to the app's SQLite database and defines its schema. The
 * constructor builds a DatabaseOpenHelper and opens the database straight away. That first open
 * makes the framework run onCreate on a fresh install, or onUpgrade when the stored version is
 * lower than DATABASE_VERSION, before any caller gets a handle. onCreate runs the builders for
 * nine tables and two row-capping triggers. onUpgrade falls through a chain of step methods from
 * the stored version, copies CallingCard rows through a temporary backup table when its layout
 * changes, and drops and rebuilds everything for versions with no step.
 */
package com.lorlelia.app.modelsrepository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.lorlelia.app.enumandconstants.Constants;
import com.lorlelia.app.utils.SimpleCrypto;

/**
 * Owns a single SQLiteDatabase for its callers. The handle stays open from construction until
 * cleanup, and getDatabase hands it out again afterwards.
 */
public class DatabaseHelper {

  // DATABASE INFO
  public static final String DATABASE_NAME = "CallingCardApp";
  /**
   * Cached writable handle. It is null before establishDb runs and after cleanup.
   */
  private SQLiteDatabase db;
  /**
   * Created once in the constructor and reused for every open, so each reopen goes through the
   * same version check.
   */
  private DatabaseOpenHelper databaseOpenHelper;

  // Increment this number each time the database structure changes.
  public static final int DATABASE_VERSION = 27;

  /**
   * Lengths used in the VARCHAR declarations of the create builders. SQLite does not enforce a
   * declared VARCHAR length, so these sizes do not stop longer text from being stored.
   */
  public static final int CALLING_CARD_NAME_COLUMN_LENGTH = 30;
  public static final int ACCESS_NUMBER_COLUMN_LENGTH = 20;
  public static final int STARTING_WITH_COLUMN_LENGTH = 20;
  public static final int SUFFIX_COLUMN_LENGTH = 10;
  public static final int VONAGE_PASSWORD_COLUMN_LENGTH = 20;
  public static final int OPTION_NAME_COLUMN_LENGTH = 10;
  public static final int OPTION_VALUE_COLUMN_LENGTH = 30;
  public static final int NUMBER_TO_IGNORE_COLUMN_LENGTH = 20;
  public static final int DIALED_NUMBER_COLUMN_LENGTH = 20;
  public static final int REPLACE_WITH_COLUMN_LENGTH = 20;

  /**
   * Uses the application context, so the helper does not hold on to the Context passed in. The
   * database is opened here, so a missing table or a pending migration is handled before the
   * constructor returns.
   */
  public DatabaseHelper(Context context) {
    databaseOpenHelper = new DatabaseOpenHelper(context.getApplicationContext());
    establishDb();
  }

  /**
   * Opens the database only when the field is null, so repeated calls reuse one handle.
   * getWritableDatabase is the call that can trigger onCreate or onUpgrade.
   */
  private void establishDb() {
    if (db == null) {
      db = databaseOpenHelper.getWritableDatabase();
    }
  }

  /**
   * Closes the handle and clears the field, so the next getDatabase call opens a fresh one through
   * establishDb. Calling it twice is harmless because of the null check.
   */
  public void cleanup() {
    if (db != null) {
      db.close();
      db = null;
    }
  }



  /**
   * Returns the cached handle while it is open. Otherwise it calls establishDb, which opens a new
   * handle when the field is null, as it is after cleanup.
   */
  public SQLiteDatabase getDatabase() {
    if ((db != null) && (db.isOpen()))
      return db;
    else establishDb();

    return db;
  }

  /**
   * Binds the database name to DATABASE_VERSION and holds every schema builder and migration step.
   * It is static, so it needs no DatabaseHelper instance.
   */
  private static class DatabaseOpenHelper extends SQLiteOpenHelper {

    public DatabaseOpenHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only on a database file that has no version yet. Order matters here: CallHistory and
     * SMSHistory must exist before their triggers are created, and SMSHistory must exist before
     * the Failed column is added. Building SMSHistory without Failed and then altering it gives a
     * fresh install the same layout an upgraded one gets.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL(buildCallingCardTableCreate());
      db.execSQL(buildCallingCardPrefixTableCreate());
      db.execSQL(buildCallHistoryTableCreate());
      db.execSQL(buildCallingCardOptionTableCreate());
      db.execSQL(buildCallingCardNumberToIgnore());
      db.execSQL(buildDefaultCallingCardTableCreate());
      db.execSQL(buildPurchaseHistoryTableCreate());
      db.execSQL(buildPurchasedItemsTableCreate());
      db.execSQL(buildTriggerCallHistoryTable());
      db.execSQL(buildSMSHistoryTableCreate());
      db.execSQL(buildTriggerSMSHistoryTable());
      db.execSQL(buildSMSHistoryTableAddFailed());
    }

    /**
     * Adds the Failed column with default 0. onCreate and the 26 to 27 step both use it, so new
     * rows get 0 unless a value is supplied.
     */
    private String buildSMSHistoryTableAddFailed() {
      String sql = "ALTER TABLE SMSHistory ADD " //
          + "Failed INTEGER DEFAULT 0 ";
      return sql;

    }

    /**
     * Builds SMSHistory with OrginTimestamp already in place. Both onCreate and the 23 to 24 step
     * call it, which is why paths through it must not also run the 25 to 26 ALTER, since that
     * would add a duplicate column.
     */
    private String buildSMSHistoryTableCreate() {
      String sql = "CREATE TABLE SMSHistory(" //
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " //
          + "Timestamp INTEGER NOT NULL, " // Time we are going to (or have already stored) this message
          + "OrginTimestamp INTEGER NOT NULL, " // Time went to us
          + "ContactNumber VARCHAR(20) NOT NULL, " //
          + "MyNumber VARCHAR(20) NOT NULL, " //
          + "IsRead INTEGER DEFAULT 0, " //
          + "IsComing INTEGER DEFAULT 1, " // Whether or not this is an incoming text or outgoing text
          + "Message VARCHAR(255)" //
          + ")";
      return sql;
    }

    /**
     * Used only by the 25 to 26 step, for databases whose SMSHistory was created before
     * OrginTimestamp was part of the create statement. Existing rows get 0.
     */
    private String buildSMSHistoryTableAlter() {
      String sql = "ALTER TABLE SMSHistory ADD " //
          + "OrginTimestamp INTEGER DEFAULT 0 ";
      return sql;
    }

    // Note: This means that we only store 500 records in CallHistory. To change that, all we have to do is update the trigger SQL
    private String buildTriggerCallHistoryTable() {
      // With no BEFORE or AFTER keyword, SQLite runs the trigger before the insert. Once the table
      // already holds more than 500 rows, it deletes the rows with the lowest _id until 500
      // remain; with 503 rows it removes the 3 oldest, then adds the new row. Because _id is
      // AUTOINCREMENT, lowest _id means earliest inserted.
      String sql = "CREATE TRIGGER delete_till_500 " + //
          "INSERT ON CallHistory WHEN (SELECT count(*) FROM CallHistory) > 500 " + //
          " BEGIN " + //
          " DELETE FROM CallHistory WHERE CallHistory._id IN (SELECT CallHistory._id FROM CallHistory ORDER BY CallHistory._id " + //
          "LIMIT (SELECT count(*) - 500 FROM CallHistory )); " + //
          " END;";

      return sql;
    }

    /**
     * Same capping rule as the CallHistory trigger, applied to SMSHistory. Both onCreate and the
     * 24 to 25 step create it.
     */
    private String buildTriggerSMSHistoryTable() {
      String sql = "CREATE TRIGGER delete_sms_history_till_500 " + //
          "INSERT ON SMSHistory WHEN (SELECT count(*) FROM SMSHistory) > 500 " + //
          " BEGIN " + //
          " DELETE FROM SMSHistory WHERE SMSHistory._id IN (SELECT SMSHistory._id FROM SMSHistory ORDER BY SMSHistory._id " + //
          "LIMIT (SELECT count(*) - 500 FROM SMSHistory )); " + //
          " END;";

      return sql;
    }

    /**
     * The open helper calls this inside its own transaction. The beginTransaction calls in the
     * steps below therefore nest within it, and any nested transaction ended without
     * setTransactionSuccessful rolls back the whole upgrade when the outer one ends.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

      // Cases have no break until the last step, so execution starts at the stored version and
      // falls through every later step in order. For example, from 19 it runs the 19 to 20 step
      // through 22 to 23, then the three calls under case 23, then stops.
      switch (oldVersion) {
        case 7:
          Upgradefrom_7_14(db);
        // Versions 14 and 15 share one entry point, so both go through the 14 to 17 step.
        case 14:
        case 15:
          Upgradefrom_14_17(db);
        case 17:
          Upgradefrom_17_18(db);
        case 18:
          Upgradefrom_18_19(db);
        case 19:
          Upgradefrom_19_20(db);
        case 20:
          Upgradefrom_20_21(db);
        case 21:
          Upgradefrom_21_22(db);
        case 22:
          Upgradefrom_22_23(db);
        case 23:
          // Case 23 creates SMSHistory with OrginTimestamp already, so it skips the 25 to 26 ALTER
          // but still adds Failed before it breaks.
          Upgradefrom_23_24(db);
          Upgradefrom_24_25(db);
          Upgradefrom_26_27(db);
          break;
        // Databases already at 24 or later take this shorter tail, which includes the 25 to 26
        // ALTER because their SMSHistory lacks OrginTimestamp.
        case 24:
          Upgradefrom_24_25(db);
        case 25:
          Upgradefrom_25_26(db);
        case 26:
          Upgradefrom_26_27(db);
          break;
        // Any stored version without a case, such as 8 through 13, 16, or anything below 7, ends
        // up here. Dropping a table in SQLite also drops its triggers, so onCreate can recreate
        // both triggers without a name clash.
        default:
          Log.w("CallingCard", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

          db.execSQL("DROP TABLE IF EXISTS CallingCard");
          db.execSQL("DROP TABLE IF EXISTS CallingCardPrefix");
          db.execSQL("DROP TABLE IF EXISTS CallHistory");
          db.execSQL("DROP TABLE IF EXISTS CallingCardOptions");
          db.execSQL("DROP TABLE IF EXISTS CallingCardNumbersToIgnore");
          db.execSQL("DROP TABLE IF EXISTS DefaultCallingCard");
          db.execSQL("DROP TABLE IF EXISTS PurchaseHistory");
          db.execSQL("DROP TABLE IF EXISTS PurchasedItems");
          db.execSQL("DROP TABLE IF EXISTS SMSHistory");

          // Rebuilds the full current schema, so the result matches a fresh install.
          onCreate(db);
          break;
      }

    }

    /**
     * Last step in every upgrade path, so a database at 27 always has SMSHistory.Failed.
     */
    private void Upgradefrom_26_27(SQLiteDatabase db) {
      Log.w("CallingCard", "Upgrading database from version 26 to 27, which will alter SMSHistory to add failed field");
      db.execSQL(buildSMSHistoryTableAddFailed());

    }

    /**
     * Reached only by falling through from 24 or starting at 25.
     */
    private void Upgradefrom_25_26(SQLiteDatabase db) {
      Log.w("CallingCard", "Upgrading database from version 25 to 26, which will alter SMSHistory to add originTimestamp field");

      db.execSQL(buildSMSHistoryTableAlter());
    }

    /**
     * Creates the SMSHistory trigger, which needs the table from the 23 to 24 step or an earlier
     * version to exist already.
     */
    private void Upgradefrom_24_25(SQLiteDatabase db) {
      Log.w("CallingCard", "Upgrading database from version 24 to 25, which will create a trigger for delete some rows of SMSHistory");
      db.execSQL(buildTriggerSMSHistoryTable());

    }

    /**
     * Creates the SMSHistory table itself, in the same form onCreate uses.
     */
    private void Upgradefrom_23_24(SQLiteDatabase db) {
      Log.w("CallingCard", "Upgrading database from version 23 to 24, which will create a trigger for delete some rows of SMSHistory");
      db.execSQL(buildSMSHistoryTableCreate());

    }

    /**
     * Adds the CallHistory row cap. CallHistory already exists from version 7 onward through the 7
     * to 14 step.
     */
    private void Upgradefrom_22_23(SQLiteDatabase db) {
      Log.w("CallingCard", "Upgrading database from version 22 to 23, which will create a trigger for delete some rows of CallHistory");
      db.execSQL(buildTriggerCallHistoryTable());
    }

    /**
     * Adds IsFavorite to CallHistory. The 7 to 14 step builds CallHistory without it, so this
     * ALTER does not collide on that path.
     */
    private void Upgradefrom_21_22(SQLiteDatabase db) {
      Log.w("CallingCard", "Upgrading database from version 21 to 22, which will alter CallHistory to add isFavorite field");
      db.execSQL(buildCallHistoryTableAlter());
    }

    /**
     * Only logs. No statement runs on the database in this step.
     */
    private void Upgradefrom_20_21(SQLiteDatabase db) {
      Log.w("CallingCard", "Upgrading database from version 20 to 21, which will truncate all Vonage data");
    }

    /**
     * Creates the two tables used for purchase records. They are not touched by any other step.
     */
    private void Upgradefrom_19_20(SQLiteDatabase db) {

      db.execSQL(buildPurchaseHistoryTableCreate());
      Log.w("CallingCard", "Built New PurchaseHistory Table");

      db.execSQL(buildPurchasedItemsTableCreate());
      Log.w("CallingCard", "Built New PurchasedItems Table");

    }

    /**
     * Encrypts stored VonagePassword values in place while keeping each row's _id. The table is
     * emptied with DELETE rather than dropped, so CallingCard keeps its existing layout, and rows
     * are written back from a temporary copy.
     */
    private void Upgradefrom_18_19(SQLiteDatabase db) {
      // create new temporary table
      // and copy the data from CallingCard
      Log.w("CallingCard", "Upgrading database from version 18 to 19, encrypting Vonage Passwords");

      // Copy CallingCard table to CallingCard Backup before Truncating CallingCard Table
      try {
        db.beginTransaction();
        // CREATE TABLE AS SELECT * copies every column, including RestoreVonage added by the 17 to
        // 18 step. The copy is committed before CallingCard is emptied, so the rows survive the
        // DELETE that follows.
        db.execSQL("CREATE TEMPORARY TABLE CallingCard_backup " + "AS SELECT * FROM CallingCard");
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.w("CallingCard", "Copied CallingCard to CallingCard_backup Table");

        // Delete all rows in CallingCard Table
        db.execSQL("DELETE FROM CallingCard");
        Log.w("CallingCard", "Truncated CallingCard Table");

        // Repopulate CallingCard Table
        String table = "CallingCard_backup";
        // The single string is placed into the SELECT list as written, so it still names all nine
        // columns.
        String[] columns = { "_id,CallingCardName,AccessNumber,VonagePassword,NumberofPausesAfterAccessNumber,Suffix,IsEnabled,EnableVoicemail,RestoreVonage" };
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = null;
        // Query for items from the database and get a cursor back
        try {
          db.beginTransaction();
          // The distinct flag has no effect on the result here because _id is unique in every row.
          cursor = db.query(true, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
          long _id;
          String callingCardName;
          String accessNumber;
          String vonagePassword;
          int numberOfPausesAfterAccessNumber;
          String suffix;
          String isEnabled;
          int enableVoicemail;
          int restoreVonage;

          ContentValues contentValues;

          int size = cursor.getCount();
          // On an empty table moveToFirst returns false and size is 0, so the loop body never
          // runs.
          cursor.moveToFirst();

          for (int i = 0; i < size; i++) {
            contentValues = new ContentValues();
            _id = cursor.getLong(cursor.getColumnIndex("_id"));
            contentValues.put("_id", _id);

            callingCardName = cursor.getString(cursor.getColumnIndex("CallingCardName"));
            contentValues.put("CallingCardName", callingCardName);

            accessNumber = cursor.getString(cursor.getColumnIndex("AccessNumber"));
            contentValues.put("AccessNumber", accessNumber);

            // Encryption password if needed
            try {
              vonagePassword = cursor.getString(cursor.getColumnIndex("VonagePassword"));
              // Only non-blank values are encrypted, with the shared key from Constants. A null or
              // whitespace-only password is written back unchanged.
              if(vonagePassword != null && vonagePassword.trim().length()>0){
                vonagePassword = SimpleCrypto.encrypt(Constants.VONAGE_PASSWORD_ENCRYPTION_KEY, vonagePassword);
                contentValues.put("VonagePassword", vonagePassword);
              }else{
                contentValues.put("VonagePassword", vonagePassword);
              }
            }catch(Exception e){
              e.printStackTrace();
            }

            numberOfPausesAfterAccessNumber = cursor.getInt(cursor.getColumnIndex("NumberofPausesAfterAccessNumber"));
            contentValues.put("NumberofPausesAfterAccessNumber", numberOfPausesAfterAccessNumber);

            suffix = cursor.getString(cursor.getColumnIndex("Suffix"));
            contentValues.put("Suffix", suffix);

            isEnabled = cursor.getString(cursor.getColumnIndex("IsEnabled"));
            contentValues.put("IsEnabled", isEnabled);

            enableVoicemail = cursor.getInt(cursor.getColumnIndex("EnableVoicemail"));
            contentValues.put("EnableVoicemail", enableVoicemail);

            restoreVonage = cursor.getInt(cursor.getColumnIndex("RestoreVonage"));
            contentValues.put("RestoreVonage", restoreVonage);

            // Writing the original _id keeps CallingCardId references in other tables pointing at
            // the same card.
            db.insert("CallingCard", null, contentValues);
            cursor.moveToNext();
          }

          db.setTransactionSuccessful();

        } catch (SQLException ex) {
          Log.v("CallingCard", "CallingCard", ex);
          Log.w("CallingCard", "Error Populating CallingCard Table");
        } finally {
          db.endTransaction();
          if (cursor != null && !cursor.isClosed()) {
            cursor.close();
          }
        }

        Log.w("CallingCard", "Populated CallingCard Table");

        // Runs after the repopulating transaction has ended, so the temporary copy is dropped only
        // once the rows are back in CallingCard.
        db.execSQL("DROP TABLE CallingCard_backup");
        Log.w("CallingCard", "Dropping CallingCard_backup Table");

        // Version 19 also introduces DefaultCallingCard, created here rather than in its own step.
        db.execSQL(buildDefaultCallingCardTableCreate());
        Log.w("CallingCard", "Built New DefaultCallingCard Table");

      } finally {

      }
    }

    // Migration from Version 17 to 18
    private void Upgradefrom_17_18(SQLiteDatabase db) {
      // create new temporary table
      // and copy the data from CallingCard
      Log.w("CallingCard", "Upgrading database from version 17 to 18 carrying forward all old data");

      // Copy CallingCard table to CallingCard Backup as including the required column names
      try {
        db.beginTransaction();

        // The backup is declared with an explicit column list. The INSERT SELECT then names only
        // the columns the version 17 table is known to have.
        db.execSQL("CREATE TEMPORARY TABLE CallingCard_backup " + //
            "(_id,CallingCardName,AccessNumber,VonagePassword,NumberofPausesAfterAccessNumber,Suffix,IsEnabled,EnableVoicemail)");
        db.execSQL("INSERT INTO CallingCard_backup " + //
            "SELECT _id,CallingCardName,AccessNumber,VonagePassword,NumberofPausesAfterAccessNumber,Suffix,IsEnabled,EnableVoicemail" + //
            " from CallingCard;");
        db.setTransactionSuccessful();
        db.endTransaction();

        Log.w("CallingCard", "Copied CallingCard to CallingCard_backup Table");

        // Drop CallingCard Table
        db.execSQL("DROP TABLE CallingCard");
        Log.w("CallingCard", "Dropped Old CallingCard Table");

        // Build New CallingCard Table
        db.execSQL(buildCallingCardTableCreate());
        Log.w("CallingCard", "Built New CallingCard Table");

        // Repopulate CallingCard Table
        String table = "CallingCard_backup";
        // One comma-joined string, which the query places into the SELECT list as written.
        String[] columns = { "_id,CallingCardName,AccessNumber,VonagePassword,NumberofPausesAfterAccessNumber,Suffix,IsEnabled,EnableVoicemail" };
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = null;
        // Query for items from the database and get a cursor back
        try {
          db.beginTransaction();
          cursor = db.query(true, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
          long _id;
          String callingCardName;
          String accessNumber;
          String vonagePassword;
          int numberOfPausesAfterAccessNumber;
          String suffix;
          String isEnabled;
          int enableVoicemail;

          ContentValues contentValues;

          int size = cursor.getCount();
          cursor.moveToFirst();

          for (int i = 0; i < size; i++) {
            contentValues = new ContentValues();
            _id = cursor.getLong(cursor.getColumnIndex("_id"));
            contentValues.put("_id", _id);

            callingCardName = cursor.getString(cursor.getColumnIndex("CallingCardName"));
            contentValues.put("CallingCardName", callingCardName);

            accessNumber = cursor.getString(cursor.getColumnIndex("AccessNumber"));
            contentValues.put("AccessNumber", accessNumber);

            vonagePassword = cursor.getString(cursor.getColumnIndex("VonagePassword"));
            contentValues.put("VonagePassword", vonagePassword);

            numberOfPausesAfterAccessNumber = cursor.getInt(cursor.getColumnIndex("NumberofPausesAfterAccessNumber"));
            contentValues.put("NumberofPausesAfterAccessNumber", numberOfPausesAfterAccessNumber);

            suffix = cursor.getString(cursor.getColumnIndex("Suffix"));
            contentValues.put("Suffix", suffix);

            isEnabled = cursor.getString(cursor.getColumnIndex("IsEnabled"));
            contentValues.put("IsEnabled", isEnabled);

            enableVoicemail = cursor.getInt(cursor.getColumnIndex("EnableVoicemail"));
            contentValues.put("EnableVoicemail", enableVoicemail);

            // Every card carried over from version 17 gets RestoreVonage set to 1, the same value
            // the column default would give.
            contentValues.put("RestoreVonage", Integer.valueOf("1"));

            db.insert("CallingCard", null, contentValues);
            cursor.moveToNext();
          }

          db.setTransactionSuccessful();

        } catch (SQLException ex) {
          Log.v("CallingCard", "CallingCard", ex);
          Log.w("CallingCard", "Error Populating CallingCard Table");
        } finally {
          db.endTransaction();
          if (cursor != null && !cursor.isClosed()) {
            cursor.close();
          }
        }

        Log.w("CallingCard", "Populated CallingCard Table");

        db.execSQL("DROP TABLE CallingCard_backup");
        Log.w("CallingCard", "Dropping CallingCard_backup Table");

      } finally {

      }
    }

    // Migration from 14 to 17
    private void Upgradefrom_14_17(SQLiteDatabase db) {
      // create new temporary table
      // and copy the data from CallingCard
      Log.w("CallingCard", "Upgrading database from version 14 to 17 carrying forward all old data");

      // Copy CallingCard table to CallingCard Backup as including the required column names
      try {
        db.beginTransaction();

        // Lists the seven columns explicitly, so any other columns in the old table are left
        // behind when CallingCard is dropped.
        db.execSQL("CREATE TEMPORARY TABLE CallingCard_backup " + //
            "(_id,CallingCardName,AccessNumber,VonagePassword,NumberofPausesAfterAccessNumber,Suffix,IsEnabled)");
        db.execSQL("INSERT INTO CallingCard_backup " + //
            "SELECT _id,CallingCardName,AccessNumber,VonagePassword,NumberofPausesAfterAccessNumber,Suffix,IsEnabled" + //
            " from CallingCard;");
        db.setTransactionSuccessful();
        db.endTransaction();

        Log.w("CallingCard", "Copied CallingCard to CallingCard_backup Table");

        // Drop CallingCard Table
        db.execSQL("DROP TABLE CallingCard");
        Log.w("CallingCard", "Dropped Old CallingCard Table");

        // Build New CallingCard Table
        db.execSQL(buildCallingCardTableCreate());
        Log.w("CallingCard", "Built New CallingCard Table");

        // Repopulate CallingCard Table
        String table = "CallingCard_backup";
        String[] columns = { "_id,CallingCardName,AccessNumber,VonagePassword,NumberofPausesAfterAccessNumber,Suffix,IsEnabled" };
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = null;
        // Query for items from the database and get a cursor back
        try {
          db.beginTransaction();
          cursor = db.query(true, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
          long _id;
          String callingCardName;
          String accessNumber;
          String vonagePassword;
          int numberOfPausesAfterAccessNumber;
          String suffix;
          String isEnabled;

          ContentValues contentValues;

          int size = cursor.getCount();
          cursor.moveToFirst();

          for (int i = 0; i < size; i++) {
            contentValues = new ContentValues();
            _id = cursor.getLong(cursor.getColumnIndex("_id"));
            contentValues.put("_id", _id);

            callingCardName = cursor.getString(cursor.getColumnIndex("CallingCardName"));
            contentValues.put("CallingCardName", callingCardName);

            accessNumber = cursor.getString(cursor.getColumnIndex("AccessNumber"));
            contentValues.put("AccessNumber", accessNumber);

            vonagePassword = cursor.getString(cursor.getColumnIndex("VonagePassword"));
            contentValues.put("VonagePassword", vonagePassword);

            numberOfPausesAfterAccessNumber = cursor.getInt(cursor.getColumnIndex("NumberofPausesAfterAccessNumber"));
            contentValues.put("NumberofPausesAfterAccessNumber", numberOfPausesAfterAccessNumber);

            suffix = cursor.getString(cursor.getColumnIndex("Suffix"));
            contentValues.put("Suffix", suffix);

            isEnabled = cursor.getString(cursor.getColumnIndex("IsEnabled"));
            contentValues.put("IsEnabled", isEnabled);

            // Cards carried over from these versions get EnableVoicemail set to 1, while the
            // column default for new rows is 0.
            contentValues.put("EnableVoicemail", Integer.valueOf("1"));

            db.insert("CallingCard", null, contentValues);
            cursor.moveToNext();
          }

          db.setTransactionSuccessful();

        } catch (SQLException ex) {
          Log.v("CallingCard", "CallingCard", ex);
          Log.w("CallingCard", "Error Populating CallingCard Table");
        } finally {
          db.endTransaction();
          if (cursor != null && !cursor.isClosed()) {
            cursor.close();
          }
        }

        Log.w("CallingCard", "Populated CallingCard Table");

        db.execSQL("DROP TABLE CallingCard_backup");
        Log.w("CallingCard", "Dropping CallingCard_backup Table");

      } finally {

      }

    }

    // Migration from 7 to 14
    private void Upgradefrom_7_14(SQLiteDatabase db) {
      // create new temporary table
      // and copy the data from CallingCard

      Log.w("CallingCard", "Upgrading database from version 7 to 14 carrying forward all old data");

      // CHECK OLD VERSION CALLINGCARD DATA
      db.execSQL(buildCallingCardPrefixTableCreate());
      Log.w("CallingCard", "Built Prefix Table");

      // POPULATE NEW PREFIX TABLE FROM CALLINGCARD
      try {
        Cursor cursor = null;
        try {
          db.beginTransaction();
          // Reads from the old CallingCard before it is dropped further down, so this copy must
          // run first.
          cursor = db.query(true, "CallingCard", new String[] { "_id", "StartingWith", "Prefix" }, null, null, null, null, null, null);
          long callingCardId;
          String startingWith;
          String prefix;
          ContentValues contentValues;
          int numberOfItemsReadyForImport = cursor.getCount();
          cursor.moveToFirst();
          for (int i = 0; i < numberOfItemsReadyForImport; i++) {
            contentValues = new ContentValues();
            callingCardId = cursor.getLong(cursor.getColumnIndex("_id"));
            contentValues.put("CallingCardId", callingCardId);
            // Separators are removed from StartingWith and Prefix before storing. Prefix is
            // written to the ReplaceWith column.
            startingWith = PhoneNumberUtils.stripSeparators(cursor.getString(cursor.getColumnIndex("StartingWith")));
            contentValues.put("StartingWith", startingWith);
            prefix = PhoneNumberUtils.stripSeparators(cursor.getString(cursor.getColumnIndex("Prefix")));
            contentValues.put("ReplaceWith", prefix);
            db.insert("CallingCardPrefix", null, contentValues);
            cursor.moveToNext();
          }
          db.setTransactionSuccessful();
        } catch (SQLException ex) {
          Log.v("CallingCard", "CallingCardPrefix", ex);
        } finally {
          db.endTransaction();
          if (cursor != null && !cursor.isClosed()) {
            cursor.close();
          }
        }

        Log.w("CallingCard", "Populated Prefix Table");

      } finally {
        // no-op
      }

      // CREATE OPTIONS TABLE
      db.execSQL(buildCallingCardOptionTableCreate());
      Log.w("CallingCard", "Built Options Table");

      // POPULATE NEW OPTIONS TABLE FROM CALLINGCARD
      try {
        Cursor cursor = null;
        try {
          db.beginTransaction();
          // Each card yields exactly one options row. OptionName is the literal PIN, OptionValue
          // is the card's Pin, and Pause is its pause count.
          cursor = db.query(true, "CallingCard", new String[] { "_id", "Pin", "NumberOfPausesAfterPin" }, null, null, null, null, null, null);
          long callingCardId;
          String pin;
          int pausesAfterPin;

          ContentValues contentValues;
          int size = cursor.getCount();
          cursor.moveToFirst();
          for (int i = 0; i < size; i++) {
            contentValues = new ContentValues();
            callingCardId = cursor.getLong(cursor.getColumnIndex("_id"));
            contentValues.put("CallingCardId", callingCardId);
            contentValues.put("OptionName", "PIN");
            pin = cursor.getString(cursor.getColumnIndex("Pin"));
            contentValues.put("OptionValue", pin);
            pausesAfterPin = cursor.getInt(cursor.getColumnIndex("NumberOfPausesAfterPin"));
            contentValues.put("Pause", pausesAfterPin);
            db.insert("CallingCardOptions", null, contentValues);
            cursor.moveToNext();
          }
          db.setTransactionSuccessful();
        } catch (SQLException ex) {
          Log.v("CallingCard", "CallingCardOptions", ex);
        } finally {
          db.endTransaction();
          if (cursor != null && !cursor.isClosed()) {
            cursor.close();
          }
        }

        Log.w("CallingCard", "Populated Options Table");

      } finally {
        // no-op
      }

      // BACKUP OLD CALLINGCARD DATA
      db.beginTransaction();
      db.execSQL("CREATE TEMPORARY TABLE CallingCard_backup(_id,CallingCardName,AccessNumber,NumberofPausesAfterAccessNumber,Suffix,IsEnabled)");
      db.execSQL("INSERT INTO CallingCard_backup SELECT _id,CallingCardName,AccessNumber,NumberofPausesAfterAccessNumber,Suffix,IsEnabled from CallingCard");
      db.setTransactionSuccessful();
      db.endTransaction();
      Log.w("CallingCard", "Copied Calling Card Table to CallingCardBackup Table");

      // DROP OLDER CALLINGCARD TABLE
      db.execSQL("DROP TABLE CallingCard");
      Log.w("CallingCard", "Dropped Older Calling Card Table");

      // BUILD CALLINGCARD TABLE FOR HANDLING VONAGE PASSWORD
      db.execSQL(buildCallingCardTableCreate());
      Log.w("CallingCard", "Built CallingCard Table");

      // POPULATE NEW CALLINGCARD TABLE FOR HANDLING VONAGE PASSWORD
      try {
        Cursor cursor = null;
        String callingCardName;
        String accessNumber;
        int numberOfPausesAfterAccessNumber;
        String suffix;
        String isEnabled;

        try {
          db.beginTransaction();
          cursor = db.query(true, "CallingCard_backup", new String[] { "_id", "CallingCardName", "AccessNumber", "NumberofPausesAfterAccessNumber", "Suffix",
              "IsEnabled" }, null, null, null, null, null, null);
          long _id;
          ContentValues contentValues;

          int size = cursor.getCount();
          cursor.moveToFirst();
          for (int i = 0; i < size; i++) {
            contentValues = new ContentValues();

            _id = cursor.getLong(cursor.getColumnIndex("_id"));
            contentValues.put("_id", _id);

            callingCardName = cursor.getString(cursor.getColumnIndex("CallingCardName"));
            contentValues.put("CallingCardName", callingCardName);

            accessNumber = cursor.getString(cursor.getColumnIndex("AccessNumber"));
            contentValues.put("AccessNumber", accessNumber);

            // Version 7 had no password column, so every carried card gets an empty string here.
            contentValues.put("VonagePassword", "");

            numberOfPausesAfterAccessNumber = cursor.getInt(cursor.getColumnIndex("NumberofPausesAfterAccessNumber"));
            contentValues.put("NumberofPausesAfterAccessNumber", numberOfPausesAfterAccessNumber);

            suffix = cursor.getString(cursor.getColumnIndex("Suffix"));
            contentValues.put("Suffix", suffix);

            isEnabled = cursor.getString(cursor.getColumnIndex("IsEnabled"));
            contentValues.put("IsEnabled", isEnabled);

            db.insert("CallingCard", null, contentValues);
            cursor.moveToNext();
          }
          db.setTransactionSuccessful();
        } catch (SQLException ex) {
          Log.v("CallingCard", "CallingCard", ex);
          Log.w("CallingCard", "Error Populating CallingCard Table");
        } finally {
          db.endTransaction();
          if (cursor != null && !cursor.isClosed()) {
            cursor.close();
          }
        }

        Log.w("CallingCard", "Populated Calling Card Table");

        // DROP CALLINGCARD BACKUP TABLE
        db.execSQL("DROP TABLE CallingCard_backup");
        Log.w("CallingCard", "Drop Older Calling Card Backup Table");

      } finally {
        // no-op
      }

      // NEW CALLHISTORY TABLE, as it was before IsFavorite: the 21 to 22 step adds that column
      db.execSQL(buildCallHistoryTableCreate().replace(",IsFavorite INTEGER DEFAULT 0 ", ""));

      Log.w("CallingCard", "Built Call History Table");

      // NEW CALLINGCARDNUMTOIGNORE TABLE
      db.execSQL(buildCallingCardNumberToIgnore());

      Log.w("CallingCard", "Built Calling Card Number to Ignore Table");

    }

    /**
     * Current CallHistory layout, used by onCreate. The 7 to 14 step strips the IsFavorite
     * fragment from this string, so that exact text has to stay as written or the replace will
     * silently leave the column in.
     */
    private String buildCallHistoryTableCreate() {
      String sql = "CREATE TABLE CallHistory(" //
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " //
          + "CallingCardId INTEGER NOT NULL, " //
          + "CallingCardName VARCHAR(" + CALLING_CARD_NAME_COLUMN_LENGTH + ") NOT NULL, " //
          + "DialedNumber VARCHAR(" + DIALED_NUMBER_COLUMN_LENGTH + "), " //
          + "CallStartTime INTEGER ," //
          + "CallUnique VARCHAR(255) ," //
          + "CallRating FLOAT ," //
          + "IsFavorite INTEGER DEFAULT 0 " //
          + ")";
      return sql;
    }

    /**
     * Adds IsFavorite to a CallHistory built before version 22, including the one that the 7 to
     * 14 step builds.
     */
    private String buildCallHistoryTableAlter() {
      String sql = "ALTER TABLE CallHistory ADD " //
          + "IsFavorite INTEGER DEFAULT 0 ";
      return sql;
    }

    /**
     * Holds numbers tied to a card through CallingCardId. Each row stores one number, and
     * NumberToIgnore cannot be null.
     */
    private String buildCallingCardNumberToIgnore() {
      String sql = "CREATE TABLE CallingCardNumbersToIgnore(" //
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " //
          + "CallingCardId INTEGER NOT NULL, " //
          + "NumberToIgnore VARCHAR(" + NUMBER_TO_IGNORE_COLUMN_LENGTH + ") NOT NULL " //
          + ")";
      return sql;
    }

    /**
     * Holds name and value pairs per card. The 7 to 14 step fills it with one PIN row per card,
     * and Pause carries that PIN's pause count.
     */
    private String buildCallingCardOptionTableCreate() {
      String sql = "CREATE TABLE CallingCardOptions(" //
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " //
          + "CallingCardId INTEGER NOT NULL, " //
          + "OptionName VARCHAR(" + OPTION_NAME_COLUMN_LENGTH + ") NOT NULL, " //
          + "OptionValue VARCHAR(" + OPTION_VALUE_COLUMN_LENGTH + ") NOT NULL, " //
          + "Pause INTEGER " // Only necessary on PINs
          + ")";
      return sql;
    }

    /**
     * Maps a card to a StartingWith pattern and a ReplaceWith value. ReplaceWith may be null,
     * unlike StartingWith.
     */
    private String buildCallingCardPrefixTableCreate() {
      String sql = "CREATE TABLE CallingCardPrefix(" //
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " //
          + "CallingCardId INTEGER NOT NULL, " //
          + "StartingWith VARCHAR(" + STARTING_WITH_COLUMN_LENGTH + ") NOT NULL, " //
          + "ReplaceWith VARCHAR(" + REPLACE_WITH_COLUMN_LENGTH + ") " //
          + ")";
      return sql;
    }

    /**
     * Current CallingCard layout. onCreate and the 7 to 14, 14 to 17 and 17 to 18 rebuilds all use
     * it, so a change here alters what each of those steps creates.
     */
    private String buildCallingCardTableCreate() {
      String sql = "CREATE TABLE CallingCard(" //
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " //
          + "CallingCardName VARCHAR(" + CALLING_CARD_NAME_COLUMN_LENGTH + ") NOT NULL, " //
          + "AccessNumber VARCHAR(" + ACCESS_NUMBER_COLUMN_LENGTH + ") NOT NULL, " //
          + "VonagePassword VARCHAR(" + VONAGE_PASSWORD_COLUMN_LENGTH + "), " //
          + "NumberofPausesAfterAccessNumber INTEGER, " //
          + "Suffix VARCHAR(" + SUFFIX_COLUMN_LENGTH + "), " //
          + "IsEnabled INTEGER DEFAULT 1, " //
          + "EnableVoicemail INTEGER DEFAULT 0, " //
          + "RestoreVonage INTEGER DEFAULT 1 " //
          + ")";
      return sql;
    }

    /**
     * One row per saved default, keyed by CallingCardId. Its DialedNumber is sized with the access
     * number length.
     */
    private String buildDefaultCallingCardTableCreate() {
      String sql = "CREATE TABLE DefaultCallingCard(" //
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " //
          + "CallingCardId INTEGER NOT NULL, " //
          + "CallingCardName VARCHAR(" + CALLING_CARD_NAME_COLUMN_LENGTH + ") NOT NULL, " //
          + "DialedNumber VARCHAR(" + ACCESS_NUMBER_COLUMN_LENGTH + ") " //
          + ")";
      return sql;
    }

    /**
     * _id is a TEXT primary key with no autoincrement, so callers must supply a unique id for
     * every row.
     */
    private String buildPurchaseHistoryTableCreate() {
      String sql = "CREATE TABLE PurchaseHistory(" + //
          "_id TEXT PRIMARY KEY, " + //
          "state INTEGER, " + //
          "productId TEXT, " + //
          "developerPayload TEXT, " + //
          "purchaseTime INTEGER " + //
          ")";
      return sql;
    }

    /**
     * Keeps only an id and a state per item. As in PurchaseHistory, the caller supplies the TEXT
     * key.
     */
    private String buildPurchasedItemsTableCreate() {
      String sql = "CREATE TABLE PurchasedItems(" + //
          "_id TEXT PRIMARY KEY, " + //
          "state INTEGER " + //
          ")";
      return sql;
    }

  }

}
