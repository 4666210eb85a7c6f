/*
 * Three named constants, EMAIL, PHONE and NONE, with no behavior.
 */
package com.lorlelia.app.contactpicker;

public enum LimitColumn {
    EMAIL, PHONE, NONE
}
