/*
 * Shows the app's settings screen inside an activity group. It reads stored options through the
 * Preferences helper and turns clicks on individual entries into calls, emails, dialogs or
 * sub-screens. initialize runs once from onCreate: it finds each preference by key, attaches
 * listeners and opens the calling-card repository. onResume then reloads the checkbox states, the
 * enabled card's name and the language title from storage, so changes made on other screens appear
 * when the user returns. Dialogs are built on the parent activity. Confirming a language change or
 * a data reset finishes the parent and relaunches the main activity.
 */
package com.lorlelia.app;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lorlelia.app.interfaces.activities.CallingCardList;
import com.lorlelia.app.interfaces.activities.MainActivity;
import com.lorlelia.app.interfaces.activities.SettingsGroupActivity;
import com.lorlelia.app.model.CallingCard;
import com.lorlelia.app.modelsrepository.CallingCardRepository;
import com.lorlelia.app.modelsrepository.DefaultCallingCardRepository;
import com.lorlelia.app.utils.HelperMethods;
import com.lorlelia.app.utils.Log;
import com.lorlelia.app.utils.Preferences;

import java.util.Locale;

public class Settings extends PreferenceActivity {
  
  /**
   * Created in initialize, read again on every onResume, and released then nulled in onDestroy, so
   * it is only usable between those callbacks.
   */
  private CallingCardRepository repository;
  private CheckBoxPreference enable_turbodealing;
  
  private CheckBoxPreference enable_keypad_sound;
  /**
   * Set only in onDestroy; onBackPressed checks it together with isFinishing before it builds the
   * exit dialog.
   */
  private boolean isDestroyed;
  
  private Preference version_txt;
  private Preference access_number_txt;
  private Preference support_txt;
  private Preference language_txt;
  private Preference reset_app_data_txt;
  private ListPreference startup_screen_list;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before initialize, because findPreference can only resolve keys once this resource
    // has been loaded into the screen.
    addPreferencesFromResource(R.layout.settings);
    initialize();
  }
  
  private void initialize() {
    // These literal keys must match the keys declared in the settings layout, or the cast and the
    // following call fail.
    enable_turbodealing = (CheckBoxPreference)findPreference("enable_turbodealing");
    enable_turbodealing.setOnPreferenceChangeListener(onPreferenceChangeListener);
    enable_keypad_sound = (CheckBoxPreference)findPreference("enable_keypad_sound");
    enable_keypad_sound.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the checkbox keep its new state; the value is also mirrored into the
        // Preferences helper.
        Preferences.setEnableKeypadSound(getApplicationContext(), (Boolean)newValue);
        return true;
      }
    });
    version_txt = findPreference("version_key");
    version_txt.setTitle(Preferences.getAppVersionInString(this));
    support_txt = findPreference("support_key");
    CharSequence supportText = getText(R.string.support);
    // The label and the support number are joined with a single space so the span below can find
    // where the number starts.
    String supportTitle = supportText.toString() + " " + getText(R.string.support_number).toString();
    Spannable link = Spannable.Factory.getInstance().newSpannable(supportTitle);
    // The span starts one character past the label, which skips the space, and runs to the end.
    // For example, with a 7-character label the number spans index 8 up to the title length.
    link.setSpan(clickableSpan, supportText.length() + 1, supportTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
    support_txt.setTitle(link);
    support_txt.setOnPreferenceClickListener(onPreferenceClickListener);
    language_txt = findPreference("language_key");
    language_txt.setOnPreferenceClickListener(onPreferenceClickListener);
    findPreference("send_feedback_key").setOnPreferenceClickListener(onPreferenceClickListener);
    findPreference("share_with_friend_key").setOnPreferenceClickListener(onPreferenceClickListener);
    reset_app_data_txt = findPreference("reset_app_data_key");
    reset_app_data_txt.setOnPreferenceClickListener(onPreferenceClickListener);
    access_number_txt = findPreference("access_number_key");
    repository = new CallingCardRepository(this);
    // Only the enabled card's name is shown; a null result means no card is enabled.
    final CallingCard card = repository.getEnabledCard();
    access_number_txt.setOnPreferenceClickListener(onPreferenceClickListener);
    if(card != null){
      access_number_txt.setTitle(card.getName());
    }else{
      // onResume refreshes the title the same way.
      access_number_txt.setTitle(getString(R.string.not_available));
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    // The checkboxes are re-read on every resume so they match values that other screens may have
    // changed.
    enable_turbodealing.setChecked(Preferences.getEnableTurboDialing(this));
    enable_keypad_sound.setChecked(Preferences.isEnableKeypadSound(this));
    
    final CallingCard card = repository.getEnabledCard();
    if(card != null){
      access_number_txt.setTitle(card.getName());
    }else{
      access_number_txt.setTitle(getString(R.string.not_available));
    }
    
    // This is a one-shot flag: the card list is opened once, and the flag is cleared straight away
    // so later resumes do not reopen it.
    if(Preferences.checkShowAccessNumberSettings(this)){
      final Intent intent = new Intent(this, CallingCardList.class);
      SettingsGroupActivity.getInstance().startSubActivity("CallingCardList", intent);
      Preferences.enableShowAccessNumberSettings(this, false);
    }
    refreshAppLang();
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The repository is cleaned up before the reference is dropped; after this point onResume must
    // not run against it.
    repository.cleanup();
    repository = null;
    isDestroyed = true;
  }
  
  @Override
  protected void onPause() {
    super.onPause();
  }
  
  @Override
  protected void onStart() {
    super.onStart();
  }
  
  @Override
  protected void onStop() {
    super.onStop();
  }
  
  /**
   * Calls the superclass back handling directly, skipping the confirmation in the override below;
   * any exception is printed and swallowed.
   */
  public void exitApp(){
    try{
      super.onBackPressed();
    }catch (Exception e) {
        e.printStackTrace();
    }
  }
  
  @Override
  public void onBackPressed() {
    // Confirmation is only asked for when hosted by an ActivityGroup and the activity is still
    // alive; in every other case the default back behaviour runs.
    if(getParent() instanceof ActivityGroup){
      if(!isFinishing() && !isDestroyed){
        final AlertDialog.Builder dialog = HelperMethods.createDialog(getParent(), android.R.style.Theme_Dialog).setTitle(R.string.exit_app_title)
           .setMessage(R.string.are_you_sure_to_exit_app).setCancelable(true);
        dialog.setNegativeButton(R.string.no, null);
        // Choosing yes sends the user to the home screen rather than finishing any activity.
        dialog.setPositiveButton(R.string.yes, exitPositiveHandler);
        dialog.create().show();
      }else{
        exitApp();
      }
    }else{
      exitApp();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.appinfo, menu);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Help and About are handled here and return true; any other item returns false so it is not
    // treated as consumed.
    switch(item.getItemId()){
    case R.id.menu_help:
      startActivity(new Intent(this, Help.class));
      return true;
    case R.id.menu_about:
      startActivity(new Intent(this, About.class));
      return true;
    }
    
    return false;
  }
  
  /**
   * Finishes the hosting group first, then starts MainActivity from it with NEW_TASK and
   * CLEAR_TOP, so the whole interface is rebuilt under the new locale or with the reset data.
   */
  private void reloadApp(){
    getParent().finish();
    final Intent intent = new Intent(this, MainActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    getParent().startActivity(intent);
  }
  
  private void refreshAppLang(){
    String lang = Preferences.getAppLanguage(getApplicationContext());
    // An empty stored language means the app follows the system, so the current system language is
    // used for the title instead.
    if(lang.isEmpty()){
      lang = Preferences.getCurLanguage(getApplicationContext());
    }
    final String languages[] = getResources().getStringArray(R.array.app_languages);
    // The index mapping es→1, pt→2, he or iw→3, else→0 must match the order of app_languages and
    // the which mapping in the language dialog. iw is the older Java code for Hebrew.
    if("es".equalsIgnoreCase(lang)){
      language_txt.setTitle(languages[1]);
    }else if("pt".equalsIgnoreCase(lang)){
      language_txt.setTitle(languages[2]);
    }else if("he".equalsIgnoreCase(lang) || "iw".equalsIgnoreCase(lang)){
      language_txt.setTitle(languages[3]);
    }else{
      language_txt.setTitle(languages[0]);
    }
  }
  
  /**
   * Dispatches on the clicked preference's key by comparing it with the key string resources, and
   * returns true when a branch handles the click. The reset branch opens its dialog but falls
   * through to return false.
   */
  Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
      final String key = preference.getKey();
      if(key.contentEquals(getString(R.string.support_key))){
        // Placing the call needs a runtime permission; without it the permission dialog is shown
        // and the click counts as handled.
        if(!HelperMethods.checkContactPermission(getParent())){
          HelperMethods.showPermissionDialog(getParent());
          return true;
        }
        Uri number = Uri.parse("tel:" + getString(R.string.support_number));
        Intent callIntent = new Intent(Intent.ACTION_CALL, number);
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callIntent);
        return true;
      }else if(key.contentEquals(getString(R.string.access_number_key)) && SettingsGroupActivity.getInstance() != null){
          final Intent intent = new Intent(Settings.this, CallingCardList.class);
          SettingsGroupActivity.getInstance().startSubActivity("CallingCardList", intent);
        return true;
      }else if(key.contentEquals(getString(R.string.language_key))){
        final AlertDialog.Builder dialog = HelperMethods.createDialog(getParent(), 0);
        dialog.setTitle(R.string.app_language);
        // Passing -1 means no item is pre-selected, so any tap on a row counts as a choice.
        dialog.setSingleChoiceItems(R.array.app_languages, -1, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // The default of he covers index 3; indexes 0 to 2 are overwritten by the switch,
            // mirroring the order used in refreshAppLang.
            String lang = "he";
            switch (which) {
            case 0:
              lang = "en";
              break;
            case 1:
              lang = "es";
              break;
            case 2:
              lang = "pt";
              break;
            }
            final String curLang = Preferences.getAppLanguage(getApplicationContext());
            // Picking the language that is already stored does nothing. When the app follows the
            // system the stored value is empty, so the choice still goes on to confirmation.
            if(lang.equalsIgnoreCase(curLang)){
              return;
            }
            showLanguageChangedConfirmation(lang, false);
          }
        });
        dialog.setPositiveButton(R.string.use_system_language, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Passes the current system language with useSysLang true, so the confirmation clears
            // the stored language instead of saving this code.
            showLanguageChangedConfirmation(Preferences.getCurLanguage(getApplicationContext()), true);
          }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.create().show();
        return true;
      }else if(key.contentEquals(getString(R.string.send_feedback_key))){
        // Without a mail client the user gets a toast and no intent is sent.
        if(!HelperMethods.isMailClientPresent(getBaseContext())){
          Toast.makeText(getParent(), getString(R.string.client_mail_not_available), Toast.LENGTH_LONG).show();
          return true;
        }
        final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"tech-support@company.example"});
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.send_feedback_title));
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.send_feedback)));
        return true;
      }else if(key.contentEquals(getString(R.string.share_with_friend_key))){
        final AlertDialog.Builder dialog = HelperMethods.createDialog(getParent(), 0);
        dialog.setTitle(R.string.share_with_a_friend);
        dialog.setSingleChoiceItems(R.array.share_with_a_friend_items, -1, new DialogInterface.OnClickListener() {
          
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Index 1 of share_with_a_friend_items sends an SMS; every other index takes the email
            // path.
            if(1 == which) {
              Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
              sendIntent.putExtra("sms_body", getString(R.string.sms_content));
              startActivity(sendIntent);
            }else{
              if(!HelperMethods.isMailClientPresent(getBaseContext())){
                Toast.makeText(getParent(), getString(R.string.client_mail_not_available), Toast.LENGTH_LONG).show();
                return;
              }
              final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
              // The recipient list is left empty so the user fills it in inside the mail app.
              sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{});
              sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.friend_invitation_mail_title));
              sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.friend_invitation_mail_body));
              sendIntent.setType("text/plain");
              startActivity(Intent.createChooser(sendIntent, getString(R.string.share_with_a_friend)));
            }
          }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.create().show();
        return true;
      }else if(key.contentEquals(getString(R.string.reset_app_data_key))){
        showAppDataResetConfirmation();
      }
      
      return false;
    }
  };
  
  /**
   * Attached only to the turbo dialing checkbox, which stores the new boolean value.
   */
  private Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      Log.debug("Change of enable turbodealing");
      Preferences.enableTurboDialing(getApplicationContext(), (Boolean)newValue);
      // Its return value is not used here.
      Preferences.getTurboDial(getApplicationContext());
      return true;
    }
  };
  
  private DialogInterface.OnClickListener exitPositiveHandler = new DialogInterface.OnClickListener() {
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
      // A HOME intent moves the app to the background without finishing this activity or its
      // parent.
      final Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_HOME);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    }
  };
  
  /**
   * Only marks the number part of the support title; the call is placed by
   * onPreferenceClickListener when the preference is clicked.
   */
  private ClickableSpan clickableSpan = new ClickableSpan() {
    @Override
    public void onClick(View widget) {
    }
  };
  
  /**
   * On yes, the base context's locale is switched to appLang, the choice is stored and the app
   * reloads. When useSysLang is true, null is stored so refreshAppLang later falls back to the
   * system language.
   */
  private void showLanguageChangedConfirmation(final String appLang, final boolean useSysLang) {
    AlertDialog.Builder dialog = HelperMethods.createDialog(getParent(), android.R.style.Theme_Dialog);
    dialog.setTitle(R.string.app_language);
    dialog.setMessage(R.string.app_language_changed_confirmation).setCancelable(true);
    dialog.setNegativeButton(R.string.cancel, null);
    dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Configuration conf = getBaseContext().getResources().getConfiguration();
        // Builds the locale from the bare language code, so it has no country part.
        conf.locale = new Locale(appLang);
        getBaseContext().getResources().updateConfiguration(conf, null);
        if(useSysLang){
          Preferences.setAppLanguage(getApplicationContext(), null);
          reloadApp();
        }else{
          Preferences.setAppLanguage(getApplicationContext(), appLang);
          reloadApp();
        }
      }
      
    });
    dialog.create().show();
  }
  
  /**
   * On confirmation, stored preferences are reset, the default-card repository is cleared and
   * false is passed to the card repository's updateEnabledFlag. Each temporary repository is
   * cleaned up right after use, and then the app reloads.
   */
  private void showAppDataResetConfirmation() {
    AlertDialog.Builder dialog = HelperMethods.createDialog(getParent(), android.R.style.Theme_Dialog);
    dialog.setTitle(R.string.reset_app_data);
    dialog.setMessage(R.string.app_data_reset_confirmation).setCancelable(true);
    dialog.setNegativeButton(R.string.cancel, null);
    dialog.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Preferences are reset before the relaunch so that the rebuilt screens read the default
        // values.
        Preferences.resetAppPrefs(getApplicationContext());
        DefaultCallingCardRepository defaultCardRepository = new DefaultCallingCardRepository(getApplicationContext());
        defaultCardRepository.clear();
        defaultCardRepository.cleanup();
        CallingCardRepository cardRepository = new CallingCardRepository(getApplicationContext());
        cardRepository.updateEnabledFlag(false);
        cardRepository.cleanup();
        reloadApp();
      }
      
    });
    dialog.create().show();
  }
}
