/*
 * Runs a phone keypad screen. Keypad buttons edit a shared static text field at the cursor. A call
 * button, a number passed in an intent extra, or a contact chosen in the picker sends the number
 * to ProcessCallService once an active calling card exists. On creation the screen checks the
 * locally stored enabled calling card: with none it downloads an access number list in a
 * background task, and otherwise it asks NetDataAccessManager whether a reload is due. The
 * download stores the list through CallingCardRepository and may then ask the user to confirm an
 * automatically chosen access number, which is reported back to the server. The flags
 * isLoadWishList and isAutoSelectAccessNumber carry state from the download to the confirm dialog,
 * and isDestroyed stops UI work after teardown.
 */
package com.lorlelia.app.interfaces.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lorlelia.app.About;
import com.lorlelia.app.Help;
import com.lorlelia.app.R;
import com.lorlelia.app.contactpicker.MultiContactPickerActivity;
import com.lorlelia.app.interfaces.services.CallNotificationManager;
import com.lorlelia.app.interfaces.services.ProcessCallService;
import com.lorlelia.app.model.CallingCard;
import com.lorlelia.app.modelsrepository.CallingCardRepository;
import com.lorlelia.app.utils.AccountHelper;
import com.lorlelia.app.utils.CallHelper;
import com.lorlelia.app.utils.HelperMethods;
import com.lorlelia.app.utils.Log;
import com.lorlelia.app.utils.PhoneNumberHelper;
import com.lorlelia.app.utils.Preferences;
import com.lorlelia.app.webservice.NetDataAccessManager;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;

public class DialerActivity extends AppCompatActivity {

    private static final int CONTACT_PICKER_REQUEST = 121;
    public static final int FINISH_CODE = 1000;
    /**
     * Upper bound on the field's length. It is enforced in insertCharacter, so the long-press plus
     * path is limited by it too.
     */
    public static final int MAX_DIGIT = 30;
    /**
     * Intent extra key read both for the launch intent in initialize and in onNewIntent. Its value
     * is stripped of separators and dialled at once.
     */
    public static final String PHONE_NUMBER_SELECTED = "phoneNumberSelected";
    public static final int RESULT_PHONE_NUMBER_SELECTED = 99;
    /**
     * Static field holding the single number entry field. Every input path writes into it, and
     * makeTheCall reads the number to dial from it.
     */
    public static EditText numberToDial;
    private ImageButton deleteNumberToDial;
    private ImageButton callNumber;
    private Button dialer0;
    private Button dialer1;
    private Button dialer2;
    private Button dialer3;
    private Button dialer4;
    private Button dialer5;
    private Button dialer6;
    private Button dialer7;
    private Button dialer8;
    private Button dialer9;
    private ImageButton dialerAddress;
    private Button dialerStar;
    private Button dialerHash;
    private Button dialerAutoRecharge;
    private AudioManager audioManager;
    /**
     * Set in onDestroy and checked by the async callbacks and the back handling, so no dialog is
     * built for a destroyed window.
     */
    private boolean isDestroyed;
    /**
     * True while the request targets the short list. postCallingCardList clears it before fetching
     * the full list, and its value then tells loadAccessNumbers which list is being stored.
     */
    private boolean isLoadWishList;
    /**
     * Progress dialog shown by HttpAsyncTask during a download. onPostExecute treats null as no
     * dialog to dismiss and returns early.
     */
    private ProgressDialog pd;
    /**
     * Read from Preferences.isCustomerPrepaid in initialize. It decides whether the add-credit
     * button is enabled and labelled.
     */
    public boolean isLoggedCaller = false;
    /**
     * Set by postCallingCardList to true only when no card was enabled before a wish-list
     * download. onPostExecute shows the confirm dialog only when it is true.
     */
    private boolean isAutoSelectAccessNumber = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialer);
        initialize();
        // The service is fetched after initialize. playSoundEffect checks audioManager for null,
        // so a sound request made before this assignment is skipped rather than failing.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Log.information("DialerActivity - OnCreated(");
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
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        numberToDial.requestFocus();
        // Repeats the updateCallerInfo logic so the button matches isLoggedCaller whenever the
        // screen returns. A disabled button shows empty text.
        if (dialerAutoRecharge != null) {
            dialerAutoRecharge.setEnabled(isLoggedCaller);
            if (dialerAutoRecharge.isEnabled())
                dialerAutoRecharge.setText(R.string.add_credit);
            else
                dialerAutoRecharge.setText("");
        }
        // The picker activity leaves its choice in a static list. The first phone number of the
        // first contact is dialled, so that contact must carry at least one number for get(0) to
        // succeed.
        if (!MultiContactPickerActivity.selectedContact.isEmpty()) {

            android.util.Log.d("MyTag", MultiContactPickerActivity.selectedContact.get(0).getDisplayName());

            String phoneNumber = MultiContactPickerActivity.selectedContact.get(0).getPhoneNumbers().get(0);

            numberToDial.setText(phoneNumber);
            numberToDial.setSelection(numberToDial.length());
            makeTheCall();
            // Clearing the shared list after dialling keeps the next onResume from dialling the
            // same contact again.
            MultiContactPickerActivity.selectedContact.clear();

        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same handling as the launch intent in initialize. makeTheCall reads the field
        // synchronously, so emptying it afterwards leaves the field blank for the next entry
        // without affecting the call.
        if (intent.getExtras() != null && intent.hasExtra(PHONE_NUMBER_SELECTED)) {
            String phoneNumber = PhoneNumberUtils.stripSeparators(intent.getStringExtra(PHONE_NUMBER_SELECTED));
            numberToDial.setText(phoneNumber);
            numberToDial.setSelection(numberToDial.length());
            makeTheCall();
            numberToDial.setText("");
        }
        Log.information("DialerActivity - onNewIntent");
    }

    // Method that initializes the GUI components
    private void initialize() {
        deleteNumberToDial = findViewById(R.id.delete_number_to_dial);
        callNumber = findViewById(R.id.call_number);
        numberToDial = findViewById(R.id.number_to_dial);
        dialer0 = findViewById(R.id.dialer_0);
        dialer1 = findViewById(R.id.dialer_1);
        dialer2 = findViewById(R.id.dialer_2);
        dialer3 = findViewById(R.id.dialer_3);
        dialer4 = findViewById(R.id.dialer_4);
        dialer5 = findViewById(R.id.dialer_5);
        dialer6 = findViewById(R.id.dialer_6);
        dialer7 = findViewById(R.id.dialer_7);
        dialer8 = findViewById(R.id.dialer_8);
        dialer9 = findViewById(R.id.dialer_9);
        dialerAddress = findViewById(R.id.dialer_address);
        dialerStar = findViewById(R.id.dialer_star);
        dialerHash = findViewById(R.id.dialer_hash);
        dialerAutoRecharge = findViewById(R.id.dialer_autorecharge);

        // One shared listener handles every button and dispatches on the view id.
        deleteNumberToDial.setOnClickListener(onClickListener);
        callNumber.setOnClickListener(onClickListener);
        dialer0.setOnClickListener(onClickListener);
        dialer1.setOnClickListener(onClickListener);
        dialer2.setOnClickListener(onClickListener);
        dialer3.setOnClickListener(onClickListener);
        dialer4.setOnClickListener(onClickListener);
        dialer5.setOnClickListener(onClickListener);
        dialer6.setOnClickListener(onClickListener);
        dialer7.setOnClickListener(onClickListener);
        dialer8.setOnClickListener(onClickListener);
        dialer9.setOnClickListener(onClickListener);
        dialerAddress.setOnClickListener(onClickListener);
        dialerStar.setOnClickListener(onClickListener);
        dialerHash.setOnClickListener(onClickListener);
        dialerAutoRecharge.setOnClickListener(onClickListener);
        // Long presses are handled only on 0, which inserts a plus sign, and on delete, which
        // clears the whole field.
        dialer0.setOnLongClickListener(onLongClickListener);
        deleteNumberToDial.setOnLongClickListener(onLongClickListener);

        numberToDial.requestFocus();

        CallingCardRepository repository = new CallingCardRepository(this);
        CallingCard card = repository.getEnabledCard();
        // With no enabled card stored locally, the access number list is downloaded at once.
        // Otherwise the server is first asked whether a reload is needed.
        if (card == null) {
            isLoadWishList = true;
            // The URL is built with isLoadWishList already true, so the first request asks for the
            // short list.
            new HttpAsyncTask().execute(AccountHelper.retrieveAccessNumberURL(this, isLoadWishList));
        } else {
            checkAccessNumberAutoLoad();
        }
        // A repository is created, used and cleaned up each time rather than kept open.
        repository.cleanup();

        Intent intent = getIntent();
        // A number passed in the launch intent is dialled while the screen is still being created,
        // and the field is then emptied.
        if (intent.getExtras() != null && intent.hasExtra(PHONE_NUMBER_SELECTED)) {
            String phoneNumber = PhoneNumberUtils.stripSeparators(intent.getStringExtra(PHONE_NUMBER_SELECTED));
            numberToDial.setText(phoneNumber);
            numberToDial.setSelection(numberToDial.length());
            makeTheCall();
            numberToDial.setText("");
        }
        // The caller state is read last and applied to the add-credit button through
        // updateCallerInfo.
        isLoggedCaller = Preferences.isCustomerPrepaid(this);
        updateCallerInfo();
    }

    private void launchContactPicker() {
        // Without the contacts permission nothing happens. The click handler checks the permission
        // before calling this method.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            // Setting this type limits the picker to phone number entries instead of whole
            // contacts.
            intent.setType("vnd.android.cursor.dir/phone_v2");
            // The picker is started from the parent activity with request code 123, so its result
            // is delivered to that parent activity.
            getParent().startActivityForResult(intent, 123);
        }
    }

    /**
     * Registered as a field initializer, since registerForActivityResult must run before the
     * activity is started. The handler reads the picked entry's number, shows it, and dials it.
     */
    private ActivityResultLauncher<Intent> contactPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {

                    Uri contactUri = result.getData().getData();
                    String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

                    Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
                    // An empty query result leaves the field unchanged and dials nothing.
                    if (cursor != null && cursor.moveToFirst()) {

                        int columnIndexPhoneNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                        String phoneNumber = cursor.getString(columnIndexPhoneNumber);

                        // Text and cursor are reset only when the picked number differs from what
                        // is already shown.
                        if (!numberToDial.getText().toString().contentEquals(phoneNumber)) {
                            numberToDial.setText(phoneNumber);
                            numberToDial.setSelection(numberToDial.length());
                        }
                        cursor.close();

                        makeTheCall();
                    }
                }
            });

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.dialer_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }


    //Method that controls the selection of menu options
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.dialer_menu_settings) {
            //Switch to the settings tab
            TabWidget.getInstance().setCurrentTab("Settings");
            return true;

        } else if (id == R.id.dialer_menu_help) {
            //To the Help Activity
            startActivity(new Intent(this, Help.class));
            return true;
        } else if (id == R.id.dialer_menu_about) {
            //To the About Activity
            startActivity(new Intent(this, About.class));
            return true;
        }


        // Returning false leaves unknown items to other handlers.
        return false;
    }


    //The click listener for the GUI components
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.delete_number_to_dial) {
                // Deletes the one character before the cursor and needs the cursor past position
                // 0; Math.max turns a -1 selection into 0. Example: "1234" with the cursor at 2
                // becomes "134". With a range selected, only the character before its start is
                // removed.
                if ((numberToDial.getText().length() > 0) && (Math.max(numberToDial.getSelectionStart(), 0) > 0)) {
                    playSoundEffect();
                    numberToDial.getText().delete(numberToDial.getSelectionStart() - 1, numberToDial.getSelectionStart());
                }
            } else if (id == R.id.call_number) {
                makeTheCall();
            } else if (id == R.id.dialer_0) {
                insertCharacter("0", v);
            } else if (id == R.id.dialer_1) {
                insertCharacter("1", v);
            } else if (id == R.id.dialer_2) {
                insertCharacter("2", v);
            } else if (id == R.id.dialer_3) {
                insertCharacter("3", v);
            } else if (id == R.id.dialer_4) {
                insertCharacter("4", v);
            } else if (id == R.id.dialer_5) {
                insertCharacter("5", v);
            } else if (id == R.id.dialer_6) {
                insertCharacter("6", v);
            } else if (id == R.id.dialer_7) {
                insertCharacter("7", v);
            } else if (id == R.id.dialer_8) {
                insertCharacter("8", v);
            } else if (id == R.id.dialer_9) {
                insertCharacter("9", v);
            } else if (id == R.id.dialer_star) {
                insertCharacter("*", v);
            } else if (id == R.id.dialer_hash) {
                insertCharacter("#", v);
            } else if (id == R.id.dialer_address) {

                // The contacts button shows the permission dialog until the contacts permission is
                // granted, and only then opens the picker.
                if (!HelperMethods.checkContactPermission(DialerActivity.this)) {
                    HelperMethods.showPermissionDialog(DialerActivity.this);
                } else {
                    launchContactPicker();
                }
            } else if (id == R.id.dialer_autorecharge) {
                // The add-credit button goes through the same contacts-permission check and then
                // places a direct ACTION_CALL to a fixed number in a new task.
                if (!HelperMethods.checkContactPermission(DialerActivity.this)) {
                    HelperMethods.showPermissionDialog(DialerActivity.this);
                } else {
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:18005550199"));
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(callIntent);
                }


            }
        }
    };

    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.delete_number_to_dial) {
                // A long press on delete empties the whole field instead of removing one
                // character.
                numberToDial.setText("");
                playSoundEffect();
            } else if (v.getId() == R.id.dialer_0) {
                // The plus sign still goes through insertCharacter's own check, so nothing is
                // added once the field holds MAX_DIGIT characters.
                if (numberToDial.length() <= MAX_DIGIT)
                    insertCharacter("+", v);
            }
            // Returning true consumes the long press, so the normal click does not also fire and
            // insert a 0 or delete a character.
            return true;
        }
    };

    // Method that make the call
    private void makeTheCall() {

        // Separators are stripped only to test for emptiness. The raw text, separators included,
        // is what the service receives. Example: a field holding only "- -" strips to empty, so
        // nothing is dialled.
        String numberDialedByUser = numberToDial.getText().toString();
        String strippedNumber = PhoneNumberUtils.stripSeparators(numberDialedByUser);
        strippedNumber = strippedNumber.trim();
        if (strippedNumber.length() > 0) {
            Log.debug("Start the process call service to process the call.");
            // Without an active calling card no service starts, and the user is asked to select an
            // access number.
            if (CallHelper.HasActiveCard(getApplicationContext())) {

                Intent intent = new Intent(this, ProcessCallService.class);
                // These extras tell ProcessCallService which number to dial and that the request
                // came from inside the app.
                intent.putExtra("DialedNumber", numberDialedByUser);
                intent.putExtra("CalledFromInsideApplication", true);

                Log.information("makeTheCall - numberDialedByUser:" + numberDialedByUser);

                String notificationText = getApplicationContext().getString(R.string.redirect_notification);
                // The default notification text is replaced by a formatted one that shows the
                // contact name when the number matches a contact, and the number itself otherwise.
                if (numberDialedByUser.trim().length() > 0) {
                    String contactName = PhoneNumberHelper.getContactNameFromNumber(getApplicationContext(), numberDialedByUser);
                    notificationText = MessageFormat.format(getApplicationContext().getString(R.string.redirect_notification_format) , (contactName != null ? contactName : numberDialedByUser));
                }

                // Show a "calling..." notification to indicate to the user what number is being called.
                CallNotificationManager.showNotification(getApplicationContext(), notificationText);

                // Android 8 and above do not let a background app start a plain service, so the
                // foreground variant is used there. The inner SDK_INT check guards the API 26 call
                // for the compiler.
                if (HelperMethods.isAndroidOreoAndAbove() && HelperMethods.isAppIsInBackground(this)) {
                    Log.debug("DialerActivity::startForegroundService");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent);
                    }
                } else {
                    Log.debug("DialerActivity::startService");
                    startService(intent);
                }
            } else {
                Toast.makeText(this, getString(R.string.select_one_active_access_number), Toast.LENGTH_LONG).show();
            }
        }
    }

    //Method that accepts a digit or character - and inserts it wherever the cursor is.
    private void insertCharacter(String c, View v) {
        // The click sound plays even when the character is rejected at the length limit.
        playSoundEffect();
        // Input is accepted while the length is below MAX_DIGIT, so the field holds at most
        // MAX_DIGIT characters.
        if (numberToDial.length() < MAX_DIGIT) {

            // Replaces the current selection with the character, using min and max so a reversed
            // selection works and -1 clamps to 0. Example: "123" with "2" selected (1 to 2) and 9
            // pressed gives "193".
            if (numberToDial.length() > 0) {
                int start = Math.max(numberToDial.getSelectionStart(), 0);
                int end = Math.max(numberToDial.getSelectionEnd(), 0);
                numberToDial.getText().replace(Math.min(start, end), Math.max(start, end),
                        c, 0, c.length());
            } else {
                // An empty field has no meaningful cursor, so the character is simply appended.
                numberToDial.append(c);
            }
        }

    }

    // Method that plays the sound of the Dialer
    private void playSoundEffect() {
        // The click sound plays only when the user has enabled keypad sounds.
        if (Preferences.isEnableKeypadSound(this) && audioManager != null) {
            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 1f);
        }
    }

    /**
     * Runs the inherited back behaviour directly and skips the confirm dialog. Any exception is
     * printed and swallowed.
     */
    public void exitApp() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onBackPressed() {
        // A finishing or destroyed activity cannot show a dialog, so it exits without asking.
        if (isFinishing() || isDestroyed) {
            exitApp();
        } else {
            AlertDialog.Builder alertDialog = HelperMethods.createDialog(this, android.R.style.Theme_Dialog)
                    .setTitle(R.string.exit_app_title)
                    .setMessage(R.string.are_you_sure_to_exit_app)
                    .setCancelable(true);
            // No listener is set, so "No" only dismisses the dialog.
            alertDialog.setNegativeButton(R.string.no, null);
            alertDialog.setPositiveButton(R.string.yes, exitPositiveHandler);
            alertDialog.create().show();
        }
    }

    /**
     * "Yes" sends the user to the home screen rather than finishing this activity, so it stays in
     * its task.
     */
    private DialogInterface.OnClickListener exitPositiveHandler = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
    };

    /**
     * Downloads and stores the access number list on a worker thread from the single URL given.
     * Back on the UI thread it dismisses the progress dialog and may ask the user to confirm an
     * access number.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {

        private String postResult = null;

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown only while the activity is alive; otherwise pd can stay
            // null and onPostExecute then stops early.
            if (!isFinishing() && !isDestroyed) {
                pd = HelperMethods.createProgressDialog(DialerActivity.this);
                pd.setTitle(getString(R.string.update_access_numbers));
                pd.setMessage(getString(R.string.please_wait));
                pd.setCancelable(false);
                pd.show();
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            // Only the first URL is used. An empty string is returned when the activity is already
            // going away.
            if (!isFinishing() && !isDestroyed) {
                postResult = postCallingCardList(urls[0]);
                return postResult;
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // When pd is null or the activity is gone, the result is dropped without any prompt.
            if (pd == null || isDestroyed || isFinishing())
                return;

            pd.dismiss();
            pd = null;

            // The result string is not inspected; only the flag set during the download decides
            // whether to prompt.
            if (!isAutoSelectAccessNumber)
                return;

            CallingCardRepository repository = new CallingCardRepository(DialerActivity.this);
            // The enabled card is read again after the download stored the list. If none is
            // enabled there is nothing to confirm.
            CallingCard enabledCard = repository.getEnabledCard();
            if (enabledCard == null) {
                repository.cleanup();
                return;
            } else {
                isAutoSelectAccessNumber = true;
            }
            // The card is disabled until the user answers. The dialog cannot be cancelled, so one
            // of its two buttons settles the final state.
            enabledCard.setIsEnabled(false);
            repository.updateEnabledFlag(enabledCard);
            repository.cleanup();
            // Keeps the text before the first hyphen or en dash. Example: "Paris - Local" splits
            // to "Paris ", has no en dash, and trims to "Paris".
            String accessNumberName = enabledCard.getName().split("-")[0].split("–")[0].trim();
            String message = String.format(getString(R.string.select_access_number_message), accessNumberName, PhoneNumberHelper.retrieveInternationalNumber(enabledCard.getAccessNumber()));

            AlertDialog.Builder alertDialog = HelperMethods.createDialog(DialerActivity.this, android.R.style.Theme_Dialog)
                    .setTitle(R.string.confirm_your_access_number_selection)
                    .setMessage(message)
                    .setCancelable(false);
            // Change keeps the card disabled, sets the access-number-settings preference and
            // switches to the Settings tab so the user can pick another number.
            alertDialog.setNegativeButton(R.string.change, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CallingCardRepository repository = new CallingCardRepository(DialerActivity.this);
                    enabledCard.setIsEnabled(false);
                    repository.updateEnabledFlag(enabledCard);
                    repository.cleanup();
                    Preferences.enableShowAccessNumberSettings(DialerActivity.this, true);
                    TabWidget.getInstance().setCurrentTab("Settings");
                }
            });
            // Confirm enables the card again and reports the new access number to the server.
            alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CallingCardRepository repository = new CallingCardRepository(DialerActivity.this);
                    enabledCard.setIsEnabled(true);
                    repository.updateEnabledFlag(enabledCard);
                    repository.cleanup();
                    // The access number is sent as digits only, separators and plus removed.
                    // The current number is passed as empty because no number was confirmed before
                    // this one.
                    String accessNumber = PhoneNumberHelper.stripSeparatorsWithoutPlusCharacter(enabledCard.getAccessNumber());
                    DialerActivity.this.changeAccessNumber("", accessNumber);
                }
            });
            alertDialog.create().show();
        }
    }


    // Sends a GET request to the given URL and returns the response body or an error text.
    public String POST(String url) {

        // Issues a GET despite its name and never throws. It returns the body, "Error" for a
        // non-200 status, the no-internet text, or "Error " followed by the exception message.
        InputStream inputStream = null;
        String result = "";
        try {
            Log.information("url: " + url);

            // Without connectivity no request is made and the no-internet text becomes the result.
            if (CallHelper.CheckInternet(this)) {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestMethod("GET");
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    result = HelperMethods.convertInputStreamToString(inputStream);
                    Log.information("result:  " + result);
                } else {
                    result = "Error";
                }
            } else {
                result = getString(R.string.no_internet_connection);
            }
        } catch (Exception e) {
            Log.error("InputStream:  " + e.getLocalizedMessage());
            result = "Error " + e.getLocalizedMessage();
        }

        return result;

    }

    // Downloads the access number list and stores it through the calling card repository.
    public String postCallingCardList(String url) {

        // Runs on the AsyncTask worker thread and changes isLoadWishList and
        // isAutoSelectAccessNumber there. onPostExecute later reads isAutoSelectAccessNumber on
        // the UI thread.
        InputStream inputStream = null;
        String result = "";
        try {
            Log.information("url:" + url);

            if (CallHelper.CheckInternet(this)) {
                // Open connection
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestMethod("GET");
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    result = HelperMethods.convertInputStreamToString(inputStream);
                } else {
                    // A non-200 status returns "Error" at once, so it is never passed to the
                    // repository like a response body.
                    return "Error";
                }

                // An empty body is turned into a service error message and nothing is stored.
                if (result != null) {
                    if (result.isEmpty()) {
                        result = getString(R.string.something_went_wrong_with_our_services);
                    } else {
                        CallingCardRepository repository = new CallingCardRepository(this);
                        CallingCard enabledCard = repository.getEnabledCard();
                        if (isLoadWishList) {
                            // Auto-selection applies only when no card was enabled before this
                            // download.
                            isAutoSelectAccessNumber = enabledCard == null;
                            // When the short list does not contain the enabled card, fetch the
                            // full list instead. Clearing isLoadWishList first means the nested
                            // call skips this branch, so the recursion goes at most one level
                            // deep.
                            if (!repository.isExistEnableCard(result, enabledCard)) {
                                isLoadWishList = false;
                                // This repository is cleaned up before the nested call, which
                                // opens its own.
                                repository.cleanup();
                                return postCallingCardList(AccountHelper.retrieveAllAccessNumberURL(this));
                            }
                        }
                        // The isLoadWishList value passed here is false after the nested
                        // full-list call, so the repository learns which list it is storing.
                        result = repository.loadAccessNumbers(result, isLoadWishList, enabledCard);
                        // The text returned by loadAccessNumbers becomes the task result.
                        repository.cleanup();
                    }
                }

            } else {
                result = getString(R.string.no_internet_connection);
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL or a read error, becomes "Error " plus the
            // message instead of propagating.
            Log.error("InputStream:  " + e.getLocalizedMessage());
            result = "Error " + e.getLocalizedMessage();
        }

        return result;

    }

    private void updateCallerInfo() {
        // Called once from initialize after isLoggedCaller is read; onResume keeps the button in
        // step afterwards.
        dialerAutoRecharge.setEnabled(isLoggedCaller);
        if (isLoggedCaller)
            dialerAutoRecharge.setText(R.string.add_credit);
        else
            dialerAutoRecharge.setText("");
    }

    private void checkAccessNumberAutoLoad() {
        // A response starting with "1" starts a wish-list download. onFailure passes the exception
        // message through the same check, so a failure whose message starts with "1" triggers it
        // as well, while a null message is ignored.
        NetDataAccessManager.IOnResponseReceivedListener onResponseReceivedListener = new NetDataAccessManager.IOnResponseReceivedListener() {
            @Override
            public void onSuccess(String result) {
                Log.information("DialerActivity::checkAccessNumberAutoLoad - result:  " + result);
                // The callback can arrive after the screen has closed, so nothing starts once it
                // is finishing or destroyed.
                if (!isFinishing() && !isDestroyed && result != null && result.startsWith("1")) {
                    isLoadWishList = true;
                    new HttpAsyncTask().execute(AccountHelper.retrieveAccessNumberURL(DialerActivity.this, isLoadWishList));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                onSuccess(throwable.getMessage());
            }
        };
        NetDataAccessManager.getInstance().checkAccessNumberAutoLoad(onResponseReceivedListener);
    }

    private void changeAccessNumber(String accessNumber, String newAccessNumber) {
        // The server's answer is only logged, and failures are ignored.
        NetDataAccessManager.IOnResponseReceivedListener onResponseReceivedListener = new NetDataAccessManager.IOnResponseReceivedListener() {
            @Override
            public void onSuccess(String result) {
                Log.information("DialerActivity::changeAccessNumber - result:  " + result);
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        };

        // The caller ID is sent as digits only, separators and plus removed.
        String callerId = PhoneNumberHelper.stripSeparatorsWithoutPlusCharacter(AccountHelper.getCallerID(this));
        // Sends the caller ID, the old access number and the new one in that order.
        NetDataAccessManager.getInstance().changeAccessNumber(callerId, accessNumber, newAccessNumber, onResponseReceivedListener);
    }
}
