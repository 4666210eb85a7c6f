/*
 * Shows calling cards from a cursor as list rows, each with a radio button marking the enabled
 * card and an arrow that opens the card's edit screen. bindView fills each row and records the id
 * of the enabled card. Tapping another card's radio button opens a confirmation dialog, whose
 * buttons call back into this adapter through the shared selection fields. On confirm,
 * onItemClicked rewrites the enabled flags in the repository, re-checks the visible radio buttons,
 * reports the old and new access numbers to the server and swaps in a fresh cursor.
 */
package com.lorlelia.app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lorlelia.app.R;
import com.lorlelia.app.interfaces.activities.AddEditCallingCard;
import com.lorlelia.app.interfaces.activities.SettingsGroupActivity;
import com.lorlelia.app.model.CallingCard;
import com.lorlelia.app.modelsrepository.CallingCardRepository;
import com.lorlelia.app.utils.AccountHelper;
import com.lorlelia.app.utils.HelperMethods;
import com.lorlelia.app.utils.Log;
import com.lorlelia.app.utils.PhoneNumberHelper;
import com.lorlelia.app.utils.Preferences;
import com.lorlelia.app.webservice.NetDataAccessManager;

import java.util.ArrayList;

public class CallingCardListAdapter extends ResourceCursorAdapter {

	/**
	 * Arrows carry the row's _id as their tag, set in bindView. That id becomes the "ID" extra, so
	 * the edit screen opens for that card as a sub-activity of the settings group.
	 */
	private View.OnClickListener rightArrowOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			long id = Long.parseLong(v.getTag().toString());

			Intent intent = new Intent(v.getContext(), AddEditCallingCard.class);
			intent.putExtra("ID", id);

			SettingsGroupActivity.getInstance().startSubActivity("AddEditCallingCard", intent);
		}
	};

	private Activity activity;
	private RadioButton selectedRadioButton;
	/**
	 * The dialog's confirm button reads selectedAccessNumberId and selectedRadioButton, so both
	 * must be set before the dialog is shown.
	 */
	private DialogInterface.OnClickListener okPositiveHandler = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			onItemClicked(selectedAccessNumberId, selectedRadioButton);
		}
	};
	/**
	 * Cancel leaves the repository untouched and only clears the radio button that was tapped.
	 */
	private DialogInterface.OnClickListener cancelNegativeHandler = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			selectedRadioButton.setChecked(false);
		}
	};
	private ListView listView;

	/**
	 * Holds the id of the last bound row whose card is enabled; it stays -1 until such a row has
	 * been bound.
	 */
	private long activeAccessNumberId = -1;

	private long selectedAccessNumberId;

	/**
	 * Radio buttons carry the row's _id as a tag. A tap on the already active card does nothing,
	 * and a tag that cannot be parsed is only printed.
	 */
	private View.OnClickListener radioButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			RadioButton radioButton = (RadioButton) v;
			Object longValue = radioButton.getTag();
			if (longValue != null) {
				try {
					long callingCardID = Long.parseLong(longValue.toString());
					if (callingCardID != getActiveAccessNumberId()) {
						onAccessNumberSelected(callingCardID, radioButton);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	public CallingCardListAdapter(Context context, Activity activity, int layout, Cursor c, boolean autoRequery,
								  ListView listview) {
		super(context, layout, c, autoRequery);

		this.listView = listview;
		this.activity = activity;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.calling_card_list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView nameTextView = view.findViewById(R.id.calling_card_name_list_view);
		RadioButton isEnabledRadioButton = view.findViewById(R.id.calling_card_enabled);
		ImageView rightArrowImage = view.findViewById(R.id.list_item_right_arrow);

		// Columns are read by name, so the cursor must supply CallingCardName, _id, AccessNumber,
		// NumberofPausesAfterAccessNumber, Suffix and IsEnabled.
		String callingCardName = cursor.getString(cursor.getColumnIndex("CallingCardName"));
		CallingCard currentCallingCard = new CallingCard();
		currentCallingCard.setId((cursor.getLong(cursor.getColumnIndex("_id"))));
		currentCallingCard.setName(callingCardName);
		currentCallingCard.setAccessNumber(cursor.getString(cursor.getColumnIndex("AccessNumber")));
		currentCallingCard.setNumberofPausesAfterAccessNumber(cursor
				.getInt(cursor.getColumnIndex("NumberofPausesAfterAccessNumber")));
		currentCallingCard.setSuffix(cursor.getString(cursor.getColumnIndex("Suffix")));
		currentCallingCard.setIsEnabled((cursor.getInt(cursor.getColumnIndex("IsEnabled"))));

		nameTextView.setText(currentCallingCard.getName());
		isEnabledRadioButton.setChecked(currentCallingCard.getIsEnabled());

		nameTextView.setTag(callingCardName);
		// Both tags hold the row's _id, which the click listeners turn back into a long through
		// toString and parseLong.
		rightArrowImage.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
		isEnabledRadioButton.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
		view.setTag(currentCallingCard.getCallingCardType());

		// the "other access numbers" entry is shown as a header without radio button and arrow
		if (callingCardName.equalsIgnoreCase("012_Other access numbers")) {

			String[] tokens = "012_Other access numbers".split("_");

			// The header row keeps its tags and listeners, but its radio button and arrow are
			// hidden and it shows localized text with drawables on both sides.
			isEnabledRadioButton.setVisibility(View.GONE);
			nameTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_hardware_keyboard_arrow_down, 0,
					R.drawable.apptheme_spinner_background_holo_light, 0);
			nameTextView.setText(context.getText(R.string.other_access_numbers));
			nameTextView.setTag("012_Other access numbers");
			rightArrowImage.setVisibility(View.GONE);

		} else {
			// Row views are recycled, so a normal row must undo every change the header branch
			// made.
			isEnabledRadioButton.setVisibility(View.VISIBLE);
			nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			rightArrowImage.setVisibility(View.VISIBLE);
		}

		isEnabledRadioButton.setOnClickListener(radioButtonOnClickListener);
		rightArrowImage.setOnClickListener(rightArrowOnClickListener);

		// If several rows are enabled, the last one bound sets the active id.
		if (currentCallingCard.getIsEnabled()) {
			activeAccessNumberId = currentCallingCard.getId();
		}
	}

	public long getActiveAccessNumberId() {
		return activeAccessNumberId;
	}

	/**
	 * The radio button is unchecked at once, so it only shows as selected after confirmation. The
	 * message uses the card's name up to the first hyphen or en dash, trimmed, so "Local - City"
	 * becomes "Local", and its access number in international form.
	 */
	public void onAccessNumberSelected(final long callingCardID, final RadioButton radioButton) {

		if (activity.isFinishing()) {
			return;
		}

		radioButton.setChecked(false);

		selectedRadioButton = radioButton;
		selectedAccessNumberId = callingCardID;

		CallingCardRepository callingCardRepository = new CallingCardRepository(radioButton.getContext());
		CallingCard selectedCallingCard = callingCardRepository.get(callingCardID);
		callingCardRepository.cleanup();
		String accessNumberName = selectedCallingCard.getName().split("-")[0].split("\u2013")[0].trim();
		String accessNumber = PhoneNumberHelper.retrieveInternationalNumber(selectedCallingCard.getAccessNumber());
		String msg = String.format(radioButton.getContext().getString(R.string.select_access_number_message),
				accessNumberName, accessNumber);

		// The dialog is attached to the parent of the given activity, not to the activity itself.
		AlertDialog.Builder alert = HelperMethods.createDialog(activity.getParent(),
				android.R.style.Theme_Dialog);
		alert.setTitle(R.string.confirm_your_access_number_selection).setMessage(msg).setCancelable(true);
		alert.setNegativeButton(R.string.cancel, cancelNegativeHandler);
		alert.setPositiveButton(R.string.confirm, okPositiveHandler);
		alert.create().show();
	}

	/**
	 * Ids of zero or below are ignored. The enabled card is captured before any change, so the
	 * server can later be told which access number replaced which.
	 */
	private void onItemClicked(long callingCardSelectedID, RadioButton radioButton) {
		if (callingCardSelectedID > 0) {
			CallingCardRepository callingCardRepository = new CallingCardRepository(radioButton.getContext());
			CallingCard oldEnabledItem = callingCardRepository.getEnabledCard();

			CallingCard tempItemToSelect = new CallingCard();
			tempItemToSelect.setId(callingCardSelectedID);
			// The radio button's checked state at this moment is written as the chosen card's
			// flag.
			tempItemToSelect.setIsEnabled(radioButton.isChecked());
			callingCardRepository.updateEnabledFlag(tempItemToSelect);
			// check if there is no other item selected
			ArrayList<CallingCard> callingCards = callingCardRepository.getAll();
			int counter = 0;
			for (CallingCard callingCardUnit : callingCards) {
				if (callingCardUnit.getIsEnabled()) {
					counter++;
				}
			}

			// If that write left no card enabled, the chosen card is enabled and its radio button
			// checked. The server is then notified, the cursor reloaded and the rest of the method
			// skipped.
			if (counter == 0) {
				// enable the current radio button again
				tempItemToSelect.setIsEnabled(true);
				callingCardRepository.updateEnabledFlag(tempItemToSelect);
				radioButton.setChecked(true);
				CallingCard selectedItem = callingCardRepository.getEnabledCard();
				if (oldEnabledItem != null && selectedItem != null) {
					changeAccessNumber(PhoneNumberHelper
									.stripSeparatorsWithoutPlusCharacter(oldEnabledItem.getAccessNumber()),
							PhoneNumberHelper.stripSeparatorsWithoutPlusCharacter(selectedItem.getAccessNumber()));
				}
				this.changeCursor(callingCardRepository.getAllCallingCardsWithoutPrefixesCursor());
				callingCardRepository.cleanup();
				return;
			}

			String selectedItemName = "";
			if (callingCards != null) {
				// The chosen card's flag is left as is when it is already enabled and smart dial
				// is on; otherwise it is set to true. Every other card is written as disabled.
				for (CallingCard callingCard : callingCards) {
					if (callingCard.getId() == callingCardSelectedID) {
						if (callingCard.getIsEnabled() && Preferences.checkSmartDial(radioButton.getContext())) {
							selectedItemName = callingCard.getName();
						} else {
							callingCard.setIsEnabled(true);
							callingCardRepository.updateEnabledFlag(callingCard);
							selectedItemName = callingCard.getName();
						}
					} else {
						callingCard.setIsEnabled(false);
						callingCardRepository.updateEnabledFlag(callingCard);
					}
				}

				ListView callingCardListView = listView;
				int noOfListViewItems = callingCardListView.getCount();

				// Rows that are not on screen have no child view and are skipped. Each row must
				// hold the radio button as child 0 and the name as child 1; only the row whose
				// name matches is checked.
				for (int i = noOfListViewItems - 1; i >= 0; i--) {
					ViewGroup parent = (ViewGroup) callingCardListView.getChildAt(i);

					if (parent != null) {
						RadioButton enabledRadioButton = (RadioButton) parent.getChildAt(0);
						TextView textView = (TextView) parent.getChildAt(1);

						if (!selectedItemName.contentEquals(textView.getText())) {
							enabledRadioButton.setChecked(false);
						} else {
							enabledRadioButton.setChecked(true);
						}
					}
				}
			}

			// The enabled card is read again after the updates. When an old and a new card both
			// exist, their separator-stripped access numbers are sent to the server.
			CallingCard selectedItem = callingCardRepository.getEnabledCard();
			if (oldEnabledItem != null && selectedItem != null) {
				changeAccessNumber(PhoneNumberHelper.stripSeparatorsWithoutPlusCharacter(oldEnabledItem.getAccessNumber()),
						PhoneNumberHelper.stripSeparatorsWithoutPlusCharacter(selectedItem.getAccessNumber()));
			}

			Cursor newCursor = callingCardRepository.getAllCallingCardsWithoutPrefixesCursor();
			this.changeCursor(newCursor);
			callingCardRepository.cleanup();
		}
	}

	/**
	 * Success only logs the result and failure is dropped. The caller id is sent with separators
	 * stripped.
	 */
	private void changeAccessNumber(String oldAccessNumber, String newAccessNumber) {
		NetDataAccessManager.IOnResponseReceivedListener changeAccessNumberListener = new NetDataAccessManager.IOnResponseReceivedListener() {
			@Override
			public void onSuccess(String result) {
				Log.information("DialerActivity::changeAccessNumber - result:  " + result);
			}

			@Override
			public void onFailure(Throwable error) {
				// failures are ignored
			}
		};

		String callerID = PhoneNumberHelper
				.stripSeparatorsWithoutPlusCharacter(AccountHelper.getCallerID(activity));

		NetDataAccessManager.getInstance().changeAccessNumber(callerID, oldAccessNumber,
				newAccessNumber, changeAccessNumberListener);
	}
}
