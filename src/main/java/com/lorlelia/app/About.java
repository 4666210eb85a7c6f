/*
 * Builds the About screen from the about layout: onCreate fills a version label and three link
 * labels through private helpers, then wires a close button that finishes the activity. Each
 * helper looks up its own TextView by id, so the layout must contain every id used here.
 */
package com.lorlelia.app;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlelia.app.utils.Preferences;

public class About extends AppCompatActivity {

    public About() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        addVersion();
        addfeedbackUrl();
        addTermsOfServiceUrl();
        addDeveloperUrl();

        findViewById(R.id.about_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                About.this.finish();
            }
        });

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

    private void addVersion() {
        TextView textView = findViewById(R.id.version);
        // The version text comes from Preferences, using this activity as the Context.
        textView.setText(Preferences.getAppVersionInString(this));
    }

    private void addfeedbackUrl() {
        TextView textView = findViewById(R.id.feedback_url);
        // The string resource is parsed as HTML, and the LinkMovementMethod is what lets a tap on
        // its anchor open the link rather than doing nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml(getString(R.string.addfeedbackUrl)));
    }

    private void addTermsOfServiceUrl() {
        TextView textView = findViewById(R.id.termsofservice_url);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml(getString(R.string.termsofservice_url)));
    }

    private void addDeveloperUrl() {
        TextView textView = findViewById(R.id.developer_url);
        // Plain text is set first and Linkify then scans it, turning whatever it recognizes as a
        // web address, email or phone number into a tappable span.
        textView.setText("telco.example");
        Linkify.addLinks(textView, Linkify.ALL);
    }
}
