/*
 * Lets the user choose, in a dialog-styled activity, how to call a dialed number: with one of the
 * eligible calling cards passed in the intent, or directly through the mobile operator. The intent
 * supplies "DialedNumber", "EligibleCardIds" and "CalledFromInsideApplication"; initialize wires
 * the views, the card repository and the listeners before the list is filled from a cursor. A tap
 * calls at once unless the remember-quick-dial checkbox is checked, in which case a confirmation
 * first offers to save the choice as the default for that number. A long press only offers to
 * save, without calling. Saving keeps one default per number, and direct dial is stored with card
 * id -1.
 */
package com.lorlelia.app.interfaces.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlelia.app.R;
import com.lorlelia.app.model.CallingCard;
import com.lorlelia.app.model.DefaultCallingCard;
import com.lorlelia.app.modelsrepository.CallingCardRepository;
import com.lorlelia.app.modelsrepository.DefaultCallingCardRepository;
import com.lorlelia.app.utils.AccountHelper;
import com.lorlelia.app.utils.CallHelper;
import com.lorlelia.app.utils.HelperMethods;
import com.lorlelia.app.utils.Log;
import com.lorlelia.app.utils.Preferences;

import java.util.ArrayList;

/**
 * Dialog for selecting Calling Card
 */

public class CallingCardSelectDialog extends AppCompatActivity 
{

	/**
	 * Set to this in initialize; inner listeners and dialog callbacks use it as their context for
	 * dialogs, repositories and CallHelper.
	 */
	private Activity activity;
	private String numberDialedByUser; 
	/**
	 * Set in onDestroy; the dialogs check it, with isFinishing, before showing or acting, so
	 * nothing runs against a destroyed window.
	 */
	private boolean isDestroyed;
	private ListView listView;
	private TextView callingCardSelectDialogDirectDial;
	private Button callingCardSelectDialogClose;
	/**
	 * Created in initialize and released in onDestroy; stays null when the intent has no extras.
	 */
	CallingCardRepository repository = null;
	private CheckBox chkRememberQuickDial;
	ArrayList<CallingCard> eligibleCallingCards = new ArrayList<CallingCard>();
	
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState) 
	{
        super.onCreate( savedInstanceState);
        
        //Request the left icon feature for the dialog title
        boolean requestFeature = requestWindowFeature(Window.FEATURE_LEFT_ICON);  
        setContentView(R.layout.calling_card_select_dialog);
        
        //Get the parameters passed from the calling activity         
        Bundle extras = getIntent().getExtras(); 
        // Without extras, initialize never runs, so the views have no listeners and the repository
        // stays null.
        if (extras == null) 
        {	            
            return;
        }
        
        //Get the dialed number
        numberDialedByUser = extras.getString( "DialedNumber");        
        
        //Set the dialog title
        if( requestFeature) 
        	getWindow().setFeatureDrawableResource( Window.FEATURE_LEFT_ICON, R.drawable.icon);
        
        // Title shows the dialed number, formatted into the call_number string.
        setTitle( String.format( getString(R.string.call_number), numberDialedByUser));
        
        //initialize
        initialize();
        String operatorCaption = String.format( getString(R.string.use), AccountHelper.getOperatorName(getApplicationContext()));
        // Falls back to the mobile_operator string when the formatted caption comes out empty.
        callingCardSelectDialogDirectDial.setText( operatorCaption.isEmpty() ? getString(R.string.mobile_operator) : operatorCaption);
        callingCardSelectDialogDirectDial.setTextColor( Color.rgb( 255, 0, 0));

        // Defaults to false when the extra is missing.
        boolean calledFromInside = extras.getBoolean("CalledFromInsideApplication", false);
        
        long[] eligibleCardIds = extras.getLongArray( "EligibleCardIds");
        
        // The card list is filled only when both card ids and a non-empty number are present;
        // otherwise direct dial visibility is also left as in the layout.
        if( ( eligibleCardIds != null && eligibleCardIds.length > 0 ) && 
        	( numberDialedByUser != null && numberDialedByUser.length() > 0 ) )
        {
        	Log.debug( "Retrieved the eligible cards successfully.");
        	Cursor cursor = repository.getCallingCardsWithoutPrefixesCursor( eligibleCardIds);
            String[] from = new String[] {"CallingCardName"};
            int[] to = new int[] { android.R.id.text1};
            // Flags 0 means the adapter neither auto-requeries nor registers a content observer,
            // so the list stays as first loaded.
            SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter( this,
            																   R.layout.calling_card_select_dialog_list_item,
                                                                               cursor, 
                                                                               from,
                                                                               to, 0);
            simpleCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) 
				{
					String name;
					boolean retVal = false;
					if( view.getId() == android.R.id.text1 ) {
						int columnIdx = cursor.getColumnIndex( "CallingCardName" );
						// With more than one card each row reads use_012global, a dash and the
						// card name; with exactly one card only use_012global is shown. Two cards
						// named A and B give two rows ending in A and B.
						name = (cursor.getCount() > 1) ? getString( R.string.use_012global) + " - " +  cursor.getString(columnIdx) : getString( R.string.use_012global);						
						
						TextView tv = (TextView)view;
						tv.setText( name );
						tv.setTextColor( Color.rgb(  0, 153, 0));
						// True tells the adapter this view is bound; false leaves the default
						// binding for other views.
						retVal = true;
					}
					else retVal = false;
											
					return retVal;
				}
			} );
            
            // SimpleCursorAdapter takes item ids from the cursor's _id column, and the click
            // listeners pass that id to repository.get.
            listView.setAdapter( simpleCursorAdapter);
            
	        setDisplayPropertiesForDirectDialOption( calledFromInside);        
        }

	}
	
	/**
	 * Helper method which displays/hides the 'Direct Dial' option based
	 * on the following conditions:
	 * the dialer is not invoked from within the application and the display
	 * direct dial option preference is set to true then display the 'Direct Dial',
	 * otherwise hide it
	 * 
	 * @param calledFromInside boolean passed to dialog
	 */
	private void setDisplayPropertiesForDirectDialOption( boolean calledFromInside) 
	{
		// Unset preference counts as false, which hides direct dial.
		boolean displayDirectDialPref = Preferences.getDisplayDirectdial( this,false);
		Log.debug( "Preference display_directdial is set to " + displayDirectDialPref);

		// Direct dial shows only when the preference is true and the dialog was opened from
		// outside the app; either condition failing hides it.
		if( !displayDirectDialPref || calledFromInside)
        {
        	callingCardSelectDialogDirectDial.setVisibility( View.GONE);
        }        
        else callingCardSelectDialogDirectDial.setVisibility( View.VISIBLE);
	}

	/**
	 * Helper method to show confirmation dialog when previously set default Quick Dial is changed
	 * and the user has selected a new Quick Dial
	 * 
	 * @param	callingCard 	Calling Card
	 * @param	initCall 		Boolean that indicates whether the call should be initiated or not 
	 */
	private void showQuickDialConfirmation( final CallingCard callingCard, final boolean initCall)	
	{
		AlertDialog.Builder alertDialogBuilder = HelperMethods.createDialog(activity,android.R.style.Theme_Dialog); 

		// Not cancelable, so the user must press save or cancel.
		alertDialogBuilder.setMessage( String.format( getString( R.string.quick_dial_direct_set), numberDialedByUser))
			  .setCancelable(false)
 			  .setTitle(R.string.quick_dial)
			  .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int id) {
					  DefaultCallingCard defaultCallingCard = new DefaultCallingCard();
					  defaultCallingCard.setCallingCardId( callingCard.getId());
					  defaultCallingCard.setCallingCardName( callingCard.getName());
					  defaultCallingCard.setDialedNumber( numberDialedByUser);
					  
					  DefaultCallingCardRepository defCallingCardRep= new DefaultCallingCardRepository( activity);
					  // Deleting before adding leaves exactly one default entry for the dialed
					  // number.
					  defCallingCardRep.deleteDialedNumber( numberDialedByUser);
					  defCallingCardRep.add( defaultCallingCard);
					  defCallingCardRep.cleanup();
					  
					  Toast.makeText( activity, R.string.default_card_set, Toast.LENGTH_SHORT).show();
					  // After saving, the call goes through the chosen card and the activity
					  // closes.
					  CallHelper.ProcessCallWithCallingCard( activity, callingCard, numberDialedByUser);
					  finish();
				  }
			  })
			  .setNegativeButton(R.string.cancel_this, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int id) 
				  {
					  // Cancel on the tap path, where initCall is true, still calls without
					  // saving; on the long-press path it only closes this confirmation and the
					  // selection stays open.
					  if( !isFinishing() && !isDestroyed)
					  {
						  dialog.cancel();
						  if( initCall ) {
							  CallHelper.ProcessCallWithCallingCard( activity, callingCard, numberDialedByUser);
							  finish();
						  }
					  }	
				  }
			  });
			
		if( !isFinishing() && !isDestroyed)
			alertDialogBuilder.create().show();
	 }		
		
	/**
	 * Helper method to show confirmation dialog when previously set default Quick Dial is changed
	 * and the user has selected a new Quick Dial using Direct Dial
	 * 
	 * @param 	initCall boolean to indicate whether the call should be initiated
	 */
	private void showQuickDirectDialConfirmation( final boolean initCall)
	{
		AlertDialog.Builder alertDialogBuilder = HelperMethods.createDialog(activity,android.R.style.Theme_Dialog); 

		alertDialogBuilder.setMessage( String.format( getString( R.string.msg_direct_dial_set), numberDialedByUser))
			  .setCancelable(false)
 			  .setTitle(R.string.quick_dial)
			  .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int id) {
					  DefaultCallingCard defaultCallingCard = new DefaultCallingCard();
					  // Id -1 with the regular_call name marks a direct call instead of a card.
					  defaultCallingCard.setCallingCardId( DefaultCallingCardRepository.DIRECT_CARD_ID);
					  defaultCallingCard.setCallingCardName( activity.getString(R.string.regular_call));					  
					  defaultCallingCard.setDialedNumber( numberDialedByUser);					  
					  DefaultCallingCardRepository defCallingCardRep= new DefaultCallingCardRepository( activity);
					  defCallingCardRep.deleteDialedNumber( numberDialedByUser);
					  defCallingCardRep.add( defaultCallingCard);
					  defCallingCardRep.cleanup();	
					  
					  Toast.makeText( activity, R.string.default_card_set, Toast.LENGTH_SHORT).show();
					  // Direct call with the number as both the dialed and the last argument and
					  // null in between.
					  CallHelper.initiateCall( activity, numberDialedByUser, null, numberDialedByUser);
					  finish();	
				  }
			  })
			  .setNegativeButton(R.string.cancel_this, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int id) 
				  {
					  if( !isFinishing() && !isDestroyed)
					  {
						  dialog.cancel();
						  if( initCall ) {
							  CallHelper.initiateCall( activity, numberDialedByUser, null, numberDialedByUser);
							  finish();
						  }
					  }
				  }
			  });
		
		if( !isFinishing() && !isDestroyed)	
			alertDialogBuilder.create().show();
	 }
	
	/**
	 * Sets up the views, the repository and the listeners
	 */
	private void initialize() 
	{		
		activity = this;		
		
		listView = findViewById( R.id.calling_card_select_list);
		View listFooter = getLayoutInflater().inflate( R.layout.calling_card_select_dialog_list_footer, null); 
		// Footer is added as a selectable item below the card rows.
		listView.addFooterView( listFooter, null, true);
				
		listView.setTextFilterEnabled( false);
		// Lets focusable children inside rows receive focus.
		listView.setItemsCanFocus( true);
		
		callingCardSelectDialogDirectDial = findViewById( R.id.calling_card_select_dialog_directdial);		
		callingCardSelectDialogClose = findViewById(R.id.calling_card_select_dialog_close);
		chkRememberQuickDial = findViewById(R.id.checkbox_quick_dial);
		
		//The repository for calling cards
		repository = new CallingCardRepository( this);

		listView.setOnItemClickListener( new ItemClickListener());
		// One ClickListener class serves both direct dial and close, dispatching on view id.
		callingCardSelectDialogDirectDial.setOnClickListener(new ClickListener());		
		callingCardSelectDialogClose.setOnClickListener(new ClickListener());
		
		listView.setOnItemLongClickListener( new ItemLongClickListener());
		callingCardSelectDialogDirectDial.setOnLongClickListener(new LongClickListener());
	}	

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// The card list's cursor is closed with the dialog; the footer makes the list wrap its adapter.
		if( listView != null && listView.getAdapter() != null)
			((SimpleCursorAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).getCursor().close();
		// The null check covers the no-extras case, where initialize never created the repository.
		if( repository != null)
			repository.cleanup();
		isDestroyed = true;
	}
	
	@Override
	protected void onStart() 
	{		
        super.onStart();        
	}

	@Override
	protected void onStop() 
	{		
		super.onStop();				
	}
	
	/**
	 * Class for handling the item click inside the list
	 */
	private class ItemClickListener implements android.widget.AdapterView.OnItemClickListener
	{	
		@Override
		public void onItemClick( AdapterView<?> parent, View v, int index, long id) 
        {
        	// The id is the cursor row id, looked up again to get the full card.
        	CallingCard callingCard = repository.get( id);
        	if( chkRememberQuickDial.isChecked()) {
        		showQuickDialConfirmation( callingCard, true);
        	}
        	else {
        		CallHelper.ProcessCallWithCallingCard( activity, callingCard, numberDialedByUser);
        		finish();
			}
		}
	}
	
	/**
	 * Class for handling the item long click inside the list
	 */
	private class ItemLongClickListener implements AdapterView.OnItemLongClickListener
	{
		@Override
		public boolean onItemLongClick( AdapterView<?> parent, View v, int index, long id) 
        {
			// A long press on a row whose view carries the direct dial id does nothing; any other
			// row offers to save its card without calling.
			if( v.getId() == R.id.calling_card_select_dialog_directdial ) {
				Log.debug("Long Press on Direct Dial inside ListView, Do Nothing");
			}
			else {
				Log.debug("Long Press Detected");							  
				CallingCard callingCard = repository.get( id);
				showQuickDialConfirmation( callingCard, false);
			}
			
			// Returning true consumes the long press so no item click follows.
			return true;
        }
	} 
	
	/**
	 * Class for handling the button clicks of the dialog
	 */
	private class ClickListener implements android.view.View.OnClickListener
	{
		@Override
		public void onClick( View v) 
		{
			//If the user selected the direct dial button then show confirmation
			if ( v.getId() == R.id.calling_card_select_dialog_directdial ) {
				Log.debug("Direct Dial Selected");
					
				// Checked box asks to save direct dial as the default before calling; unchecked
				// calls straight away and closes.
				if( chkRememberQuickDial.isChecked() ) {
					showQuickDirectDialConfirmation( true);
				}
				else {
					CallHelper.initiateCall( activity, numberDialedByUser, null, numberDialedByUser);
					finish();
				}
			}
			//If the user cancelled the calling card selection
			else if ( v.getId() == R.id.calling_card_select_dialog_close ) {
				Log.debug("Dialog closed by user");
					
				finish();						
				return;
			}
		}
	}
	
	/**
	 * Class for handling the long click on the direct dial option
	 */
	private class LongClickListener implements View.OnLongClickListener
	{

		@Override
		public boolean onLongClick( View v) 
		{
			//If the user long press the direct dial button then show confirmation
			if ( v.getId() == R.id.calling_card_select_dialog_directdial ) {
				Log.debug("Long Press on Direct Dial");	
				showQuickDirectDialConfirmation( false);
			}
			// Consumes every long click, so a regular click never follows one.
			return true;
		}		
	}
}
