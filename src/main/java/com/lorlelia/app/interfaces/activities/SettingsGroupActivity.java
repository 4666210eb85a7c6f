/*
 * Hosts settings screens inside one window through the ActivityGroup API, swapping its content for
 * each child activity's decor view. A static reference lets other screens reach the running group.
 */
package com.lorlelia.app.interfaces.activities;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;

import com.lorlelia.app.Settings;

public class SettingsGroupActivity extends ActivityGroup {

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no group is
	 * alive.
	 */
	private static SettingsGroupActivity activity;

	public static SettingsGroupActivity getInstance() {
		return activity;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(getLocalActivityManager().startActivity("SettingsActivity", new Intent(this, Settings.class)).getDecorView());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A newer group that was created before this one is destroyed stays reachable.
		if (activity == this)
			activity = null;
	}

	@Override
	public void onBackPressed() {
		// Back is passed to the current child; with no child, Back does nothing.
		Activity current = getCurrentActivity(); // ActivityGroup#getCurrentActivity

		if (current != null) {
			current.onBackPressed();
		}
	}

	/**
	 * Starts the child under the given id with CLEAR_TOP added, then shows that child's window in
	 * place of the current content.
	 */
	public void startSubActivity(final String id, final Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		setContentView(getLocalActivityManager().startActivity(id, intent).getDecorView());
	}
}
