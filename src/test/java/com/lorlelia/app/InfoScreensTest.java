package com.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.lorlelia.app.interfaces.activities.AccountInfoActivity;
import com.lorlelia.app.interfaces.activities.AccountInfoReplacementActivity;
import com.lorlelia.app.interfaces.activities.AddEditCallingCard;
import com.lorlelia.app.utils.Preferences;
import com.lorlelia.app.view.widget.FontableWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The account page, About, Help and the premium features. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @After
    public void tearDown() {
        AccountInfoActivity.sInstance = null;
        AccountInfoReplacementActivity.sInstance = null;
    }

    /** The asset page a web view shows, checked to exist in the app's assets. */
    private static String assetPage(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        String prefix = "file:///android_asset/";
        assertTrue(url, url.startsWith(prefix));
        String page = url.substring(prefix.length());
        assertTrue(page, new File("src/main/assets/" + page.replaceFirst("#.*", "")).isFile());
        return page;
    }

    @Test
    public void accountPageLoadsGoesBackThroughHistoryAndHasAMenu() {
        AccountInfoActivity account = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
        WebView page = account.findViewById(R.id.wbAccountInfo);
        assertTrue(page instanceof FontableWebView);
        String accountUrl = shadowOf(page).getLastLoadedUrl();
        assertTrue(accountUrl, accountUrl.matches("https://www\\.callservice\\.example/Account/\\?r=\\d+&app=1"));

        shadowOf(page).pushEntryToHistory(accountUrl); // then a link followed on the page
        shadowOf(page).pushEntryToHistory("https://www.callservice.example/Account/Calls");
        account.onBackPressed();
        assertEquals(accountUrl, page.getUrl());
        account.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(account.getString(R.string.are_you_sure_to_exit_app), shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(account).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // Only the first account page after the app starts clears the old session's cookies.
        CookieManager.getInstance().setCookie("https://www.callservice.example", "session=1");
        Robolectric.buildActivity(AccountInfoActivity.class).setup();
        assertEquals("session=1", CookieManager.getInstance().getCookie("https://www.callservice.example"));

        shadowOf(account).clickMenuItem(R.id.menu_help);
        assertEquals(Help.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        shadowOf(account).clickMenuItem(R.id.menu_about);
        assertEquals(About.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());

        Activity replacement = Robolectric.buildActivity(AccountInfoReplacementActivity.class).setup().get();
        assertTrue(AppHost.visibleTexts(replacement.getWindow().getDecorView()).contains(replacement.getString(R.string.account_replacement)));
    }

    @Test
    public void aboutHelpAndPremiumPagesShowTheirContent() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        String texts = AppHost.visibleTexts(about.getWindow().getDecorView());
        assertTrue(texts, texts.contains(Preferences.getAppVersionInString(about)) && texts.contains("Send us your feedback")
                && texts.contains("Terms of service") && texts.contains("telco.example"));
        about.findViewById(R.id.about_close).performClick();
        assertTrue(about.isFinishing());

        Help help = Robolectric.buildActivity(Help.class).setup().get();
        assertEquals("guide_en.html", assetPage(help.findViewById(R.id.help)));

        // AddEditCallingCard's prefix help opens the guide at its prefix section.
        AddEditCallingCard edit = Robolectric.buildActivity(AddEditCallingCard.class).setup().get();
        edit.findViewById(R.id.prefix_help).performClick();
        Intent prefixHelp = shadowOf(edit).getNextStartedActivity();
        help = Robolectric.buildActivity(Help.class, prefixHelp).setup().get();
        assertEquals("guide_en.html#add_prefix", assetPage(help.findViewById(R.id.help)));

        PremiumFeaturesList premium = Robolectric.buildActivity(PremiumFeaturesList.class).setup().get();
        assertEquals("premium_en.html", assetPage(premium.findViewById(R.id.premium_features_webview)));
        premium.findViewById(R.id.premium_features_close).performClick();
        assertTrue(premium.isFinishing());
    }
}
