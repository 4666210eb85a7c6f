package com.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlelia.app.interfaces.activities.CallingCardList;
import com.lorlelia.app.interfaces.activities.DialerActivity;
import com.lorlelia.app.interfaces.activities.MainActivity;
import com.lorlelia.app.interfaces.activities.SettingsGroupActivity;
import com.lorlelia.app.model.CallingCard;
import com.lorlelia.app.model.DefaultCallingCard;
import com.lorlelia.app.modelsrepository.CallingCardRepository;
import com.lorlelia.app.modelsrepository.DefaultCallingCardRepository;
import com.lorlelia.app.utils.Preferences;
import com.lorlelia.app.view.widget.UiUtil;
import com.lorlelia.app.view.widget.preference.FontablePreferenceCategory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Settings tab (SettingsGroupActivity hosting Settings). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private ActivityController<SettingsGroupActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.start();
        CallingCardList.isStarted = false;
        AppHost.parentSettingsChildren();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        AppHost.stop();
        ReflectionHelpers.setStaticField(CallingCardList.class, "sInstance", null);
    }

    private Settings open() {
        controller = Robolectric.buildActivity(SettingsGroupActivity.class).setup();
        SettingsGroupActivity group = controller.get();
        return (Settings) group.getLocalActivityManager().getActivity("SettingsActivity");
    }

    /** Taps the preference row with this key in the settings list. */
    private static void click(Settings settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static long addCard(Application app, String name, boolean enabled) {
        CallingCard card = new CallingCard();
        card.setName(name);
        card.setAccessNumber("12125550100");
        card.setSuffix("#");
        card.setIsEnabled(enabled);
        CallingCardRepository repo = new CallingCardRepository(app);
        long id = repo.add(card);
        repo.cleanup();
        return id;
    }

    @Test
    public void settingsTabShowsAndChangesTheSettings() {
        Preferences.enableTurboDialing(app, true);
        addCard(app, "US-Main", true);
        Settings settings = open();
        String texts = AppHost.visibleTexts(controller.get().getWindow().getDecorView());
        assertTrue(texts.contains(app.getString(R.string.enable_turbodealing)) && texts.contains("US-Main"));
        assertEquals(Preferences.getAppVersionInString(app), settings.findPreference("version_key").getTitle().toString());
        assertEquals("US-Main", settings.findPreference(app.getString(R.string.access_number_key)).getTitle().toString());

        CheckBoxPreference turbo = (CheckBoxPreference) settings.findPreference("enable_turbodealing");
        assertTrue(turbo.isChecked());
        click(settings, "enable_turbodealing");
        click(settings, "enable_keypad_sound");
        assertFalse(Preferences.getEnableTurboDialing(app));
        assertTrue(Preferences.isEnableKeypadSound(app));

        click(settings, app.getString(R.string.access_number_key));
        assertTrue(controller.get().getLocalActivityManager().getActivity("CallingCardList") instanceof CallingCardList);
        AppHost.waitFor(() -> CallingCardList.isStarted);

        click(settings, app.getString(R.string.support_key));
        Intent call = AppHost.nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + app.getString(R.string.support_number), call.getDataString());

        shadowOf(settings).clickMenuItem(R.id.menu_help);
        assertEquals(Help.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        shadowOf(settings).clickMenuItem(R.id.menu_about);
        assertEquals(About.class.getName(), AppHost.nextStarted().getComponent().getClassName());

        // A category header has a title and no summary; its title takes the bold font too.
        FontablePreferenceCategory category = new FontablePreferenceCategory(settings, Robolectric.buildAttributeSet().build());
        category.setTitle("Calls");
        TextView header = category.getView(null, settings.getListView()).findViewById(android.R.id.title);
        TextView bold = new TextView(app);
        UiUtil.setCustomFont(bold, app, "Context_Condensed_SSi-Bold-Condensed.ttf");
        assertSame(bold.getTypeface(), header.getTypeface());
    }

    private static AlertDialog latestDialog() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        latestDialog().getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void feedbackAndShareGoToMailOrSms() {
        Settings settings = open();
        click(settings, app.getString(R.string.send_feedback_key));
        assertEquals(app.getString(R.string.client_mail_not_available), ShadowToast.getTextOfLatestToast());

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.client";
        mail.activityInfo.name = "Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        click(settings, app.getString(R.string.send_feedback_key));
        Intent feedback = AppHost.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        assertEquals("text/plain", feedback.getType());
        assertEquals(app.getString(R.string.send_feedback_title), feedback.getStringExtra(Intent.EXTRA_SUBJECT));

        click(settings, app.getString(R.string.share_with_friend_key));
        shadowOf(latestDialog()).clickOnItem(1);
        Intent sms = AppHost.nextStarted();
        assertEquals("sms:", sms.getDataString());
        assertEquals(app.getString(R.string.sms_content), sms.getStringExtra("sms_body"));
        click(settings, app.getString(R.string.share_with_friend_key));
        shadowOf(latestDialog()).clickOnItem(0);
        Intent invitation = AppHost.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.friend_invitation_mail_body), invitation.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void accessNumbersOpenOnceAfterTheDialersChange() {
        Preferences.enableShowAccessNumberSettings(app, true); // what the dialer's "Change" stores
        open();
        assertTrue(controller.get().getLocalActivityManager().getActivity("CallingCardList") instanceof CallingCardList);
        assertFalse(Preferences.checkShowAccessNumberSettings(app));
        AppHost.waitFor(() -> CallingCardList.isStarted);
        controller.pause().stop().destroy();
        open();
        assertNull(controller.get().getLocalActivityManager().getActivity("CallingCardList"));
    }

    @Test
    public void resetClearsPreferencesDefaultCardsAndEnabledFlags() {
        Preferences.enableTurboDialing(app, true);
        Preferences.setAppLanguage(app, "es");
        long id = addCard(app, "US-Main", true);
        DefaultCallingCard byNumber = new DefaultCallingCard();
        byNumber.setCallingCardId(id);
        byNumber.setCallingCardName("US-Main");
        byNumber.setDialedNumber("15551234567");
        DefaultCallingCardRepository defaults = new DefaultCallingCardRepository(app);
        defaults.add(byNumber);

        Settings settings = open();
        click(settings, app.getString(R.string.reset_app_data_key));
        press(AlertDialog.BUTTON_POSITIVE);

        Intent reload = AppHost.nextStarted();
        assertEquals(MainActivity.class.getName(), reload.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
        assertFalse(Preferences.getEnableTurboDialing(app));
        assertEquals("", Preferences.getAppLanguage(app));
        assertEquals(DefaultCallingCardRepository.INVALID_CARD_ID, defaults.getCallingCardId("15551234567"));
        defaults.cleanup();
        CallingCardRepository cards = new CallingCardRepository(app);
        assertNull(cards.getEnabledCard());
        assertEquals(1, cards.getAll().size());
        cards.cleanup();
    }

    @Test
    public void languageIsStoredReadBackAndAppliedOnReload() {
        Settings settings = open();
        click(settings, app.getString(R.string.language_key));
        shadowOf(latestDialog()).clickOnItem(1); // Español
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("es", Preferences.getAppLanguage(app));
        Intent reload = AppHost.nextStarted();
        assertEquals(MainActivity.class.getName(), reload.getComponent().getClassName());
        assertTrue((reload.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        controller.pause().stop().destroy();
        assertEquals("en", app.getResources().getConfiguration().locale.getLanguage());
        AppHost.launch(reload);
        assertEquals("es", app.getResources().getConfiguration().locale.getLanguage());

        settings = open();
        assertEquals("Español", settings.findPreference(app.getString(R.string.language_key)).getTitle().toString());
        assertEquals("Restablecer los datos de la aplicación", settings.findPreference(app.getString(R.string.reset_app_data_key)).getTitle().toString());
        addCard(app, "US-Main", true); // no first-run download
        Robolectric.buildActivity(DialerActivity.class).setup().get().onBackPressed();
        assertEquals("¿Seguro que desea salir de la aplicación?", shadowOf(latestDialog()).getMessage().toString());

        // Hebrew, then the system's language
        click(settings, app.getString(R.string.language_key));
        shadowOf(latestDialog()).clickOnItem(3);
        press(AlertDialog.BUTTON_POSITIVE);
        controller.pause().stop().destroy();
        AppHost.launch(AppHost.nextStarted());
        settings = open();
        assertEquals("איפוס נתוני האפליקציה", settings.findPreference(app.getString(R.string.reset_app_data_key)).getTitle().toString());
        click(settings, app.getString(R.string.language_key));
        press(AlertDialog.BUTTON_POSITIVE); // use the system's language
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", Preferences.getAppLanguage(app));
    }
}
