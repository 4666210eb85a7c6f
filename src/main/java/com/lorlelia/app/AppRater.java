/*
 * Decides when to ask the user for a store rating and shows that prompt. The static app_launched
 * is run on each launch, keeps its counters in Preferences, and returns true when the prompt is
 * due. In the activity, rate_it opens the store page and no_review declines; both set the rated
 * flag, after which app_launched always returns false, while ask_me_later just closes.
 */
package com.lorlelia.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlelia.app.utils.HelperMethods;
import com.lorlelia.app.utils.Preferences;

public class AppRater extends AppCompatActivity {
    private final static String APP_PNAME = "com.lorlelia.app";
    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 7;

    private Context ctx = null;

    /**
     * Counts this call as a launch and returns true only once seven launches are recorded and
     * three days (3 * 24 * 60 * 60 * 1000 = 259,200,000 ms) have passed since the stored date.
     * Returning true moves that date to now, and nothing here resets the counter, so past seven
     * launches later prompts come at most every three days.
     */
    public static boolean app_launched(Context mContext) {
        if (Preferences.getRateStatus(mContext) == true) {
            return false;
        }

        // Increment launch counter
        long launch_count = Preferences.getLaunchCount(mContext, 0L) + 1;
        Preferences.setLaunchCount(mContext, launch_count);

        // Get date of first launch
        Long date_firstLaunch = Preferences.getDateFirstLaunch(mContext, 0L);
        // A stored value of 0 means no date yet, so the first call records the current time.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            Preferences.setDateFirstLaunch(mContext, date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                Preferences.setDateFirstLaunch(mContext, System.currentTimeMillis());
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apprater);

        addNoReview();

        ctx = getApplicationContext();

        findViewById(R.id.rate_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set "Rated" state
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME));
                // The Intent is started from the application context rather than an activity,
                // which requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The flag is set before the launch attempt, so even when no app handles the
                // Intent and the exception is only logged, the prompt never returns.
                Preferences.setRateStatus(ctx, true);
                try {
                    ctx.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                AppRater.this.finish();
            }
        });

        ViewGroup vg = (ViewGroup)getWindow().getDecorView();
        // The first TextView found under the decor view's first child, if any, is centered.
        TextView tv = HelperMethods.findTextViewRecursively((ViewGroup)vg.getChildAt(0));
        if (tv != null) {
            tv.setGravity(Gravity.CENTER);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void addNoReview() {
        {
            TextView textView = findViewById(R.id.no_review);
            CharSequence str = getText(R.string.no_thanks);
            Spannable buttonLabel = Spannable.Factory.getInstance().newSpannable(str);
            // The span spans the whole label and only gives link styling; its onClick is empty and
            // no movement method is set, so taps go to onClickListener.
            buttonLabel.setSpan(clickableSpan, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(buttonLabel);
            textView.setOnClickListener(onClickListener);
        }

        {
            CharSequence str = getText(R.string.ask_me_later);
            TextView textView = findViewById(R.id.ask_me_later);
            Spannable buttonLabel = Spannable.Factory.getInstance().newSpannable(str);
            buttonLabel.setSpan(clickableSpan, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(buttonLabel);
            textView.setOnClickListener(onClickListener);
        }
    }

    /**
     * Field initializers run before onCreate, so this listener and the span already exist when
     * addNoReview uses them.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.no_review) {
                Preferences.setRateStatus(getApplicationContext(), true);
            }
            AppRater.this.finish();
        }
    };

    private ClickableSpan clickableSpan = new ClickableSpan() {

        @Override
        public void onClick(View textView) {
        }
    };

}
