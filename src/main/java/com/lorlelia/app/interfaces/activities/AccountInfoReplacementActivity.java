/*
 * Shows a fixed replacement layout for the account screen. It records the most recently created
 * instance in a static field, which getInstance returns; that is null until onCreate has run once.
 */
package com.lorlelia.app.interfaces.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlelia.app.R;

public class AccountInfoReplacementActivity extends AppCompatActivity {
    //
    public static AccountInfoReplacementActivity sInstance;
    //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info_replacement);
        //
        sInstance = this;
    }
    //
    public static AccountInfoReplacementActivity getInstance() {
        return sInstance;
    }
}// end class
