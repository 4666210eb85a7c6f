package com.lorlelia.app.enumandconstants;

public class Constants {

    /**
     * Key text SimpleCrypto uses for the stored Vonage passwords.
     */
    public static final String VONAGE_PASSWORD_ENCRYPTION_KEY = "lorlelia-vonage-password-key";
}
