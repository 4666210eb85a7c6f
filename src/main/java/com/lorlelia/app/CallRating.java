/*
 * Lets the user rate a finished call with stars. onCreate reads the call id and any earlier rating
 * from the launching Intent's extras, shows that rating, and only then attaches the change
 * listener. A new rating with a non-empty id is sent to the server through rateCall, saved through
 * CallHistoryRepository, and the screen closes; without an id a warning toast appears and the
 * screen stays open.
 */
package com.lorlelia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlelia.app.modelsrepository.CallHistoryRepository;
import com.lorlelia.app.utils.HelperMethods;
import com.lorlelia.app.utils.Log;
import com.lorlelia.app.webservice.NetDataAccessManager;

public class CallRating extends AppCompatActivity
{
    private Activity m_currentActivity;
    private String m_callUniqueID;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callrating);

        // The launching Intent must carry extras; a missing "CallUniqueID" leaves the id null and
        // leads to the warning path, and a missing "CallRatingStar" defaults to 0.
        Bundle extras = getIntent().getExtras();
        m_callUniqueID = extras.getString("CallUniqueID");
        float callRatingStar = extras.getFloat("CallRatingStar", 0);

        RatingBar ratingBar = findViewById(R.id.callRatingBar);
        // Setting the rating before addListenerOnRatingBar runs keeps this initial value from
        // triggering a send.
        ratingBar.setRating(callRatingStar);

        Log.information("string value is: " + m_callUniqueID);
        m_currentActivity = this;

        addListenerOnRatingBar();

        LinearLayout layout = findViewById(R.id.mainLayout);
        TextView tv;

        tv = HelperMethods.findTextViewRecursively(layout);
        if (tv != null) {
            tv.setGravity(Gravity.CENTER);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    public void addListenerOnRatingBar() {
        RatingBar ratingBar = findViewById(R.id.callRatingBar);

        // On a new rating, send it to the server, store it locally and close
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            // fromUser is not checked, so every rating change after the listener is attached goes
            // through the same send-save-close path.
            public void onRatingChanged(RatingBar ratingBar, float rating,
                                        boolean fromUser) {

                if (m_callUniqueID != null && !m_callUniqueID.isEmpty()) {

                    rateCall(m_callUniqueID, rating);

                    // A repository is created for each rating, and cleanup is called right after
                    // its single update, before the activity finishes.
                    CallHistoryRepository callHistoryRepository = new CallHistoryRepository(m_currentActivity);

                    boolean updateStatus = callHistoryRepository.UpdateCallRating(m_callUniqueID, rating);

                    Log.information("update status is: " + updateStatus);

                    callHistoryRepository.cleanup();
                    m_currentActivity.finish();
                }
                else {
                    //display warning
                    Toast.makeText(CallRating.this,
                            getString(R.string.rating_call_not_through_012global),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows a "being sent" toast, then hands the id, rating and a listener to the
     * NetDataAccessManager singleton. Success logs the response text; success and failure both
     * show the same "being saved" toast, so the user sees no difference between the two outcomes.
     */
    private void rateCall(String callUniqueID, float callRatingFloat) {
        NetDataAccessManager.IOnResponseReceivedListener rateCallResponseListener = new NetDataAccessManager.IOnResponseReceivedListener() {
            @Override
            public void onSuccess(String responseData) {
                Log.information("CallRating::rateCall - result:  " + responseData);

                Toast.makeText(CallRating.this, getString(R.string.rating_being_saved), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Throwable throwable) {
                Toast.makeText(CallRating.this, getString(R.string.rating_being_saved), Toast.LENGTH_SHORT).show();
            }
        };

        Toast.makeText(this, getString(R.string.rating_call_being_sent), Toast.LENGTH_SHORT).show();

        NetDataAccessManager
                .getInstance()
                .rateCall(callUniqueID,
                        callRatingFloat,
                        rateCallResponseListener);
    }
}
