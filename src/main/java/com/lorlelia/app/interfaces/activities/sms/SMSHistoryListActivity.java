/*
 * Shows the locally stored SMS conversations in a swipe-enabled list and, on every resume, pulls
 * new messages from the web service and merges them into the local SMS history repository. The
 * activity runs as a child of an SMSGroupActivity, so opening a conversation, starting a new one
 * and signing out all go through the parent's startSubActivity. The adapter is built once in
 * onCreate from a repository cursor and re-queried through refreshCursor when messages change or a
 * conversation is deleted. Pull-to-refresh only asks TabWidget to start pulling. The exit dialog
 * on back sends the user to the home screen.
 */
package com.lorlelia.app.interfaces.activities.sms;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.lorlelia.app.About;
import com.lorlelia.app.GlobalApp;
import com.lorlelia.app.Help;
import com.lorlelia.app.R;
import com.lorlelia.app.adapter.SMSHistoryListSwipeAdapter;
import com.lorlelia.app.interfaces.IGlobalActivity;
import com.lorlelia.app.interfaces.activities.TabWidget;
import com.lorlelia.app.model.SMSHistory;
import com.lorlelia.app.modelsrepository.SMSHistoryRepository;
import com.lorlelia.app.utils.AccountHelper;
import com.lorlelia.app.utils.HelperMethods;
import com.lorlelia.app.utils.Preferences;
import com.lorlelia.app.webservice.NetDataAccessManager;
import com.lorlelia.app.webservice.model.GenericHttpResponse;
import com.lorlelia.app.webservice.model.SMSResponse;

import java.util.Calendar;
import java.util.List;

public class SMSHistoryListActivity extends ListActivity implements IGlobalActivity,SMSHistoryListSwipeAdapter.SMSHistoryListSwipeAdapterListener{
	
	/**
	 * Always this activity; passed to the adapter next to this, which also serves as the adapter's
	 * listener.
	 */
	private Activity context;
	private boolean isDestroyed;	
	private SwipeRefreshLayout swipeRefreshLayout;
    private SMSHistoryListSwipeAdapter adapter;

	/**
	 * Created in displaySMSHistory and shared with the adapter; deleteConversation uses it to
	 * remove whole conversations.
	 */
	private SMSHistoryRepository smsHistoryRepository;



	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    context = this;
	    setContentView(R.layout.activity_sms_history);
        // Both listener fields used from here on are instance initializers, so they already exist
        // before onCreate runs.
        initHeader();
        setupSwipeLayout();
        getListView().setOnItemClickListener(onItemClickListener);
        ImageView imgNewSMS = findViewById(R.id.imageview_new_sms);
		imgNewSMS.setOnClickListener(onClickListener);

	    // Creates the adapter, which onDestroy, onSMSHistoryChanged and the item click handler all
	    // rely on being non-null.
	    displaySMSHistory();
	}
	
	protected void onStart() {			
        super.onStart();                


	}
	
	protected  void onResume() {
		super.onResume();
		// Any exception thrown while reading preferences or starting the request is printed, so
		// resume is never aborted by it.
		try {
			String wsRegistrationTokenID = Preferences.getWsRegistrationTokenID( getApplicationContext());

			// Polls only when customer SMS is enabled and a registration token is stored; an empty
			// token means the device is not registered.
			if( Preferences.isCustomerSMSEnabled(this) && (!wsRegistrationTokenID.isEmpty())) {
						// Asynchronous; the listener below runs when the response arrives,
						// possibly after the activity has moved on.
						NetDataAccessManager.getInstance().getSMS(wsRegistrationTokenID,
								new NetDataAccessManager.IOnJsonResponseReceivedListener() {
									@Override
									public void onSuccess(GenericHttpResponse genericHttpResponse) {
										if (genericHttpResponse.isSuccessResCode()) {
											String callerID = AccountHelper.getCallerID(getApplicationContext());
											// A separate repository on the application context,
											// released by cleanup after the loop and independent
											// of the field used by the list.
											SMSHistoryRepository smsHistoryRepository = new SMSHistoryRepository(getApplicationContext());

											// Read once before the loop, so every message added
											// from one response gets the same local receipt time.
											Calendar calendar = Calendar.getInstance();
											for (SMSResponse smsResponse : genericHttpResponse.getElements()) {
												long uxTimestamp = smsResponse.getUXTimestamp();
												// A message already stored with the same server
												// timestamp and sender only has its content updated,
												// so a re-delivered message never makes a second
												// row.
												if (smsHistoryRepository.isExistSMSHistory(uxTimestamp, smsResponse.getSender())) {
													Log.i(GlobalApp.class.getName(), "isExistSMSHistory(" + uxTimestamp + ", " + smsResponse.getSender() + ")");
													smsHistoryRepository.update(uxTimestamp, smsResponse.getSender(), smsResponse.getContent());
													continue;
												}

												// Stores the local receipt time, the server
												// timestamp, this account's caller ID as the own
												// number, the sender, the content and three fixed
												// flags.
												SMSHistory smsHistory = new SMSHistory(calendar.getTime().getTime() ,
														smsResponse.getUXTimestamp(), callerID, smsResponse.getSender(),
														smsResponse.getContent(), false, true, false);
												smsHistoryRepository.add(smsHistory);
												// Advanced only for newly added messages; updated
												// duplicates leave the last timestamp unchanged.
												NetDataAccessManager.getInstance().setLastSMSTimestamp( smsHistory.getTimestamp());
											}
											smsHistoryRepository.cleanup();
											// The whole response list is forwarded, duplicates
											// included, but only when it is non-empty and a
											// TabWidget instance exists.
											if( !genericHttpResponse.getElements().isEmpty() && TabWidget.getInstance() != null) {
												TabWidget.getInstance().refreshSMSList( genericHttpResponse.getElements());
											}
										}
										else if( genericHttpResponse.getResponseCode() == GenericHttpResponse.RESPONSE_CODE_TOKENEXPIRED ||
												genericHttpResponse.getResponseCode() == GenericHttpResponse.RESPONSE_CODE_TOKENNOTEXIST  ) {

											Preferences.setWsRegistrationTokenID( getApplicationContext(), "");
											NetDataAccessManager.getInstance().stopPullingIncomingSMS();
											// onFailure only logs, so every non-success response
											// ends in a log line.
											onFailure( null);
										}
										else onFailure( null);

									}

									@Override
									public void onFailure(Throwable cause) {
										Log.i("getSMS", "onFailure");
									}
								});
			}
		}
		catch(Exception ex) {ex.printStackTrace();}
	}


	protected void onStop() {		
		super.onStop();	
				
	}
	
	@Override
	  protected void onDestroy()
	  {
	    super.onDestroy();
	    // Releases the adapter created in onCreate.
	    adapter.cleanup();
	  }	
	
    public  void displaySMSHistory() {

    	// Each call replaces both the repository and the adapter, and the list shows the new
    	// cursor.
    	smsHistoryRepository = new SMSHistoryRepository(this);
    	Cursor cursor = smsHistoryRepository.getAllSMSHistory();
        adapter = new SMSHistoryListSwipeAdapter (this, context, cursor, true, smsHistoryRepository);
        setListAdapter(adapter);
    }
	
	
	/**
	 * @see android.app.Activity#onBackPressed()
	 */
	public void exitApp() {		
		try {			
			// Goes straight to the default back handling, skipping the confirmation in
			// onBackPressed.
			super.onBackPressed();
		}
		catch(Exception ex) {ex.printStackTrace();}		
	} 	  
	
	  /**
	   * Callback method
	   * 
	   * @see android.app.Activity#onBackPressed()
	   */
	  @Override
	  public void onBackPressed() 
	  {
		 // The exit confirmation appears only inside an ActivityGroup and while the activity is
		 // alive; it is built on the parent's context, and any other case exits at once.
		 if( getParent() instanceof ActivityGroup && !isFinishing() && !isDestroyed) {
				  AlertDialog.Builder alertDialogBuilder = HelperMethods.createDialog( getParent(),android.R.style.Theme_Dialog);
		 			  
				  alertDialogBuilder
				  	.setTitle(R.string.exit_app_title)
					.setMessage(R.string.are_you_sure_to_exit_app)
					.setCancelable(true);
			  
				  // A null listener means No just dismisses the dialog.
				  alertDialogBuilder.setNegativeButton(R.string.no, null);
				  alertDialogBuilder.setPositiveButton(R.string.yes, exitPositiveHandler);
			 
		 			// create alert dialog
		 			AlertDialog alertDialog = alertDialogBuilder.create();
		 			alertDialog.show();
		}
		else exitApp();
	  }
			 
 
    /**
     * Create the menu items
     * 
     * @param menu The options menu
     * @return boolean true to display menu items
     * 
     * @see android.app.Activity#onCreateOptionsMenu(Menu)
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {    	
    	super.onCreateOptionsMenu(menu);
    	MenuInflater inflater = getMenuInflater();    	
    	inflater.inflate(R.menu.appinfo, menu);
    	          
        return true;
    }
	
    @Override
	public boolean onOptionsItemSelected( MenuItem item) 
	{
	    // Handle item selection
	    switch (item.getItemId()) 
	    {
	        case R.id.menu_help:   		            	
						startActivity(new Intent(this, Help.class));
	    			return true;    	
	    	case R.id.menu_about:  								
	   				startActivity(new Intent(this, About.class));	   				
					return true;    
	    }
	    
	    // Unhandled items return false so other handlers can still process them.
	    return false;
	}		   

	/**
	 * @see com.lorlelia.app.interfaces.IGlobalActivity#onGlobalActivityResult(int, int, Intent)
	 */
	@Override
	public void onGlobalActivityResult(int requestCode, int resultCode,	Intent data) {
		// Lets the hosting group forward results into this activity's own onActivityResult.
		onActivityResult(requestCode, resultCode, data);
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick( AdapterView<?> parent, View v, int position, final long id) {
			// Expects the row view's tag to hold the SMSHistory of that row.
			final SMSHistory smsHistory =(SMSHistory) v.getTag();
			// Marks the conversation read before leaving, so the list shows it read on return.
			adapter.markSMSAsRead( smsHistory);

			Intent conversationHistoryListIntent = new Intent(SMSHistoryListActivity.this, ConversationHistoryListActivity.class);
			// The receiving activity must read the conversation under this same extra key.
			conversationHistoryListIntent.putExtra( "ms_history_extra", smsHistory);
			((SMSGroupActivity) getParent()).startSubActivity("ConversationHistoryListActivity", conversationHistoryListIntent);
		}
	};

	protected void signOut() {

		// Stops background pulling before the login screen replaces this one.
		GlobalApp.getInstance().stopPullingSMS();

		// The login screen is started under the sub-activity id "NewConversationActivity", the
		// same id the new-conversation button uses.
		Intent loginIntent = new Intent( getParent(), SMSAccountLoginActivity.class);
		((SMSGroupActivity)getParent()).startSubActivity("NewConversationActivity",loginIntent);
	}

	private void initHeader() {
		TextView txtCenter;
		TextView txtRight;
		ImageView imgIcon;
		ImageView imgRightIcon;
		txtCenter = findViewById(R.id.txt_center);
		txtRight = findViewById(R.id.txt_right);
		imgIcon = findViewById(R.id.img_icon);
		imgRightIcon = findViewById(R.id.img_righticon);

		txtCenter.setText("");
		txtRight.setVisibility(View.GONE);
		// INVISIBLE rather than GONE keeps the left icon's space in the header layout.
		imgIcon.setVisibility(View.INVISIBLE);
		// The header's right icon becomes the sign-out button and shares onClickListener with the
		// new-SMS image.
		imgRightIcon.setOnClickListener( onClickListener);
		imgRightIcon.setImageResource( R.drawable.apptheme_ic_sign_out_selector);
		imgRightIcon.setVisibility( View.VISIBLE);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Dispatches by view id: the new-SMS image opens a new conversation, the header
				// icon signs out; other ids are ignored.
				switch( view.getId()) {
					case R.id.imageview_new_sms:
								Intent newConversationIntent = new Intent(getParent(), NewConversationActivity.class);
								((SMSGroupActivity) getParent()).startSubActivity("NewConversationActivity", newConversationIntent);
						break;
					case R.id.img_righticon:
								signOut();
						break;
				}
			}
		};

    private void setupSwipeLayout() {
        swipeRefreshLayout = findViewById(R.id.swiperefresh);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// Refresh only restarts pulling, with argument 30L, when a token exists; the
            	// spinner is stopped immediately instead of waiting for results.
            	if(! Preferences.getWsRegistrationTokenID(getApplicationContext()).isEmpty())
            		TabWidget.getInstance().startPullingSMS(30L);
                showLoadingState( false);
            }
        });
    }
    /**
     * True disables the gesture; false re-enables it and hides the spinner. Only false is passed
     * here.
     */
    private void showLoadingState( boolean isLoading) {
        if( isLoading)
            swipeRefreshLayout.setEnabled( false);
        else {
            swipeRefreshLayout.setEnabled( !isLoading);
            swipeRefreshLayout.setRefreshing( isLoading);
        }
    }



    @Override
    public void onSMSHistoryChanged(List<SMSResponse> smsResponses) {
        // Re-queries the repository; the list shows the stored rows, not the passed responses.
        adapter.refreshCursor();
    }
    @Override
    public void onClickDeleteConversation(View view) {
		openDialogDelete( view);
	}
    private void openDialogDelete( final View view) {
		AlertDialog deleteDialog;
		// Built on the parent's context, as the exit dialog is.
		deleteDialog = new AlertDialog.Builder(
				getParent(),R.style.AlertDialogCustom)
				.setTitle(R.string.are_you_sure)
				.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteConversation(view);
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		// Posting show to the UI thread lets the adapter callback arrive from any thread.
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				deleteDialog.show();
			}
		});
	}
    private void deleteConversation(View view) {
		// The clicked view's tag is expected to be the row's SwipeLayout, whose own tag is the
		// SMSHistory; the row is closed before it disappears.
		SwipeLayout swipeLayout = (SwipeLayout) view.getTag();
		swipeLayout.close();
		SMSHistory sms = (SMSHistory) swipeLayout.getTag();
		// Deletes every stored message for this contact and own-number pair, which is the whole
		// conversation.
		smsHistoryRepository.deleteSMSHistory(sms.getContactNumber(),sms.getMyNumber());

		adapter.refreshCursor();
	}

    private DialogInterface.OnClickListener exitPositiveHandler = new DialogInterface.OnClickListener() {
  		 /**
  		  * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
  		  */
  		 public void onClick(DialogInterface dialog, int id) {
  			 // Yes sends the user to the home screen instead of finishing, so the activity stays
  			 // in its task.
  			 Intent intent = new Intent(Intent.ACTION_MAIN);
  			 intent.addCategory(Intent.CATEGORY_HOME);
  			 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  			 startActivity(intent);
  		 }	
  	 };
	 
		

}
