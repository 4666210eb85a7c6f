package com.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.lorlelia.app.interfaces.activities.CallDestinationActivity;
import com.lorlelia.app.interfaces.activities.MainActivity;
import com.lorlelia.app.utils.AccountHelper;
import com.lorlelia.app.utils.Preferences;
import com.lorlelia.app.webservice.NetDataAccessManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Caller-ID verification by SMS PIN (ChangeCallerID) and the call destination country. */
@RunWith(RobolectricTestRunner.class)
public class CallerIdTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // started by MainActivity, which opens these screens
        NetDataAccessManager.getInstance().startNotifications(app);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void pinFromServerVerifiesCallerAndRestartsApp() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8901260001");
        ChangeCallerID screen = Robolectric.buildActivity(ChangeCallerID.class).setup().get();
        AutoCompleteTextView country = screen.findViewById(R.id.txtCountryNameAutoComplete);
        country.setText("United States");
        country.getOnItemClickListener().onItemClick(null, country, 0, 0);
        assertEquals("1", ((TextView) screen.findViewById(R.id.txtCountryCode)).getText().toString());
        type(screen, R.id.txtPhoneNumber, "5551230001");
        click(screen, R.id.btnSend);
        AppHost.waitFor(() -> screen.findViewById(R.id.btnAuth).getVisibility() == View.VISIBLE);
        String pin = AppHost.server.pinFor("15551230001");

        type(screen, R.id.txtverify, "0000");
        click(screen, R.id.btnAuth);
        assertEquals(screen.getString(R.string.wrong_code), toast());
        assertEquals("", AccountHelper.getCallerID(app));

        type(screen, R.id.txtverify, pin);
        click(screen, R.id.btnAuth);
        Intent next = AppHost.nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("app_reboot", false));
        assertEquals("15551230001", AccountHelper.getCallerID(app));
        assertEquals("8901260001", Preferences.getSavedSimSerialNumber(app));
    }

    @Test
    public void phoneNumberInputChecks() {
        ChangeCallerID screen = Robolectric.buildActivity(ChangeCallerID.class).setup().get();
        click(screen, R.id.btnSend);
        assertEquals(screen.getString(R.string.phone_number_is_empty), toast());
        type(screen, R.id.txtPhoneNumber, "12345");
        click(screen, R.id.btnSend);
        assertEquals(screen.getString(R.string.phone_number_is_too_short), toast());
        type(screen, R.id.txtPhoneNumber, "12-3456");
        click(screen, R.id.btnSend);
        assertEquals(screen.getString(R.string.phone_number_only_numbers_allowed), toast());
        assertNull(AppHost.server.pinFor("9312-3456"));
        // six digits, the minimum the Send button allows, are sent (default country code 93)
        type(screen, R.id.txtPhoneNumber, "123456");
        assertTrue(screen.findViewById(R.id.btnSend).isEnabled());
        click(screen, R.id.btnSend);
        AppHost.waitFor(() -> screen.findViewById(R.id.btnAuth).getVisibility() == View.VISIBLE);
        assertNotNull(AppHost.server.pinFor("93123456"));
    }

    @Test
    public void destinationCountrySendsIsoAndMarksVerified() {
        AccountHelper.setCallerID(app, "15559990000");
        CallDestinationActivity screen = Robolectric.buildActivity(CallDestinationActivity.class).setup().get();
        type(screen, R.id.txtCountryNameAutoComplete, "Atlantis");
        click(screen, R.id.btnSubmit);
        assertEquals(screen.getString(R.string.invalid_coutnry), toast());
        assertNull(shadowOf(app).getNextStartedActivity());

        type(screen, R.id.txtCountryNameAutoComplete, "Israel");
        click(screen, R.id.btnSubmit);
        Intent next = AppHost.nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("app_reboot", false));
        assertEquals("IL", AppHost.server.destinationOf("15559990000"));
        assertTrue(Preferences.getIsCallDestinationVerified(app));
        assertTrue(screen.isFinishing());
    }
}
