/*
 * Shows the bundled HTML guide in a WebView in the language of the current locale, jumping to its
 * add_prefix section when the launching intent carries a "Prefix" extra; the close button finishes
 * the activity.
 */
package com.lorlelia.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class Help extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);

        Bundle extras = getIntent().getExtras();

        // Only the presence of the key matters; its value is never read.
        if ((extras != null) && extras.containsKey("Prefix")) {
            showHelp("Prefix");
        } else {
            showHelp("all");
        }

        findViewById(R.id.about_help_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void showHelp(String type) {

        WebView webview = findViewById(R.id.help);

        // The first two characters of the locale string choose the file; for example, "en_US"
        // loads guide_en.html.
        String locale = getApplicationContext().getResources().getConfiguration().locale.toString();

        if (type.equalsIgnoreCase("Prefix")) {
            webview.loadUrl("file:///android_asset/guide_" + locale.substring(0, 2) + ".html" + "#add_prefix");
        } else {
            webview.loadUrl("file:///android_asset/guide_" + locale.substring(0, 2) + ".html");
        }
    }
}
