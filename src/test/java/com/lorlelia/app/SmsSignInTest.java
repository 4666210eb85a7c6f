package com.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.LocalActivityManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.lorlelia.app.interfaces.activities.TabWidget;
import com.lorlelia.app.interfaces.activities.sms.ConversationHistoryListActivity;
import com.lorlelia.app.interfaces.activities.sms.NewConversationActivity;
import com.lorlelia.app.interfaces.activities.sms.SMSAccountLoginActivity;
import com.lorlelia.app.interfaces.activities.sms.SMSGroupActivity;
import com.lorlelia.app.interfaces.activities.sms.SMSHistoryListActivity;
import com.lorlelia.app.model.SMSHistory;
import com.lorlelia.app.modelsrepository.SMSHistoryRepository;
import com.lorlelia.app.utils.AccountHelper;
import com.lorlelia.app.utils.Preferences;
import com.lorlelia.app.webservice.NetDataAccessManager;
import com.lorlelia.app.webservice.base.manager.RobospiceRequestListener;
import com.lorlelia.app.webservice.model.GenericHttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** SMS sign-in, conversations and incoming SMS, against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsSignInTest.JoinChildren.class)
public class SmsSignInTest {
    static final String ALICE = "15551230001", BOB = "15551230002";

    /** The app's manager, recording the listeners of every pending-SMS request. */
    static class Recorder extends NetDataAccessManager {
        final List<IOnJsonResponseReceivedListener> smsListeners = new CopyOnWriteArrayList<>();

        @Override
        public void getSMS(String token, IOnJsonResponseReceivedListener listener) {
            smsListeners.add(listener);
            super.getSMS(token, listener);
        }
    }

    static Recorder recorder;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        begin();
    }

    @After
    public void tearDown() {
        end();
    }

    static void begin() throws Exception {
        AppHost.start();
        recorder = new Recorder();
        ReflectionHelpers.setStaticField(NetDataAccessManager.class, "sInstance", recorder);
        recorder.startNotifications(RuntimeEnvironment.getApplication());
        Preferences.setCustomerType(RuntimeEnvironment.getApplication(), 3);
    }

    static void end() {
        AppHost.stop();
        ReflectionHelpers.setStaticField(TabWidget.class, "instance", null);
        ReflectionHelpers.setStaticField(SMSGroupActivity.class, "activity", null);
    }

    /** The main tab screen and its SMS tab for a device with this caller ID. */
    static SMSGroupActivity smsTab(String callerId) {
        AccountHelper.setCallerID(RuntimeEnvironment.getApplication(), callerId);
        Robolectric.buildActivity(TabWidget.class).setup();
        return Robolectric.buildActivity(SMSGroupActivity.class).setup().get();
    }

    /**
     * Joins each child that an activity group starts to its group, as the system does: Robolectric
     * leaves the child's parent and the group's current child unset.
     */
    @Implements(LocalActivityManager.class)
    public static class JoinChildren {
        @RealObject
        private LocalActivityManager real;

        @Implementation
        public Window startActivity(String id, Intent intent) {
            Window window = reflector(Start.class, real).startActivity(id, intent);
            ActivityGroup group = ReflectionHelpers.getField(real, "mParent");
            shadowOf(real.getActivity(id)).setParent(group);
            shadowOf(group).setCurrentActivity(real.getActivity(id));
            return window;
        }

        @ForType(LocalActivityManager.class)
        interface Start {
            @Direct
            Window startActivity(String id, Intent intent);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T current(SMSGroupActivity group) {
        return (T) group.getCurrentActivity();
    }

    /** Types the user and password on the login screen and taps login; waits for the reply. */
    static void signIn(SMSGroupActivity group, String user, String password) {
        SMSAccountLoginActivity login = current(group);
        ((EditText) login.findViewById(R.id.edittext_username)).setText(user);
        ((EditText) login.findViewById(R.id.edittext_password)).setText(password);
        View button = login.findViewById(R.id.button_login);
        button.performClick();
        AppHost.waitFor(button::isEnabled);
    }

    /** Taps OK on the dialog the app shows. */
    static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean polling() {
        return ReflectionHelpers.getField(recorder, "isPullingSMS");
    }

    static void stopPolling() {
        recorder.stopPullingIncomingSMS();
        AppHost.waitFor(() -> ReflectionHelpers.getField(recorder, "scheduler") == null);
    }

    static String token() {
        return Preferences.getWsRegistrationTokenID(RuntimeEnvironment.getApplication());
    }

    /** A reply of the app's manager, kept for the test. */
    static class Reply implements NetDataAccessManager.IOnJsonResponseReceivedListener {
        volatile GenericHttpResponse response;

        @Override
        public void onSuccess(GenericHttpResponse r) {
            response = r;
        }

        @Override
        public void onFailure(Throwable error) {
            throw new AssertionError(error);
        }

        GenericHttpResponse await() {
            AppHost.waitFor(() -> response != null);
            return response;
        }
    }

    /** Another device: signs in through the app's manager and sends a text. */
    static void sendAs(String user, String password, String from, String to, String text) {
        Reply login = new Reply(), sent = new Reply();
        recorder.validateUser(user, password, "", login);
        recorder.sendSMS(login.await().getToken(), from, to, text, sent);
        assertTrue(sent.await().isSuccess());
    }

    static void store(String my, String contact, String text, boolean coming) {
        SMSHistoryRepository repository = new SMSHistoryRepository(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        repository.add(new SMSHistory(now, now / 1000, my, contact, text, false, coming, false));
        repository.cleanup();
    }

    /** The stored messages between the two numbers, oldest first. */
    static List<ContentValues> conversation(String my, String contact) {
        SMSHistoryRepository repository = new SMSHistoryRepository(RuntimeEnvironment.getApplication());
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor cursor = repository.getAllSMSHistory(contact, my)) {
            while (cursor.moveToNext()) {
                rows.add(new ContentValues());
                DatabaseUtils.cursorRowToContentValues(cursor, rows.get(rows.size() - 1));
            }
        }
        repository.cleanup();
        return rows;
    }

    /** Row i of a list, drawn by the list's adapter. */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    static String shown(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.append(AppHost.visibleTexts(row(list, i)));
        return out.toString();
    }

    @Test
    public void signInStoresTokenShowsHistoryAndStartsPolling() {
        SMSGroupActivity group = smsTab(ALICE);
        assertTrue(current(group) instanceof SMSAccountLoginActivity);
        signIn(group, "alice", "alice-pass");
        assertFalse(token().isEmpty());
        assertTrue(current(group) instanceof SMSHistoryListActivity);
        assertTrue(polling());
        Reply reply = new Reply(); // what the manager wraps for RoboSpice is handed back
        assertSame(reply, new RobospiceRequestListener<>(reply).getListener());
    }

    @Test
    public void signInFailuresAreToastedPerResponseCode() {
        SMSGroupActivity group = smsTab(ALICE);
        String[][] users = {{"nobody", "x"}, {"alice", "wrong"}, {"dana", "dana-pass"}};
        int[] messages = {R.string.your_account_is_no_exist, R.string.wrong_password, R.string.not_register_for_sms};
        for (int i = 0; i < users.length; i++) {
            signIn(group, users[i][0], users[i][1]);
            assertEquals(app.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        signIn(group, "alice", "");
        assertNull(ShadowToast.getLatestToast());
        assertEquals("", token());
        assertTrue(current(group) instanceof SMSAccountLoginActivity);

        // The service cannot be reached: the button comes back for another try.
        AppHost.server.stop();
        signIn(group, "alice", "alice-pass");
        assertEquals(app.getString(R.string.something_went_wrong_with_our_services), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void incomingSmsIsStoredOnceShownUnreadAndOpened() {
        sendAs("alice", "alice-pass", ALICE, BOB, "Hi Bob");
        SMSGroupActivity group = smsTab(BOB);
        signIn(group, "bob", "bob-pass");
        ListView list = ((SMSHistoryListActivity) current(group)).getListView();
        AppHost.waitFor(() -> shown(list).contains("Hi Bob"));
        assertTrue(shown(list).startsWith(ALICE + "\n" + app.getString(R.string.new_sms_number, 1) + "\n"));

        // The same sender and timestamp again: the stored row is updated, not added.
        long timestamp = conversation(BOB, ALICE).get(0).getAsLong("OrginTimestamp");
        GenericHttpResponse again = new Gson().fromJson("{response_code: 200, elements: [{ux_timestamp: " + timestamp
                + ", sender: '" + ALICE + "', content: 'Hi again'}]}", GenericHttpResponse.class);
        for (NetDataAccessManager.IOnJsonResponseReceivedListener listener : recorder.smsListeners)
            listener.onSuccess(again);
        assertEquals(1, conversation(BOB, ALICE).size());
        assertTrue(shown(list).contains("Hi again"));

        // Opening the conversation marks it read and shows it.
        list.performItemClick(row(list, 0), 0, 0);
        ConversationHistoryListActivity opened = current(group);
        assertEquals(ALICE, ((SMSHistory) opened.getIntent().getSerializableExtra("ms_history_extra")).getContactNumber());
        assertEquals(1, (int) conversation(BOB, ALICE).get(0).getAsInteger("IsRead"));
    }

    @Test
    public void listDeletesStartsNewRefreshesAndSignsOut() {
        store(BOB, ALICE, "one", true);
        store(BOB, "15550009999", "two", true);
        SMSGroupActivity group = smsTab(BOB);
        signIn(group, "bob", "bob-pass");
        SMSHistoryListActivity screen = current(group);
        ListView list = screen.getListView();
        assertEquals(2, list.getAdapter().getCount());

        View first = row(list, 0);
        String contact = ((SMSHistory) first.getTag()).getContactNumber();
        first.findViewById(R.id.img_delete).performClick();
        confirm();
        assertTrue(conversation(BOB, contact).isEmpty());
        assertEquals(1, list.getAdapter().getCount());

        // Pull to refresh starts the polling again.
        stopPolling();
        SwipeRefreshLayout refresh = screen.findViewById(R.id.swiperefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        assertTrue(polling());

        screen.findViewById(R.id.imageview_new_sms).performClick();
        assertTrue(current(group) instanceof NewConversationActivity);
        current(group).onBackPressed();

        ((SMSHistoryListActivity) current(group)).findViewById(R.id.img_righticon).performClick();
        assertEquals("", token());
        assertFalse(polling());
        assertTrue(current(group) instanceof SMSAccountLoginActivity);
    }

    @Test
    public void expiredTokenIsClearedByTheListRefresh() {
        Preferences.setWsRegistrationTokenID(app, "expired");
        SMSGroupActivity group = smsTab(BOB);
        assertTrue(current(group) instanceof SMSHistoryListActivity);
        AppHost.waitFor(() -> token().isEmpty());
        assertTrue(current(smsTab(BOB)) instanceof SMSAccountLoginActivity);
    }
}
