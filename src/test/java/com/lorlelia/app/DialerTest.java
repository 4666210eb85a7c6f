package com.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.lorlelia.app.interfaces.activities.CallingCardList;
import com.lorlelia.app.interfaces.activities.DialerActivity;
import com.lorlelia.app.interfaces.activities.TabWidget;
import com.lorlelia.app.interfaces.services.ProcessCallService;
import com.lorlelia.app.model.CallingCard;
import com.lorlelia.app.modelsrepository.CallingCardRepository;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Dialing from the keypad and downloading the access numbers. */
@RunWith(RobolectricTestRunner.class)
public class DialerTest {

    private static final String CALLER = "15551230001";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        NetDataAccessManager.getInstance().startNotifications(app);
        AccountHelper.setCallerID(app, CALLER);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** Keys, + by long-press 0, backspace, clear, the 30-character cap; the call button starts the service and shows "Calling". */
    @Test
    public void keypadDialsThroughTheService() {
        CallRoutingTest.addCard("US-Main", "12125550100", 1, "#", true, new String[]{"011="}, new String[0]);
        DialerActivity dialer = startDialer(new Intent(app, DialerActivity.class));
        awaitDownload();
        EditText field = dialer.findViewById(R.id.number_to_dial);
        type(dialer, "+4420");
        dialer.findViewById(R.id.delete_number_to_dial).performClick();
        assertEquals("+442", field.getText().toString());
        dialer.findViewById(R.id.delete_number_to_dial).performLongClick();
        assertEquals("", field.getText().toString());
        type(dialer, "1111111111222222222233333333334444");
        assertEquals(DialerActivity.MAX_DIGIT, field.length());
        dialer.findViewById(R.id.delete_number_to_dial).performLongClick();

        type(dialer, "+442035550199");
        dialer.findViewById(R.id.call_number).performClick();
        Intent service = nextCallService();
        assertEquals("+442035550199", service.getStringExtra("DialedNumber"));
        assertTrue(service.getBooleanExtra("CalledFromInsideApplication", false));
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Calling +442035550199…", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /** A number handed in is dialed and the field emptied; without an active card the call button only toasts. */
    @Test
    public void dialsPassedInNumberAndNeedsAnActiveCard() {
        CallRoutingTest.addCard("US-Main", "12125550100", 1, "#", true, new String[]{"011="}, new String[0]);
        DialerActivity dialer = startDialer(new Intent(app, DialerActivity.class)
                .putExtra(DialerActivity.PHONE_NUMBER_SELECTED, "+44 20-3555 0199"));
        assertEquals("+442035550199", nextCallService().getStringExtra("DialedNumber"));
        assertEquals("", ((EditText) dialer.findViewById(R.id.number_to_dial)).getText().toString());
        awaitDownload();

        CallingCardRepository repository = new CallingCardRepository(app);
        repository.updateEnabledFlag(false);
        repository.cleanup();
        type(dialer, "123");
        dialer.findViewById(R.id.call_number).performClick();
        assertNull(nextCallService());
        assertEquals(app.getString(R.string.select_one_active_access_number), ShadowToast.getTextOfLatestToast());
    }

    /** First run: the wish list is stored, the confirmation names the card; Confirm enables it and logs it on the server. */
    @Test
    public void firstRunDownloadsWishListAndConfirms() {
        startDialer(new Intent(app, DialerActivity.class));
        AlertDialog confirm = awaitConfirmation();
        assertEquals("Your access number is US (+12125550100). Do you want to use it?",
                shadowOf(confirm).getMessage().toString());
        assertEquals(List.of("012_Other access numbers", "UK-London", "US-Main"), names());
        assertNull(enabledName());
        CallingCardRepository repository = new CallingCardRepository(app);
        for (CallingCard card : repository.getAll())
            if (card.getName().startsWith("012_")) assertEquals("+1", card.getNumbersToIgnore().get(0).getNumberToIgnore());
        repository.cleanup();

        click(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals("US-Main", enabledName());
        AppHost.waitFor(() -> AppHost.server.accessNumberLog().contains(CALLER + ",,12125550100"));
    }

    /** First run: Change leaves the card off, asks Settings to open the access numbers and switches to the Settings tab. */
    @Test
    public void firstRunChangeOpensSettingsTab() {
        ActivityController<TabWidget> tabController = Robolectric.buildActivity(TabWidget.class).setup();
        TabWidget tabs = tabController.get();
        startDialer(new Intent(app, DialerActivity.class));
        click(awaitConfirmation(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Settings", tabs.getTabHost().getCurrentTabTag());
        assertTrue(Preferences.checkShowAccessNumberSettings(app));
        assertNull(enabledName());
        assertTrue(AppHost.server.accessNumberLog().isEmpty());
        tabController.pause().stop().destroy();
    }

    /** Reload ("1"): the wish list lacks the enabled card, so the full list is stored and the card stays enabled, unasked. */
    @Test
    public void reloadFallsBackToFullListWhenEnabledCardMissing() {
        CallRoutingTest.addCard("US-Chicago", "13125550111", 2, "#", true, new String[0], new String[0]);
        startDialer(new Intent(app, DialerActivity.class));
        awaitDownload();
        assertEquals(List.of("IL-TelAviv", "UK-London", "US-Chicago", "US-Main"), names());
        assertEquals("US-Chicago", enabledName());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    }

    /** CallingCardList: the wish list with its "other access numbers" row; tapping that row stores the full list. */
    @Test
    public void callingCardListLoadsWishListThenOtherNumbers() {
        ActivityController<CallingCardList> controller = Robolectric.buildActivity(CallingCardList.class);
        shadowOf(controller.get()).setParent(Robolectric.buildActivity(Activity.class).setup().get());
        CallingCardList list = controller.setup().get();
        AppHost.waitFor(() -> CallingCardList.isStarted);
        assertEquals(List.of("012_Other access numbers", "UK-London", "US-Main"), names());
        assertEquals("US-Main", enabledName());

        CallingCardList.isStarted = false;
        ListView rows = list.getListView();
        shadowOf(rows).populateItems();
        int other = rows.getCount() - 1; // names descending: the "other access numbers" row is last
        rows.performItemClick(rows.getChildAt(other), other, rows.getItemIdAtPosition(other));
        AppHost.waitFor(() -> CallingCardList.isStarted);
        assertEquals(List.of("IL-TelAviv", "UK-London", "US-Chicago", "US-Main"), names());
        assertEquals("US-Main", enabledName());
        CallingCardList.isStarted = false;
    }

    // ---- helpers ----

    /** The next ProcessCallService start, skipping RoboSpice's own service; null if none. */
    static Intent nextCallService() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (next.getComponent().getClassName().equals(ProcessCallService.class.getName())) return next;
        return null;
    }

    private DialerActivity startDialer(Intent intent) {
        return Robolectric.buildActivity(DialerActivity.class, intent).setup().get();
    }

    /** Waits until the access-number download's progress dialog has come and gone. */
    private static void awaitDownload() {
        AppHost.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof ProgressDialog && !d.isShowing();
        });
    }

    private static AlertDialog awaitConfirmation() {
        AlertDialog[] found = new AlertDialog[1];
        AppHost.waitFor(() -> (found[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && !(found[0] instanceof ProgressDialog));
        return found[0];
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        CallingCardRepository repository = new CallingCardRepository(app);
        for (CallingCard card : repository.getAll()) names.add(card.getName());
        repository.cleanup();
        Collections.sort(names);
        return names;
    }

    private String enabledName() {
        CallingCardRepository repository = new CallingCardRepository(app);
        CallingCard card = repository.getEnabledCard();
        repository.cleanup();
        return card == null ? null : card.getName();
    }

    private static void type(DialerActivity dialer, String keys) {
        int[] digits = {R.id.dialer_0, R.id.dialer_1, R.id.dialer_2, R.id.dialer_3, R.id.dialer_4,
                R.id.dialer_5, R.id.dialer_6, R.id.dialer_7, R.id.dialer_8, R.id.dialer_9};
        for (char c : keys.toCharArray()) {
            if (c == '+') dialer.findViewById(R.id.dialer_0).performLongClick();
            else if (c == '*') dialer.findViewById(R.id.dialer_star).performClick();
            else if (c == '#') dialer.findViewById(R.id.dialer_hash).performClick();
            else dialer.findViewById(digits[c - '0']).performClick();
        }
    }
}
