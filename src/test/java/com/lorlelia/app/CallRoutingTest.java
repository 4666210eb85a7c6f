package com.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlelia.app.interfaces.dialogs.CallingCardSelectDialog;
import com.lorlelia.app.interfaces.services.ProcessCallService;
import com.lorlelia.app.model.CallingCard;
import com.lorlelia.app.model.CallingCardNumberToIgnore;
import com.lorlelia.app.model.CallingCardPrefix;
import com.lorlelia.app.modelsrepository.CallHistoryRepository;
import com.lorlelia.app.modelsrepository.CallingCardRepository;
import com.lorlelia.app.modelsrepository.DefaultCallingCardRepository;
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Routing and placing a call; picking a card and remembering it per number. */
@RunWith(RobolectricTestRunner.class)
public class CallRoutingTest {

    private static final String CALLER = "15551230001";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AccountHelper.setCallerID(app, CALLER);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** The enabled US-Main card rewrites 011, adds its pause and suffix; the call is logged. */
    @Test
    public void placesCallThroughCardAndLogsIt() {
        long id = addCard("US-Main", "12125550100", 1, "#", true, new String[]{"011="}, new String[0]);
        assertEquals("12125550100,442035550199#", dial("011442035550199", true));
        CallHistoryRepository history = new CallHistoryRepository(app);
        Cursor c = history.getAllCallHistory(false);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        assertEquals(id, c.getLong(c.getColumnIndex("CallingCardId")));
        assertEquals("US-Main", c.getString(c.getColumnIndex("CallingCardName")));
        assertEquals("011442035550199", c.getString(c.getColumnIndex("DialedNumber")));
        assertTrue(Math.abs(System.currentTimeMillis() - c.getLong(c.getColumnIndex("CallStartTime"))) < 60000);
        assertFalse(c.getString(c.getColumnIndex("CallUnique")).isEmpty());
        c.close();
        history.cleanup();
    }

    /** Turbo dialing: the destination goes to the stand-in's turbo entry, the access number alone is dialed, its call ID is logged. */
    @Test
    public void turboDialingSendsDestinationAndDialsAccessNumber() {
        addCard("US-Main", "12125550100", 1, "#", true, new String[]{"011="}, new String[0]);
        Preferences.enableTurboDialing(app, true);
        assertEquals("12125550100", dial("011442035550199", true));
        List<String> turbo = AppHost.server.turboDials();
        assertEquals(1, turbo.size());
        assertTrue(turbo.get(0), turbo.get(0).startsWith(CALLER + ",442035550199,"));
        CallHistoryRepository history = new CallHistoryRepository(app);
        Cursor c = history.getAllCallHistory(false);
        assertTrue(c.moveToFirst());
        assertEquals(turbo.get(0).split(",")[2], c.getString(c.getColumnIndex("CallUnique")));
        c.close();
        history.cleanup();
    }

    /** Routing rules: disabled cards never qualify, the longest prefix wins, ignored numbers skip a card, no card means a direct call, the default card per number (-1 direct) wins. */
    @Test
    public void routesByEligibilityPrefixesIgnoreListAndDefaults() {
        addCard("Alpha", "5550001", 2, "#", true, new String[]{"00=", "001=1"}, new String[]{"0018"});
        long beta = addCard("Beta", "5550002", 1, "", true, new String[]{"011="}, new String[0]);
        addCard("Gamma", "5550003", 0, "", false, new String[0], new String[0]);
        assertEquals("5550001,,12125551234#", dial("0012125551234", true));
        assertEquals("5550002,442071234567", dial("011442071234567", true));
        // Alpha ignores 0018..., Beta's prefix does not match: called directly, logged as a regular call.
        assertEquals("0018005551234", dial("0018005551234", false));
        CallHistoryRepository history = new CallHistoryRepository(app);
        Cursor direct = history.getAllCallHistory(true);
        assertTrue(direct.moveToFirst());
        assertEquals("0018005551234", direct.getString(direct.getColumnIndex("DialedNumber")));
        assertEquals(app.getString(R.string.regular_call), direct.getString(direct.getColumnIndex("CallingCardName")));
        direct.close();
        history.cleanup();
        // Remembered defaults: Beta for one number, direct (-1) for another.
        remember(beta, "0012125551234");
        remember(DefaultCallingCardRepository.DIRECT_CARD_ID, "011442071234567");
        assertEquals("5550002,0012125551234", dial("0012125551234", true));
        assertEquals("011442071234567", dial("011442071234567", true));
    }

    /** Two cards qualify, the user picks one with "remember" checked; the next call to that number uses it without asking. */
    @Test
    public void picksCardAndRemembersItPerNumber() {
        addCard("Alpha", "5550001", 1, "#", true, new String[]{"00="}, new String[0]);
        long home = addCard("Home", "5550009", 0, "", true, new String[0], new String[0]);
        startService("00442071234567", true);
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(CallingCardSelectDialog.class.getName(), pick.getComponent().getClassName());
        assertEquals(2, pick.getLongArrayExtra("EligibleCardIds").length);

        CallingCardSelectDialog dialog = (CallingCardSelectDialog) AppHost.launch(pick);
        ListView list = dialog.findViewById(R.id.calling_card_select_list);
        shadowOf(list).populateItems();
        View homeRow = list.getChildAt(1);
        assertEquals("Use Lorlelia - Home", ((TextView) homeRow.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.calling_card_select_dialog_directdial).getVisibility());
        ((android.widget.CheckBox) dialog.findViewById(R.id.checkbox_quick_dial)).setChecked(true);
        list.performItemClick(homeRow, 1, list.getItemIdAtPosition(1));
        save();
        assertEquals(app.getString(R.string.default_card_set), ShadowToast.getTextOfLatestToast());
        assertEquals(home, rememberedFor("00442071234567"));
        assertEquals("555000900442071234567", number(shadowOf(app).getNextStartedActivity()));
        assertTrue(dialog.isFinishing());

        assertEquals("555000900442071234567", dial("00442071234567", true));
    }

    /** From outside the app with direct dial offered, remembering direct dial stores -1 and calls the number itself. */
    @Test
    public void remembersDirectDial() {
        addCard("Alpha", "5550001", 1, "#", true, new String[]{"00="}, new String[0]);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("display_directdial", true).commit();
        startService("00442071234567", false);
        CallingCardSelectDialog dialog = (CallingCardSelectDialog) AppHost.launch(shadowOf(app).getNextStartedActivity());
        View direct = dialog.findViewById(R.id.calling_card_select_dialog_directdial);
        assertEquals(View.VISIBLE, direct.getVisibility());
        ((android.widget.CheckBox) dialog.findViewById(R.id.checkbox_quick_dial)).setChecked(true);
        direct.performClick();
        save();
        assertEquals(-1L, rememberedFor("00442071234567"));
        assertEquals("00442071234567", number(shadowOf(app).getNextStartedActivity()));
        assertEquals("00442071234567", dial("00442071234567", false));
    }

    // ---- helpers ----

    private static void save() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Runs ProcessCallService for the number and returns the number of the ACTION_CALL it started. */
    private String dial(String number, boolean inside) {
        startService(number, inside);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertNull("one call per dial", shadowOf(app).peekNextStartedActivity());
        return number(call);
    }

    private void startService(String number, boolean inside) {
        Intent intent = new Intent(app, ProcessCallService.class)
                .putExtra("DialedNumber", number).putExtra("CalledFromInsideApplication", inside);
        Robolectric.buildService(ProcessCallService.class, intent).create().startCommand(0, 1);
    }

    private static String number(Intent call) {
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getData().getSchemeSpecificPart();
    }

    private void remember(long cardId, String number) {
        com.lorlelia.app.model.DefaultCallingCard d = new com.lorlelia.app.model.DefaultCallingCard();
        d.setCallingCardId(cardId);
        d.setCallingCardName("x");
        d.setDialedNumber(number);
        DefaultCallingCardRepository defaults = new DefaultCallingCardRepository(app);
        defaults.add(d);
        defaults.cleanup();
    }

    private long rememberedFor(String number) {
        DefaultCallingCardRepository defaults = new DefaultCallingCardRepository(app);
        long id = defaults.getCallingCardId(number);
        defaults.cleanup();
        return id;
    }

    /** Stores a card; prefixes as "startWith=replaceWith". */
    static long addCard(String name, String access, int pauses, String suffix, boolean enabled, String[] prefixes, String[] ignore) {
        CallingCard card = new CallingCard();
        card.setName(name);
        card.setAccessNumber(access);
        card.setNumberofPausesAfterAccessNumber(pauses);
        card.setSuffix(suffix);
        card.setIsEnabled(enabled);
        for (String p : prefixes) {
            CallingCardPrefix prefix = new CallingCardPrefix();
            prefix.setStartingWith(p.split("=", -1)[0]);
            prefix.setReplaceWith(p.split("=", -1)[1]);
            card.getPrefixes().add(prefix);
        }
        for (String n : ignore) {
            CallingCardNumberToIgnore i = new CallingCardNumberToIgnore();
            i.setNumberToIgnore(n);
            card.getNumbersToIgnore().add(i);
        }
        CallingCardRepository repository = new CallingCardRepository(RuntimeEnvironment.getApplication());
        long id = repository.add(card);
        repository.cleanup();
        return id;
    }
}
