/*
 * Runs the screen for composing an SMS to a new number inside the SMS tab group, and shows the
 * saved conversation with whatever number is typed or picked. Every change to the phone field
 * re-queries SMSHistoryRepository through the swipe adapter. The send button is enabled only when
 * the phone text has at least six characters and the message is non-empty. Sending stores the
 * message locally first and then posts it through NetDataAccessManager; the response handler marks
 * failures in the adapter and switches screens through the parent SMSGroupActivity. Contact
 * picking and navigation go through getParent(), so this activity must be hosted by
 * SMSGroupActivity, which forwards activity results back through onGlobalActivityResult.
 */
package com.lorlelia.app.interfaces.activities.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.lorlelia.app.About;
import com.lorlelia.app.Help;
import com.lorlelia.app.R;
import com.lorlelia.app.adapter.ConversationHistoryListSwipeAdapter;
import com.lorlelia.app.interfaces.IGlobalActivity;
import com.lorlelia.app.model.SMSHistory;
import com.lorlelia.app.modelsrepository.SMSHistoryRepository;
import com.lorlelia.app.utils.AccountHelper;
import com.lorlelia.app.utils.HelperMethods;
import com.lorlelia.app.utils.KeyboardUtils;
import com.lorlelia.app.utils.Preferences;
import com.lorlelia.app.webservice.NetDataAccessManager;
import com.lorlelia.app.webservice.model.GenericHttpResponse;
import com.lorlelia.app.webservice.model.SMSResponse;

import java.util.List;

/**
 * Acts as its own adapter listener, so swipe actions on rows (delete, copy) and polled SMS updates
 * forwarded by the group all arrive here.
 */
public class NewConversationActivity extends ListActivity implements IGlobalActivity, ConversationHistoryListSwipeAdapter.ConversationHistoryListSwipeAdapterListener {
    /**
     * Minimum character count of the raw phone field text, separators included, before sending is
     * allowed; for example "555-12" has length 6 and qualifies.
     */
    protected static final int PHONE_LENGTH_TO_VERIFY = 6;
    /**
     * Intent extra key under which the sent SMSHistory is handed to
     * ConversationHistoryListActivity.
     */
    protected static final String SMS_HISTORY_EXTRA = "ms_history_extra";
    /**
     * Request code for the contact pick; the pick is launched from the parent, so the result
     * returns through SMSGroupActivity and onGlobalActivityResult.
     */
    public static final int FINISH_CODE = 1000;

    private EditText editTextPhoneNumber;
    private EditText editTextMessage;
    private ImageView imgSend;

    /**
     * Created lazily by the first displayLog call and null until then, which is why onDestroy and
     * onSMSHistoryChanged check it.
     */
    private ConversationHistoryListSwipeAdapter adapter;
    private Context context;

    /**
     * Repository shared with the adapter for the conversation query and for deletes; sendMessage
     * opens its own short-lived instance instead.
     */
    SMSHistoryRepository smsHistoryRepository;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_conversation);
        this.context = this;


        // Must exist before initialize registers the phone watcher, because that watcher calls
        // displayLog, which queries this repository.
        smsHistoryRepository = new SMSHistoryRepository(context);
        initHeader();
        initialize();

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null when no number was ever entered or picked, since only displayLog creates the
        // adapter; the repository it would release is then released here.
        if (adapter != null) {
            adapter.cleanup();
        } else {
            smsHistoryRepository.cleanup();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.appinfo, menu);
        return (true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_help:
                startActivity(new Intent(this, Help.class));
                return (true);
            case R.id.menu_about:
                startActivity(new Intent(this, About.class));
                return (true);
        }

        return (false);
    }


    @Override
    public void onBackPressed() {
        KeyboardUtils.hideSoftKeyboard(this);
        // Back does not finish this activity; it asks the group to swap in the history list, which
        // requires the parent to be an SMSGroupActivity.
        Intent intent = new Intent(getParent(), SMSHistoryListActivity.class);
        SMSGroupActivity activity = (SMSGroupActivity) getParent();
        activity.startSubActivity("SMSHistoryListActivity", intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("NewConversationActivity", "requestCode : " + requestCode + " , resultCode : " + resultCode);

        // Handles only a completed contact pick; any other request code, or a cancelled pick, is
        // ignored.
        if (requestCode == FINISH_CODE && resultCode == RESULT_OK) {
            Uri returnUri = data.getData();

            String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
            String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
            String[] projection = new String[]{NUMBER, DISPLAY_NAME};

            // Reads the number from the first row of the picked phone entry; an empty result
            // returns before the field changes.
            Cursor c = getContentResolver().query(returnUri, projection, null, null, null);
            if (!c.moveToFirst()) {
                c.close();
                return;
            }
            String phoneNumber = c.getString(c.getColumnIndex(NUMBER));
            // Setting the text also fires phoneNumberTextWatcher, which itself calls displayLog
            // with the same number before the explicit call below.
            editTextPhoneNumber.setText(phoneNumber);
            displayLog(PhoneNumberUtils.stripSeparators(phoneNumber));
            c.close();
        }


    }

    /**
     * Must run after setContentView so the view lookups succeed.
     */
    private void initialize() {

        imgSend = findViewById(R.id.imageview_send_message);
        editTextPhoneNumber = findViewById(R.id.edittext_phone_number);
        editTextMessage = findViewById(R.id.editText_message);

        ImageView imgPickPhoneNumber = findViewById(R.id.imageview_add_contact_number);


        imgPickPhoneNumber.setOnClickListener(onClickListener);
        imgSend.setOnClickListener(onClickListener);

        editTextPhoneNumber.addTextChangedListener(phoneNumberTextWatcher);
        editTextMessage.addTextChangedListener(textWatcher);
        // Starts disabled because both fields are empty when the screen opens.
        enableSendButton(false);

    }

    /**
     * Shows the conversation between the account's caller ID and phoneNumber. The first call
     * builds the adapter from getAllSMSHistory and attaches it; later calls re-point the same
     * adapter at the new numbers and refresh its cursor instead of creating another one.
     */
    private void displayLog(String phoneNumber) {
        String myCallerID = AccountHelper.getCallerID(context);

        if (adapter == null) {
            Cursor cursor = smsHistoryRepository.getAllSMSHistory(phoneNumber, AccountHelper.getCallerID(context));
            adapter = new ConversationHistoryListSwipeAdapter(this, this, cursor, true, smsHistoryRepository, phoneNumber, myCallerID);
            setListAdapter(adapter);
        } else {
            adapter.setContactNumber(phoneNumber);
            adapter.setMyNumber(AccountHelper.getCallerID(context));
            adapter.refreshCursor();
        }
    }


    /**
     * The left icon and the right "cancel" text both act as back through onClickListener; the
     * right icon is hidden but keeps its space.
     */
    private void initHeader() {
        TextView textViewCenter = findViewById(R.id.txt_center);
        TextView textViewRight = findViewById(R.id.txt_right);
        ImageView imageViewIcon = findViewById(R.id.img_icon);
        ImageView imageViewRightIcon = findViewById(R.id.img_righticon);

        textViewCenter.setText(getString(R.string.new_sms));
        textViewRight.setText(R.string.cancel);


        imageViewRightIcon.setVisibility(View.INVISIBLE);
        imageViewIcon.setOnClickListener(onClickListener);
        textViewRight.setOnClickListener(onClickListener);


    }

    private void sendMessage() {
        KeyboardUtils.hideSoftKeyboard(this);

        // Both timestamps are set to the current time, and the number is trimmed with separators
        // stripped, so "+1 (555) 123-4567" is stored as "+15551234567".
        final SMSHistory sms = new SMSHistory(
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                AccountHelper.getCallerID(context),
                PhoneNumberUtils.stripSeparators(editTextPhoneNumber.getText().toString().trim()),
                editTextMessage.getText().toString(),
                true,
                false,
                false
        );

        // The message is saved before the network call so it shows in history whatever the
        // outcome; the returned row id is what markSMSAsFailed uses to find it later.
        SMSHistoryRepository repository = new SMSHistoryRepository(context);
        final long newMessageId = repository.add(sms);
        repository.cleanup();


        NetDataAccessManager.IOnJsonResponseReceivedListener iOnJsonResponseReceivedListener = new NetDataAccessManager.IOnJsonResponseReceivedListener() {
            @Override
            public void onSuccess(GenericHttpResponse response) {
                // A server-reported failure marks both the in-memory SMS and its stored row as
                // failed, then shows a localized error toast.
                if (!response.isSuccess()) {
                    sms.setFailed(true);
                    adapter.markSMSAsFailed(sms.getContactNumber(), sms.getMyNumber(), newMessageId);

                    // For error codes 507 or 508 the stored token is cleared and the login screen
                    // is shown; with an empty token, SMSGroupActivity also opens on login next
                    // time.
                    boolean tokenRejected = response.getError().getErrorCode() == GenericHttpResponse.RESPONSE_CODE_TOKENEXPIRED || response.getError().getErrorCode() == GenericHttpResponse.RESPONSE_CODE_TOKENNOTEXIST;
                    if (tokenRejected) {
                        Preferences.setWsRegistrationTokenID(context, "");
                        Intent intent = new Intent(getParent(), SMSAccountLoginActivity.class);
                        SMSGroupActivity activity = (SMSGroupActivity) getParent();
                        activity.startSubActivity("SMSAccountLoginActivity", intent);
                    }

                    String message;
                    // Chooses the message text by app language: es, pt and he use their
                    // translations; any other language uses the English text, or the
                    // session_expired string when that is null.
                    String currentLang = Preferences.getAppLanguage(getApplicationContext());

                    if ("es".equalsIgnoreCase(currentLang))
                        message = response.getError().getErrorMessage().getEsMessage();
                    else if ("pt".equalsIgnoreCase(currentLang))
                        message = response.getError().getErrorMessage().getPtMessage();
                    else if ("he".equalsIgnoreCase(currentLang))
                        message = response.getError().getErrorMessage().getHeMessage();
                    else if (response.getError().getErrorMessage().getEnMessage() != null)
                        message = response.getError().getErrorMessage().getEnMessage();
                    else
                        message = getString(R.string.session_expired);

                    Toast.makeText(NewConversationActivity.this.context, message, Toast.LENGTH_LONG).show();

                    // The login screen shown for 507 or 508 stays.
                    if (tokenRejected)
                        return;
                }

                // Runs whether or not the server reported success, unless the login screen was
                // shown, opening the conversation screen with the sent SMS as an extra.
                Intent intent = new Intent(getParent(), ConversationHistoryListActivity.class);
                intent.putExtra(SMS_HISTORY_EXTRA, sms);
                SMSGroupActivity activity = (SMSGroupActivity) getParent();
                activity.startSubActivity("ConversationHistoryListActivity", intent);
            }

            // Transport errors mark the stored message failed; the screen stays as it is.
            @Override
            public void onFailure(Throwable error) {
                Log.e("SendSMS", error.getMessage(), error);
                sms.setFailed(true);
                adapter.markSMSAsFailed(sms.getContactNumber(), sms.getMyNumber(), newMessageId);
            }
        };

        // Sends with the stored registration token, the caller ID as sender and the
        // already-stripped contact number.
        NetDataAccessManager.getInstance().sendSMS(
                Preferences.getWsRegistrationTokenID(context),
                sms.getMyNumber(), PhoneNumberUtils.stripSeparators(sms.getContactNumber()),
                sms.getMessage(),
                iOnJsonResponseReceivedListener);
    }

    /**
     * Opens the system picker limited to phone entries. It is started from the parent, so the
     * result reaches SMSGroupActivity.onActivityResult, which forwards it here.
     */
    protected void showAddressContact() {
        Intent intent = new Intent(
                Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        getParent().startActivityForResult(intent, FINISH_CODE);

    }

    /**
     * Toggles every interaction flag together so the disabled image can be neither clicked,
     * long-pressed nor focused.
     */
    private void enableSendButton(boolean enable) {
        imgSend.setClickable(enable);
        imgSend.setLongClickable(enable);
        imgSend.setFocusable(enable);
        imgSend.setEnabled(enable);

    }

    /**
     * Watches the message field with the same enable rule as the phone watcher but without
     * reloading the conversation.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads both fields directly instead of using s, so the rule always reflects the
            // current text of the other field too.
            int length = editTextPhoneNumber.getText().toString().length();
            enableSendButton(length >= PHONE_LENGTH_TO_VERIFY && !editTextMessage.getText().toString().isEmpty());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Besides updating the send button, reloads the shown conversation on every keystroke; typing
     * "5551234" re-queries the history seven times.
     */
    private TextWatcher phoneNumberTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int length = editTextPhoneNumber.getText().toString().length();
            enableSendButton(length >= PHONE_LENGTH_TO_VERIFY && !editTextMessage.getText().toString().isEmpty());
            displayLog(PhoneNumberUtils.stripSeparators(editTextPhoneNumber.getText().toString()));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_icon:
                case R.id.txt_right:
                    onBackPressed();
                    break;
                case R.id.imageview_send_message:
                    sendMessage();
                    break;
                case R.id.imageview_add_contact_number:
                    // The picker opens only when contact permission is held; otherwise the helper
                    // shows the permission dialog instead.
                    if (HelperMethods.checkContactPermission(context)) {
                        showAddressContact();
                    } else {
                        HelperMethods.showPermissionDialog(NewConversationActivity.this);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onGlobalActivityResult(int requestCode, int resultCode, Intent data) {
        // Called by SMSGroupActivity, which receives results for pickers launched through
        // getParent().
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSMSHistoryChanged(List<SMSResponse> smsResponses) {

        // No conversation is shown until a phone number has been entered
        if (adapter == null) {
            return;
        }

        String contactNumber = adapter.getContactNumber();

        for (SMSResponse sms : smsResponses) {
            if (sms.getSender().equalsIgnoreCase(contactNumber)) {
                adapter.refreshCursor();
                break;
            }
        }

    }

    @Override
    public void onClickDeleteMessage(View view) {
        // The tapped view is the row's delete button; its tag leads to the swiped row that
        // deleteMessage removes once the user confirms.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteMessage(view);
                dialog.dismiss();
            }
        };

        String msg = context.getResources().getString(R.string.are_you_sure);
        openDialog(msg, dialogClickListener);
    }

    @Override
    public void onClickCopyMessage(final String message) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                copyMessage(message);
                dialog.dismiss();
            }
        };
        // Copies right away, with no confirmation dialog shown.
        copyMessage(message);
    }

    private void openDialog(String messageAlert, final DialogInterface.OnClickListener dialogClickListener) {
        // Built on the parent's context with the custom style; the positive button runs the given
        // listener, the negative one only dismisses.
        final AlertDialog dialog = new AlertDialog.Builder(getParent() , R.style.AlertDialogCustom).setTitle(messageAlert)
                .setPositiveButton(R.string.ok, dialogClickListener)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        // Shows the dialog by posting to the UI thread with runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Follows a chain of tags: the button's tag is its SwipeLayout and the layout's tag is the
     * SMSHistory. The row is closed without animation, the stored message deleted by id, and the
     * cursor refreshed.
     */
    private void deleteMessage(View view) {
        KeyboardUtils.hideSoftKeyboard((Activity )context);
        SwipeLayout swipeLayout = (SwipeLayout) view.getTag();
        swipeLayout.close(false);
        SMSHistory smsHistory = (SMSHistory) swipeLayout.getTag();
        smsHistoryRepository.deleteSMSHistory(smsHistory.getId());
        adapter.refreshCursor();
    }

    /**
     * Puts the message on the clipboard as plain text and confirms it with a short toast.
     */
    private void copyMessage(String message) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", message);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, context.getResources().getString(R.string.message_copied), Toast.LENGTH_SHORT).show();
    }
}
