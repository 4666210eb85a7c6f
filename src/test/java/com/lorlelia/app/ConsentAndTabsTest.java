package com.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TabHost;

import com.lorlelia.app.interfaces.activities.AccountInfoActivity;
import com.lorlelia.app.interfaces.activities.CallHistoryList;
import com.lorlelia.app.interfaces.activities.DataCollectionPolicyActivity;
import com.lorlelia.app.interfaces.activities.DialerActivity;
import com.lorlelia.app.interfaces.activities.MainActivity;
import com.lorlelia.app.interfaces.activities.SettingsGroupActivity;
import com.lorlelia.app.interfaces.activities.TabWidget;
import com.lorlelia.app.interfaces.activities.sms.SMSGroupActivity;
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

/** Consent to data collection and the main tab screen (TabWidget). */
@RunWith(RobolectricTestRunner.class)
public class ConsentAndTabsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The contacts provider answering the picked phone's number. */
    public static class PickedPhone extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"+1 555-123-0002"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
        ReflectionHelpers.setStaticField(TabWidget.class, "instance", null);
        DialerActivity.numberToDial = null;
    }

    @Test
    public void consentRestartsAppAndDeclineAsksToExit() {
        Activity screen = Robolectric.buildActivity(DataCollectionPolicyActivity.class).setup().get();
        screen.findViewById(R.id.declineTextView).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.are_you_sure_to_exit_app), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(screen.isFinishing() || Preferences.isConsentDataPolicy(app));

        screen.findViewById(R.id.consentTextView).performClick();
        assertTrue(Preferences.isConsentDataPolicy(app));
        Intent next = AppHost.nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("app_reboot", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tabScreenTabsRaterAndPickedContact() {
        Preferences.setLaunchCount(app, 100);
        Preferences.setDateFirstLaunch(app, 1);
        TabWidget tabs = Robolectric.buildActivity(TabWidget.class).setup().get();
        assertEquals(AppRater.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        assertEquals(tabs.getResources().getDimensionPixelSize(R.dimen.tab_host_height), TabWidget.tabhostHeight);
        TabHost host = tabs.getTabHost();
        String[] tags = {"Dialer", "CallHistory", "SMS", "Account", "Settings"};
        Class<?>[] screens = {DialerActivity.class, CallHistoryList.class, SMSGroupActivity.class, AccountInfoActivity.class, SettingsGroupActivity.class};
        for (int i = 0; i < tags.length; i++)
            assertEquals(screens[i].getName(), shadowOf(shadowOf(host).getSpecByTag(tags[i])).getContentAsIntent().getComponent().getClassName());
        tabs.setCurrentTab("Settings");
        assertEquals("Settings", host.getCurrentTabTag());

        // the dialer picks a contact through its parent with request 123
        Robolectric.setupContentProvider(PickedPhone.class, ContactsContract.AUTHORITY);
        Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        tabs.startActivityForResult(pick, 123);
        shadowOf(tabs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        assertEquals("Dialer", host.getCurrentTabTag());
        Activity dialer = tabs.getLocalActivityManager().getActivity("Dialer");
        assertEquals("+1 555-123-0002", dialer.getIntent().getStringExtra(DialerActivity.PHONE_NUMBER_SELECTED));
        // the dialer tab's first-run download ends within this test
        AppHost.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }
}
