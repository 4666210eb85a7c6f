/*
 * Base list screen for tab content that confirms before leaving. While the screen is alive, Back
 * asks whether to exit, and Yes sends the user to the home screen with the app left in the
 * background. Once the screen is finishing or destroyed, Back falls through to the default
 * behaviour.
 */
package com.lorlelia.app.interfaces.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;

import com.lorlelia.app.R;
import com.lorlelia.app.utils.HelperMethods;

public abstract class TabContentListActivity extends ListActivity {
	/**
	 * Set in onDestroy, so a late Back press never tries to show a dialog for a destroyed
	 * activity.
	 */
	private boolean isDestroyed;

	/**
	 * Runs the platform's default Back handling and prints any exception instead of letting it
	 * propagate.
	 */
	public void exitApp() {
		try {
			super.onBackPressed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for confirmation, then puts the application into the background.
	 */
	@Override
	public void onBackPressed() {
		if (!isFinishing() && !isDestroyed) {
			final AlertDialog.Builder dialogBuilder = HelperMethods.createDialog(this, android.R.style.Theme_Dialog).setTitle(R.string.exit_app_title).setMessage(R.string.are_you_sure_to_exit_app).setCancelable(true);
			dialogBuilder.setNegativeButton(R.string.no, null);
			dialogBuilder.setPositiveButton(R.string.yes, exitPositiveHandler);
			dialogBuilder.create().show();
		} else {
			exitApp();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isDestroyed = true;
	}

	/**
	 * Launches the home screen in a new task instead of finishing, so this activity and its task
	 * stay alive.
	 */
	private final DialogInterface.OnClickListener exitPositiveHandler = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

   };
}
