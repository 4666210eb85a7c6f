package com.lorlelia.app.interfaces.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlelia.app.R;
import com.lorlelia.app.utils.HelperMethods;
import com.lorlelia.app.utils.Preferences;

/**
 * Asks the user to accept or decline the data collection policy. Accepting saves consent and
 * restarts MainActivity.
 */
public class DataCollectionPolicyActivity extends AppCompatActivity {

    private TextView declineTextView;
    private TextView consentTextView;

    // Method called when the activity is created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so that the inflated layout uses it.
        setTheme(R.style.Transparent);
        setContentView(R.layout.activity_data_collection_policy);

        initializeViews();
        actions();
    }

    /**
     * Handles the back button press event.
     */
    @Override
    public void onBackPressed() {
        // Back and decline both ask for confirmation. Only "yes" lets the default back behaviour
        // close the screen; "no" or cancelling keeps it open.
        closeAlert(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DataCollectionPolicyActivity.super.onBackPressed();
            }
        });
    }

    /**
     * Initializes the view elements.
     */
    private void initializeViews() {
        declineTextView = findViewById(R.id.declineTextView);
        consentTextView = findViewById(R.id.consentTextView);
    }

    /**
     * Sets the actions to be performed on click events of certain views.
     */
    private void actions() {
        consentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is saved before the restart so that MainActivity can read it when it
                // starts again.
                Preferences.setIsConsentDataPolicy(getApplicationContext(), true);
                reloadApp();
            }
        });

        declineTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Reloads the application by starting the MainActivity.
     */
    private void reloadApp() {
        // Create the intent for the MainActivity
        Intent intent = new Intent(this, MainActivity.class);
        // Add the flags
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Add the extra data
        intent.putExtra("app_reboot", true);
        // Start the MainActivity
        startActivity(intent);
        // Finish the current activity
        finish();
    }

    /**
     * Displays an alert dialog with the given onClickListener.
     *
     * @param onClickListener The onClickListener to be executed when the positive button is clicked.
     */
    private void closeAlert(DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder alertDialog =
                HelperMethods.createDialog(
                                this, android.R.style.Theme_Dialog)
                        .setTitle(R.string.exit_app_title)
                        .setMessage(R.string.are_you_sure_to_exit_app)
                        .setCancelable(true);
        // A null listener means "no" just dismisses the dialog.
        alertDialog.setNegativeButton(R.string.no, null);
        alertDialog.setPositiveButton(R.string.yes, onClickListener);

        alertDialog.create().show();
    }
}
