/*
 * Declares the two callbacks an activity implements so other components can push it updated SMS
 * history and forward activity results to it.
 */
package com.lorlelia.app.interfaces;

import android.content.Intent;

import com.lorlelia.app.webservice.model.SMSResponse;

import java.util.List;

/**
 * Interface to unify inter-activity communication.
 */
public interface IGlobalActivity {
	public void onSMSHistoryChanged(List<SMSResponse> smsHistory);
	public void onGlobalActivityResult(int requestCode, int resultCode, Intent data);
}
