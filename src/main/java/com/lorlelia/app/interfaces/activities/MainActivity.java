/*
 * Runs the startup gate. On devices with runtime permissions it first secures phone-state, call
 * and contacts permissions. It then checks the stored caller ID against the current SIM, obtains a
 * Firebase messaging token, asks the server about the caller and opens the dialer tabs or a setup
 * screen. Each stage hands off to the next through callbacks (permission results, the token task,
 * server listeners) rather than return values, so the order is set by who calls whom. State lives
 * in Preferences and AccountHelper rather than in fields, and most branches end by starting
 * another activity and finishing this one.
 */
package com.lorlelia.app.interfaces.activities;

import android.Manifest;
import android.accounts.Account;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorlelia.app.ChangeCallerID;
import com.lorlelia.app.BuildConfig;
import com.lorlelia.app.R;
import com.lorlelia.app.contactpicker.ContactLoader;
import com.lorlelia.app.utils.AccountHelper;
import com.lorlelia.app.utils.HelperMethods;
import com.lorlelia.app.utils.Log;
import com.lorlelia.app.utils.PhoneNumberHelper;
import com.lorlelia.app.utils.Preferences;
import com.lorlelia.app.webservice.NetDataAccessManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Failures to start notifications are only printed, so they never block the startup flow
        // below.
        try {
            NetDataAccessManager.getInstance().startNotifications(this.getApplicationContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        final Intent intent = getIntent();
        // A relaunch carrying app_reboot=true skips the splash layout; every other launch shows it
        // while the checks run.
        final boolean isReboot = intent.getBooleanExtra("app_reboot", false);
        if (!isReboot) {
            setContentView(R.layout.activity_splash);
        }
        // Runs before the checks start, so it comes before every dialog and screen this activity
        // opens.
        Preferences.updateAppLanguage(getBaseContext());

        // Runtime permissions exist only from API 23 (M); older devices received them at install,
        // so they go straight to phone validation.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            loopToCheckPermissions();
        } else {
            validatePhoneNumber();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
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

    /**
     * Asks the server whether this caller is validated. It sends the caller ID with separators
     * stripped, the account name (empty when there is no account), the stored messaging token and
     * an empty access number. Validated callers go on to getCallerInfo; all others are sent to
     * CallDestinationActivity.
     */
    protected void getCallerStatus() {
        final NetDataAccessManager.IOnResponseReceivedListener listener = new NetDataAccessManager.IOnResponseReceivedListener() {
            @Override
            public void onFailure(final Throwable exception) {
                // Failure is handled the same way as a response.
                onSuccess(exception.getMessage());
            }

            @Override
            public void onSuccess(final String postResult) {
                // Skips all navigation once the activity is finishing, so a late reply cannot open
                // a second screen.
                if (!MainActivity.this.isFinishing()) {
                    // Only replies starting with 1, 3 or 4 count as validated. "1" or "400"
                    // passes, while "2", an empty reply or null (for example a failure whose
                    // exception has no message) leads to CallDestinationActivity.
                    boolean isCallerValidated = postResult != null && (postResult.startsWith("1") || postResult.startsWith("3") || postResult.startsWith("4"));
                    Log.information("MainActivity::Global012CallerInfoAsyncAction:onPostExecute - postResult:  " + postResult);
                    if (!isCallerValidated) {
                        final Intent callDestinationActivityIntent = new Intent(MainActivity.this, CallDestinationActivity.class);
                        MainActivity.this.startActivity(callDestinationActivityIntent);
                        MainActivity.this.finish();
                    } else {
                        getCallerInfo();
                    }
                }
            }
        };

        final String callSourcePhoneNumber = PhoneNumberHelper.stripSeparatorsWithoutPlusCharacter(AccountHelper.getCallerID(MainActivity.this));
        final Account account = AccountHelper.getAccount(MainActivity.this);
        final String callSourceAccount = (account != null) ? account.name : "";
        String gcmRegistrationTokenID = Preferences.getGCMRegistrationTokenID(MainActivity.this);

        if (gcmRegistrationTokenID.isEmpty())
            gcmRegistrationTokenID = "";
        String accessNumber = "";


        NetDataAccessManager.getInstance().getCallerStatus(callSourcePhoneNumber, callSourceAccount, gcmRegistrationTokenID, accessNumber, listener);
    }

    /**
     * Fetches the caller's customer type from the server and stores it, then continues to goToDial
     * whether the request succeeds or fails.
     */
    private void getCallerInfo() {
        final String callSourcePhoneNumber = PhoneNumberHelper.stripSeparatorsWithoutPlusCharacter(AccountHelper.getCallerID(MainActivity.this));
        NetDataAccessManager.IOnResponseReceivedListener listener = new NetDataAccessManager.IOnResponseReceivedListener() {

            @Override
            public void onSuccess(String response) {
                int value = 0;

                // A non-numeric reply leaves value at 0: "2" stores 2, while "abc" or null prints
                // the exception and stores 0.
                try {
                    value = Integer.parseInt(response);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }

                Preferences.setCustomerType(getApplicationContext(), value);
                goToDial();
            }

            @Override
            public void onFailure(Throwable exception) {
                goToDial();
            }
        };

        NetDataAccessManager.getInstance().getCallerInfo(callSourcePhoneNumber, listener);
    }

    /**
     * Final routing step. Users who have not consented to the data policy see
     * DataCollectionPolicyActivity first; otherwise TabWidget opens. Either way this activity
     * finishes, so Back does not return to the splash.
     */
    private void goToDial() {
        if (!Preferences.isConsentDataPolicy(this)) {
            final Intent dataCollectionPolicyActivityIntent = new Intent(MainActivity.this, DataCollectionPolicyActivity.class);
            startActivity(dataCollectionPolicyActivityIntent);
            finish();
        } else {
            final Intent tabWidgetActivityIntent = new Intent(MainActivity.this, TabWidget.class);

            // Forwards the launching intent's extras, so data that came with the launch reaches
            // TabWidget.
            if (getIntent().getExtras() != null) {
                tabWidgetActivityIntent.putExtras(getIntent().getExtras());
            }

            startActivity(tabWidgetActivityIntent);
            finish();
        }
    }

    /**
     * Requests the Firebase messaging token asynchronously; onGCMRegistered runs on both success
     * and failure, so a missing token never stops startup.
     */
    private void registerGCM() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if(task.isSuccessful() && task.getResult() != null) {
                    String token = task.getResult();

                    Log.information("getDeviceToken success.");
                    // The token is stored with the current app version; getCallerStatus later
                    // reads it back from Preferences.
                    Preferences.storeGCMRegistrationTokenId(MainActivity.this, token, Preferences.getCurrentAppVersion(MainActivity.this));
                    Account account = AccountHelper.getAccount(MainActivity.this);
                    String callerRegisteredAccount = (account != null) ? account.name : "";
                    String callerPhoneNumber = PhoneNumberHelper.stripSeparatorsWithoutPlusCharacter(AccountHelper.getCallerID(MainActivity.this));
                    registerDevice(token, callerPhoneNumber, callerRegisteredAccount);
                    // Called right after registerDevice is issued; registerDevice's listener only
                    // logs, so startup does not depend on the registration reply.
                    onGCMRegistered();
                } else {

                    Log.information("getDeviceToken failed. " + task.getException());
                    onGCMRegistered();
                }
            }
        });
    }


    private void registerDevice(final String deviceToken, final String callerPhoneNumber, final String callerRegisteredAccount) {
        // Produces the app version text, such as "2.2.7 (309)", which is sent as the system version info.
        final String systemVersionInfo = String.format("%s (%s)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
        NetDataAccessManager.getInstance().registerDevice(callerPhoneNumber, deviceToken, systemVersionInfo,
                new NetDataAccessManager.IOnResponseReceivedListener() {
                    @Override
                    public void onFailure(Throwable exception) {
                        exception.printStackTrace();
                    }

                    @Override
                    public void onSuccess(String response) {
                        Log.information(response);
                    }
                });

    }

    /**
     * Chooses the server check. An unverified call destination gets the full status check, which
     * may redirect to CallDestinationActivity; a verified one goes straight to getCallerInfo.
     */
    private void onGCMRegistered() {
        if (!Preferences.getIsCallDestinationVerified(this)) {
            getCallerStatus();
        } else {
            getCallerInfo();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 999, the code loopToCheckPermissions uses, is handled; other codes are
        // ignored.
        switch (requestCode) {
            case 999:
                // Results are walked in request order. The first refusal opens askPermission and
                // returns, so later results are not stored and validation does not run. An empty
                // result array, as when the request is interrupted, skips the loop and goes
                // straight to validation.
                for (int arrayIndex = 0; arrayIndex < permissions.length; arrayIndex++) {
                    String permission = permissions[arrayIndex];
                    int grantResult = grantResults[arrayIndex];

                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        askPermission(permission);
                        return;
                    } else {
                        Preferences.setPermission(MainActivity.this, permission, grantResult);
                    }
                }
                validatePhoneNumber();

                // Contacts are preloaded only after validation has started and READ_CONTACTS is
                // actually held.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    ContactLoader.preloadContacts(getApplicationContext());
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks READ_PHONE_STATE, CALL_PHONE and READ_CONTACTS in that order and stops at the first
     * one missing. Granted ones are recorded in Preferences. When all three are held,
     * validatePhoneNumber runs at once; otherwise the flow resumes in onRequestPermissionsResult
     * or in a dialog.
     */
    private void loopToCheckPermissions() {
        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS};

        for (String permission : permissions) {
            final int permissionCheck = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? checkSelfPermission(permission) : PackageManager.PERMISSION_GRANTED;
            final String logMessage = "permission:" + permission + ",permissionCheck:" + permissionCheck + ",checkSelfPermission(permission):" + ActivityCompat.checkSelfPermission(this, permission);
            android.util.Log.i("MainActivity", logMessage);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                boolean shouldShowRationale = shouldShowRequestPermissionRationale(permission);
                // When the system advises a rationale because the user refused before, the
                // explanation dialog from askPermission is shown instead of a new request.
                if (shouldShowRationale) {
                    askPermission(permission);
                } else {
                    // All three permissions are requested together under code 999, although only
                    // the first missing one was found; those already granted come back as granted.
                    ActivityCompat.requestPermissions(MainActivity.this, permissions, 999);
                    Preferences.setFirstAskPermission(MainActivity.this, permission, false);
                }
                return;
            }
            Preferences.setPermission(MainActivity.this, permission, PackageManager.PERMISSION_GRANTED);
        }
        validatePhoneNumber();
    }

    /**
     * Chooses the settings dialog to show after a refusal. If no rationale is advised, the user
     * has blocked further prompts, so the permission_denied dialog appears; otherwise
     * permission_denied_ask_again is shown. Below API 23 the blocked-prompt dialog is always used.
     * Both dialogs lead only to the app's system settings page.
     */
    private void askPermission(String missingPermission) {
        boolean isDenied = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? !shouldShowRequestPermissionRationale(missingPermission) : true;

        if (isDenied) {
            showForcePermissionDialog();
        } else {

            // The OK button opens this app's details page in system settings and finishes this
            // activity.
            final DialogInterface.OnClickListener goToSettingHandler = new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                    // NEW_TASK starts the settings page in its own task, apart from this app's
                    // stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            };
            showDialog(getString(R.string.permissions_required), getString(R.string.permission_denied_ask_again), goToSettingHandler);
        }
    }

    /**
     * Gives the same settings redirect as askPermission, with the message for permissions the user
     * has blocked from being asked again.
     */
    private void showForcePermissionDialog() {
        final DialogInterface.OnClickListener goToSettingHandler = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        };

        showDialog(getString(R.string.permissions_required), getString(R.string.permission_denied), goToSettingHandler);
    }

    /**
     * Compares the saved caller ID and SIM serial with the current SIM. With no saved caller ID,
     * or a serial that differs (for instance after a SIM swap), the caller ID is marked unverified
     * and ChangeCallerID opens. Otherwise it is marked verified and token registration starts the
     * server checks.
     */
    private void validatePhoneNumber() {
        AccountHelper.getCallerID(MainActivity.this);
        String savedCallerID = Preferences.getSavedCallerID(MainActivity.this);
        String savedSimSerialNumber = Preferences.getSavedSimSerialNumber(MainActivity.this);
        String simSerialNumber = AccountHelper.getSimSerialNumber(MainActivity.this);
        boolean isSimCardChanged = !savedSimSerialNumber.contentEquals(simSerialNumber);

        if (savedCallerID.isEmpty() || isSimCardChanged) {
            Preferences.setIsCallerIdVerified(MainActivity.this, false);

            final Intent changeCallerActivityIntent = new Intent(MainActivity.this, ChangeCallerID.class);
            MainActivity.this.startActivity(changeCallerActivityIntent);
            MainActivity.this.finish();
        } else {
            AccountHelper.getCallerSerialID(MainActivity.this);
            AccountHelper.GetCountryZipCode(MainActivity.this);
            Preferences.setIsCallerIdVerified(MainActivity.this, true);
            registerGCM();
        }
    }

    /**
     * Back and outside touches cannot cancel this dialog, so its single OK button, which runs the
     * given handler, is the only way to close it.
     */
    private void showDialog(String title, String message, DialogInterface.OnClickListener goToSettingHandler) {
        AlertDialog.Builder alertDialogBuilder = HelperMethods.createDialog(MainActivity.this, android.R.style.Theme_Dialog);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, goToSettingHandler);
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Shows an agreement dialog whose Accept button is enabled only while its checkbox is ticked.
     * Accepting stores the agreement in Preferences and restarts the permission and phone checks
     * through startApp.
     */
    private void showPermissionAgreement() {
        AlertDialog.Builder permissionRemoveAgreementDialogBuilder = HelperMethods.createDialog(MainActivity.this, android.R.style.Theme_Dialog);

        final LayoutInflater permissionRemoveAgreementDialogLayoutInflater = this.getLayoutInflater();
        final View permissionRemoveAgreementDialogView = permissionRemoveAgreementDialogLayoutInflater.inflate(R.layout.permission_remove_agreement_dialog, null);
        final CheckBox permissionRemoveAgreeCheckBox = permissionRemoveAgreementDialogView.findViewById(R.id.permissionRemoveAgreeCheckBox);

        permissionRemoveAgreementDialogBuilder.setView(permissionRemoveAgreementDialogView);
        permissionRemoveAgreementDialogBuilder.setTitle(R.string.app_name);
        permissionRemoveAgreementDialogBuilder.setCancelable(false);
        permissionRemoveAgreementDialogBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialogInterface, final int whichButton) {
                com.lorlelia.app.utils.Log.information("permissionRemoveAgreeButton onClick");
                Preferences.setAgreedPermissionRemoveStatement(getApplicationContext(), true);
                startApp();
            }
        });

        final AlertDialog permissionRemoveAgreementDialog = permissionRemoveAgreementDialogBuilder.create();
        // The dialog's buttons can only be looked up once it is shown, so onShow sets the initial
        // enabled state from the checkbox.
        permissionRemoveAgreementDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button acceptButton = permissionRemoveAgreementDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                boolean isChecked = permissionRemoveAgreeCheckBox.isChecked();
                enableButton(acceptButton, isChecked);
            }
        });
        permissionRemoveAgreementDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes back-key events other than the initial press, so the key release never
                // reaches the dialog's default back handling.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() != KeyEvent.ACTION_DOWN)) {
                    return true;
                }
                return false;
            }
        });
        permissionRemoveAgreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton checkBox, final boolean isChecked) {
                Button acceptButton = permissionRemoveAgreementDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                enableButton(acceptButton, isChecked);
            }
        });
        permissionRemoveAgreementDialog.setCanceledOnTouchOutside(false);
        permissionRemoveAgreementDialog.show();
    }

    /**
     * Toggles enabled, clickable and long-clickable together, so a disabled Accept button ignores
     * every kind of click.
     */
    private void enableButton(final View button, final boolean isEnabled) {
        button.setEnabled(isEnabled);
        button.setClickable(isEnabled);
        button.setLongClickable(isEnabled);
    }

    /**
     * Repeats the entry branch of onCreate: the permission loop on API 23 and up, phone validation
     * below it.
     */
    private void startApp() {
        // Start up checking.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            loopToCheckPermissions();
        } else {
            validatePhoneNumber();
        }
    }
}
