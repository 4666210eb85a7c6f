package com.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorlelia.app.utils.AccountHelper;
import com.lorlelia.app.utils.PhoneNumberHelper;
import com.lorlelia.app.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the utils carry that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void callerIdIsStrippedToDigitsAndPrefixesMatchFormattedNumbers() {
        assertEquals("15551230001", PhoneNumberHelper.stripSeparatorsWithoutPlusCharacter("+1 (555) 123-0001"));
        assertEquals("972541230003", PhoneNumberHelper.stripSeparatorsWithoutPlusCharacter("+972-54-123 0003"));
        assertTrue(PhoneNumberHelper.startsWith("011 44 (20) 3555-0122", "01144"));
        assertTrue(PhoneNumberHelper.startsWith("1-800-555-0100", "1800"));
        assertFalse(PhoneNumberHelper.startsWith("(800) 555-0100", "1800"));
    }

    @Test
    public void customerTypeIsReadAsBits() {
        int[][] typeToPrepaidAndSms = {{0, 0, 0}, {1, 1, 0}, {2, 0, 1}, {3, 1, 1}};
        for (int[] row : typeToPrepaidAndSms) {
            Preferences.setCustomerType(app, row[0]);
            assertEquals("prepaid " + row[0], row[1] == 1, Preferences.isCustomerPrepaid(app));
            assertEquals("sms " + row[0], row[2] == 1, Preferences.isCustomerSMSEnabled(app));
        }
    }

    @Test
    public void accessNumberUrlsFollowTheWebApiServerSetting() {
        AccountHelper.setCalledID(app, "15551230001");
        assertEquals(BuildConfig.BASE_URL + "/accessNumberApi?callerID=15551230001&wishList=true",
                AccountHelper.retrieveAccessNumberURL(app, true));
        Preferences.setWebApiServer(app, "http://127.0.0.1:8123");
        assertEquals("http://127.0.0.1:8123/api/MobileApp/accessNumberApi?callerID=15551230001&wishList=true",
                AccountHelper.retrieveAccessNumberURL(app, true));
        assertEquals("http://127.0.0.1:8123/api/MobileApp/accessNumberApi?callerID=15551230001&wishList=false",
                AccountHelper.retrieveAllAccessNumberURL(app));
    }

    @Test
    public void sharedKeysAndTokenVersion() {
        assertEquals("", AccountHelper.getCallerID(app));
        AccountHelper.setCalledID(app, "15551230002");
        assertEquals("15551230002", AccountHelper.getCallerID(app));
        assertEquals("15551230002", Preferences.getSavedCallerID(app));
        Preferences.setCallerSerialId(app, "8901260");
        assertEquals("8901260", AccountHelper.getCallerSerialID(app));

        Preferences.storeGCMRegistrationTokenId(app, "tok-1", Preferences.getCurrentAppVersion(app));
        assertEquals("tok-1", Preferences.getGCMRegistrationTokenID(app));
        Preferences.storeGCMRegistrationTokenId(app, "tok-1", Preferences.getCurrentAppVersion(app) - 1);
        assertEquals("", Preferences.getGCMRegistrationTokenID(app));
    }
}
