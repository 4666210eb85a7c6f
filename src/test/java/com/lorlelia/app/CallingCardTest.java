package com.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lorlelia.app.interfaces.activities.AddEditCallingCard;
import com.lorlelia.app.interfaces.activities.CallingCardList;
import com.lorlelia.app.interfaces.activities.SettingsGroupActivity;
import com.lorlelia.app.model.CallingCard;
import com.lorlelia.app.model.CallingCardOption;
import com.lorlelia.app.modelsrepository.CallingCardOptionRepository;
import com.lorlelia.app.modelsrepository.CallingCardRepository;
import com.lorlelia.app.utils.AccountHelper;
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
import org.robolectric.shadows.ShadowToast;

/** Choosing the active access number and editing a calling card, both inside the Settings group as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class CallingCardTest {

    private static final String CALLER = "15551230001";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SettingsGroupActivity> controller;
    private SettingsGroupActivity group;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        NetDataAccessManager.getInstance().startNotifications(app);
        AccountHelper.setCallerID(app, CALLER);
        AppHost.parentSettingsChildren();
        controller = Robolectric.buildActivity(SettingsGroupActivity.class).setup();
        group = controller.get();
        CallingCardList.isStarted = false;
        group.startSubActivity("CallingCardList", new Intent(app, CallingCardList.class));
        AppHost.waitFor(() -> CallingCardList.isStarted);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        CallingCardList.isStarted = false;
        AppHost.stop();
    }

    /** Another row's radio button asks to confirm; Cancel keeps the card, Confirm switches the DB flag and logs old/new on the server. */
    @Test
    public void confirmsAndLogsTheNewActiveAccessNumber() {
        assertEquals("US-Main", enabledName());
        RadioButton london = (RadioButton) row("UK-London").findViewById(R.id.calling_card_enabled);
        london.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your access number is UK (+442035550122). Do you want to use it?", shadowOf(confirm).getMessage().toString());
        click(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(london.isChecked());
        assertEquals("US-Main", enabledName());

        london.performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("UK-London", enabledName());
        assertEquals(1, enabledCount());
        AppHost.waitFor(() -> AppHost.server.accessNumberLog().contains(CALLER + ",12125550100,442035550122"));
    }

    /** The arrow opens the card with its rows; validation toasts; a new prefix and ignore row are saved, then the list is shown again. */
    @Test
    public void editsAndSavesACard() {
        CallingCardOption option = new CallingCardOption(); // a card option that an older version stored
        option.setCallingCardId(card("UK-London").getId());
        option.setOptionName("PIN");
        option.setOptionValue("4321");
        CallingCardOptionRepository options = new CallingCardOptionRepository(app);
        options.add(option);
        options.cleanup();
        row("UK-London").findViewById(R.id.list_item_right_arrow).performClick();
        AddEditCallingCard edit = (AddEditCallingCard) group.getLocalActivityManager().getActivity("AddEditCallingCard");
        assertEquals("4321", ((EditText) edit.findViewById(R.id.options_layout).findViewWithTag("OptionNameValue")).getText().toString());
        assertEquals("UK-London", text(edit, R.id.card_name));
        assertEquals("442035550122", text(edit, R.id.card_number));
        assertEquals("1", text(edit, R.id.pause_after_card_number));
        ViewGroup prefixes = edit.findViewById(R.id.prefix_layout);
        assertEquals("00", ((EditText) prefixes.getChildAt(0).findViewWithTag("StartingWith")).getText().toString());
        assertEquals("999", ((EditText) ((ViewGroup) edit.findViewById(R.id.ignored_numbers_layout)).getChildAt(0).findViewWithTag("NumberToBypass")).getText().toString());

        set(edit, R.id.card_name, " ");
        assertSaveToasts(edit, R.string.toast_calling_card_name);
        set(edit, R.id.card_name, "UK-London");
        set(edit, R.id.card_number, "");
        assertSaveToasts(edit, R.string.toast_access_number);
        set(edit, R.id.card_number, "442035550122");
        set(edit, R.id.pause_after_card_number, "");
        assertSaveToasts(edit, R.string.toast_number_of_pauses_after_access_number);
        set(edit, R.id.pause_after_card_number, "2");

        edit.findViewById(R.id.add_prefix).performClick();
        View added = prefixes.getChildAt(1);
        ((EditText) added.findViewWithTag("StartingWith")).setText("0044");
        assertEquals("0044", ((EditText) added.findViewWithTag("ReplaceWith")).getText().toString());
        ((EditText) added.findViewWithTag("ReplaceWith")).setText("01144");
        edit.findViewById(R.id.add_number_to_ignore).performClick();
        ViewGroup ignored = edit.findViewById(R.id.ignored_numbers_layout);
        ((EditText) ignored.getChildAt(1).findViewWithTag("NumberToBypass")).setText("112");
        CallingCardList.isStarted = false;
        edit.findViewById(R.id.save_card).performClick();

        CallingCard saved = card("UK-London");
        assertEquals(2, saved.getNumberofPausesAfterAccessNumber());
        assertEquals(2, saved.getPrefixes().size());
        assertEquals("442035550122,,011442071234567", saved.buildNumber("00442071234567"));
        assertEquals(2, saved.getNumbersToIgnore().size());
        assertTrue(group.getLocalActivityManager().getCurrentActivity() instanceof CallingCardList);
        AppHost.waitFor(() -> CallingCardList.isStarted);
    }

    /** A card without prefixes needs confirmation; No keeps the stored card, Yes saves it. */
    @Test
    public void confirmsSavingWithoutPrefixes() {
        row("US-Main").findViewById(R.id.list_item_right_arrow).performClick();
        AddEditCallingCard edit = (AddEditCallingCard) group.getLocalActivityManager().getActivity("AddEditCallingCard");
        ViewGroup prefixes = edit.findViewById(R.id.prefix_layout);
        ((ViewGroup) prefixes.getChildAt(0).findViewWithTag("PrefixDeleteRelativeLayout")).getChildAt(0).performClick();
        assertEquals(0, prefixes.getChildCount());
        edit.findViewById(R.id.save_card).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.confirm_no_prefix), shadowOf(confirm).getMessage().toString());
        click(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, card("US-Main").getPrefixes().size());

        CallingCardList.isStarted = false;
        edit.findViewById(R.id.save_card).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, card("US-Main").getPrefixes().size());
        AppHost.waitFor(() -> CallingCardList.isStarted);
    }

    // ---- helpers ----

    private View row(String name) {
        CallingCardList list = (CallingCardList) group.getLocalActivityManager().getActivity("CallingCardList");
        ListView rows = list.getListView();
        shadowOf(rows).populateItems();
        for (int i = 0; i < rows.getChildCount(); i++)
            if (name.equals(rows.getChildAt(i).findViewById(R.id.calling_card_name_list_view).getTag())) return rows.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    private void assertSaveToasts(AddEditCallingCard edit, int message) {
        ShadowToast.reset();
        edit.findViewById(R.id.save_card).performClick();
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static void click(AlertDialog dialog, int which) {
        assertFalse(dialog instanceof ProgressDialog);
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void set(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private java.util.List<CallingCard> cards() {
        CallingCardRepository repository = new CallingCardRepository(app);
        java.util.List<CallingCard> all = repository.getAll();
        repository.cleanup();
        return all;
    }

    private CallingCard card(String name) {
        for (CallingCard c : cards()) if (c.getName().equals(name)) return c;
        throw new AssertionError("no card " + name);
    }

    private String enabledName() {
        String name = null;
        for (CallingCard c : cards()) if (c.getIsEnabled()) name = c.getName();
        return name;
    }

    private int enabledCount() {
        int n = 0;
        for (CallingCard c : cards()) if (c.getIsEnabled()) n++;
        return n;
    }
}
