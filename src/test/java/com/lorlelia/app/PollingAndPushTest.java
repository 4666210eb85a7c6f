package com.lorlelia.app;

import static com.lorlelia.app.SmsSignInTest.ALICE;
import static com.lorlelia.app.SmsSignInTest.BOB;
import static com.lorlelia.app.SmsSignInTest.conversation;
import static com.lorlelia.app.SmsSignInTest.current;
import static com.lorlelia.app.SmsSignInTest.polling;
import static com.lorlelia.app.SmsSignInTest.recorder;
import static com.lorlelia.app.SmsSignInTest.sendAs;
import static com.lorlelia.app.SmsSignInTest.shown;
import static com.lorlelia.app.SmsSignInTest.stopPolling;
import static com.lorlelia.app.SmsSignInTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.lorlelia.app.interfaces.activities.MainActivity;
import com.lorlelia.app.interfaces.activities.TabWidget;
import com.lorlelia.app.interfaces.activities.sms.SMSGroupActivity;
import com.lorlelia.app.interfaces.activities.sms.SMSHistoryListActivity;
import com.lorlelia.app.interfaces.services.FirebaseService;
import com.lorlelia.app.utils.AccountHelper;
import com.lorlelia.app.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

/** Background polling and push messages, against the web API and push stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsSignInTest.JoinChildren.class)
public class PollingAndPushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SmsSignInTest.begin();
    }

    @After
    public void tearDown() {
        SmsSignInTest.end();
    }

    /** The main tab screen of a device signed in to SMS as this user. */
    private TabWidget signedIn(String callerId, String user) {
        SmsSignInTest.Reply login = new SmsSignInTest.Reply();
        recorder.validateUser(user, user + "-pass", "", login);
        Preferences.setWsRegistrationTokenID(app, login.await().getToken());
        AccountHelper.setCallerID(app, callerId);
        return Robolectric.buildActivity(TabWidget.class).setup().get();
    }

    private static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        AppHost.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void pollingStoresIncomingSmsAndRefreshesTheSmsTab() {
        TabWidget tabs = signedIn(BOB, "bob");
        sendAs("alice", "alice-pass", ALICE, BOB, "First");
        tabs.startPullingSMS(1);
        AppHost.waitFor(() -> conversation(BOB, ALICE).size() == 1);

        // Opening the SMS tab shows it; the next message arrives through the polling.
        SMSGroupActivity group = Robolectric.buildActivity(SMSGroupActivity.class).setup().get();
        ListView list = ((SMSHistoryListActivity) current(group)).getListView();
        assertTrue(shown(list).contains("First"));
        sendAs("alice", "alice-pass", ALICE, BOB, "Second");
        AppHost.waitFor(() -> shown(list).contains("Second"));
        assertEquals(2, conversation(BOB, ALICE).size());

        // An expired token is cleared and stops the polling.
        stopPolling();
        Preferences.setWsRegistrationTokenID(app, "expired");
        tabs.startPullingSMS(1);
        AppHost.waitFor(() -> token().isEmpty() && !polling());
    }

    @Test
    public void pollingAsksEveryTickOnlyAfterARecentMessageAndStopsWhenStopped() {
        TabWidget tabs = signedIn(BOB, "bob");
        tabs.startPullingSMS(1);
        AppHost.waitFor(() -> recorder.smsListeners.size() == 1);
        pause(2200);
        assertEquals(1, recorder.smsListeners.size());

        recorder.setLastSMSTimestamp(System.currentTimeMillis());
        AppHost.waitFor(() -> recorder.smsListeners.size() >= 3);

        stopPolling();
        assertFalse(polling());
        int asked = recorder.smsListeners.size();
        pause(1500);
        assertEquals(asked, recorder.smsListeners.size());

        // Started again right after a stop, then twice more while it runs: one poller is left,
        // and the next stop ends it.
        tabs.startPullingSMS(1);
        recorder.stopPullingIncomingSMS();
        tabs.startPullingSMS(1);
        tabs.startPullingSMS(1);
        tabs.startPullingSMS(1);
        pause(1500);
        ScheduledExecutorService running = ReflectionHelpers.getField(recorder, "scheduler");
        assertFalse(running.isShutdown());
        stopPolling();
        asked = recorder.smsListeners.size();
        pause(1500);
        assertEquals(asked, recorder.smsListeners.size());
    }

    /** The intent that tapping the app's latest notification opens. */
    private Intent tap() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(0);
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushMessageNotifiesAndItsTapOpensTheScreenForTheAppState() {
        FirebaseService service = Robolectric.setupService(FirebaseService.class);
        service.onMessageReceived(new RemoteMessage("push", null, "Notification only"));
        assertNull(shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(0));

        Map<String, String> data = new HashMap<>();
        data.put("title", "Offer");
        data.put("body", "10% more credit");
        data.put("push_type", "3");
        data.put("url", "https://offers.example/10");
        data.put("attachment_url", AppHost.server.origin() + "/offer.png");
        service.onMessageReceived(new RemoteMessage("push", data, null));
        Intent tap = tap();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Offer|10% more credit|3|https://offers.example/10|" + data.get("attachment_url"),
                String.join("|", tap.getStringExtra("title"), tap.getStringExtra("body"), tap.getStringExtra("push_type"),
                        tap.getStringExtra("url"), tap.getStringExtra("attachment_url")));

        // Once the app runs: the tab screen for a verified caller, who also starts the SMS polling.
        signedIn(BOB, "bob");
        Preferences.setIsCallerIdVerified(app, true);
        data.put("push_type", "1");
        service.onMessageReceived(new RemoteMessage("push", data, null));
        assertEquals(TabWidget.class.getName(), tap().getComponent().getClassName());
        assertFalse(tap().hasExtra("url"));
        assertTrue(polling());

        Preferences.setIsCallerIdVerified(app, false);
        service.onMessageReceived(new RemoteMessage("push", data, null));
        assertEquals(ChangeCallerID.class.getName(), tap().getComponent().getClassName());
    }

    @Test
    public void newPushTokenIsRegisteredAndStored() {
        AccountHelper.setCallerID(app, ALICE);
        Robolectric.setupService(FirebaseService.class).onNewToken("new-token");
        AppHost.waitFor(() -> "new-token".equals(AppHost.server.deviceTokenOf(ALICE)));
        assertEquals("new-token", Preferences.getGCMRegistrationTokenID(app));
    }
}
