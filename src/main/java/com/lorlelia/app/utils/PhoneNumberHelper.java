package com.lorlelia.app.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

public class PhoneNumberHelper {

    /**
     * Digits only: separators, the plus sign and any other character are removed.
     */
    public static String stripSeparatorsWithoutPlusCharacter(String number) {
        return number.replaceAll("[^0-9]", "");
    }

    public static String trimLeadingZeros(String number) {
        return number.replaceFirst("^0+", "");
    }

    /**
     * Whether the number, with its separators removed, starts with the prefix.
     */
    public static boolean startsWith(String number, String prefix) {
        return PhoneNumberUtils.stripSeparators(number).startsWith(prefix);
    }

    /**
     * The international display form: the digits with a leading plus.
     */
    public static String retrieveInternationalNumber(String number) {
        return "+" + stripSeparatorsWithoutPlusCharacter(number);
    }

    /**
     * The name of the contact with this number, null when none matches or contacts cannot be read.
     */
    public static String getContactNameFromNumber(Context context, String number) {
        if (!HelperMethods.checkContactPermission(context))
            return null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null)
            return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
