/*
 * Holds a contact's id and display name, both fixed at construction, plus a growable list of phone
 * numbers that is filled through addPhoneNumber.
 */
package com.lorlelia.app.contactpicker.RxContacts;

import java.util.ArrayList;
import java.util.List;

public class Contact {

    private final long mId;

    private final String mDisplayName;

    private final List<String> mPhoneNumbers = new ArrayList<>();



    Contact(final long id, final String displayName) {
        mId = id;
        mDisplayName = displayName;
    }

    public long getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Returns the internal list itself, so any change a caller makes alters this contact.
     */
    public List<String> getPhoneNumbers() {
        return mPhoneNumbers;
    }

    public void addPhoneNumber(String phoneNumber) {
        mPhoneNumbers.add(phoneNumber);
    }
}
