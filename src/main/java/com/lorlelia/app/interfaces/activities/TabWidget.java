/*
 * The main screen: a tab host with the dialer, call history, SMS, account and settings screens,
 * each an embedded activity. The running instance is kept in a static field so the tabs and
 * services can switch tabs, start the background SMS polling and pass polled messages on to the
 * SMS tab. A contact picked from the dialer (request 123) comes back here and is handed to the
 * dialer tab.
 */
package com.lorlelia.app.interfaces.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.TabHost;

import com.lorlelia.app.AppRater;
import com.lorlelia.app.R;
import com.lorlelia.app.interfaces.activities.sms.SMSGroupActivity;
import com.lorlelia.app.model.SMSHistory;
import com.lorlelia.app.modelsrepository.SMSHistoryRepository;
import com.lorlelia.app.utils.AccountHelper;
import com.lorlelia.app.utils.Preferences;
import com.lorlelia.app.webservice.NetDataAccessManager;
import com.lorlelia.app.webservice.model.GenericHttpResponse;
import com.lorlelia.app.webservice.model.SMSResponse;

import java.util.Calendar;
import java.util.List;

@SuppressWarnings("deprecation")
public class TabWidget extends TabActivity {

    private static final String DIALER_TAB = "Dialer";
    private static final int CONTACT_PICKER_REQUEST = 123;

    /**
     * Set in onCreate and cleared in onDestroy of that same screen, so getInstance returns null
     * whenever no tab screen is alive.
     */
    private static TabWidget instance;
    /** Height in pixels of the tab bar; CallHistoryList gives its header the same height. */
    public static int tabhostHeight;

    public static TabWidget getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Preferences.setIsAppStarted(getApplicationContext(), true);

        tabhostHeight = getResources().getDimensionPixelSize(R.dimen.tab_host_height);

        addTab(DIALER_TAB, R.string.tab_dialer, R.drawable.tab_dialer, new Intent(this, DialerActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        addTab("CallHistory", R.string.tab_call_history, R.drawable.tab_call_history, new Intent(this, CallHistoryList.class));
        addTab("SMS", R.string.tab_sms, R.drawable.tab_sms, new Intent(this, SMSGroupActivity.class));
        addTab("Account", R.string.tab_account, R.drawable.tab_account, new Intent(this, AccountInfoActivity.class));
        addTab("Settings", R.string.tab_settings, R.drawable.tab_settings, new Intent(this, SettingsGroupActivity.class));

        // A number among the launch extras (forwarded by MainActivity) is dialed once. It is not
        // put on the tab's own intent, which is delivered again on every switch to the tab.
        if (getIntent().hasExtra(DialerActivity.PHONE_NUMBER_SELECTED)) {
            passToDialer(getIntent().getExtras());
        }

        if (AppRater.app_launched(this)) {
            startActivity(new Intent(this, AppRater.class));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Preferences.setIsAppStarted(getApplicationContext(), false);
        if (instance == this)
            instance = null;
    }

    private void addTab(String tag, int labelId, int iconId, Intent intent) {
        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec(tag)
                .setIndicator(getString(labelId), getResources().getDrawable(iconId))
                .setContent(intent));
    }

    /**
     * Shows the dialer tab and delivers the extras to it: the single-top dialer gets them through
     * onNewIntent.
     */
    private void passToDialer(Bundle extras) {
        setCurrentTab(DIALER_TAB);
        getLocalActivityManager().startActivity(DIALER_TAB,
                new Intent(this, DialerActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(extras));
    }

    public void setCurrentTab(String tag) {
        getTabHost().setCurrentTabByTag(tag);
    }

    /**
     * Polls the server for incoming SMS every given number of seconds with the stored token. New
     * messages are stored as SMSHistoryListActivity stores them and passed on to the SMS tab.
     */
    public void startPullingSMS(long seconds) {
        String wsRegistrationTokenID = Preferences.getWsRegistrationTokenID(getApplicationContext());
        NetDataAccessManager.getInstance().startPullingIncomingSMS(wsRegistrationTokenID, seconds,
                new NetDataAccessManager.IOnJsonResponseReceivedListener() {
                    @Override
                    public void onSuccess(GenericHttpResponse genericHttpResponse) {
                        if (genericHttpResponse.isSuccessResCode()) {
                            String callerID = AccountHelper.getCallerID(getApplicationContext());
                            SMSHistoryRepository smsHistoryRepository = new SMSHistoryRepository(getApplicationContext());
                            Calendar calendar = Calendar.getInstance();
                            for (SMSResponse smsResponse : genericHttpResponse.getElements()) {
                                long uxTimestamp = smsResponse.getUXTimestamp();
                                // A re-delivered message only has its content updated.
                                if (smsHistoryRepository.isExistSMSHistory(uxTimestamp, smsResponse.getSender())) {
                                    smsHistoryRepository.update(uxTimestamp, smsResponse.getSender(), smsResponse.getContent());
                                    continue;
                                }
                                SMSHistory smsHistory = new SMSHistory(calendar.getTime().getTime(),
                                        uxTimestamp, callerID, smsResponse.getSender(),
                                        smsResponse.getContent(), false, true, false);
                                smsHistoryRepository.add(smsHistory);
                                NetDataAccessManager.getInstance().setLastSMSTimestamp(smsHistory.getTimestamp());
                            }
                            smsHistoryRepository.cleanup();
                            if (!genericHttpResponse.getElements().isEmpty()) {
                                refreshSMSList(genericHttpResponse.getElements());
                            }
                        } else if (genericHttpResponse.getResponseCode() == GenericHttpResponse.RESPONSE_CODE_TOKENEXPIRED ||
                                genericHttpResponse.getResponseCode() == GenericHttpResponse.RESPONSE_CODE_TOKENNOTEXIST) {
                            // The token is no longer valid: forget it and stop polling.
                            Preferences.setWsRegistrationTokenID(getApplicationContext(), "");
                            NetDataAccessManager.getInstance().stopPullingIncomingSMS();
                            onFailure(null);
                        } else onFailure(null);
                    }

                    @Override
                    public void onFailure(Throwable cause) {
                        Log.i("startPullingSMS", "onFailure");
                    }
                });
    }

    /**
     * Passes polled messages to the SMS tab, when it has been created.
     */
    public void refreshSMSList(List<SMSResponse> smsResponses) {
        if (SMSGroupActivity.getInstance() != null) {
            SMSGroupActivity.getInstance().refreshSMSList(smsResponses);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialer's contact pick: the picked phone's number is handed to the dialer tab, which
        // gets it through onNewIntent.
        if (requestCode == CONTACT_PICKER_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Cursor cursor = getContentResolver().query(data.getData(),
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    Bundle extras = new Bundle();
                    extras.putString(DialerActivity.PHONE_NUMBER_SELECTED, cursor.getString(0));
                    passToDialer(extras);
                }
                cursor.close();
            }
        }
    }
}
