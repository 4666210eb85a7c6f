/*
 * A category header that reads a font style from its XML attributes when it is built and applies
 * that style to the header's title and summary text each time the header view is bound. Every
 * constructor calls init, which keeps the context and asks UiUtil for the style under the
 * PREFERENCE_CATEGORY type. onBindView then passes the stored style and the two text views to
 * UiUtil.
 */
package com.lorlelia.app.view.widget.preference;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lorlelia.app.view.widget.UiUtil;

public class FontablePreferenceCategory extends PreferenceCategory {

    private String fontStyle;
    private Context context;

    public FontablePreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public FontablePreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public FontablePreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FontablePreferenceCategory(Context context) {
        super(context);
        // A category made in code has no attributes, so null is passed to the style lookup.
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        this.fontStyle = UiUtil.getPrefFontStyle(context, attrs, PreferenceType.PREFERENCE_CATEGORY);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        final TextView title = view.findViewById(android.R.id.title);
        final TextView summary = view.findViewById(android.R.id.summary);

        // If the header layout has no summary view, the summary arrives at UiUtil as null. Only a
        // missing title skips the call.
        if (title != null && context != null) {
            UiUtil.setPreferenceTypeface(context, this.fontStyle, title, summary);
        }

    }
}
