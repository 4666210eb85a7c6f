/*
 * Loads a bundled premium_<language>.html page into a WebView, choosing the language from the
 * first two characters of the current locale (for example "en_US" gives premium_en.html); the
 * close button finishes the activity.
 */
package com.lorlelia.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class PremiumFeaturesList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.premium_features_list);

        // always show list
        showList("all");

        findViewById(R.id.premium_features_close).setOnClickListener(new View.OnClickListener() {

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

    private void showList(String type) {
        WebView webview = findViewById(R.id.premium_features_webview);

        String locale = getApplicationContext().getResources().getConfiguration().locale.toString();

        webview.loadUrl("file:///android_asset/premium_" + locale.substring(0, 2) + ".html");
    }
}
