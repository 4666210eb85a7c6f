/*
 * Lists stored call history. A radio group switches between favorites and all other calls, and the
 * cursor adapter is rebuilt on every resume, tab change and log clear. A long press forgets the
 * default calling card remembered for that dialed number. Tapping a rating opens the rating screen
 * for calls that have a unique ID. The menu can email the whole log as comma-separated lines or
 * clear it after a confirmation. The repository created in initialize is released in onDestroy.
 */
package com.lorlelia.app.interfaces.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlelia.app.CallRating;
import com.lorlelia.app.R;
import com.lorlelia.app.adapter.CallHistoryListSwipeAdapter;
import com.lorlelia.app.adapter.ICallRateable;
import com.lorlelia.app.model.CallHistory;
import com.lorlelia.app.modelsrepository.CallHistoryRepository;
import com.lorlelia.app.modelsrepository.DefaultCallingCardRepository;
import com.lorlelia.app.utils.HelperMethods;
import com.lorlelia.app.utils.Log;
import com.lorlelia.app.utils.PhoneNumberHelper;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Displays the call history list.
 */
public class CallHistoryList extends TabContentListActivity {

	/**
	 * Held so the inner listeners can use this activity as their Context.
	 */
	private Activity activity;
	//
	private CallHistoryRepository repository = null;
	private OnItemLongClickEvents itemLongClickListener;
	/**
	 * Static. initialize sets it to true on each creation, and doSwipeAnimation clears it after
	 * scheduling, so the hint plays once per creation.
	 */
	private static boolean isFirstLaunch;
	/**
	 * Set in onDestroy. The clear-log dialog is only built while this is false.
	 */
	private boolean isDestroyed;
	//
	private TextView txtNoCalls;
	//
	/**
	 * Constants used for the call categories.
	 */
	public static final long REGULAR_CALL_ID = -1;
	/**
	 * displayLog passes CAT_FAVORITES or CAT_012GLOBAL_CALLS to the adapter as the tab it is
	 * showing.
	 */
	public static final int CAT_012GLOBAL_CALLS = 0;
	public static final int CAT_REGULAR_CALLS = 1;
	public static final int CAT_FAVORITES = 2;

	private RadioGroup rdogrCallLogs;
	
	private ICallRateable callRateable = new ICallRateable() {
		@Override
		public void onRatingClicked(CallHistory callHistory) {
			String callUniqueId = callHistory.getCallUniqueID();
			
			// A call without a unique ID, whether null or empty, cannot be rated, so the user gets
			// a toast instead.
			if (callUniqueId != null && !callUniqueId.isEmpty()) {
				
				Intent intent = new Intent(getApplicationContext(), CallRating.class);
				intent.putExtra("CallUniqueID",callUniqueId);
				// The stored rating travels with the call ID to the rating screen.
				intent.putExtra("CallRatingStar",callHistory.getCallRating());
				startActivity(intent);
			} else {
				Toast.makeText(activity, getString(R.string.rating_call_not_through_012global),
						Toast.LENGTH_SHORT).show();
			}
			
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//
		setContentView(R.layout.call_history_list_layout);
		//
        //
		initialize();
	}
	//
	private void initialize() {
		activity = this;
		//
		itemLongClickListener = new OnItemLongClickEvents();
		//
		ListView lstCallHistory = getListView();
		lstCallHistory.setTextFilterEnabled(true);
		lstCallHistory.setItemsCanFocus(true);
		//
		// initialize call history data access object
		//
		repository = new CallHistoryRepository(this);
		//
		lstCallHistory.setOnItemLongClickListener(itemLongClickListener);
		//
		// txtNoCalls
		txtNoCalls = findViewById(R.id.txt_no_calls);
		//
		// rdogrCallLogs
	    rdogrCallLogs = findViewById(R.id.rdogr_call_logs);
	    // Any change of the selected tab rebuilds the list through displayLog.
	    rdogrCallLogs.setOnCheckedChangeListener(onCheckedChangeListener);
	    //
	    int height = TabWidget.tabhostHeight;
	    //
	    rdogrCallLogs.getLayoutParams().height = height;
	    //
	    CallHistoryList.isFirstLaunch = true;
	}
	//	
	private class OnItemLongClickEvents implements AdapterView.OnItemLongClickListener {
		//
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {			
			//
			// delete dialed number defaults
			//
			String dialedNumber = repository.getDialedNumber(id);
			// The id is the adapter's row ID, which the repository maps to a dialed number. When
			// there is no number, nothing is deleted.
			Log.debug("Long Press Detected on " + dialedNumber);
			if(dialedNumber != null){
				DefaultCallingCardRepository defaultCallingCardRepository = new DefaultCallingCardRepository(activity);
				defaultCallingCardRepository.deleteDialedNumber(dialedNumber);
				defaultCallingCardRepository.cleanup();
				String notification = activity.getString(R.string.default_card_cleared);
				Toast.makeText(activity, notification, Toast.LENGTH_SHORT).show();
			}
            // The long press is not reported as consumed, so the list's other long-press handling
            // still runs.
            return false;
        }
	}	
	//

	// Method call when radiogroup button is clicked (handler)
    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener()
    { 
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        { 
            displayLog();
        }
    };
    //
	// On menu created
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.call_history_menu, menu);
		//
		return true;
	}
	//
	// Menu item selected...
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// One cursor is opened for all menu items, and every return path below closes it.
		Cursor cursor = repository.getAllCallHistory(false);
		
		int id = item.getItemId();
		if(id == R.id.call_history_email_log){
			//
			// get all the call history items from the beginning
			//
			if(cursor.getCount() == 0){		
				Toast.makeText(this, R.string.call_log_empty, Toast.LENGTH_SHORT).show();
				//close cursor if open
				if(cursor!=null && !cursor.isClosed()){
					cursor.close();
				}					
				return true;
			}
			
			Intent email = new Intent(android.content.Intent.ACTION_SEND);
			email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			email.setType("text/plain");
			String[] to = {};
			email.putExtra(android.content.Intent.EXTRA_EMAIL, to);
			String subject = getString(R.string.email_header) + " " 
					+ DateFormat.format("EEEE, MMMM dd, yyyy", new Date().getTime()).toString();
			email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			//
			// create a call history list...
			//
			String details = "";
			int count = cursor.getCount();
			// The loop runs exactly count times, moving to the next row after each one is read.
			cursor.moveToFirst();
			details = getString(R.string.email_body) 
					+ " " + DateFormat.format("MM/dd/yyyy h:mm aa", new Date().getTime()).toString();
			details += "\n\n" + getString(R.string.email_log_header);
			//
			details += "\n";
			for (int i=0; i<count; i++) {
				
				//
				// for each of the item in the call history, comma separate each item
				// get the contact name/alias for the current phone number
				// Order: CallingCardName,DialedNumber,ContactName,StartTime
				String contactName = getString(R.string.not_available);
				
				//
				String dialedNumber = cursor.getString(cursor.getColumnIndex("DialedNumber"));
				// When no contact matches, the name stays the not-available text.
				String matchedContactName = PhoneNumberHelper.getContactNameFromNumber(activity, dialedNumber);
				if (matchedContactName != null) {
					contactName = matchedContactName;
				}// contact name
				//
				// create an entry
				String entry = cursor.getString(cursor.getColumnIndex("CallingCardName")) + "," 
						+ cursor.getString(cursor.getColumnIndex("DialedNumber")) + "," 
						+ contactName + ","
						+ DateFormat.format("MM/dd/yyyy h:mm aa", cursor.getLong(cursor.getColumnIndex("CallStartTime")));
				details += entry + "\n";
				//
				Log.debug("");
				//
				// next
				cursor.moveToNext();
			}// for
			email.putExtra(android.content.Intent.EXTRA_TEXT, details);
			//
			try {
				// The chooser lets the user pick any app that handles ACTION_SEND. If there is
				// none, a toast is shown.
				startActivity(Intent.createChooser(email, getString(R.string.email_call_log_using)));
			}
			catch (ActivityNotFoundException ex) {
				Toast.makeText(this, R.string.no_email_clients, Toast.LENGTH_SHORT).show();
			}
			//close cursor if open
			if(cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
			return true;
		}
		else if(id == R.id.call_history_clear_log){			
			//no point to clear if not records
			if(cursor.getCount()==0){		
				Toast.makeText(this, R.string.call_log_empty, Toast.LENGTH_SHORT).show();
				if(cursor!=null && !cursor.isClosed()){
					cursor.close();
				}					
				return true;
			}			
			//close cursor if open
			if(cursor!=null && !cursor.isClosed()){
				// The cursor is closed before confirming, because clearing goes through the
				// repository.
				cursor.close();
			}
			//
			if (!isFinishing()  && !this.isDestroyed) {
				AlertDialog.Builder builder = HelperMethods.createDialog(this, android.R.style.Theme_Dialog);
				builder.setMessage(R.string.confirm_clear_log).setCancelable(false)
				.setTitle(R.string.callhistory_clearlog)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						repository.clear();
						// After clearing, displayLog builds an empty adapter, which brings up the
						// no-calls text.
						displayLog();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				//
				builder.create().show();
			}
		    return true;
		}
		else {
			//close cursor if open
			if(cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
			return false;
		}
	}
	//
	// Display the log
	public void displayLog() {				
		// whichTab tells the adapter which list it is showing; favorites is the only other choice.
		int whichTab = CAT_012GLOBAL_CALLS;
		Cursor cursor = null;
		//
		if (rdogrCallLogs.getCheckedRadioButtonId() == R.id.rdo_favorites) {
			// get all favorites
			cursor = repository.getAllFavoriteCallHistory();
			whichTab = CAT_FAVORITES;
		}
		else {
			// get all regular calls
			//all except favorites
			cursor = repository.getAllCallHistory(false);
			whichTab = CAT_012GLOBAL_CALLS;
		}
		//
		CallHistoryListSwipeAdapter adapter = new CallHistoryListSwipeAdapter(activity, cursor, true, whichTab);
		//
		adapter.setOnCallRatingClickedEventListener(callRateable);
		//
		// The adapter being replaced closes its cursor.
		if (getListAdapter() != null)
			((CallHistoryListSwipeAdapter) getListAdapter()).changeCursor(null);
		setListAdapter(adapter);
		//
		//
		if (cursor != null && cursor.getCount() > 0) {
			// The swipe hint only plays when there are rows to animate.
			txtNoCalls.setVisibility(View.GONE);
			//
			doSwipeAnimation(adapter);
			//
		} else {
			txtNoCalls.setVisibility(View.VISIBLE);
		}
		
	}// end display log
	//
	//
	private void doSwipeAnimation(final CallHistoryListSwipeAdapter adapter) {
		if (!CallHistoryList.isFirstLaunch) {
			return;
		}
		//
		final ScheduledExecutorService scheduleTaskExecutor = Executors.newScheduledThreadPool(1);
		// The first toggle runs after 500 ms and the second 1000 ms later. The second toggle shuts
		// the executor down, so the hint swipes once and then swipes back. count is only changed
		// on the UI thread.
		scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
		  int count = 0;
		   public void run() {
		       runOnUiThread(new Runnable() {
		         @Override
		         public void run() {
		        	adapter.toggleSwipeAnim();
		         	count = count + 1;
		         	if (count == 2) {
		         		// stop after the second toggle
		         		scheduleTaskExecutor.shutdown();
		         	}
		         }
		       });
		   }
		}, 500, 1000, TimeUnit.MILLISECONDS);
		//
		CallHistoryList.isFirstLaunch = false;
	}	
	@Override
	protected void onResume() {		
		super.onResume();
		// The list is rebuilt on every resume, so changes made on other screens, such as a new
		// rating, show up.
		displayLog();		
		Log.information("onResume");		    		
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
		// Releases the repository opened in initialize.
		repository.cleanup();
		//
		this.isDestroyed = true;		
	}
}
