/*
 * Streams device contacts that have phone numbers as an RxJava Observable. Each subscription
 * builds a new instance and queries the contacts table for rows above an id cutoff. For each row
 * it runs a second query on the phone table to attach every number before emitting the contact.
 * The work runs synchronously on the subscribing thread, and the stream completes after the last
 * row, or at once when the query returns no cursor.
 */
package com.lorlelia.app.contactpicker.RxContacts;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class RxContacts {

    @SuppressLint("InlinedApi")
    private static final String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;

    private static final Uri PHONE_CONTENT_URI =
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

    private static final String[] PROJECTION = new String[] {
            ContactsContract.Contacts._ID, DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER
    };

    private static final String[] NUMBER_PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
    };

    /**
     * Lấy danh sách liên hệ có số điện thoại và id lớn hơn lastContactId
     * Mỗi liên hệ trả về cùng với toàn bộ số điện thoại
     */
    public static Observable<Contact> fetch(final Context context, final long lastContactId) {
        return Observable.create(new ObservableOnSubscribe<Contact>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Contact> emitter) throws Exception {
                // Nothing is queried until subscription, and each subscriber repeats the whole
                // query; an exception thrown here reaches the subscriber through onError.
                new RxContacts(context).fetch(emitter, lastContactId);
            }
        });
    }

    private final ContentResolver mResolver;

    private RxContacts(Context context) {
        mResolver = context.getContentResolver();
    }

    private void fetch(final ObservableEmitter<Contact> emitter, long lastContactId) {
        final Cursor cursor = createCursor(getFilter(lastContactId));
        if (cursor != null) {
            // On an empty result the cursor lands after the last row, so the loop is skipped and
            // only onComplete is sent.
            cursor.moveToFirst();

            final int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            final int displayNameIndex = cursor.getColumnIndex(DISPLAY_NAME);
            final int hasPhoneNumberIndex = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
            while (!cursor.isAfterLast()) {
                final long id = cursor.getLong(idIndex);
                final String displayName = cursor.getString(displayNameIndex);
                final int hasPhoneNumber = cursor.getInt(hasPhoneNumberIndex);
                // The selection filter already requires phone numbers, so this check repeats it
                // for each row.
                if (hasPhoneNumber > 0) {
                    Contact contact = new Contact(id, displayName);
                    // This runs one extra query per emitted contact, so the cost grows with the
                    // number of matches.
                    getPhoneNumber(id, contact);
                    emitter.onNext(contact);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        emitter.onComplete();
    }

    private void getPhoneNumber(long id, Contact contact) {
        Cursor phoneCursor = mResolver.query(PHONE_CONTENT_URI, NUMBER_PROJECTION,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[] { String.valueOf(id) }, null);
        if (phoneCursor != null) {
            phoneCursor.moveToFirst();
            final int phoneCursorNumberIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            while (!phoneCursor.isAfterLast()) {
                contact.addPhoneNumber(phoneCursor.getString(phoneCursorNumberIndex));
                phoneCursor.moveToNext();
            }
            phoneCursor.close();
        }
    }

    /**
     * Builds the selection by concatenation; for lastContactId 42 it reads has_phone_number > 0
     * AND _id > 42, and passing 0 admits every positive id.
     */
    private String getFilter(long lastContactId) {
        return ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0 AND "
                        + ContactsContract.Contacts._ID + " > " + lastContactId;
    }

    /**
     * Rows come sorted by display name rather than by id, so the emitted ids need not be in
     * increasing order.
     */
    private Cursor createCursor(String criteria) {
        return mResolver.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION,
                criteria, null, DISPLAY_NAME + " ASC");
    }
}
