package com.lorlelia.app;

import static com.lorlelia.app.SmsSignInTest.ALICE;
import static com.lorlelia.app.SmsSignInTest.BOB;
import static com.lorlelia.app.SmsSignInTest.conversation;
import static com.lorlelia.app.SmsSignInTest.current;
import static com.lorlelia.app.SmsSignInTest.recorder;
import static com.lorlelia.app.SmsSignInTest.row;
import static com.lorlelia.app.SmsSignInTest.signIn;
import static com.lorlelia.app.SmsSignInTest.smsTab;
import static com.lorlelia.app.SmsSignInTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlelia.app.interfaces.activities.sms.ConversationHistoryListActivity;
import com.lorlelia.app.interfaces.activities.sms.NewConversationActivity;
import com.lorlelia.app.interfaces.activities.sms.SMSAccountLoginActivity;
import com.lorlelia.app.interfaces.activities.sms.SMSGroupActivity;
import com.lorlelia.app.interfaces.activities.sms.SMSHistoryListActivity;
import com.lorlelia.app.model.SMSHistory;
import com.lorlelia.app.utils.Preferences;
import com.lorlelia.app.webservice.model.SMSResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Reading a conversation and replying, and composing a new SMS, against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsSignInTest.JoinChildren.class)
public class ConversationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SmsSignInTest.begin();
    }

    @After
    public void tearDown() {
        SmsSignInTest.end();
    }

    /** Signs in and opens the first conversation of the list. */
    private static ConversationHistoryListActivity open(String callerId, String user) {
        SMSGroupActivity group = smsTab(callerId);
        signIn(group, user, user + "-pass");
        ListView list = ((SMSHistoryListActivity) current(group)).getListView();
        list.performItemClick(row(list, 0), 0, 0);
        return current(group);
    }

    private static void send(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.editText_message)).setText(text);
        screen.findViewById(R.id.imageview_send_message).performClick();
    }

    private static void awaitToast(String text) {
        AppHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void replyIsShownSentAndReceivedByTheContact() {
        store(ALICE, BOB, "Are you there?", true);
        ConversationHistoryListActivity conversation = open(ALICE, "alice");
        assertFalse(conversation.findViewById(R.id.imageview_send_message).isEnabled());
        send(conversation, "Yes, here");
        AppHost.waitFor(() -> AppHost.server.creditOf("alice") == 4);
        View reply = row(conversation.getListView(), 1);
        assertEquals("Yes, here", ((TextView) reply.findViewById(R.id.conversation_outgoing_message)).getText().toString());
        assertEquals(View.GONE, reply.findViewById(R.id.imgNotSent).getVisibility());

        SmsSignInTest.Reply bob = new SmsSignInTest.Reply(), inbox = new SmsSignInTest.Reply();
        recorder.validateUser("bob", "bob-pass", "", bob);
        recorder.getSMS(bob.await().getToken(), inbox);
        SMSResponse received = inbox.await().getElements().get(0);
        assertEquals(ALICE + ": Yes, here", received.getSender() + ": " + received.getContent());
    }

    @Test
    public void failedSendIsMarkedAndItsErrorToastedInTheAppLanguage() {
        store(BOB, ALICE, "Hi Bob", true);
        ConversationHistoryListActivity conversation = open(BOB, "bob");
        send(conversation, "No credit");
        awaitToast("Not enough credit");
        assertEquals(View.VISIBLE, row(conversation.getListView(), 1).findViewById(R.id.imgNotSent).getVisibility());
        assertEquals(1, (int) conversation(BOB, ALICE).get(1).getAsInteger("Failed"));

        Preferences.setAppLanguage(app, "es");
        send(conversation, "Sin crédito");
        awaitToast("Crédito insuficiente");

        // An expired session clears the token and shows the login screen.
        Preferences.setWsRegistrationTokenID(app, "expired");
        send(conversation, "Again");
        awaitToast("La sesión expiró, inicie sesión de nuevo");
        assertEquals("", SmsSignInTest.token());
        assertTrue(current(SMSGroupActivity.getInstance()) instanceof SMSAccountLoginActivity);

        // A reply that cannot reach the service is marked not sent too.
        AppHost.server.stop();
        send(conversation, "Offline");
        AppHost.waitFor(() -> conversation(BOB, ALICE).get(4).getAsInteger("Failed") == 1);
        assertEquals("Offline", conversation(BOB, ALICE).get(4).getAsString("Message"));
    }

    /** A new SMS refused for an expired session leaves the login screen shown; one that cannot reach the service is marked not sent. */
    @Test
    public void newConversationFailuresShowLoginOrMarkTheMessage() {
        SMSGroupActivity group = smsTab(ALICE);
        signIn(group, "alice", "alice-pass");
        Preferences.setWsRegistrationTokenID(app, "expired");
        compose(group, "Expired");
        AppHost.waitFor(() -> SmsSignInTest.token().isEmpty());
        assertTrue(current(group) instanceof SMSAccountLoginActivity);

        signIn(group, "alice", "alice-pass");
        AppHost.server.stop();
        compose(group, "Offline");
        AppHost.waitFor(() -> conversation(ALICE, BOB).get(1).getAsInteger("Failed") == 1);
        assertEquals("Offline", conversation(ALICE, BOB).get(1).getAsString("Message"));
    }

    private static void compose(SMSGroupActivity group, String text) {
        ((SMSHistoryListActivity) current(group)).findViewById(R.id.imageview_new_sms).performClick();
        NewConversationActivity compose = current(group);
        ((EditText) compose.findViewById(R.id.edittext_phone_number)).setText(BOB);
        send(compose, text);
    }

    @Test
    public void copyTakesTheTappedMessageAndDeleteRemovesOne() {
        store(ALICE, BOB, "first", true);
        store(ALICE, BOB, "second", false);
        SMSGroupActivity group = smsTab(ALICE);
        SMSHistory first = new SMSHistory(0, 0, ALICE, BOB, "first", true);
        group.startSubActivity("ConversationHistoryListActivity",
                new Intent(group, ConversationHistoryListActivity.class).putExtra("ms_history_extra", first));
        ListView list = ((ConversationHistoryListActivity) current(group)).getListView();
        View incoming = row(list, 0), outgoing = row(list, 1);

        incoming.findViewById(R.id.conversation_incomming_message).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(ClipboardManager.class);
        assertEquals("first", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.message_copied), ShadowToast.getTextOfLatestToast());

        outgoing.findViewById(R.id.img_delete).performClick();
        SmsSignInTest.confirm();
        assertEquals(1, conversation(ALICE, BOB).size());
        assertEquals("first", conversation(ALICE, BOB).get(0).getAsString("Message"));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void newConversationChecksPicksSendsAndOpensTheConversation() {
        SMSGroupActivity group = smsTab(ALICE);
        signIn(group, "alice", "alice-pass");
        ((SMSHistoryListActivity) current(group)).findViewById(R.id.imageview_new_sms).performClick();
        NewConversationActivity compose = current(group);
        EditText number = compose.findViewById(R.id.edittext_phone_number);
        EditText text = compose.findViewById(R.id.editText_message);
        View send = compose.findViewById(R.id.imageview_send_message);
        number.setText("55512");
        text.setText("Hello Bob");
        assertFalse(send.isEnabled());
        number.setText("555123");
        assertTrue(send.isEnabled());
        text.setText("");
        assertFalse(send.isEnabled());

        // The contact pick fills in the picked phone's number.
        compose.findViewById(R.id.imageview_add_contact_number).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(group).getNextStartedActivityForResult();
        assertEquals(1000, pick.requestCode);
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.intent.getType());
        Uri picked = Uri.parse("content://com.android.contacts/data/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME));
        cursor.setResults(new Object[][]{{"+1 555-123-0002", "Bob"}});
        shadowOf(app.getContentResolver()).setCursor(picked, cursor);
        shadowOf(group).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("+1 555-123-0002", number.getText().toString());

        send(compose, "Hello Bob");
        AppHost.waitFor(() -> current(group) instanceof ConversationHistoryListActivity);
        ConversationHistoryListActivity conversation = current(group);
        assertEquals("+15551230002", ((SMSHistory) conversation.getIntent().getSerializableExtra("ms_history_extra")).getContactNumber());
        assertEquals(4, AppHost.server.creditOf("alice"));
        assertEquals("Hello Bob", conversation(ALICE, "+15551230002").get(0).getAsString("Message"));
        assertTrue(SmsSignInTest.shown(conversation.getListView()).contains("Hello Bob"));
    }
}
