/*
 * Handles sign-in for the SMS service inside SMSGroupActivity, which shows it whenever no
 * web-service token is stored. It checks connectivity, requires a non-blank username and a
 * non-empty password, then sends them with the push registration token through
 * NetDataAccessManager.validateUser, disabling the button and showing the group's progress dialog
 * in the meantime. On success it stores the returned token, switches the group to the history list
 * and starts SMS polling; failures are mapped to toast messages.
 */
package com.lorlelia.app.interfaces.activities.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlelia.app.About;
import com.lorlelia.app.Help;
import com.lorlelia.app.R;
import com.lorlelia.app.interfaces.IGlobalActivity;
import com.lorlelia.app.interfaces.activities.TabWidget;
import com.lorlelia.app.utils.CallHelper;
import com.lorlelia.app.utils.KeyboardUtils;
import com.lorlelia.app.utils.Preferences;
import com.lorlelia.app.webservice.NetDataAccessManager;
import com.lorlelia.app.webservice.model.GenericHttpResponse;
import com.lorlelia.app.webservice.model.SMSResponse;

import java.util.List;

public class SMSAccountLoginActivity extends AppCompatActivity implements IGlobalActivity {
    protected static final int PHONE_LENGTH_TO_VERIFY = 6;
    protected static final String SMS_HISTORY_EXTRA = "ms_history_extra";
    public static final int FINISH_CODE = 1000;

    private EditText editTextUsername;
    private EditText editTextPassword;
    private Button buttonLogin;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_account_login);
        this.context = this;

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
        // Back leads to the history list through the group even when no login has happened.
        KeyboardUtils.hideSoftKeyboard(this);
        Intent intent = new Intent(getParent(), SMSHistoryListActivity.class);
        SMSGroupActivity activity = (SMSGroupActivity) getParent();
        activity.startSubActivity("SMSHistoryListActivity", intent);
    }

    private void initialize() {

        editTextUsername = findViewById(R.id.edittext_username);
        editTextPassword = findViewById(R.id.edittext_password);
        buttonLogin = findViewById(R.id.button_login);

        buttonLogin.setOnClickListener(onClickListener);

    }

    private void validateUser() {
        KeyboardUtils.hideSoftKeyboard(this);

        // With no connection, only a toast is shown and no request is made.
        if (!CallHelper.CheckInternet(SMSAccountLoginActivity.this)) {
            Toast.makeText(SMSAccountLoginActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        // The username is checked after trimming but the password as typed; if either is empty the
        // method returns with no message.
        if (!editTextUsername.getText().toString().trim().isEmpty() && !editTextPassword.getText().toString().isEmpty()) {

            // Disabled so repeated taps cannot send several requests while one is pending;
            // onSuccess and onFailure enable it again.
            buttonLogin.setEnabled(false);
            ((SMSGroupActivity) getParent()).showProgressBar();

            NetDataAccessManager.IOnJsonResponseReceivedListener iOnJsonResponseReceivedListener = new NetDataAccessManager.IOnJsonResponseReceivedListener() {
                @Override
                public void onSuccess(GenericHttpResponse response) {
                    ((SMSGroupActivity) getParent()).dismissProgressBar();
                    buttonLogin.setEnabled(true);

                    // A non-success response code leaves the user on this screen with the button
                    // re-enabled and a toast chosen by toastErrorMessage.
                    if (!response.isSuccessResCode()) {
                        toastErrorMessage(response.getResponseCode());
                        return;
                    }

                    // Stores the token that SMSGroupActivity checks at startup and that sending an
                    // SMS passes to the server.
                    Preferences.setWsRegistrationTokenID(context, response.getToken());

                    ((SMSGroupActivity) getParent()).dismissProgressBar();

                    Intent intent = new Intent(getParent(), SMSHistoryListActivity.class);
                    SMSGroupActivity activity = (SMSGroupActivity) getParent();
                    activity.startSubActivity("SMSHistoryListActivity", intent);

                    // Start polling for new SMS
                    TabWidget.getInstance().startPullingSMS(30L);
                }

                @Override
                public void onFailure(Throwable error) {
                    ((SMSGroupActivity) getParent()).dismissProgressBar();
                    buttonLogin.setEnabled(true);
                    // Transport errors pass 999, which matches none of the mapped codes and so
                    // shows the generic service message.
                    toastErrorMessage(GenericHttpResponse.RESPONSE_CODE_UNKNOWN_ERROR);
                }
            };

            // The username is sent as typed, without the trimming used in the check above.
            NetDataAccessManager.getInstance().validateUser(
                    editTextUsername.getText().toString(),
                    editTextPassword.getText().toString(),
                    Preferences.getGCMRegistrationTokenID(context),
                    iOnJsonResponseReceivedListener);
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.button_login) {
                validateUser();
            }
        }
    };

    @Override
    public void onGlobalActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the base class; this screen handles no results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps server codes 500, 510, 517, 615 and 800 to their own strings; any other code, such as
     * 999 from onFailure, gets the generic service message.
     */
    private void toastErrorMessage(int errorCode) {

        int errorTextResourceId = R.string.something_went_wrong_with_our_services;

        if (errorCode == GenericHttpResponse.RESPONSE_CODE_USERNOTEXIST) {
            errorTextResourceId = R.string.your_account_is_no_exist;
        } else if (errorCode == GenericHttpResponse.RESPONSE_CODE_LOCKEDOUT) {
            errorTextResourceId = R.string.account_not_active;
        } else if (errorCode == GenericHttpResponse.RESPONSE_CODE_WRONGPASSWORD) {
            errorTextResourceId = R.string.wrong_password;
        } else if (errorCode == GenericHttpResponse.RESPONSE_CODE_NOTREGISTEREDFORSERVICE) {
            errorTextResourceId = R.string.not_register_for_sms;
        } else if (errorCode == GenericHttpResponse.RESPONSE_CODE_NOTENOUGHCREDIT) {
            errorTextResourceId = R.string.not_enough_credit_for_sms;
        }

        String errorMessage = getString(errorTextResourceId);

        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSMSHistoryChanged(List<SMSResponse> smsResponses) {

    }


}
