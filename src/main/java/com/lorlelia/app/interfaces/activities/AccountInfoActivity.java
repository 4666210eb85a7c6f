/*
 * Shows the call service's account page in a web view. While the static update flag is true, it
 * wipes the web view's cache, history and cookies before loading. The last created instance is
 * kept in a static field so other code can call refreshAccountPage on it. The back key first walks
 * the web view's history. Only when that history is used up does it offer to leave, and "yes"
 * sends the user to the home screen instead of finishing the activity.
 */
package com.lorlelia.app.interfaces.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlelia.app.About;
import com.lorlelia.app.Help;
import com.lorlelia.app.R;
import com.lorlelia.app.utils.HelperMethods;
import com.lorlelia.app.utils.Log;
import com.lorlelia.app.view.widget.FontableWebView;

@SuppressWarnings("deprecation")
public class AccountInfoActivity extends AppCompatActivity {
	private FontableWebView wbAccountInfo;
	/**
	 * Set only in onDestroy. onBackPressed checks it so that no dialog is built on a destroyed
	 * window.
	 */
	private boolean isDestroyed;
	/**
	 * Read in onCreate. The first creation after an app start clears cache, history and cookies
	 * before the first page load, so the page starts with no old session, then resets it.
	 */
	private static boolean isAppUpdated = true;
	//
	public static AccountInfoActivity sInstance;
	//
	/**
	 * Clears the application cookie
	 *
	 * @param context
	 */
	@SuppressWarnings("deprecation")
	public static void ClearCookies(Context context) {
		// From API 22 on, the newer API is used: removeAllCookies with a null callback, then flush
		// so the removal is written to storage. Older platforms take the CookieSyncManager path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			Log.debug("Using ClearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		}
		else {
			Log.debug("Using ClearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
			// On older platforms CookieSyncManager has to exist before cookies are changed. The
			// start/stop/sync sequence pushes the removal out to persistent storage.
			CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(context);
			cookieSyncMngr.startSync();
			CookieManager cookieManager=CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncMngr.stopSync();
			cookieSyncMngr.sync();
		}
	}
	//
	public static AccountInfoActivity getInstance() {
		// Returns null until some instance has run onCreate. onDestroy does not clear the field,
		// so the last instance is still returned after it is destroyed.
		return sInstance;
	}
	//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_info);
		//
		String url = "https://www.callservice.example/Account/?r=" + System.currentTimeMillis() + "&app=1";
		// The r parameter built above carries the current millisecond time, so each load asks for
		// a distinct URL.
		wbAccountInfo = findViewById(R.id.wbAccountInfo);
		if (isAppUpdated) {
			wbAccountInfo.clearCache(true);
			wbAccountInfo.clearHistory();
			ClearCookies(this);
			isAppUpdated = false;
		}
		// The load happens after any clearing, so the first request goes out without earlier
		// cookies.
		wbAccountInfo.loadUrl(url);
		//
		sInstance = this;
	}
	//
	@Override
	protected void onStart() {
		super.onStart();
	}
	//
	@Override
	protected void onStop() {
		super.onStop();
	}
	//
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//
		this.isDestroyed = true;
	}
	//
	/**
	 * Checks if the web page being displayed can be
	 * navigated back to the previous page, and goes back if so.
	 */
	private boolean canGoBack() {
		// Returning true means the back press was used for web navigation. Returning false tells
		// onBackPressed to offer the exit prompt instead.
		if (wbAccountInfo.canGoBack()) {
			wbAccountInfo.goBack();
			return true;
		}
		return false;
	}
	/**
	 * Display a prompt to the user asking if he/she would like to exit
	 * the app.
	 */
	@Override
	public void onBackPressed() {
		if (!canGoBack()) {
			//
			// Ask the user whether he/she wants to quit
			//
			if (!isFinishing()  && !this.isDestroyed) {
				AlertDialog.Builder builder = HelperMethods.createDialog(this, android.R.style.Theme_Dialog)
	            .setTitle(R.string.exit_app_title)
	            .setMessage(R.string.are_you_sure_to_exit_app)
	            .setCancelable(true);
				//
		    	builder.setNegativeButton(R.string.no, null);
		    	// "Yes" only launches the home screen, so this activity stays in its task. "No"
		    	// has a null listener and just dismisses the dialog.
		    	builder.setPositiveButton(R.string.yes, this.exitPositiveHandler);
	            //
				// visualize the prompt
				builder.create().show();
			}
			else {
				// exitApp calls the superclass back handling directly, which skips this class's
				// override and so avoids prompting again.
				exitApp();
			}
		}
	}
	//
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater m = getMenuInflater();
		m.inflate(R.menu.appinfo, menu);
		return true;
	}
	//
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == R.id.menu_help){
			startActivity(new Intent(this, Help.class));
			return true;
		} else if(id == R.id.menu_about){
			startActivity(new Intent(this, About.class));
			return true;
		} else{
			// Returning false leaves unknown items to other handlers.
			return false;
		}
	}
	//
	public void exitApp() {
		try {
			// Any exception from the default back handling is printed and swallowed, so the caller
			// never sees it.
			super.onBackPressed();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	//
    /**
     * Handler for when the exit button is pressed
     * when Are you sure dialog is displayed
     */
    private DialogInterface.OnClickListener exitPositiveHandler = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
        	//
        	// bring back to the home screen
			Intent home = new Intent(Intent.ACTION_MAIN);
    		home.addCategory(Intent.CATEGORY_HOME);
    		// The home intent is launched as a new task, which moves the user to the launcher
    		// without closing this activity.
    		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(home);
        }
    };
    //
	//
	public void refreshAccountPage() {
	    //
		String url = "https://www.callservice.example/Account/?r=" + System.currentTimeMillis() + "&app=1";
		// The view is looked up again. This only works after onCreate has set the content view;
		// called on an instance that was never created, findViewById returns null. The fresh
		// timestamp gives a new URL on every call.
		wbAccountInfo = findViewById(R.id.wbAccountInfo);
		wbAccountInfo.reload(url);
		//
		Log.information("refreshAccountPage:" + url);
	}
}
