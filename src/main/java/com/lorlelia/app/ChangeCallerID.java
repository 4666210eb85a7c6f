/*
 * Lets the user verify a phone number by SMS and save it as the app's caller ID. The user picks a
 * country, which fills in its dialing code, and types a number; the send button only becomes
 * usable once the number is at least PHONE_LENGTH_TO_VERIFY characters long. Sending validates the
 * input, stores the number and country code in Preferences, and asks NetDataAccessManager to send
 * the SMS. An "OK:<code>" reply stores the PIN and reveals the verification fields. A matching PIN
 * saves the caller ID, the SIM serial and the country code, then a caller-status request decides
 * whether to restart the app or open CallDestinationActivity.
 */
package com.lorlelia.app;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlelia.app.interfaces.activities.CallDestinationActivity;
import com.lorlelia.app.interfaces.activities.MainActivity;
import com.lorlelia.app.model.PhoneValidationResult;
import com.lorlelia.app.utils.AccountHelper;
import com.lorlelia.app.utils.CallHelper;
import com.lorlelia.app.utils.HelperMethods;
import com.lorlelia.app.utils.Log;
import com.lorlelia.app.utils.PhoneNumberHelper;
import com.lorlelia.app.utils.Preferences;
import com.lorlelia.app.webservice.NetDataAccessManager;

public class ChangeCallerID extends AppCompatActivity {

    // the minimum length of the phone number before a verification message can be sent
    protected static final int PHONE_LENGTH_TO_VERIFY = 6;

    /**
     * Set to this activity in onCreate; every Preferences call and Toast in this class goes
     * through it.
     */
    private Context mContext = null;
    private Button mSendBtn = null;
    private TextView mTxtPhoneNumber = null;
    private TextView mVerifyTitle = null;
    private EditText mVerifyTxt = null;
    private Button mAuthBtn = null;
    private TextView mTxtCountryCode = null;
    /**
     * Holds the PIN: it is filled from the SMS reply in sendVerificationSMS and then reloaded from
     * Preferences on each verify click, so the comparison uses the stored value even after the
     * activity has been recreated.
     */
    private String mResponseText = null;
    /**
     * Incremented once for every wrong PIN entered on the verify button.
     */
    private int mAttempts = 0;
    private String randomString;
    /**
     * A single progress dialog, created in onCreate and shared by both network requests; their
     * callbacks dismiss it, and onDestroy dismisses it if it is still showing.
     */
    private ProgressDialog pd = null;
    private AutoCompleteTextView txtCountryNameAutoComplete;
    /**
     * Set in onDestroy. The network callbacks check it because a reply can arrive after the
     * activity is gone, when its views and dialog must no longer be used.
     */
    private boolean isDestroyed;

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

            // Finds the country name currently in the text box within CountryNames and copies the
            // entry at the same index from CountryCodes, so the two resource arrays must stay
            // index-aligned; the first match wins.
            String[] arrCountryCode = view.getContext().getResources()
                    .getStringArray(R.array.CountryCodes);
            String[] arrCountry = view.getContext().getResources()
                    .getStringArray(R.array.CountryNames);

            String sCountryName = txtCountryNameAutoComplete.getText()
                    .toString();

            // If the typed text matches no name exactly, the loop ends without a match and the
            // country code field keeps its previous value.
            for (int i = 0; i < arrCountry.length; i++) {
                if (arrCountry[i].contentEquals(sCountryName)) {
                    mTxtCountryCode.setText(arrCountryCode[i]);
                    break;
                }
            }
        }
    };

    /**
     * Confirming exit in onBackPressed opens the home screen instead of finishing this activity,
     * so the activity stays in its task.
     */
    private DialogInterface.OnClickListener exitPositiveHandler = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // User clicked OK so launch home activity
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        }
    };

    /**
     * Keeps the send button in step with the number's length while the user types. For example,
     * "12345 " trims to 5 characters, which disables it, while "123456" enables it. Only
     * onTextChanged does any work.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // allow the user to send verification messages only when length of the destination phone number is not
            // less than PHONE_LENGTH_TO_VERIFY
            String destinationPhoneNumber = String.valueOf(charSequence).trim();
            if (destinationPhoneNumber.length() >= PHONE_LENGTH_TO_VERIFY) {
                // Only changes the enabled state when it differs, so a button that is already
                // correct is left alone.
                if (!mSendBtn.isEnabled()) {
                    mSendBtn.setEnabled(true);
                }
            } else {
                if (mSendBtn.isEnabled()) {
                    mSendBtn.setEnabled(false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * The Enter key only hides the soft keyboard; returning false lets the view still handle the
     * key normally.
     */
    private View.OnKeyListener onTextEditAnswerKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {

                    InputMethodManager inputManager = (InputMethodManager) v
                            .getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (inputManager != null)
                        inputManager.hideSoftInputFromWindow(
                                v.getWindowToken(), 0);

                }
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mContext = this;
        // Created before the layout so that the send and status requests can both show it later.
        pd = HelperMethods.createProgressDialog(ChangeCallerID.this);

        // Runs before setContentView, so any language change it makes is already in place when the
        // layout's strings are inflated.
        Preferences.updateAppLanguage(getBaseContext());
        setContentView(R.layout.setcallerid);

        mSendBtn = findViewById(R.id.btnSend);
        mTxtPhoneNumber = findViewById(R.id.txtPhoneNumber);
        mTxtPhoneNumber.addTextChangedListener(textWatcher);
        mTxtPhoneNumber.setOnKeyListener(onTextEditAnswerKeyListener);
        mTxtCountryCode = findViewById(R.id.txtCountryCode);
        // Starts with the first dialing code, for when no country has been picked yet.
        mTxtCountryCode.setText(getResources().getStringArray(R.array.CountryCodes)[0]);

        txtCountryNameAutoComplete = findViewById(R.id.txtCountryNameAutoComplete);

        String[] arrCountry = getResources().getStringArray(
                R.array.CountryNames);
        // The dropdown suggests names from CountryNames; picking one runs onItemClickListener,
        // which fills in the matching code.
        txtCountryNameAutoComplete.setAdapter(new ArrayAdapter<>(ChangeCallerID.this, android.R.layout.simple_dropdown_item_1line, arrCountry));
        txtCountryNameAutoComplete.setOnItemClickListener(onItemClickListener);

        // Tapping the field opens the whole country list without any typing.
        txtCountryNameAutoComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtCountryNameAutoComplete.showDropDown();

            }
        });
        txtCountryNameAutoComplete.dismissDropDown();

        mVerifyTitle = findViewById(R.id.verificationcodetitle);
        mVerifyTxt = findViewById(R.id.txtverify);
        mVerifyTxt.setOnKeyListener(onTextEditAnswerKeyListener);
        mAuthBtn = findViewById(R.id.btnAuth);
        mSendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // refresh the flag, so that no other activity will automatically switch to phone number verification
                // activity
                Preferences.setIsShowVerificationView(mContext, false);

                // reset focus when button pressed
                InputMethodManager inputManager = (InputMethodManager) v
                        .getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                if (inputManager != null)
                    inputManager.hideSoftInputFromWindow(
                            v.getWindowToken(), 0);

                // Disabled at once so a second tap cannot send again while this one is in
                // progress. It is turned back on by a validation failure, a missing connection, a
                // server error, or by showAuthFields.
                mSendBtn.setEnabled(false);

                PhoneValidationResult validate = ValidateInput();

                if (validate.getIsValid()) {
                    // construct destination phone number to be used to verify the user
                    String strippedPhoneNumberWithLeadingZerosRemoved =
                            PhoneNumberHelper.trimLeadingZeros(mTxtPhoneNumber.getText().toString().trim());

                    String destinationPhoneNumber = mTxtCountryCode.getText().toString() +
                            strippedPhoneNumberWithLeadingZerosRemoved;

                    // save phone number and country code in preferences
                    Preferences.setPhoneToVerify(mContext, strippedPhoneNumberWithLeadingZerosRemoved);
                    Preferences.setCountryCodeToVerify(mContext, mTxtCountryCode.getText().toString());
                    // send the verification message
                    sendVerificationSMS(destinationPhoneNumber);

                    // The verify button is enabled right away, without waiting for the SMS reply.
                    mAuthBtn.setEnabled(true);
                } else {

                    // A failed validation puts the send button back into the same length-based
                    // state the text watcher applies.
                    boolean isSendBtnEnabled = mTxtPhoneNumber.getText().length() >= PHONE_LENGTH_TO_VERIFY;

                    mSendBtn.setEnabled(isSendBtnEnabled);

                    Toast.makeText(mContext, validate.getValidationMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        mAuthBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                InputMethodManager inputManager = (InputMethodManager) v
                        .getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                if (inputManager != null)
                    inputManager.hideSoftInputFromWindow(
                            v.getWindowToken(), 0);

                // get the PIN code user inserted for verification
                String userInsertedPINCodeToVerify = mVerifyTxt.getText().toString();
                // Read from Preferences rather than trusting the in-memory field, so verification
                // still works after recreation, when mResponseText would otherwise be null.
                mResponseText = Preferences.getPINCode(mContext);

                // An empty entry is rejected even if the stored PIN happens to be empty.
                if (mResponseText != null && mResponseText.equals(userInsertedPINCodeToVerify) &&
                        !userInsertedPINCodeToVerify.isEmpty()) {

                    // Built from the stored country code and number rather than the current
                    // fields, so edits made after sending do not change what gets saved.
                    String digitsOnlyCallerID = PhoneNumberHelper.stripSeparatorsWithoutPlusCharacter(Preferences.getCountryCodeToVerify(mContext) +
                            Preferences.getPhoneToVerify(mContext));

                    AccountHelper.setCallerID(mContext, digitsOnlyCallerID);

                    // update the caller id serial and the caller id country code
                    Preferences.setCallerSerialId(mContext, AccountHelper.getSimSerialNumber(mContext));

                    AccountHelper.getCallerSerialID(mContext);

                    Preferences.setCallerCountryCode(mContext, Preferences.getCountryCodeToVerify(mContext));

                    // reset flag, we do not need this set to true when application starts (will force phone validation
                    // view to be shown)
                    Preferences.setIsShowVerificationView(mContext, false);

                    // check this caller token registration with the server ws
                    Account account = AccountHelper.getAccount(ChangeCallerID.this);

                    // The email stays empty when AccountHelper returns no account.
                    String accountEmail = "";

                    if (account != null) {
                        accountEmail = account.name;
                    }

                    String registrationTokenId = Preferences.getGCMRegistrationTokenID(ChangeCallerID.this);

                    if (!registrationTokenId.isEmpty()) {

                    } else {
                        // no registration expected
                        registrationTokenId = "";
                    }

                    // Shows the progress dialog and moves to the next screen once the server
                    // answers.
                    getCallerStatus(accountEmail, registrationTokenId);

                } else {

                    Toast.makeText(mContext, getString(R.string.wrong_code),
                            Toast.LENGTH_SHORT).show();
                    // After a wrong PIN the verification fields stay open, so the user can try
                    // again or request a new code.
                    mAttempts++;

                }

            }
        });

        // if the flag to show authorization view is set, show the verification view (do this after all variables
        // above have been instantiated)
        if (Preferences.isShowVerificationView(mContext)) {
            // set the country code and the phone number to be verified
            mTxtCountryCode.setText(Preferences.getCountryCodeToVerify(mContext));
            // Setting the text fires textWatcher, and then showAuthFields enables the send button
            // regardless of the length.
            mTxtPhoneNumber.setText(Preferences.getPhoneToVerify(mContext));
            showAuthFields();
        }
    }

    /**
     * Reads back the caller ID that was just saved, strips its separators, and sends it with the
     * account email and token. A reply starting with "1", "3" or "4" restarts the app through
     * reloadApp. Any other reply, a null reply or a failure opens CallDestinationActivity and
     * finishes this activity.
     */
    protected void getCallerStatus(String accountEmail, String gcmToken) {

        final NetDataAccessManager.IOnResponseReceivedListener iOnResponseReceivedListener =
                new NetDataAccessManager.IOnResponseReceivedListener() {
                    @Override
                    public void onSuccess(String result) {
                        com.lorlelia.app.utils.Log.information("ChangeCallerId::getCallerStatus - result:  " + result);

                        // Returns without touching the dialog, because onDestroy already dismisses
                        // it.
                        if (isFinishing() || isDestroyed) {
                            return;
                        }

                        pd.dismiss();

                        boolean needAppRestart = false;

                        // For example, a reply of "3..." triggers a restart, while "2..." or an
                        // empty string goes on to CallDestinationActivity.
                        if (result != null &&
                                (result.startsWith("1") || result.startsWith("3") || result.startsWith("4"))) {
                            needAppRestart = true;
                        }

                        com.lorlelia.app.utils.Log.information("ChangeCallerID::getCallerStatus - postResult:  " + result);

                        if (needAppRestart) {
                            reloadApp();
                        } else {
                            Intent i = new Intent(ChangeCallerID.this, CallDestinationActivity.class);
                            startActivity(i);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        if (isFinishing() || isDestroyed) {
                            return;
                        }
                        pd.dismiss();
                        Intent i = new Intent(ChangeCallerID.this, CallDestinationActivity.class);
                        startActivity(i);
                        finish();
                    }
                };

        // Shown before the request is sent; each callback dismisses it.
        pd.setTitle("");
        pd.setMessage(getString(R.string.please_wait));
        pd.show();

        String callerIdWithoutSeparators = AccountHelper.getCallerID(ChangeCallerID.this);
        callerIdWithoutSeparators = PhoneNumberHelper.stripSeparatorsWithoutPlusCharacter(callerIdWithoutSeparators);

        NetDataAccessManager.getInstance().getCallerStatus(callerIdWithoutSeparators, accountEmail, gcmToken, "", iOnResponseReceivedListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set after super.onDestroy so that late network callbacks return early.
        isDestroyed = true;
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A disabled verify button is taken to mean the PIN step is not active, and only then does
        // the country list pop open when the window appears.
        if (!mAuthBtn.isEnabled()) {
            // show "country codes" only if we are not in the phone verification process
            txtCountryNameAutoComplete.showDropDown();
        }
    }

    /**
     * Undoes the PIN step: it clears and disables the code entry and the verify button, and makes
     * the number and country inputs editable again. The send button goes back to the length rule.
     */
    public void hideAuthFields() {

        mVerifyTxt.setEnabled(false);
        mVerifyTxt.clearFocus();
        mVerifyTxt.setText("");

        mAuthBtn.setEnabled(false);

        mSendBtn.setEnabled(mTxtPhoneNumber.getText().length() >= PHONE_LENGTH_TO_VERIFY);

        mTxtPhoneNumber.setEnabled(true);
        txtCountryNameAutoComplete.setEnabled(true);
        mTxtPhoneNumber.requestFocus();
    }

    /**
     * Runs the checks in order and stops at the first one that fails: missing view, empty text,
     * fewer than PHONE_LENGTH_TO_VERIFY characters, then any non-digit. Unlike textWatcher, the
     * text is not trimmed. So "123456 " enables the send button but fails here with the
     * only-numbers message, and "12a" fails as too short rather than as non-numeric.
     */
    protected PhoneValidationResult ValidateInput() {

        PhoneValidationResult phoneValidationResult = new PhoneValidationResult();

        if (mTxtPhoneNumber == null) {

            phoneValidationResult.setIsValid(false);
            phoneValidationResult.setValidationMessage(getString(R.string.no_phone_to_validate));
            return phoneValidationResult;
        }

        String sPhone = mTxtPhoneNumber.getText().toString();
        if (sPhone.isEmpty()) {

            phoneValidationResult.setIsValid(false);
            phoneValidationResult.setValidationMessage(getString(R.string.phone_number_is_empty));
        } else if (sPhone.length() < PHONE_LENGTH_TO_VERIFY) {

            phoneValidationResult.setIsValid(false);
            phoneValidationResult.setValidationMessage(getString(R.string.phone_number_is_too_short));
        } else if (!sPhone.matches("^[0-9]+")) {

            phoneValidationResult.setIsValid(false);
            phoneValidationResult.setValidationMessage(getString(R.string.phone_number_only_numbers_allowed));
        } else {
            // the phone number is valid (non-empty, contains only digits and is large enough)
            phoneValidationResult.setIsValid(true);
            phoneValidationResult.setValidationMessage(getString(R.string.phone_number_validation_completed));
        }

        return phoneValidationResult;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Send a verification SMS to the number.
     *
     * @param destinationPhoneNumber The number to send the verification code to.
     */
    private void sendVerificationSMS(String destinationPhoneNumber) {

        // Checked before the dialog is shown; with no connection, the send button goes back to the
        // length rule and no request is made.
        if (!CallHelper.CheckInternet(ChangeCallerID.this)) {
            mSendBtn.setEnabled(mTxtPhoneNumber.getText().length() >= PHONE_LENGTH_TO_VERIFY);
            Toast.makeText(mContext, getString(R.string.no_internet_connection),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        final NetDataAccessManager.IOnResponseReceivedListener iOnResponseReceivedListener =
                new NetDataAccessManager.IOnResponseReceivedListener() {
                    @Override
                    public void onSuccess(String result) {
                        android.util.Log.i("ChangeCallerID", "Global012SendTextMessageAction:onPostExecute - result:  " + result);

                        // Dismissed even if the activity is finishing, but not after onDestroy,
                        // which has already dismissed it.
                        if ((pd != null) && !isDestroyed) {
                            pd.dismiss();
                        }

                        if (isFinishing() || isDestroyed) {
                            return;
                        }

                        // Expects the code after the colon. For example, "OK: 4821" splits into
                        // "OK" and " 4821", and trimming leaves "4821".
                        if ((result != null) && result.contains("OK:")) {
                            String[] num = result.split(":");
                            mResponseText = num[1].trim();

                            Toast.makeText(
                                    mContext,
                                    mContext.getString(R.string.pls_insert_verification_code),
                                    Toast.LENGTH_LONG).show();

                            // The PIN is persisted so the verify click, and a recreated activity,
                            // compare against it.
                            Preferences.setPINCode(mContext, mResponseText);

                            // set the flag that indicates we are at the PIN code verification step
                            Preferences.setIsShowVerificationView(mContext, true);

                            showAuthFields();
                        } else {
                            Toast.makeText(mContext, getString(R.string.sms_sent_error_message),
                                    Toast.LENGTH_SHORT).show();

                            boolean isSendBtnEnabled = mTxtPhoneNumber.getText().length() >=
                                    PHONE_LENGTH_TO_VERIFY;
                            mSendBtn.setEnabled(isSendBtnEnabled);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // A failure is handled like a null reply, which shows the SMS error toast
                        // and resets the send button.
                        onSuccess(null);
                    }
                };

        if ((mContext instanceof Activity) &&
                !((Activity) mContext).isFinishing() &&
                !isDestroyed) {
            // show progress indicator only if the activity is not finished / destroyed
            pd.setTitle(getString(R.string.phone_number_verifying_phone_number));
            pd.setMessage(getString(R.string.please_wait));
            // Not cancelable, so the user cannot dismiss it mid-request; only the callbacks or
            // onDestroy close it.
            pd.setCancelable(false);
            pd.show();
        }

        NetDataAccessManager.getInstance().sendVerificationSMS(destinationPhoneNumber, iOnResponseReceivedListener);
    }

    /**
     * Set the views to perform authorization.
     */
    private void showAuthFields() {
        // Reveals and enables the PIN entry and verify button, focuses the code field, and
        // relabels the send button as "send again". The send button is enabled whatever the
        // number's length.
        mVerifyTitle.setVisibility(View.VISIBLE);
        mVerifyTxt.setVisibility(View.VISIBLE);
        mAuthBtn.setVisibility(View.VISIBLE);
        mAuthBtn.setEnabled(true);
        mVerifyTxt.setEnabled(true);
        mVerifyTxt.requestFocus();

        mSendBtn.setText(R.string.send_code_again);
        mSendBtn.setEnabled(true);
    }

    /**
     * Calls the superclass back handling directly, which skips the confirmation dialog in
     * onBackPressed; any exception is printed and otherwise ignored.
     */
    public void exitApp() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reloadApp() {

        Intent intent = new Intent(ChangeCallerID.this, MainActivity.class);
        // MainActivity receives the app_reboot extra. CLEAR_TOP removes any activities above an
        // existing MainActivity instance, and this activity then finishes itself.
        intent.putExtra("app_reboot", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }

    @Override
    public void onBackPressed() {

        // Yes sends the user to the home screen through exitPositiveHandler, and No only closes
        // the dialog.
        if ((mContext instanceof Activity) &&
                !((Activity) mContext).isFinishing() &&
                !isDestroyed) {
            // ask for user feedback only if the activity is not finished / destroyed
            AlertDialog.Builder builder = HelperMethods.createDialog(this, android.R.style.Theme_Dialog)
                    .setTitle(R.string.exit_app_title)
                    .setMessage(R.string.are_you_sure_to_exit_app)
                    .setCancelable(true);

            builder.setNegativeButton(R.string.no, null);

            // This is called when the user confirms the exit
            builder.setPositiveButton(R.string.yes, exitPositiveHandler);

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // do not give user feedback, just exit the application
            exitApp();
        }
    }
}
