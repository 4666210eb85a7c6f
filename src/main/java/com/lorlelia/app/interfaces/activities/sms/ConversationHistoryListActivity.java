/*
 * Shows one SMS conversation as a child screen hosted by SMSGroupActivity, which every navigation
 * step reaches through getParent(). The SMSHistory passed in the launching intent supplies the
 * contact and own numbers. displayLog queries the repository for that pair and hands the cursor to
 * the swipe adapter. Sending adds the message to the adapter first and then posts it to the web
 * service, marking the row failed if the response is unsuccessful. The adapter calls back here for
 * delete, copy and incoming-message events, and each of these ends by requerying the adapter's
 * cursor.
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
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.lorlelia.app.About;
import com.lorlelia.app.GlobalApp;
import com.lorlelia.app.Help;
import com.lorlelia.app.R;
import com.lorlelia.app.adapter.ConversationHistoryListSwipeAdapter;
import com.lorlelia.app.interfaces.IGlobalActivity;
import com.lorlelia.app.model.SMSHistory;
import com.lorlelia.app.modelsrepository.SMSHistoryRepository;
import com.lorlelia.app.utils.KeyboardUtils;
import com.lorlelia.app.utils.Preferences;
import com.lorlelia.app.webservice.NetDataAccessManager;
import com.lorlelia.app.webservice.model.GenericHttpResponse;
import com.lorlelia.app.webservice.model.SMSResponse;

import java.util.List;

/**
 * Implements the adapter listener so list rows can pass delete, copy and incoming-history events
 * here, and IGlobalActivity so the hosting group can forward activity results.
 */
public class ConversationHistoryListActivity extends ListActivity implements IGlobalActivity, ConversationHistoryListSwipeAdapter.ConversationHistoryListSwipeAdapterListener {
    private Context context;
    private ConversationHistoryListSwipeAdapter adapter;
    private TextWatcher textWatcher;
    private View.OnClickListener onClickListener;

    private ImageView imgSend;
    private EditText editTextMessage;

    /**
     * The launching intent must put a Serializable SMSHistory under this key. initHeader,
     * displayLog, sendMessage and onSMSHistoryChanged all read it without a null check.
     */
    public static final String SMS_HISTORY_EXTRA = "ms_history_extra";

    /**
     * Created in displayLog and also handed to the adapter; deleteMessage uses it directly, so it
     * is only usable once onCreate has finished.
     */
    private SMSHistoryRepository smsHistoryRepository;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_history);

        context = this;
        // Both listeners must exist before initialize and initHeader run, because those methods
        // attach them to views; built later, null would be registered instead.
        textWatcher = new TextWatcherActivity();
        onClickListener = new OnClickListenerActivity();

        // initialize must precede displayLog and any typing, since it looks up imgSend, which
        // enableSendButton relies on.
        initialize();
        initHeader();
        displayLog();
    }

    private void showMyDialog() {
        AlertDialog dd = new AlertDialog.Builder(getParent())
                .setMessage("test")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which) {
                        Toast.makeText(ConversationHistoryListActivity.this, "im here", Toast.LENGTH_SHORT);
                    }
                })
                .create();
    }

    private void displayLog() {
        SMSHistory smsHistory = (SMSHistory) getIntent().getSerializableExtra(SMS_HISTORY_EXTRA);
        smsHistoryRepository = new SMSHistoryRepository(context);

        // The cursor holds only messages matching both this contact number and this own number.
        Cursor cursor = smsHistoryRepository.getAllSMSHistory(
                smsHistory.getContactNumber(), smsHistory.getMyNumber());

        // The adapter receives the same number pair so it can requery when refreshCursor or
        // markSMSAsFailed is called later.
        adapter = new ConversationHistoryListSwipeAdapter(this, this, cursor, true, smsHistoryRepository, smsHistory.getContactNumber(), smsHistory.getMyNumber());
        setListAdapter(adapter);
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
        // The adapter is created in displayLog during onCreate, so this assumes onCreate
        // completed.
        adapter.cleanup();
    }

    /**
     * Create the Options Menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.appinfo, menu);

        return true;
    }
    
    /**
     * Handle a click on an Options Menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_help:
                // Open the Help Activity.
                startActivity(new Intent(this, Help.class));
                return true;
            case R.id.menu_about:
                // Open the About Activity.
                startActivity(new Intent(this, About.class));
                return true;
        }
        
        return false;
    }
    
    @Override
    public void onBackPressed() {
    	KeyboardUtils.hideSoftKeyboard(this);
    	// Back does not finish this activity; it swaps the parent's content to the history list.
    	// The cast throws ClassCastException if the host is not an SMSGroupActivity.
    	Intent intent = new Intent(getParent(), SMSHistoryListActivity.class);
    	((SMSGroupActivity)getParent()).startSubActivity("SMSHistoryListActivity", intent);
    }

    private void initialize() {
        imgSend = findViewById(R.id.imageview_send_message);
        editTextMessage = findViewById(R.id.editText_message);

        imgSend.setOnClickListener(onClickListener);
        editTextMessage.addTextChangedListener(textWatcher);
        // Starts disabled because the field is empty; the text watcher turns it on once text
        // appears.
        enableSendButton(false);
    }

    private void initHeader() {
        TextView txtCenter = findViewById(R.id.txt_center);
        TextView txtRight = findViewById(R.id.txt_right);
        ImageView imgIcon = findViewById(R.id.img_icon);
        ImageView imgRight = findViewById(R.id.img_righticon);

        SMSHistory smsHistory = (SMSHistory) getIntent().getSerializableExtra(SMS_HISTORY_EXTRA);
        // The title falls back to the number when the contact name is empty; getContactName must
        // not return null here.
        txtCenter.setText(smsHistory.getContactName().isEmpty() ? smsHistory.getContactNumber() : smsHistory.getContactName());
        txtRight.setVisibility(View.GONE);

        // The right header icon becomes the sign-out button, handled by the shared click listener
        // like the left icon.
        imgRight.setImageResource(R.drawable.apptheme_ic_sign_out_selector);
        imgRight.setVisibility(View.VISIBLE);
        imgRight.setOnClickListener(onClickListener);
        imgIcon.setOnClickListener(onClickListener);
    }

    private void sendMessage() {
        KeyboardUtils.hideSoftKeyboard(this);

        SMSHistory smsHistoryRequest = (SMSHistory) getIntent().getSerializableExtra(SMS_HISTORY_EXTRA);
        // Both timestamps are set to the current time, and the numbers come from the intent's
        // record with own number and contact in that order.
        SMSHistory smsHistory = new SMSHistory(System.currentTimeMillis(), System.currentTimeMillis(), smsHistoryRequest.getMyNumber(),
                smsHistoryRequest.getContactNumber(), editTextMessage.getText().toString(), true, false, false);

        final long newMessageId;
        // The row is stored before the network call so it shows immediately; the returned id is
        // what markSMSAsFailed later uses to find it.
        newMessageId = adapter.add(smsHistory);
        // Send message to WS
        NetDataAccessManager.IOnJsonResponseReceivedListener iOnJsonResponseReceivedListener =
                new NetDataAccessManager.IOnJsonResponseReceivedListener() {
                    @Override
                    public void onSuccess(GenericHttpResponse response) {
                        // Only an unsuccessful response changes anything; success leaves the local
                        // row as added. onFailure below marks the row after a transport error.
                        if (!response.isSuccess()) {
                        	adapter.markSMSAsFailed(smsHistory.getContactNumber(), smsHistory.getMyNumber(), newMessageId);
                            
                            // Error codes 507 and 508 also clear the stored registration token and
                            // replace this screen with the login screen, after which the toast
                            // below still appears.
                            if(response.getError().getErrorCode() == GenericHttpResponse.RESPONSE_CODE_TOKENEXPIRED || response.getError().getErrorCode() == GenericHttpResponse.RESPONSE_CODE_TOKENNOTEXIST){
                                Preferences.setWsRegistrationTokenID(context, "");
                                Intent intent = new Intent(getParent(), SMSAccountLoginActivity.class);
                    	    	((SMSGroupActivity)getParent()).startSubActivity("SMSAccountLoginActivity", intent);
                            }
                            
                            // The text is picked by app language: es, pt and he use their own
                            // fields. Only the fallback branch substitutes
                            // R.string.session_expired, and only when the English text is null.
                            String language = Preferences.getAppLanguage(getApplicationContext());
                            String errorMessage;
                            if ("es".equalsIgnoreCase(language)) {
                                errorMessage = response.getError().getErrorMessage().getEsMessage();
                            } else if("pt".equalsIgnoreCase(language)) {
                                errorMessage = response.getError().getErrorMessage().getPtMessage();
                            } else if("he".equalsIgnoreCase(language)) {
                                errorMessage = response.getError().getErrorMessage().getHeMessage();
                            } else {
                                errorMessage = (response.getError().getErrorMessage().getEnMessage() != null) ? response.getError().getErrorMessage().getEnMessage() : getString(R.string.session_expired);
                            }
                            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Log.e("SendSMS", error.getMessage(), error);
                        adapter.markSMSAsFailed(smsHistory.getContactNumber(), smsHistory.getMyNumber(), newMessageId);
                    }
                };

	    // The contact number is sent with separators stripped, for example "555-123 4567" becomes
	    // "5551234567", while the local record keeps it as entered.
	    NetDataAccessManager.getInstance().sendSMS(Preferences.getWsRegistrationTokenID(context)
                                                    , smsHistoryRequest.getMyNumber()
                                                    , PhoneNumberUtils.stripSeparators(smsHistoryRequest.getContactNumber())
	                                                    , editTextMessage.getText().toString()
													    , iOnJsonResponseReceivedListener);

        // Must come after both reads of the text above; clearing fires the text watcher, which
        // disables the send button again.
        editTextMessage.getText().clear();
    }

    protected void signOut() {
        // SMS polling is stopped before the login screen replaces this one.
        GlobalApp.getInstance().stopPullingSMS();

        Intent intent = new Intent(getParent(), SMSAccountLoginActivity.class);
        ((SMSGroupActivity)getParent()).startSubActivity("NewConversationActivity", intent);
    }

    /**
     * All four flags are switched together so the icon cannot be tapped, long-pressed or focused
     * while the field is empty.
     */
    private void enableSendButton(boolean enable) {
        imgSend.setClickable(enable);
        imgSend.setLongClickable(enable);
        imgSend.setFocusable(enable);
        imgSend.setEnabled(enable);
    }

    private class OnClickListenerActivity implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imageview_send_message:
                    sendMessage();
                    break;
                case R.id.img_icon:
                    onBackPressed();
                    break;
                case R.id.img_righticon:
                    signOut();
                    break;
            }
        }
    }

    private class TextWatcherActivity implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field rather than s. Whitespace counts as text, so typing a single space
            // enables sending.
            enableSendButton(!editTextMessage.getText().toString().isEmpty());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

	@Override
	public void onGlobalActivityResult(int requestCode, int resultCode, Intent data) {
		// Results the host group receives are routed into this activity's own onActivityResult.
		onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onSMSHistoryChanged(List<SMSResponse> smsResponseList) {
		// Requeries at most once per batch, and only when some sender equals the contact number
		// ignoring case; the comparison is exact otherwise, so a sender formatted with different
		// separators does not match.
		SMSHistory smsHistory = (SMSHistory) getIntent().getSerializableExtra(SMS_HISTORY_EXTRA);
		for (SMSResponse smsResponse: smsResponseList) {            
            if (smsHistory.getContactNumber().equalsIgnoreCase(smsResponse.getSender())) {
            	adapter.refreshCursor();
            	break;
            }
        }
	}

    @Override
    public void onClickDeleteMessage(final View view) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteMessage(view);
                dialog.dismiss();
            }
        };
        openDialog(context.getResources().getString(R.string.are_you_sure), dialogClickListener);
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
        copyMessage(message);
    }

    private void openDialog(final String message, final DialogInterface.OnClickListener dialogClickListenerOk) {
        // The parent is used as the dialog context because this activity is embedded in the group
        // host.
        AlertDialog dialog = new AlertDialog.Builder(getParent(), R.style.AlertDialogCustom)
                .setTitle(message)
                .setPositiveButton(R.string.ok, dialogClickListenerOk)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        // Must be called in the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    private void deleteMessage(View view) {
        KeyboardUtils.hideSoftKeyboard((Activity) context);
        // Expects the view's tag to hold the row's SwipeLayout, and that layout's tag to hold its
        // SMSHistory. The layout is closed without animation before the record is deleted by id
        // and the cursor requeried.
        SwipeLayout swipeLayout = ((SwipeLayout) view.getTag());
        swipeLayout.close(false);

        SMSHistory smsHistory = (SMSHistory) swipeLayout.getTag();
        smsHistoryRepository.deleteSMSHistory(smsHistory.getId());
        adapter.refreshCursor();
    }

    private void copyMessage(String message) {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);

        // The clip is plain text under the label "Copied Text", and a short toast confirms the
        // copy.
        ClipData clip = ClipData.newPlainText("Copied Text", message);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(context, context.getResources().getString(R.string.message_copied), Toast.LENGTH_SHORT).show();
    }
}
