package com.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorlelia.app.adapter.CallHistoryListSwipeAdapter;
import com.lorlelia.app.interfaces.activities.CallHistoryList;
import com.lorlelia.app.interfaces.services.ProcessCallService;
import com.lorlelia.app.model.CallingCard;
import com.lorlelia.app.model.DefaultCallingCard;
import com.lorlelia.app.modelsrepository.CallHistoryRepository;
import com.lorlelia.app.modelsrepository.CallingCardRepository;
import com.lorlelia.app.modelsrepository.DefaultCallingCardRepository;
import com.lorlelia.app.utils.AccountHelper;
import com.lorlelia.app.utils.CallHelper;
import com.lorlelia.app.utils.Preferences;
import com.lorlelia.app.webservice.NetDataAccessManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Call history, rating a call, and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {

    private static final String A = "011442035550199", B = "0033123456789";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        NetDataAccessManager.getInstance().startNotifications(app);
        AccountHelper.setCallerID(app, "15551230001");
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** Card calls listed; call again, favorite (and the favorites tab), delete, long-press forgets the default card, clear the log. */
    @Test
    public void listsCallsAndActsOnThem() {
        placeCalls();
        CallHistoryList history = Robolectric.buildActivity(CallHistoryList.class).setup().get();
        assertEquals(2, history.getListView().getCount()); // the direct call is not listed
        assertEquals(View.GONE, history.findViewById(R.id.txt_no_calls).getVisibility());
        assertEquals("US-Main", ((TextView) row(history, A).findViewById(R.id.call_history_label)).getText().toString());

        row(history, A).findViewById(R.id.layout_call_history_call_icon).performClick();
        Intent again = nextCallService();
        assertEquals(A, again.getStringExtra("DialedNumber"));
        assertTrue(again.getBooleanExtra("CalledFromInsideApplication", false));

        row(history, A).findViewById(R.id.img_favorite).performClick();
        assertEquals(app.getString(R.string.added_to_favorite), ShadowToast.getTextOfLatestToast());
        CallHistoryRepository calls = new CallHistoryRepository(app);
        assertTrue(calls.isFavoriteNumber(A));
        calls.cleanup();
        ((RadioButton) history.findViewById(R.id.rdo_favorites)).setChecked(true);
        assertEquals(1, history.getListView().getCount());
        assertEquals(View.GONE, row(history, A).findViewById(R.id.img_delete).getVisibility());
        ((RadioButton) history.findViewById(R.id.rdo_all_calls)).setChecked(true);

        row(history, B).findViewById(R.id.img_delete).performClick();
        assertEquals(app.getString(R.string.removed_from_call_logs), ShadowToast.getTextOfLatestToast());
        assertEquals(1, history.getListView().getCount());

        DefaultCallingCard remembered = new DefaultCallingCard();
        remembered.setCallingCardId(-1);
        remembered.setDialedNumber(A);
        DefaultCallingCardRepository defaults = new DefaultCallingCardRepository(app);
        defaults.add(remembered);
        ListView list = history.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, row(history, A), 0, list.getItemIdAtPosition(0));
        assertEquals(app.getString(R.string.default_card_cleared), ShadowToast.getTextOfLatestToast());
        assertEquals(DefaultCallingCardRepository.INVALID_CARD_ID, defaults.getCallingCardId(A));
        defaults.cleanup();

        // The log goes out as plain text, so mail and text apps are offered.
        shadowOf(history).clickMenuItem(R.id.call_history_email_log);
        Intent mail = shadowOf(history).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(A));

        // Each redisplay closes the cursor of the list it replaces.
        Cursor shown = ((CallHistoryListSwipeAdapter) history.getListAdapter()).getCursor();
        history.displayLog();
        assertTrue(shown.isClosed());

        shadowOf(history).clickMenuItem(R.id.call_history_clear_log);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, history.getListView().getCount());
        assertEquals(View.VISIBLE, history.findViewById(R.id.txt_no_calls).getVisibility());
    }

    /** The row's rating button opens CallRating with its call ID; a rating goes to /RateCall and onto that row only. Without a call ID: warning. */
    @Test
    public void ratesTheRightCall() {
        placeCalls();
        CallHistoryList history = Robolectric.buildActivity(CallHistoryList.class).setup().get();
        row(history, B).findViewById(R.id.img_rating).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(CallRating.class.getName(), open.getComponent().getClassName());
        String callId = open.getStringExtra("CallUniqueID");
        assertEquals(uniqueId(B), callId);

        CallRating rating = (CallRating) AppHost.launch(open);
        ((RatingBar) rating.findViewById(R.id.callRatingBar)).setRating(4f);
        assertTrue(rating.isFinishing());
        assertEquals(4f, rating(B), 0f);
        assertEquals(0f, rating(A), 0f);
        AppHost.waitFor(() -> Float.valueOf(4f).equals(AppHost.server.ratings().get(callId)));

        CallRating noId = (CallRating) AppHost.launch(new Intent(app, CallRating.class).putExtra("CallUniqueID", ""));
        ((RatingBar) noId.findViewById(R.id.callRatingBar)).setRating(3f);
        assertEquals(app.getString(R.string.rating_call_not_through_012global), ShadowToast.getTextOfLatestToast());
        assertFalse(noId.isFinishing());
    }

    /** app_launched counts launches and waits 3 days after the 7th; once rated never again. */
    @Test
    public void promptsAfterSevenLaunchesAndThreeDays() {
        for (int i = 1; i <= 7; i++) assertFalse(AppRater.app_launched(app));
        assertEquals(7, Preferences.getLaunchCount(app, 0));
        Preferences.setDateFirstLaunch(app, System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
        assertTrue(AppRater.app_launched(app));
        assertFalse(AppRater.app_launched(app)); // the wait starts again

        Preferences.setRateStatus(app, true);
        Preferences.setDateFirstLaunch(app, System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
        assertFalse(AppRater.app_launched(app));
    }

    /** "rate" opens the store and stops prompting, "no thanks" stops prompting, "later" only closes. */
    @Test
    public void raterButtons() {
        AppRater later = Robolectric.buildActivity(AppRater.class).setup().get();
        later.findViewById(R.id.ask_me_later).performClick();
        assertTrue(later.isFinishing());
        assertFalse(Preferences.getRateStatus(app));

        AppRater no = Robolectric.buildActivity(AppRater.class).setup().get();
        no.findViewById(R.id.no_review).performClick();
        assertTrue(no.isFinishing());
        assertTrue(Preferences.getRateStatus(app));

        Preferences.setRateStatus(app, false);
        AppRater rate = Robolectric.buildActivity(AppRater.class).setup().get();
        rate.findViewById(R.id.rate_it).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lorlelia.app", store.getDataString());
        assertTrue(Preferences.getRateStatus(app));
        assertTrue(rate.isFinishing());
    }

    // ---- helpers ----

    /** Two calls through US-Main and one direct call, placed by CallHelper as the call service does. */
    private void placeCalls() {
        CallRoutingTest.addCard("US-Main", "12125550100", 1, "#", true, new String[]{"011="}, new String[0]);
        CallingCardRepository cards = new CallingCardRepository(app);
        CallingCard card = cards.getEnabledCard();
        cards.cleanup();
        CallHelper.ProcessCallWithCallingCard(app, card, A);
        CallHelper.ProcessCallWithCallingCard(app, card, B);
        CallHelper.initiateCall(app, "5551234", null, "5551234");
        while (shadowOf(app).getNextStartedActivity() != null) { } // the three ACTION_CALLs
    }

    private static View row(CallHistoryList history, String number) {
        ListView list = history.getListView();
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (number.equals(((TextView) row.findViewById(R.id.call_history_contact_name)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + number);
    }

    private Intent nextCallService() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null)
            if (next.getComponent().getClassName().equals(ProcessCallService.class.getName())) return next;
        throw new AssertionError("no call service started");
    }

    private String uniqueId(String number) {
        return column(number, "CallUnique");
    }

    private float rating(String number) {
        return Float.parseFloat(column(number, "CallRating"));
    }

    private String column(String number, String name) {
        CallHistoryRepository repository = new CallHistoryRepository(app);
        Cursor c = repository.getAllCallHistory(false);
        try {
            while (c.moveToNext())
                if (number.equals(c.getString(c.getColumnIndex("DialedNumber")))) return c.getString(c.getColumnIndex(name));
            throw new AssertionError("no call " + number);
        } finally {
            c.close();
            repository.cleanup();
        }
    }
}
