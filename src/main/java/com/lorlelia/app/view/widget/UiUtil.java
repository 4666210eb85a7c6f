package com.lorlelia.app.view.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorlelia.app.view.widget.preference.PreferenceType;

import java.util.HashMap;
import java.util.Map;

public class UiUtil {

    private static final String REGULAR_FONT = "Context_Condensed_SSi-Condensed.ttf";
    private static final String BOLD_FONT = "Context_Condensed_SSi-Bold-Condensed.ttf";

    // Typefaces loaded from assets, by asset path, so each font file is read once.
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    /**
     * Sets the text view's typeface to the font file of that name in the app's assets.
     */
    public static void setCustomFont(TextView textView, Context context, String font) {
        textView.setTypeface(getTypeface(context, font));
    }

    /**
     * The font a preference uses: the bold face for categories and groups, the regular face for
     * the others.
     */
    public static String getPrefFontStyle(Context context, AttributeSet attrs, PreferenceType preferenceType) {
        return (preferenceType == PreferenceType.PREFERENCE_CATEGORY || preferenceType == PreferenceType.PREFERENCE_GROUP) ? BOLD_FONT : REGULAR_FONT;
    }

    /**
     * Applies the preference's font to its title and, when there is one, its summary.
     */
    public static void setPreferenceTypeface(Context context, String fontStyle, TextView title, TextView summary) {
        setCustomFont(title, context, fontStyle);
        if (summary != null) {
            setCustomFont(summary, context, fontStyle);
        }
    }

    private static synchronized Typeface getTypeface(Context context, String font) {
        Typeface typeface = typefaces.get(font);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), font);
            typefaces.put(font, typeface);
        }
        return typeface;
    }
}
