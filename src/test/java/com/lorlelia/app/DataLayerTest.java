package com.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.lorlelia.app.contactpicker.ContactContentObserver;
import com.lorlelia.app.contactpicker.ContactPreferenceManager;
import com.lorlelia.app.contactpicker.RxContacts.Contact;
import com.lorlelia.app.contactpicker.RxContacts.RxContacts;
import com.lorlelia.app.enumandconstants.Enums.PurchaseState;
import com.lorlelia.app.model.SMSHistory;
import com.lorlelia.app.modelsrepository.CallingCardRepository;
import com.lorlelia.app.modelsrepository.DatabaseHelper;
import com.lorlelia.app.modelsrepository.PurchaseHistoryRepository;
import com.lorlelia.app.modelsrepository.PurchasedItemsRepository;
import com.lorlelia.app.modelsrepository.SMSHistoryRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/** The data layer: schema and upgrade, contacts, purchases. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    @Test
    public void freshDatabaseHasEveryTable() {
        DatabaseHelper helper = new DatabaseHelper(app);
        SQLiteDatabase db = helper.getDatabase();
        assertEquals(DatabaseHelper.DATABASE_VERSION, db.getVersion());
        assertEquals("[CallHistory, CallingCard, CallingCardNumbersToIgnore, CallingCardOptions, CallingCardPrefix, "
                + "DefaultCallingCard, PurchaseHistory, PurchasedItems, SMSHistory, delete_sms_history_till_500, delete_till_500]",
                schema(db).toString());
        assertTrue(columns(db, "SMSHistory").containsAll(List.of("OrginTimestamp", "Failed")));
        assertTrue(columns(db, "CallHistory").contains("IsFavorite"));
        // The SMS repository's own rebuild of its table keeps the Failed column.
        SMSHistoryRepository sms = new SMSHistoryRepository(app, helper);
        sms.drop();
        sms.create();
        assertTrue(columns(db, "SMSHistory").containsAll(List.of("OrginTimestamp", "Failed")));
        helper.cleanup();
    }

    @Test
    public void upgradeFromVersion23AddsSmsHistoryWithFailed() {
        File file = app.getDatabasePath(DatabaseHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Version 23: every table but SMSHistory (added by 23->24), CallHistory with IsFavorite (21->22), its trigger (22->23).
        old.execSQL("CREATE TABLE CallingCard(_id INTEGER PRIMARY KEY AUTOINCREMENT, CallingCardName VARCHAR(30) NOT NULL, AccessNumber VARCHAR(20) NOT NULL, "
                + "VonagePassword VARCHAR(20), NumberofPausesAfterAccessNumber INTEGER, Suffix VARCHAR(10), IsEnabled INTEGER DEFAULT 1, "
                + "EnableVoicemail INTEGER DEFAULT 0, RestoreVonage INTEGER DEFAULT 1)");
        old.execSQL("CREATE TABLE CallingCardPrefix(_id INTEGER PRIMARY KEY AUTOINCREMENT, CallingCardId INTEGER NOT NULL, StartingWith VARCHAR(20) NOT NULL, ReplaceWith VARCHAR(20))");
        old.execSQL("CREATE TABLE CallHistory(_id INTEGER PRIMARY KEY AUTOINCREMENT, CallingCardId INTEGER NOT NULL, CallingCardName VARCHAR(30) NOT NULL, "
                + "DialedNumber VARCHAR(20), CallStartTime INTEGER, CallUnique VARCHAR(255), CallRating FLOAT, IsFavorite INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE CallingCardOptions(_id INTEGER PRIMARY KEY AUTOINCREMENT, CallingCardId INTEGER NOT NULL, OptionName VARCHAR(10) NOT NULL, OptionValue VARCHAR(30) NOT NULL, Pause INTEGER)");
        old.execSQL("CREATE TABLE CallingCardNumbersToIgnore(_id INTEGER PRIMARY KEY AUTOINCREMENT, CallingCardId INTEGER NOT NULL, NumberToIgnore VARCHAR(20) NOT NULL)");
        old.execSQL("CREATE TABLE DefaultCallingCard(_id INTEGER PRIMARY KEY AUTOINCREMENT, CallingCardId INTEGER NOT NULL, CallingCardName VARCHAR(30) NOT NULL, DialedNumber VARCHAR(20))");
        old.execSQL("CREATE TABLE PurchaseHistory(_id TEXT PRIMARY KEY, state INTEGER, productId TEXT, developerPayload TEXT, purchaseTime INTEGER)");
        old.execSQL("CREATE TABLE PurchasedItems(_id TEXT PRIMARY KEY, state INTEGER)");
        old.execSQL("CREATE TRIGGER delete_till_500 INSERT ON CallHistory WHEN (SELECT count(*) FROM CallHistory) > 500 BEGIN "
                + "DELETE FROM CallHistory WHERE CallHistory._id IN (SELECT CallHistory._id FROM CallHistory ORDER BY CallHistory._id "
                + "LIMIT (SELECT count(*) - 500 FROM CallHistory)); END;");
        old.execSQL("INSERT INTO CallingCard(CallingCardName, AccessNumber, IsEnabled) VALUES ('Old card', '12125550100', 1)");
        old.setVersion(23);
        old.close();

        DatabaseHelper helper = new DatabaseHelper(app);
        SQLiteDatabase db = helper.getDatabase();
        assertEquals(27, db.getVersion());
        assertTrue(schema(db).containsAll(List.of("SMSHistory", "delete_sms_history_till_500")));
        CallingCardRepository cards = new CallingCardRepository(app);
        assertEquals("Old card", cards.getEnabledCard().getName());
        cards.cleanup();

        SMSHistoryRepository sms = new SMSHistoryRepository(app, helper);
        long row = sms.add(new SMSHistory(1000L, 1000L, "15551230001", "15551230002", "hello", true, false, false));
        assertTrue(row > 0);
        assertEquals(1, sms.markAsFailed("15551230002", "15551230001", row));
        try (Cursor c = sms.getAllSMSHistory("15551230002", "15551230001")) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("Failed")));
        }
        helper.cleanup();
    }

    @Test
    public void upgradeFromVersion7KeepsTheCardAndEndsWithTheFreshSchema() {
        DatabaseHelper freshHelper = new DatabaseHelper(app);
        Map<String, List<String>> fresh = allColumns(freshHelper.getDatabase());
        freshHelper.cleanup();
        app.deleteDatabase(DatabaseHelper.DATABASE_NAME);

        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DatabaseHelper.DATABASE_NAME), null);
        // Version 7: one CallingCard table holding the prefix and the PIN.
        old.execSQL("CREATE TABLE CallingCard(_id INTEGER PRIMARY KEY AUTOINCREMENT, CallingCardName VARCHAR(30) NOT NULL, AccessNumber VARCHAR(20) NOT NULL, "
                + "NumberofPausesAfterAccessNumber INTEGER, StartingWith VARCHAR(20), Prefix VARCHAR(20), Pin VARCHAR(30), NumberOfPausesAfterPin INTEGER, "
                + "Suffix VARCHAR(10), IsEnabled INTEGER DEFAULT 1)");
        old.execSQL("INSERT INTO CallingCard(CallingCardName, AccessNumber, NumberofPausesAfterAccessNumber, StartingWith, Prefix, Pin, NumberOfPausesAfterPin, Suffix, IsEnabled) "
                + "VALUES ('Old card', '12125550100', 1, '011', '00', '1234', 1, '#', 1)");
        old.setVersion(7);
        old.close();

        DatabaseHelper helper = new DatabaseHelper(app);
        assertEquals(27, helper.getDatabase().getVersion());
        assertEquals(fresh, allColumns(helper.getDatabase()));
        CallingCardRepository cards = new CallingCardRepository(app);
        assertEquals("12125550100,1234,0044123#", cards.getEnabledCard().buildNumber("01144123"));
        cards.cleanup();
        helper.cleanup();
    }

    @Test
    public void contactsAreFetchedSavedClearedAndObserved() {
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        ContentResolver resolver = app.getContentResolver();
        int[] changes = {0};
        resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                new ContactContentObserver(new Handler(Looper.getMainLooper()), () -> changes[0]++));
        addContact(resolver, 1, "Zoe", "+1 555-123-0001", "+1 555-123-0002");
        addContact(resolver, 2, "Adam", "+44 20 3555 0122");
        addContact(resolver, 3, "No Phone");
        addContact(resolver, 4, "Bea", "054-123-0003");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, changes[0]);

        List<Contact> contacts = RxContacts.fetch(app, 0).toList().blockingGet();
        assertEquals("Adam[+44 20 3555 0122] Bea[054-123-0003] Zoe[+1 555-123-0001, +1 555-123-0002]", describe(contacts));
        assertEquals("Bea[054-123-0003]", describe(RxContacts.fetch(app, 2).toList().blockingGet()));

        new ContactPreferenceManager(app).saveContactList(contacts);
        ContactPreferenceManager prefs = new ContactPreferenceManager(app);
        assertEquals(describe(contacts), describe(prefs.getContactList()));
        assertEquals(4, prefs.getContactList().get(1).getId());
        prefs.clearContacts();
        assertTrue(new ContactPreferenceManager(app).getContactList().isEmpty());
    }

    @Test
    public void purchaseCountsFollowOrderStates() {
        PurchaseHistoryRepository history = new PurchaseHistoryRepository(app);
        assertEquals(1, history.updatePurchase("order-1", "credit_10", PurchaseState.PURCHASED, 1000L, ""));
        assertEquals(2, history.updatePurchase("order-2", "credit_10", PurchaseState.REFUNDED, 2000L, ""));
        assertEquals(2, history.updatePurchase("order-3", "credit_10", PurchaseState.CANCELED, 3000L, ""));
        assertEquals(1, history.updatePurchase("order-4", "credit_20", PurchaseState.PURCHASED, 4000L, ""));
        assertEquals("[credit_10=2, credit_20=1]", purchasedItems());
        // A repeated order ID replaces its row; a count of zero removes the item.
        assertEquals(1, history.updatePurchase("order-1", "credit_10", PurchaseState.CANCELED, 1000L, ""));
        assertEquals(0, history.updatePurchase("order-2", "credit_10", PurchaseState.CANCELED, 2000L, ""));
        assertEquals("[credit_20=1]", purchasedItems());
        assertEquals(PurchaseState.PURCHASED, history.queryPurchaseState("credit_20"));
        assertEquals(-99, history.queryPurchaseTime("credit_30"));
        history.cleanup();
    }

    // ---- helpers ----

    private static TreeSet<String> schema(SQLiteDatabase db) {
        TreeSet<String> names = new TreeSet<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type IN ('table', 'trigger') AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%'", null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    private static Map<String, List<String>> allColumns(SQLiteDatabase db) {
        Map<String, List<String>> tables = new TreeMap<>();
        for (String name : schema(db)) if (!name.startsWith("delete_")) tables.put(name, columns(db, name));
        return tables;
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        return names;
    }

    private String purchasedItems() {
        PurchasedItemsRepository items = new PurchasedItemsRepository(app);
        TreeSet<String> out = new TreeSet<>();
        try (Cursor c = items.queryAllPurchasedItems()) {
            while (c.moveToNext()) out.add(c.getString(0) + "=" + c.getInt(1));
        }
        items.cleanup();
        return out.toString();
    }

    private static String describe(List<Contact> contacts) {
        List<String> out = new ArrayList<>();
        for (Contact c : contacts) out.add(c.getDisplayName() + c.getPhoneNumbers());
        return String.join(" ", out);
    }

    private static void addContact(ContentResolver resolver, long id, String name, String... numbers) {
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
        }
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts._ID, id);
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, numbers.length > 0 ? 1 : 0);
        resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact);
    }

    /** A contacts provider over an in-memory database: contacts and their phone rows; a new contact is announced. */
    public static class ContactsStandIn extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER)");
            db.execSQL("CREATE TABLE phones(_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
            return true;
        }

        private static String table(Uri uri) {
            return uri.equals(ContactsContract.Contacts.CONTENT_URI) ? "contacts" : "phones";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query(table(uri), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert(table(uri), null, values);
            if (table(uri).equals("contacts")) getContext().getContentResolver().notifyChange(uri, null);
            return Uri.withAppendedPath(uri, String.valueOf(id));
        }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
