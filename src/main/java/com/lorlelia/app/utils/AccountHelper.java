package com.lorlelia.app.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.lorlelia.app.BuildConfig;
import com.lorlelia.app.R;
import com.lorlelia.app.webservice.Global012ApiEndpoint;

/**
 * The caller's identity: the verified caller ID, the device account and the SIM.
 */
public class AccountHelper {

    /**
     * The saved caller ID, "" when none has been verified.
     */
    public static String getCallerID(Context context) {
        return Preferences.getSavedCallerID(context);
    }

    public static void setCallerID(Context context, String callerId) {
        Preferences.get(context).edit().putString(Preferences.CALLER_ID, callerId).commit();
    }

    /**
     * The first account on the device, or null when there is none.
     */
    public static Account getAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccounts();
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * The SIM serial number, "" when it is unavailable or the permission is refused.
     */
    public static String getSimSerialNumber(Context context) {
        try {
            String serial = getTelephonyManager(context).getSimSerialNumber();
            return serial != null ? serial : "";
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * The SIM serial saved with the caller ID.
     */
    public static String getCallerSerialID(Context context) {
        return Preferences.getSavedSimSerialNumber(context);
    }

    /**
     * The dialing code of the SIM's country from AllCountryISOCodes ("code,ISO"), "" when unknown.
     */
    public static String GetCountryZipCode(Context context) {
        String countryIso = getTelephonyManager(context).getSimCountryIso();
        if (countryIso == null)
            return "";
        for (String entry : context.getResources().getStringArray(R.array.AllCountryISOCodes)) {
            String[] parts = entry.split(",");
            if (parts.length > 1 && parts[1].trim().equalsIgnoreCase(countryIso.trim()))
                return parts[0].trim();
        }
        return "";
    }

    public static String getOperatorName(Context context) {
        String name = getTelephonyManager(context).getNetworkOperatorName();
        return name != null ? name : "";
    }

    /**
     * GET URL of the access number list, the wish list or all numbers, for this caller.
     */
    public static String retrieveAccessNumberURL(Context context, boolean wishList) {
        return Preferences.getWebApiUrl(context, BuildConfig.BASE_URL) + Global012ApiEndpoint.PATH_GET_ACCESS_NUMBER
                + "?callerID=" + getCallerID(context) + "&wishList=" + wishList;
    }

    public static String retrieveAllAccessNumberURL(Context context) {
        return retrieveAccessNumberURL(context, false);
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
