/*
 * Lets the user pick a destination country from an auto-complete list and maps the chosen name to
 * an ISO code. It then sends that code to the server with the caller number, account name and push
 * token. Whether the server reply is a success or a failure, the activity marks the destination as
 * verified, then restarts MainActivity with an app_reboot extra and finishes itself. A
 * non-cancelable progress dialog covers the time between the request and its callback.
 */
package com.lorlelia.app.interfaces.activities;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlelia.app.R;
import com.lorlelia.app.utils.AccountHelper;
import com.lorlelia.app.utils.HelperMethods;
import com.lorlelia.app.utils.Log;
import com.lorlelia.app.utils.PhoneNumberHelper;
import com.lorlelia.app.utils.Preferences;
import com.lorlelia.app.webservice.NetDataAccessManager;

/**
 * Activity that lets the user choose the call destination country.
 *
 */
public class CallDestinationActivity extends AppCompatActivity {
    private Button btnSubmit;
    private AutoCompleteTextView txtCountryNameAutoComplete;
    /**
     * Set by the submit handler just before getCallerStatus, which sends it to the server.
     */
    private String selectedISOCode;
    /**
     * Created in showProgressDialog before the request starts, and dismissed in the response
     * callback.
     */
    private ProgressDialog pd;
    //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calldestination);
        //
        btnSubmit = findViewById(R.id.btnSubmit);
        txtCountryNameAutoComplete = findViewById(R.id.txtCountryNameAutoComplete);
        // The same DesCountryNames array is read again on submit. Its entries must line up, index
        // by index, with AllCountryISOCodes.
        String[] countryNames = getResources().getStringArray(R.array.DesCountryNames);
        ArrayAdapter<String> adapterCountries = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line,
                countryNames);
        txtCountryNameAutoComplete.setAdapter(adapterCountries);
        //
        //
        txtCountryNameAutoComplete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the field opens the full suggestion list even before anything has been
                // typed.
                txtCountryNameAutoComplete.showDropDown();
            }
        });
        //
        txtCountryNameAutoComplete.dismissDropDown();
        //
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide the software keyboard
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Validate the fields
                //
                String destinationCountry = txtCountryNameAutoComplete.getText().toString();
                // Empty input stops here with a toast, and no request is sent.
                if (destinationCountry.isEmpty()) {
                    Toast.makeText(CallDestinationActivity.this, getString(R.string.invalid_coutnry),
                            Toast.LENGTH_LONG).show();
                }
                else {
                    boolean isCountryValid = false;
                    String desiredISOCode = "";
                    String[] isoCodesStringArray = v.getContext().getResources()
                            .getStringArray(R.array.AllCountryISOCodes);
                    String[] desCountryNamesStringArray = v.getContext().getResources()
                            .getStringArray(R.array.DesCountryNames);
                    //
                    for (int i = 0; i < desCountryNamesStringArray.length; i++) {

                        // The match is exact and case-sensitive against the list entries, and the
                        // first match wins. Text that differs from every entry falls through to
                        // the invalid-country toast.
                        if (desCountryNamesStringArray[i].contentEquals(destinationCountry)) {
                            // The ISO entry must contain a comma. With a limit of 2, everything
                            // after the first comma is kept: "X,Y" gives "Y" and "X,Y,Z" gives
                            // "Y,Z". An entry with no comma makes index 1 throw.
                            desiredISOCode = isoCodesStringArray[i].split(",",2)[1];
                            isCountryValid = true;
                            break;
                        }

                    }
                    if(isCountryValid) {
                        //
                        selectedISOCode = desiredISOCode;
                        getCallerStatus();
                        //
                    }
                    else {
                        Toast.makeText(CallDestinationActivity.this, getString(R.string.invalid_coutnry),
                                Toast.LENGTH_LONG).show();
                    }
                }// textbox has text
            }

        });

    }

    @Override
    public void onAttachedToWindow(){
        super.onAttachedToWindow();
        // Opens the suggestion list once the view is attached, so the choices appear without a
        // tap.
        txtCountryNameAutoComplete.showDropDown();
    }

    protected void getCallerStatus() {
        NetDataAccessManager.IOnResponseReceivedListener listener = new NetDataAccessManager.IOnResponseReceivedListener() {
            @Override
            public void onFailure(Throwable t) {
                // a failure is handled the same way as a response
                onSuccess(t.getMessage());
            }

            @Override
            public void onSuccess(final String result) {
                // The failure path also arrives here, carrying the throwable's message, so result
                // can be null.
                Log.information("CallDestinationActivity::getCallerStatus - result:  " + result);
                //
                if (!isFinishing()) {
                    // Dismissing is skipped when the activity is already finishing.
                    pd.dismiss();
                }
                // The flag is set whatever the result says, so the next launch treats the
                // destination as verified.
                Preferences.setIsCallDestinationVerified(getApplicationContext(), true);
                // app ready
                reloadApp();
            }
        }; //

        final Account account = AccountHelper.getAccount(this);
        // Without a device account, an empty name is sent.
        String AccountName = "";
        //
        if (account != null) {
            AccountName = account.name;
        }
        String GCMRegistrationTokenID = Preferences.getGCMRegistrationTokenID(this);
        if (GCMRegistrationTokenID.isEmpty()) {
            GCMRegistrationTokenID = "";
        }

        // The caller ID is sent with separators and the plus sign removed.
        String strNumber = PhoneNumberHelper.stripSeparatorsWithoutPlusCharacter(AccountHelper.getCallerID(this));

        // The dialog is shown before the request is issued, so pd is already assigned when the
        // callback dismisses it.
        showProgressDialog();
        NetDataAccessManager.getInstance().getCallerStatus(strNumber, AccountName, GCMRegistrationTokenID, selectedISOCode, listener);

    }
    //
    private void showProgressDialog() {
        pd = HelperMethods.createProgressDialog(this);
        pd.setTitle("");
        pd.setMessage(getString(R.string.please_wait));
        pd.setCancelable(false);
        pd.show();
    }
    //
    private void reloadApp() {
        Intent intentRecall = new Intent(this, MainActivity.class);
        // let the application know that this is a re-verification
        intentRecall.putExtra("app_reboot", true);
        // CLEAR_TOP brings an existing MainActivity forward and removes the activities above it.
        // finish then removes this screen as well.
        intentRecall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentRecall);
        finish();
    }
    //
}// end class CallDestinationActivity
