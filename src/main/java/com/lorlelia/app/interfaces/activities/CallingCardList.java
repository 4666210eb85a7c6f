/*
 * Shows the access numbers held in a local repository as a selectable list and refreshes them from
 * a server in the background. ReloadAccessNumbers picks the wish-list or all-numbers URL from
 * isLoadWishList and starts HttpAsyncTask; its doInBackground calls POST, which fetches the URL
 * and passes the body to the repository loader. onPostExecute then rebuilds the layout, header and
 * adapter from a fresh repository cursor and shows POST's message as a toast. isLoadWishList is
 * shared by the click handlers, the menu and the background POST, and the preference reload flag
 * must be true for any request to start.
 */
package com.lorlelia.app.interfaces.activities;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlelia.app.About;
import com.lorlelia.app.Help;
import com.lorlelia.app.R;
import com.lorlelia.app.Settings;
import com.lorlelia.app.adapter.CallingCardListAdapter;
import com.lorlelia.app.model.CallingCard;
import com.lorlelia.app.modelsrepository.CallingCardRepository;
import com.lorlelia.app.utils.AccountHelper;
import com.lorlelia.app.utils.CallHelper;
import com.lorlelia.app.utils.HelperMethods;
import com.lorlelia.app.utils.Log;
import com.lorlelia.app.utils.Preferences;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class CallingCardList extends ListActivity {

    private ProgressDialog pd;
    private Context context;
    private Activity activity;
    private CallingCardListOnClickEvents onClickEvents;
    private CallingCardListOnItemClickEvents onItemClickEvents;
    private ArrayList<CallingCard> callingCards;
    /**
     * Set in onDestroy; the background task checks it so that no request or view rebuild happens
     * after the activity is gone.
     */
    private boolean isDestroyed;
    /**
     * Recomputed on every resume: true only when at least one card is enabled and the smart-dial
     * preference is on.
     */
    private boolean enabledCards;
    private CallingCardRepository repo = null;
    /**
     * True selects the wish-list URL. It becomes false when the "Other access numbers" row is
     * tapped, when the reload button is pressed with no enabled card, or when POST falls back to
     * the full list.
     */
    private boolean isLoadWishList;
    /**
     * Set after every task completion, even when onPostExecute skipped rebuilding the views.
     */
    public static boolean isStarted;


    /**
     * Assigned at the end of onCreate, so getInstance returns null until the first instance is
     * created.
     */
    private static CallingCardList sInstance;
    public static CallingCardList getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        context = this;

        // Enables reloading first so the ReloadAccessNumbers call below is not stopped by its
        // preference guard.
        Preferences.setReloadEnable(this, true);

        this.onClickEvents = new CallingCardListOnClickEvents();
        this.onItemClickEvents = new CallingCardListOnItemClickEvents();
        repo = new CallingCardRepository(this);

        isLoadWishList = true;
        ReloadAccessNumbers();


        sInstance = this;
    }

    public class CallingCardListOnItemClickEvents implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            TextView nameTextItem = v.findViewById(R.id.calling_card_name_list_view);

            // The tag is compared case-insensitively and only while the wish list is shown;
            // tapping that row switches to the full list and reloads.
            if (isLoadWishList && String.valueOf(nameTextItem.getTag()).equalsIgnoreCase("012_Other access numbers")) {
                Log.debug("Load other access numbers " + id);
                isLoadWishList = false;
                ReloadAccessNumbers();
            }
            else if (((CallingCardListAdapter) getListAdapter()).getActiveAccessNumberId() != id) {
                RadioButton rb = v.findViewById(R.id.calling_card_enabled);
                ((CallingCardListAdapter) getListAdapter()).onAccessNumberSelected(id, rb);
            }
        }
    }

    /**
     * The Class CallingCardListOnClickEvents.
     */
    private class CallingCardListOnClickEvents implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            int id = v.getId();

            if (id == R.id.add_calling_card_list_view) {
                ReloadAccessNumbers();
            }
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    public void ReloadAccessNumbers() {
        // With the reload preference off, nothing is requested and the current views stay as they
        // are.
        if (!Preferences.getReloadEnable(getApplicationContext()))
            return;
        if (isLoadWishList)
            new HttpAsyncTask().execute(AccountHelper.retrieveAccessNumberURL(CallingCardList.this, isLoadWishList));
        else
            new HttpAsyncTask().execute(AccountHelper.retrieveAllAccessNumberURL(CallingCardList.this));
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cards are re-read on each resume; the loop stops at the first card that satisfies
        // both conditions.
        this.callingCards = this.repo.getAll();
        this.enabledCards = false;

        if (this.callingCards != null) {
            for (CallingCard callingCard : this.callingCards) {
                if (callingCard.getIsEnabled() && Preferences.checkSmartDial(CallingCardList.this)) {
                    enabledCards = true;
                    break;
                }
            }
        }
    }

    private void showProgressDialog(){
        // The dialog is built on the parent activity and kept in pd, which onPostExecute needs to
        // be non-null before it rebuilds the list.
        pd = HelperMethods.createProgressDialog(getParent());
        pd.setTitle(getString(R.string.update_access_numbers));
        pd.setMessage(getString(R.string.please_wait));
        pd.setCancelable(false);
        pd.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The settings item reuses onBackPressed, which opens Settings inside the settings
            // group when one exists.
            case R.id.settings:
                onBackPressed();
                return true;
            case R.id.help:
                Intent helpIntent = new Intent(this, Help.class);
                startActivity(helpIntent);
                return true;
            case R.id.about:
                Intent aboutIntent = new Intent(this, About.class);
                startActivity(aboutIntent);
                return true;
            // Manual update re-enables reloading and starts again from the wish list.
            case R.id.update:
                Preferences.setReloadEnable(context, true);
                isLoadWishList = true;
                ReloadAccessNumbers();
                return true;
            default:
                return false;
        }
    }

    /**
     * The Class HttpAsyncTask.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {

        /** The post result. */
        private String postResult = null;


        @Override
        protected void onPreExecute() {

            // The progress dialog is shown only while the activity is alive.
            if (context != null && (context instanceof Activity) && !((Activity) context).isFinishing() && !isDestroyed) {
                showProgressDialog();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // Returns an empty string without any network access once the activity is finishing or
            // destroyed.
            if (!isFinishing() && !isDestroyed) {

                postResult = POST(params[0]);
                return postResult;
            }
            return "";

        }

        @Override
        protected void onPostExecute(String result) {

            ListView listView = null;

            // pd stays null if no dialog has ever been shown, and in that case the list is not
            // built.
            if (pd != null && !isDestroyed) {

                // The cursor is taken before the layout is replaced; the new adapter takes it
                // over.
                Cursor cursor = repo.getAllCallingCardsWithoutPrefixesCursor();

                // The whole layout is set again on each completion, so the header and every click
                // listener must be wired again below.
                setContentView(R.layout.calling_card_list_layout);
                initHeader();

                listView = getListView();

                if (listView != null) {

                    CallingCardListAdapter adapter =
                            new CallingCardListAdapter(
                                    getApplicationContext(), CallingCardList.this,
                                    R.layout.calling_card_list_item, cursor, true, listView);

                    // The adapter being replaced closes its cursor.
                    if (getListAdapter() != null)
                        ((CallingCardListAdapter) getListAdapter()).changeCursor(null);
                    setListAdapter(adapter);

                    listView.setTextFilterEnabled(false);
                    listView.setItemsCanFocus(true);


                    (findViewById(R.id.horizontal_line)).setBackgroundResource(android.R.drawable.divider_horizontal_dark);

                    LinearLayout addCallingCard = findViewById(R.id.add_calling_card_list_view);
                    addCallingCard.setBackgroundResource(android.R.drawable.list_selector_background);
                    addCallingCard.setOnClickListener(onClickEvents);

                    listView.setOnItemClickListener(onItemClickEvents);
                }

                pd.dismiss();
                Toast.makeText(activity, postResult, Toast.LENGTH_LONG).show();

                // The reload button is hidden when the repository has rows and shown with its
                // listener when the cursor is empty.
                Button btnReload = findViewById(R.id.btnReload);
                if (cursor.getCount() > 0)
                    btnReload.setVisibility(View.GONE);
                else {
                    btnReload.setVisibility(View.VISIBLE);
                    btnReload.setOnClickListener(onClickListener);
                }

            }

            isStarted = true;
        }
    }

    /**
     * Issues an HTTP GET on the worker thread and returns a message for the toast. Example: a
     * wish-list request whose reply lacks the enabled card sets isLoadWishList to false and calls
     * itself once with the all-numbers URL; that second call cannot recurse again because the flag
     * is now false.
     */
    public String POST(String url) {

        String result = "";

        try {

            // Without a connection, no request is made and the localized no-internet text is
            // returned.
            if (CallHelper.CheckInternet(activity)) {

                HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestMethod("GET");
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in;
                    in = new BufferedInputStream(urlConnection.getInputStream());
                    result = HelperMethods.convertInputStreamToString(in);
                } else {
                    // A non-200 reply returns "Error" at once, so it never reaches the repository
                    // checks and loader below.
                    return "Error";
                }

                // An empty 200 body yields "No Caller ID found" and leaves the repository
                // untouched.
                if (result != null)
                    if (!result.isEmpty()) {
                        CallingCard enabledCard = repo.getEnabledCard();
                        if (isLoadWishList && !repo.isExistEnableCard(result, enabledCard)) {
                            isLoadWishList = false;
                            return POST(AccountHelper.retrieveAllAccessNumberURL(this));
                        }
                        // The loader's return value replaces the raw body and becomes the toast
                        // text.
                        result = repo.loadAccessNumbers(result, isLoadWishList, enabledCard);
                    } else result = "No Caller ID found";

            }
            else
                result = getString(R.string.no_internet_connection);

        } catch (Exception e) {

            // Any exception, whether from the connection, the stream or the repository, becomes
            // "Error " followed by its message.
            Log.error("InputStream:  " + e.getLocalizedMessage());
            result = "Error " + e.getLocalizedMessage();
        }

        return result;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // The repository is cleaned up and the destroyed flag is raised before the dialog is
        // dismissed, so a task still running skips its UI work.
        repo.cleanup();
        isDestroyed = true;

        if (pd != null && pd.isShowing())
            pd.dismiss();
    }

    /**
     * Same reset as the menu update: wish list, reload enabled, then request.
     */
    public void reloadAccessNumberTabClicked() {
        isLoadWishList = true;
        Preferences.setReloadEnable(getApplicationContext(), true);
        ReloadAccessNumbers();
    }


    /**
     * Exit app.
     */
    public void exitApp() {

        try {
            // Calls the superclass directly to bypass the overridden onBackPressed, which would
            // redirect to Settings.
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {

        Intent intent = new Intent(this, Settings.class);

        SettingsGroupActivity settingsGroup = SettingsGroupActivity.getInstance();
        // Outside a settings group, back falls through to the default behaviour; inside one,
        // Settings is started as a sub-activity.
        if (settingsGroup == null) {
            super.onBackPressed();
            return;
        }

        settingsGroup.startSubActivity("Settings", intent);
    }

    /**
     * Called after every setContentView, because replacing the layout drops the header's
     * listeners.
     */
    private void initHeader()
    {
        ((TextView)findViewById(R.id.txt_center)).setText(R.string.access_numbers);

        TextView reloadAccessNumber = findViewById(R.id.txt_right);
        reloadAccessNumber.setText(R.string.reload);
        reloadAccessNumber.setOnClickListener(onClickListener);

        findViewById(R.id.img_icon).setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.btnReload:
                {
                    // The button hides itself, and a full-list reload follows only when no card is
                    // enabled.
                    v.setVisibility(View.GONE);
                    if (repo.getEnabledCard() == null) {
                        isLoadWishList = false;
                        ReloadAccessNumbers();
                    }
                }
                break;

                case R.id.img_icon:
                {
                    onBackPressed();
                }
                break;

                case R.id.txt_right:
                {
                    reloadAccessNumberTabClicked();
                }
                break;
            }
        }
    };
}
