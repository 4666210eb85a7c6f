/*
 * Tells UiUtil which kind of preference widget is asking for its font style.
 */
package com.lorlelia.app.view.widget.preference;

public enum PreferenceType {
    SIMPLE_PREFERENCE,
    SWITCH_PREFERENCE,
    CHECKBOX_PREFERENCE,
    PREFERENCE_CATEGORY,
    PREFERENCE_GROUP,
    EDIT_TEXT_PREFERENCE
}
