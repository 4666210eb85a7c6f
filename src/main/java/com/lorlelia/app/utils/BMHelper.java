package com.lorlelia.app.utils;

public class BMHelper {

    public static boolean IsStringNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
