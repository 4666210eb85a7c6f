package com.lorlelia.app.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class FontableWebView extends WebView {

    public FontableWebView(Context context) {
        super(context);
    }

    public FontableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces the page shown with a fresh load of the given URL.
     */
    public void reload(String url) {
        stopLoading();
        loadUrl(url);
    }
}
