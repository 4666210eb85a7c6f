package com.lorlelia.app.contactpicker;

import com.lorlelia.app.contactpicker.RxContacts.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the contacts chosen in a picker until the dialer uses and clears them.
 */
public class MultiContactPickerActivity {

    public static List<Contact> selectedContact = new ArrayList<>();
}
