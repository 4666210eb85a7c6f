/*
 * Hosts the SMS screens as embedded child activities through LocalActivityManager and exposes
 * itself through a static instance. At creation it opens the login screen if the stored token is
 * empty and the history list otherwise, and children call startSubActivity to swap screens. Back
 * presses, activity results and polled SMS lists are forwarded to the current child, which must
 * implement IGlobalActivity. It also owns one progress dialog that children show and dismiss.
 */
package com.lorlelia.app.interfaces.activities.sms;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.lorlelia.app.R;
import com.lorlelia.app.interfaces.IGlobalActivity;
import com.lorlelia.app.utils.HelperMethods;
import com.lorlelia.app.utils.Preferences;
import com.lorlelia.app.webservice.model.SMSResponse;

import java.util.List;

@SuppressWarnings("deprecation")
public class SMSGroupActivity extends ActivityGroup {
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no group is
     * alive.
     */
    private static SMSGroupActivity activity = null;
    private ProgressDialog pd;

    public static SMSGroupActivity getInstance() {
        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SMSGroupActivity.activity = this;
        pd = HelperMethods.createProgressDialog(this);

        // An empty stored token means no login yet, so the login screen is shown instead of the
        // history list.
        if (Preferences.getWsRegistrationTokenID(SMSGroupActivity.activity).isEmpty()) {
            setContentView(getLocalActivityManager()
                    .startActivity("SMSAccountLoginActivity",
                            new Intent(this, SMSAccountLoginActivity.class)
                    )
                    .getDecorView());
        } else {
            setContentView(getLocalActivityManager()
                    .startActivity("SMSHistoryListActivity",
                            new Intent(this, SMSHistoryListActivity.class)
                    )
                    .getDecorView());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pd.dismiss();
        // A newer group that was created before this one is destroyed stays reachable.
        if (SMSGroupActivity.activity == this)
            SMSGroupActivity.activity = null;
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
    public void onBackPressed() {
        // May be null before any child has started, in which case back does nothing.
        Activity currentActivity = getCurrentActivity();

        if (currentActivity != null)
            currentActivity.onBackPressed();
    }


    /**
     * Adds CLEAR_TOP to the intent, starts or reuses the child under the given id, and replaces
     * this group's content view with the child's window.
     */
    public void startSubActivity(String name, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setContentView(getLocalActivityManager().startActivity(name, intent).getDecorView());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result to the current child, which must implement IGlobalActivity.
        super.onActivityResult(requestCode, resultCode, data);
        ((IGlobalActivity) getCurrentActivity()).onGlobalActivityResult(requestCode, resultCode, data);
    }

    public void showProgressBar() {
        // Reuses the single dialog created in onCreate, clearing its title and setting the
        // please-wait message before each show.
        pd.setTitle("");
        pd.setMessage(getString(R.string.please_wait));
        pd.show();
    }

    public void dismissProgressBar() {
        pd.dismiss();
    }

    /**
     * Receives polled SMS lists; the current child decides whether its display needs refreshing.
     */
    public void refreshSMSList(List<SMSResponse> smsResponses) {
        ((IGlobalActivity) getCurrentActivity()).onSMSHistoryChanged(smsResponses);
    }
}
