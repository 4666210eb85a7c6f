package com.lorlelia.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.lorlelia.app.BuildConfig;

import java.util.Locale;

/**
 * The app's settings and state, kept in the default SharedPreferences. Getters never return null.
 */
public class Preferences {

    static final String CALLER_ID = "caller_id";
    static final String CALLER_SERIAL_ID = "caller_serial_id";
    private static final String WEB_API_SERVER = "web_api_server";
    private static final String ENABLE_TURBODEALING = "enable_turbodealing";
    private static final String SHOW_ACCESS_NUMBER_SETTINGS = "show_access_number_settings";
    private static final String CUSTOMER_TYPE = "customer_type";
    private static final String GCM_TOKEN = "gcm_registration_token_id";
    private static final String GCM_TOKEN_APP_VERSION = "gcm_registration_app_version";
    private static final String WS_TOKEN = "ws_registration_token_id";
    private static final String APP_LANGUAGE = "app_language";
    private static final String RELOAD_ENABLE = "reload_enable";
    private static final String RATE_STATUS = "rate_status";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String DATE_FIRST_LAUNCH = "date_first_launch";
    private static final String IS_APP_STARTED = "is_app_started";
    private static final String IS_CALLER_ID_VERIFIED = "is_caller_id_verified";
    private static final String IS_CALL_DESTINATION_VERIFIED = "is_call_destination_verified";
    private static final String IS_CONSENT_DATA_POLICY = "is_consent_data_policy";
    private static final String IS_SHOW_VERIFICATION_VIEW = "is_show_verification_view";
    private static final String PHONE_TO_VERIFY = "phone_to_verify";
    private static final String COUNTRY_CODE_TO_VERIFY = "country_code_to_verify";
    private static final String PIN_CODE = "pin_code";

    static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String getString(Context context, String key) {
        String value = get(context).getString(key, "");
        return value != null ? value : "";
    }

    private static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).commit();
    }

    private static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).commit();
    }

    // Web API server

    /**
     * Points the URLs the app builds itself (access numbers, turbo dialing) at another server,
     * e.g. "http://127.0.0.1:8123"; "" goes back to the built-in URLs.
     */
    public static void setWebApiServer(Context context, String origin) {
        putString(context, WEB_API_SERVER, origin);
    }

    /**
     * The built-in URL unchanged when no server is set, else the server followed by the URL's
     * path: "https://webapi.telco.example/api/MobileApp" gives "http://127.0.0.1:8123/api/MobileApp".
     */
    public static String getWebApiUrl(Context context, String builtInUrl) {
        String server = getString(context, WEB_API_SERVER);
        if (server.isEmpty())
            return builtInUrl;
        return server + Uri.parse(builtInUrl).getEncodedPath();
    }

    // Caller

    public static String getSavedCallerID(Context context) {
        return getString(context, CALLER_ID);
    }

    public static void setCallerSerialId(Context context, String serialId) {
        putString(context, CALLER_SERIAL_ID, serialId);
    }

    public static String getSavedSimSerialNumber(Context context) {
        return getString(context, CALLER_SERIAL_ID);
    }

    public static void setCallerCountryCode(Context context, String countryCode) {
        putString(context, "caller_country_code", countryCode);
    }

    public static boolean getIsCallerIdVerified(Context context) {
        return get(context).getBoolean(IS_CALLER_ID_VERIFIED, false);
    }

    public static void setIsCallerIdVerified(Context context, boolean verified) {
        putBoolean(context, IS_CALLER_ID_VERIFIED, verified);
    }

    public static boolean getIsCallDestinationVerified(Context context) {
        return get(context).getBoolean(IS_CALL_DESTINATION_VERIFIED, false);
    }

    public static void setIsCallDestinationVerified(Context context, boolean verified) {
        putBoolean(context, IS_CALL_DESTINATION_VERIFIED, verified);
    }

    public static boolean isConsentDataPolicy(Context context) {
        return get(context).getBoolean(IS_CONSENT_DATA_POLICY, false);
    }

    public static void setIsConsentDataPolicy(Context context, boolean consent) {
        putBoolean(context, IS_CONSENT_DATA_POLICY, consent);
    }

    /**
     * Bit 1 of the customer type marks a prepaid customer, bit 2 an SMS-enabled one.
     */
    public static void setCustomerType(Context context, int customerType) {
        get(context).edit().putInt(CUSTOMER_TYPE, customerType).commit();
    }

    public static boolean isCustomerPrepaid(Context context) {
        return (get(context).getInt(CUSTOMER_TYPE, 0) & 1) != 0;
    }

    public static boolean isCustomerSMSEnabled(Context context) {
        return (get(context).getInt(CUSTOMER_TYPE, 0) & 2) != 0;
    }

    // Caller ID verification by SMS PIN

    public static boolean isShowVerificationView(Context context) {
        return get(context).getBoolean(IS_SHOW_VERIFICATION_VIEW, false);
    }

    public static void setIsShowVerificationView(Context context, boolean show) {
        putBoolean(context, IS_SHOW_VERIFICATION_VIEW, show);
    }

    public static String getPhoneToVerify(Context context) {
        return getString(context, PHONE_TO_VERIFY);
    }

    public static void setPhoneToVerify(Context context, String phone) {
        putString(context, PHONE_TO_VERIFY, phone);
    }

    public static String getCountryCodeToVerify(Context context) {
        return getString(context, COUNTRY_CODE_TO_VERIFY);
    }

    public static void setCountryCodeToVerify(Context context, String countryCode) {
        putString(context, COUNTRY_CODE_TO_VERIFY, countryCode);
    }

    public static String getPINCode(Context context) {
        return getString(context, PIN_CODE);
    }

    public static void setPINCode(Context context, String pinCode) {
        putString(context, PIN_CODE, pinCode);
    }

    // Permissions

    public static void setPermission(Context context, String permission, int grantResult) {
        get(context).edit().putInt("permission_" + permission, grantResult).commit();
    }

    public static void setFirstAskPermission(Context context, String permission, boolean isFirstAsk) {
        putBoolean(context, "first_ask_" + permission, isFirstAsk);
    }

    public static void setAgreedPermissionRemoveStatement(Context context, boolean agreed) {
        putBoolean(context, "agreed_permission_remove_statement", agreed);
    }

    // Tokens

    /**
     * Keeps the push token with the app version it was issued under.
     */
    public static void storeGCMRegistrationTokenId(Context context, String token, int appVersion) {
        get(context).edit().putString(GCM_TOKEN, token).putInt(GCM_TOKEN_APP_VERSION, appVersion).commit();
    }

    /**
     * "" when no token is stored or it was stored under another app version.
     */
    public static String getGCMRegistrationTokenID(Context context) {
        if (get(context).getInt(GCM_TOKEN_APP_VERSION, Integer.MIN_VALUE) != getCurrentAppVersion(context))
            return "";
        return getString(context, GCM_TOKEN);
    }

    public static String getWsRegistrationTokenID(Context context) {
        return getString(context, WS_TOKEN);
    }

    public static void setWsRegistrationTokenID(Context context, String token) {
        putString(context, WS_TOKEN, token);
    }

    // App version and state

    public static int getCurrentAppVersion(Context context) {
        return BuildConfig.VERSION_CODE;
    }

    public static String getAppVersionInString(Context context) {
        return String.format("%s (%s)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
    }

    public static boolean getIsAppStarted(Context context) {
        return get(context).getBoolean(IS_APP_STARTED, false);
    }

    public static void setIsAppStarted(Context context, boolean started) {
        putBoolean(context, IS_APP_STARTED, started);
    }

    /**
     * Clears every app preference but the web API server, which belongs to the host.
     */
    public static void resetAppPrefs(Context context) {
        String server = getString(context, WEB_API_SERVER);
        get(context).edit().clear().putString(WEB_API_SERVER, server).commit();
    }

    // Language

    /**
     * The saved app language, "" when the app follows the system.
     */
    public static String getAppLanguage(Context context) {
        return getString(context, APP_LANGUAGE);
    }

    /**
     * null or "" clears the saved language, so the app follows the system.
     */
    public static void setAppLanguage(Context context, String language) {
        putString(context, APP_LANGUAGE, language != null ? language : "");
    }

    /**
     * The system's language.
     */
    public static String getCurLanguage(Context context) {
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    /**
     * Applies the saved language, or the system's when none is saved, to the context's resources.
     */
    public static void updateAppLanguage(Context context) {
        String language = getAppLanguage(context);
        if (language.isEmpty())
            language = getCurLanguage(context);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = new Locale(language);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    // Dialing

    public static boolean getEnableTurboDialing(Context context) {
        return get(context).getBoolean(ENABLE_TURBODEALING, false);
    }

    public static void enableTurboDialing(Context context, boolean enable) {
        putBoolean(context, ENABLE_TURBODEALING, enable);
    }

    public static boolean getTurboDial(Context context) {
        return getEnableTurboDialing(context);
    }

    public static boolean isEnableKeypadSound(Context context) {
        return get(context).getBoolean("enable_keypad_sound", false);
    }

    public static void setEnableKeypadSound(Context context, boolean enable) {
        putBoolean(context, "enable_keypad_sound", enable);
    }

    public static boolean getDisplayDirectdial(Context context, boolean defaultValue) {
        return get(context).getBoolean("display_directdial", defaultValue);
    }

    public static boolean checkSmartDial(Context context) {
        return get(context).getBoolean("smart_dial", false);
    }

    public static void addRawInputNumberDialedByUser(Context context, String number) {
        putString(context, "raw_input_number_dialed_by_user", number);
    }

    // Access numbers

    public static boolean getReloadEnable(Context context) {
        return get(context).getBoolean(RELOAD_ENABLE, false);
    }

    public static void setReloadEnable(Context context, boolean enable) {
        putBoolean(context, RELOAD_ENABLE, enable);
    }

    /**
     * One-shot flag: the settings screen opens the access numbers once and clears it.
     */
    public static boolean checkShowAccessNumberSettings(Context context) {
        return get(context).getBoolean(SHOW_ACCESS_NUMBER_SETTINGS, false);
    }

    public static void enableShowAccessNumberSettings(Context context, boolean enable) {
        putBoolean(context, SHOW_ACCESS_NUMBER_SETTINGS, enable);
    }

    // Rating prompt

    public static boolean getRateStatus(Context context) {
        return get(context).getBoolean(RATE_STATUS, false);
    }

    public static void setRateStatus(Context context, boolean rated) {
        putBoolean(context, RATE_STATUS, rated);
    }

    public static long getLaunchCount(Context context, long defaultValue) {
        return get(context).getLong(LAUNCH_COUNT, defaultValue);
    }

    public static void setLaunchCount(Context context, long launchCount) {
        get(context).edit().putLong(LAUNCH_COUNT, launchCount).commit();
    }

    public static long getDateFirstLaunch(Context context, long defaultValue) {
        return get(context).getLong(DATE_FIRST_LAUNCH, defaultValue);
    }

    public static void setDateFirstLaunch(Context context, long date) {
        get(context).edit().putLong(DATE_FIRST_LAUNCH, date).commit();
    }
}
