package com.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lorlelia.app.interfaces.activities.CallDestinationActivity;
import com.lorlelia.app.interfaces.activities.DataCollectionPolicyActivity;
import com.lorlelia.app.interfaces.activities.DialerActivity;
import com.lorlelia.app.interfaces.activities.MainActivity;
import com.lorlelia.app.interfaces.activities.TabWidget;
import com.lorlelia.app.utils.AccountHelper;
import com.lorlelia.app.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The startup gate (MainActivity) and each screen it hands on to. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private Intent startMain(Intent launch) {
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        return AppHost.nextStarted();
    }

    @Test
    public void verifiedCallerWithConsentOpensTabsWithLaunchExtras() {
        AccountHelper.setCallerID(app, "15551230001");
        Preferences.setIsConsentDataPolicy(app, true);
        Intent next = startMain(new Intent(Intent.ACTION_MAIN).putExtra("push_message", "hello"));
        assertEquals(TabWidget.class.getName(), next.getComponent().getClassName());
        assertEquals("hello", next.getStringExtra("push_message"));
        // customer type 3 from /GetCallerInfo, token kept by /register
        assertTrue(Preferences.isCustomerPrepaid(app) && Preferences.isCustomerSMSEnabled(app));
        AppHost.waitFor(() -> AppHost.server.deviceTokenOf("15551230001") != null);
        assertEquals(Preferences.getGCMRegistrationTokenID(app), AppHost.server.deviceTokenOf("15551230001"));
        assertTrue(Preferences.getIsCallerIdVerified(app));
    }

    /** A number that comes with the launch reaches the dialer tab and is dialed once. */
    @Test
    public void launchNumberIsDialed() {
        AccountHelper.setCallerID(app, "15551230001");
        Preferences.setIsConsentDataPolicy(app, true);
        CallRoutingTest.addCard("US-Main", "12125550100", 1, "#", true, new String[0], new String[0]);
        AppHost.launch(startMain(new Intent(Intent.ACTION_MAIN).putExtra(DialerActivity.PHONE_NUMBER_SELECTED, "+49 30 9876-5432")));
        assertEquals("+493098765432", DialerTest.nextCallService().getStringExtra("DialedNumber"));
        // the dialer tab's access-number download ends within this test
        AppHost.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        assertNull(DialerTest.nextCallService());
        ReflectionHelpers.setStaticField(TabWidget.class, "instance", null);
        DialerActivity.numberToDial = null;
    }

    @Test
    public void eachBranchOpensItsScreen() {
        // no saved caller ID
        assertEquals(ChangeCallerID.class.getName(), startMain(new Intent(Intent.ACTION_MAIN)).getComponent().getClassName());
        // a caller the server does not know answers 2
        AccountHelper.setCallerID(app, "15559990000");
        assertEquals(CallDestinationActivity.class.getName(), startMain(new Intent(Intent.ACTION_MAIN)).getComponent().getClassName());
        // a validated caller without consent
        AccountHelper.setCallerID(app, "15551230001");
        assertEquals(DataCollectionPolicyActivity.class.getName(), startMain(new Intent(Intent.ACTION_MAIN)).getComponent().getClassName());
        // a refused permission: the dialog opens the app's settings page
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals(999, shadowOf(main).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).clearNextStartedActivities(); // the system's permission request
        main.onRequestPermissionsResult(999, asked, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.permission_denied), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent settings = AppHost.nextStarted();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.lorlelia.app", settings.getDataString());
        assertTrue(main.isFinishing());
    }
}
