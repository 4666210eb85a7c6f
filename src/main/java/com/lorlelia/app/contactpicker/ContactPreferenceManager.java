/*
 * Stores a contact list as a single Gson JSON string under one key in a private preferences file,
 * reads it back as Contact objects, and can remove it. Each save replaces the whole stored list
 * rather than merging with it.
 */
package com.lorlelia.app.contactpicker;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorlelia.app.contactpicker.RxContacts.Contact;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ContactPreferenceManager {

    private static final String PREF_NAME = "contact_pref";
    private static final String KEY_CONTACT_LIST = "contact_list";

    private SharedPreferences sharedPreferences;
    private Gson gson;

    public ContactPreferenceManager(Context context) {
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        gson = new Gson();
    }

    public void saveContactList(List<Contact> contactList) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String json = gson.toJson(contactList);
        editor.putString(KEY_CONTACT_LIST, json);
        // apply writes to disk asynchronously, but a getContactList call right after this already
        // sees the new value through the in-memory preferences cache.
        editor.apply();
    }

    public List<Contact> getContactList() {
        String json = sharedPreferences.getString(KEY_CONTACT_LIST, null);
        if (json != null) {
            Type type = new TypeToken<List<Contact>>() {}.getType();
            return gson.fromJson(json, type);
        } else {
            // When nothing has been saved, callers get an empty list rather than null.
            return new ArrayList<>();
        }
    }

    public void clearContacts() {
        sharedPreferences.edit().remove(KEY_CONTACT_LIST).apply();
    }

}
