/*
 * Lets the user create a new calling card or edit a stored one, building each prefix, option and
 * number-to-ignore row in code instead of from XML. onCreate wires the fixed controls, loads the
 * card from CallingCardRepository when an "ID" extra is present, and adds one generated row per
 * stored entry. Each row and sub-layout carries a string tag, and saving walks the containers by
 * those tags to rebuild a fresh CallingCard. That card is validated, confirmed through a dialog if
 * it has no prefixes, and then added or updated before the screen navigates back to the card list.
 */
package com.lorlelia.app.interfaces.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlelia.app.Help;
import com.lorlelia.app.R;
import com.lorlelia.app.enumandconstants.Enums;
import com.lorlelia.app.model.CallingCard;
import com.lorlelia.app.model.CallingCardNumberToIgnore;
import com.lorlelia.app.model.CallingCardOption;
import com.lorlelia.app.model.CallingCardPrefix;
import com.lorlelia.app.modelsrepository.CallingCardRepository;
import com.lorlelia.app.utils.HelperMethods;

import java.util.ArrayList;

/**
 * Screen which gets displayed when user wants to Add or Edit Calling Card.
 */
public class AddEditCallingCard extends AppCompatActivity {

	/**
	 * Tags on the outer row layouts. Reading rows back compares getTag() with == against these
	 * constants, so a row is only recognised when its tag was set from the same constant object.
	 */
	private static final String PREFIXES_LAYOUT = "PrefixesLayout";
	private static final String OPTIONS_LAYOUT = "OptionsLayout";
	private static final String IGNORE_LAYOUT = "IgnoreLayout";

	/**
	 * Tags on the column layouts inside a row; the read-back code uses them to tell the
	 * starting-with column from the replace-with column.
	 */
	private static final String PREFIX_DELETE_LAYOUT = "PrefixDeleteLayout";
	private static final String OPTION_DELETE_LAYOUT = "OptionDeleteLayout";
	private static final String OPTION_NAME_LAYOUT = "OptionNameLayout";
	private static final String OPTION_PAUSE_LAYOUT = "OptionPauseLayout";
	private static final String PREFIX_STARTING_WITH_LAYOUT = "PrefixStartingWithLayout";
	private static final String PREFIX_REPLACE_WITH_LAYOUT = "PrefixReplaceWithLayout";

	/**
	 * Tags on the RelativeLayout inside each delete column that holds the delete icon.
	 */
	private static final String PREFIX_DELETE_RELATIVE_LAYOUT = "PrefixDeleteRelativeLayout";
	private static final String OPTION_DELETE_RELATIVE_LAYOUT = "OptionDeleteRelativeLayout";

	/**
	 * Tags on the EditText fields themselves, used by findViewWithTag and by KeyboardFocus to find
	 * the field to fill, read or focus.
	 */
	private static final String STARTING_WITH = "StartingWith";
	private static final String REPLACE_WITH = "ReplaceWith";
	private static final String NUMBER_TO_BYPASS = "NumberToBypass";

	/**
	 * Tags for the widgets in an option row: the value field, the pause field and the name label.
	 */
	private static final String OPTION_NAME_VALUE = "OptionNameValue";
	private static final String OPTION_NAME_PAUSE = "OptionNamePause";
	private static final String OPTION_NAME_TEXT = "OptionNameText";

	/**
	 * GENERIC_CALLING_CARD for a new card, otherwise the type of the loaded card; it only decides
	 * the access-number label.
	 */
	private Enums.EnumCallingCardType callingCardType;

	private Activity activity;
	private CallingCardRepository repository = null;
	/**
	 * Id of the card being edited; it stays -1 for a new card, and saveCard updates only when it
	 * is greater than 0.
	 */
	private long id = -1;
	private CallingCard card;

	private EditText cardName;
	private EditText cardNumber;
	private EditText pauseAfterCardNumber;
	private EditText suffix;

	private ImageView addPrefix;
	private ImageView helpPrefix;
	private ImageView addNumberToIgnore;

	private LinearLayout prefixLayout;
	private LinearLayout ignoredNumbersLayout;
	private LinearLayout optionsLayout;

	private Button saveButton;
	private Button cancelSaveButton;
	private CheckBox enabled;
    /**
     * Set in onDestroy and checked before the no-prefix dialog is shown, so the dialog is not
     * shown after the screen is gone.
     */
    boolean isDestroyed;
	private TextView cardNumberText;

	/**
	 * One listener serves the add, help, save, cancel and header-icon views; each case is chosen
	 * by the clicked view's resource id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Builds an empty prefix row and appends it. Focus is requested through post so it
			// runs only after the new row is attached and laid out, since a detached view cannot
			// take focus.
			case R.id.add_prefix:
				// Get prefix layout (which contains starting with and replace with)
				LinearLayout prefixLayout = getPrefixLayout();
				// As soon as layout is attached to window acquire focus for first control 
				prefixLayout.findViewWithTag(STARTING_WITH).post(new KeyboardFocus (prefixLayout, STARTING_WITH));
				// Add layout
				AddEditCallingCard.this.prefixLayout.addView(prefixLayout);
				break;
				
			// Opens the Help screen with a boolean "Prefix" extra set to true.
			case R.id.prefix_help:
				Intent i = new Intent(activity, Help.class);
				i.putExtra("Prefix", true);
				startActivity(i);
				break;

			// Same pattern as add_prefix: build a blank row, queue focus for its field, then
			// append it to the ignored-numbers container.
			case R.id.add_number_to_ignore:
				// Get layout of ignored number (which contains edit text and delete button)
				RelativeLayout ignoreLayout = getNumberToIgnoreLayout();
				// As soon as layout is attached to window acquire focus for given control
				ignoreLayout.findViewWithTag(NUMBER_TO_BYPASS).post(new KeyboardFocus(ignoreLayout, NUMBER_TO_BYPASS));
				// Add layout
				ignoredNumbersLayout.addView(ignoreLayout);
				break;
				
			// Reads every control into a new card, validates it and may ask for confirmation
			// before anything is stored.
			case R.id.save_card:
				validateAndStartProcessToSaveCard();
				break;
				
			case R.id.cancel_save_card:
				onBackPressed();
				break;
				
			// The header icon behaves like Cancel, so both go through onBackPressed and hide the
			// keyboard on the way out.
			case R.id.img_icon:
				onBackPressed();
				break;
			}
		}
	};

	/**
	 * Initialize all controls.
	 */
	private void initialize() {
		// Kept as a field so the anonymous listeners and row builders can reach this activity as a
		// Context.
		activity = this;
		cardName = findViewById(R.id.card_name);
		cardNumber = findViewById(R.id.card_number);
		pauseAfterCardNumber = findViewById(R.id.pause_after_card_number);
		suffix = findViewById(R.id.card_suffix);

		addPrefix = findViewById(R.id.add_prefix);
		helpPrefix = findViewById(R.id.prefix_help);
		
		addNumberToIgnore = findViewById(R.id.add_number_to_ignore);

		prefixLayout = findViewById(R.id.prefix_layout);
		ignoredNumbersLayout = findViewById(R.id.ignored_numbers_layout);
		optionsLayout = findViewById(R.id.options_layout);

		saveButton = findViewById(R.id.save_card);
		cancelSaveButton = findViewById(R.id.cancel_save_card);
		enabled = findViewById(R.id.card_enabled);
		cardNumberText = findViewById(R.id.card_number_text);

		addPrefix.setOnClickListener(onClickListener);
		helpPrefix.setOnClickListener(onClickListener);
		addNumberToIgnore.setOnClickListener(onClickListener);
		saveButton.setOnClickListener(onClickListener);
		cancelSaveButton.setOnClickListener(onClickListener);

		initHeader();
		
		// Created after the views are bound; onCreate reads from it at once in edit mode, and
		// onDestroy calls cleanup on it.
		repository = new CallingCardRepository(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_edit_calling_card);
		
		// Initialize all controls
		initialize();
		
		// Check if control has been passed to edit existing card
		Bundle bundle = getIntent().getExtras();
		// Edit mode applies only when the intent extras contain "ID"; without extras or without
		// that key a blank new card is shown.
		if (bundle != null && bundle.containsKey("ID")) {
			activity.setTitle(R.string.edit_calling_card);
			id = bundle.getLong("ID");
			// Get calling card
			card = repository.get(id);			
			// Type is taken from the stored card before the controls are filled, so
			// controlModificationsBasedOnCardType sees the edited card's type.
			callingCardType = card.getCallingCardType();
			// Populate controls with calling card
			populateControlsWithCard();
		} else {
			// A new card starts enabled and of the generic type.
			enabled.setChecked(true);
			callingCardType = Enums.EnumCallingCardType.GENERIC_CALLING_CARD;
		}

		// Runs in both branches, after callingCardType is set.
		controlModificationsBasedOnCardType();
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
	public void onBackPressed() {
	    // Hides the soft keyboard, which a focused generated field may have opened, before leaving
	    // the screen.
	    InputMethodManager imm = (InputMethodManager) cardNumberText.getContext().getSystemService(
	      Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(cardNumberText.getWindowToken(), 0);
		// Instead of calling super, hands a CallingCardList intent to the shared
		// SettingsGroupActivity instance, so the default back handling does not run.
		Intent intent = new Intent(this, CallingCardList.class);
		SettingsGroupActivity.getInstance().startSubActivity("CallingCardList", intent);
	}

	/**
	 * Adjusts the labels based on the type of the Calling Card being modified.
	 */
	private void controlModificationsBasedOnCardType() {
		// Only the generic type changes the label, to the access-number text; other types keep the
		// label from the layout.
		if (callingCardType == Enums.EnumCallingCardType.GENERIC_CALLING_CARD) {
			cardNumberText.setText(R.string.access_number);
		}
	}

	/**
	 * Populates controls with the existing card
	 */
	private void populateControlsWithCard() {
		cardName.setText(card.getName());
		cardNumber.setText(card.getAccessNumber());
		// The stored pause count is shown as its decimal string, for example 2 becomes "2".
		pauseAfterCardNumber.setText(String.valueOf(card.getNumberofPausesAfterAccessNumber()));
		// Each helper below builds one row per stored entry, so an empty list leaves its container
		// unchanged.
		populatePrefixesControlsWithCard();
		populateOptionsControlsWithCard();
		populateNumberToIgnoreControlsWithCard();
		suffix.setText(card.getSuffix());
		enabled.setChecked(card.getIsEnabled());
	}


	/**
	 * Builds one prefix row per stored prefix and appends them in list order.
	 */
	private void populatePrefixesControlsWithCard() {
		for (CallingCardPrefix callingCardPrefix : card.getPrefixes()) {
			LinearLayout prefixLayout = getPrefixLayout();
			LinearLayout startingWithLayout = prefixLayout.findViewWithTag(PREFIX_STARTING_WITH_LAYOUT);
			LinearLayout replaceWithLayout = prefixLayout.findViewWithTag(PREFIX_REPLACE_WITH_LAYOUT);
			EditText startingWith = startingWithLayout.findViewWithTag(STARTING_WITH);
			EditText replaceWith = replaceWithLayout.findViewWithTag(REPLACE_WITH);
			// Starting-with must be set before replace-with: the watcher on the starting-with
			// field copies its text into replace-with, so the reverse order would overwrite the
			// stored replace value.
			startingWith.setText(callingCardPrefix.getStartingWith());
			replaceWith.setText(callingCardPrefix.getReplaceWith());
			this.prefixLayout.addView(prefixLayout);
		}
	}
	
	/**
	 * Builds one option row per stored option. The label is first built with the card name, then
	 * overwritten with the option's own name.
	 */
	private void populateOptionsControlsWithCard() {
		for (CallingCardOption callingCardOption : card.getOptions()) {
			LinearLayout optionLayout = getOptionLayout(card.getName());
			LinearLayout optionNameLayout = optionLayout.findViewWithTag(OPTION_NAME_LAYOUT);
			LinearLayout optionPauseLayout = optionLayout.findViewWithTag(OPTION_PAUSE_LAYOUT);
			TextView optionName = optionNameLayout.findViewWithTag(OPTION_NAME_TEXT);
			EditText optionValue = optionNameLayout.findViewWithTag(OPTION_NAME_VALUE);
			EditText optionPause = optionPauseLayout.findViewWithTag(OPTION_NAME_PAUSE);
			optionName.setText(callingCardOption.getOptionName());
			optionValue.setText(callingCardOption.getOptionValue());
			// The pause value is shown as its decimal string; the field itself accepts at most one
			// character when typed.
			optionPause.setText(String.valueOf(callingCardOption.getPauseValue()));
			optionsLayout.addView(optionLayout);
		}
	}

	/**
	 * Builds one number-to-ignore row per stored entry and appends it.
	 */
	private void populateNumberToIgnoreControlsWithCard() {
		for (CallingCardNumberToIgnore callingCardNumberToIgnore : card.getNumbersToIgnore()) {
			RelativeLayout ignoreNumberLayout = getNumberToIgnoreLayout();
			EditText numberToBypass = ignoreNumberLayout.findViewWithTag(NUMBER_TO_BYPASS);
			numberToBypass.setText(callingCardNumberToIgnore.getNumberToIgnore());
			ignoredNumbersLayout.addView(ignoreNumberLayout);
		}
	}

	/**
	 * The card field is replaced by a freshly built card, so proceedToSaveCard and saveCard always
	 * act on what is currently on screen.
	 */
	private void validateAndStartProcessToSaveCard() {
		card = populateCardFromControls();
		// A failing check has already shown a toast and moved focus, so nothing more is done here.
		if (!validate(card)) return;

		// If no prefix defined ask user to confirm. 
		if (card.getPrefixes().size() > 0) {
			// At least one prefix lets the card be saved straight away; otherwise the user must
			// confirm through the dialog.
			proceedToSaveCard();
		} else {
			// The dialog is built on the parent activity returned by getParent(), is not
			// cancelable by back or outside touch, and saves only on Yes; No just closes it.
			AlertDialog alertDialog = HelperMethods.createDialog(this.getParent(), android.R.style.Theme_Dialog).setMessage(R.string.confirm_no_prefix)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							proceedToSaveCard();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).create();
			// Skips showing the dialog while the activity is finishing or after onDestroy has set
			// isDestroyed.
			if (!isFinishing () && !isDestroyed ){ 
				alertDialog.show();
			 }
		}
	}

	/**
	 * Saves only when the card's type is GENERIC_CALLING_CARD; for any other type this method does
	 * nothing.
	 */
	private void proceedToSaveCard() {
		if (card.getCallingCardType() == Enums.EnumCallingCardType.GENERIC_CALLING_CARD) {
			saveCard();
		}
	}

	/**
	 * Checks run in a fixed order (name, access number, pause count) and stop at the first
	 * failure, so only one toast shows and focus moves to that field.
	 */
	public boolean validate(CallingCard card) {
		boolean isCardValid = false;
		// Values are already trimmed by populateCardFromControls, so a name of only spaces counts
		// as empty.
		if (card.getName().length() == 0) {
			Toast.makeText(activity, R.string.toast_calling_card_name, Toast.LENGTH_SHORT).show();
			cardName.requestFocus();
		} else if (card.getAccessNumber().length() == 0) {
			Toast.makeText(activity, R.string.toast_access_number,Toast.LENGTH_SHORT).show();
			cardNumber.requestFocus();			
		} else if (card.getNumberofPausesAfterAccessNumber() < 0) {
			Toast.makeText(activity, R.string.toast_number_of_pauses_after_access_number, Toast.LENGTH_SHORT).show();
			pauseAfterCardNumber.requestFocus();
		} else {
			isCardValid = true;
		}
		return isCardValid;
	}
	
	/**
	 * Saves calling card.
	 */
	private void saveCard() {
		// A positive id from the intent means edit: the new card gets that id and replaces the
		// stored one; otherwise the card is added.
		if (id > 0) {
			card.setId(id);
			repository.update(card);
		} else {
			repository.add(card);
		}
		// After saving, returns to the card list the same way Cancel does.
		AddEditCallingCard.this.onBackPressed();
	}

	/**
	 * Builds a new CallingCard from the current controls; trimmed text is used for every text
	 * field.
	 */
	public CallingCard populateCardFromControls() {
		CallingCard card = new CallingCard();

		card.setAccessNumber(cardNumber.getText().toString().trim());
		card.setName(cardName.getText().toString().trim());
		// Non-digits are stripped before parsing, so " 3x" gives 3; if no digits remain, -1 is
		// stored, which validate then rejects.
		card.setNumberofPausesAfterAccessNumber(
				pauseAfterCardNumber.getText().toString().trim().replaceAll("[^\\d]", "").length() > 0 ? 
						Integer.parseInt(pauseAfterCardNumber.getText().toString().trim().replaceAll("[^\\d]", "")) : -1);		
		// Prefixes and ignored numbers are gathered by walking the generated rows.
		populatePrefixesFromControls(card);
		populateNumberToIgnoreFromControls(card);
		card.setSuffix(suffix.getText().toString().trim());
		card.setIsEnabled(enabled.isChecked());
		return card;
	}

	/**
	 * Appends one entry per number row whose trimmed text is not empty, keeping screen order.
	 */
	private void populateNumberToIgnoreFromControls(CallingCard card) {
		ArrayList<CallingCardNumberToIgnore> numbersToIgnore = card.getNumbersToIgnore();
		for (int i = 0 ; i < ignoredNumbersLayout.getChildCount() ; i++) {
			View view = ignoredNumbersLayout.getChildAt(i);
			// Only direct children that are exactly RelativeLayout and tagged IGNORE_LAYOUT count;
			// other children of the container are skipped.
			if (view.getClass() == RelativeLayout.class && view.getTag() == IGNORE_LAYOUT) {
				RelativeLayout ignoreLayout = (RelativeLayout)view;
				EditText numberToBypass = ignoreLayout.findViewWithTag(NUMBER_TO_BYPASS);
				CallingCardNumberToIgnore callingCardNumberToIgnore = new CallingCardNumberToIgnore();
				callingCardNumberToIgnore.setNumberToIgnore(numberToBypass.getText().toString().trim());
				// Blank rows are dropped, so an added but unfilled row never reaches the saved
				// card.
				if (callingCardNumberToIgnore.getNumberToIgnore().length() > 0) {
					numbersToIgnore.add(callingCardNumberToIgnore);
				}
			}
		}
	}

	/**
	 * Each tagged prefix row yields one CallingCardPrefix, filled column by column.
	 */
	private void populatePrefixesFromControls(CallingCard card) {
		ArrayList<CallingCardPrefix> prefixes = card.getPrefixes();
		for (int i = 0 ; i < prefixLayout.getChildCount() ; i++) {
			View view = prefixLayout.getChildAt(i);
			// A child counts only if its class is exactly LinearLayout and its tag is the
			// PREFIXES_LAYOUT constant itself.
			if (view.getClass() == LinearLayout.class && view.getTag() == PREFIXES_LAYOUT) {
				LinearLayout prefixesLayout = (LinearLayout) view;
				CallingCardPrefix prefix = new CallingCardPrefix();
				// The inner loop reuses view for the row's children and picks the starting-with
				// and replace-with columns by their tags; the delete column matches neither.
				for (int j = 0 ; j < prefixesLayout.getChildCount() ; j++) {
					view = prefixesLayout.getChildAt(j);
					if (view.getClass() == LinearLayout.class && view.getTag() == PREFIX_STARTING_WITH_LAYOUT) {
						LinearLayout prefixStartingWithLayout = (LinearLayout)view;
						EditText startingWithText = prefixStartingWithLayout.findViewWithTag(STARTING_WITH);
						prefix.setStartingWith(startingWithText.getText().toString().trim());
					}
					else if (view.getClass() == LinearLayout.class && view.getTag() == PREFIX_REPLACE_WITH_LAYOUT) {
						LinearLayout prefixReplaceWithLayout = (LinearLayout)view;
						EditText replaceWithText = prefixReplaceWithLayout.findViewWithTag(REPLACE_WITH);
						prefix.setReplaceWith(replaceWithText.getText().toString().trim());
					}
				}
				
				// A prefix is kept only when starting-with is non-empty; an empty replace-with
				// does not drop it.
				if (prefix.getStartingWith().length() > 0) {
					prefixes.add(prefix);
				}
			}
		}
	}

	/**
	 * Add an option.
	 * 
	 * @return Option Layout
	 */
	private LinearLayout getOptionLayout(String callingCardName) {
		// A row has three columns: name label with value field, pause label with pause field, and
		// a delete icon.
		LinearLayout outerLayoutForThreeColumnDisplay = getOuterLayoutForThreeColumnDisplay(OPTIONS_LAYOUT);
		LinearLayout optionNameAndvalueLayout = getInnerLayoutForThreeColumnDisplay(OPTION_NAME_LAYOUT);
		TextView optionNameLabel = getTextViewForThreeColumnDisplay(callingCardName, OPTION_NAME_TEXT);
		// Option value accepts up to 30 characters with the phone keypad.
		EditText optionNameValue = getEditTextForThreeColumnDisplay(OPTION_NAME_VALUE, 30, InputType.TYPE_CLASS_PHONE);
		optionNameValue.requestFocus();
		optionNameAndvalueLayout.addView(optionNameLabel);
		optionNameAndvalueLayout.addView(optionNameValue);

		LinearLayout optionPauseLayout = getInnerLayoutForThreeColumnDisplay(OPTION_PAUSE_LAYOUT);
		TextView optionPause = getTextViewForThreeColumnDisplay(activity.getString(R.string.pause), null);
		// Pause field takes one digit-only character, so a typed pause is limited to 0 to 9.
		EditText optionPauseValue = getEditTextForThreeColumnDisplay(OPTION_NAME_PAUSE, 1, InputType.TYPE_CLASS_NUMBER);
		optionPauseLayout.addView(optionPause);
		optionPauseLayout.addView(optionPauseValue);

		LinearLayout deleteButtonLayout = getLinearLayoutDeleteButtonForThreeColumnDisplay(OPTION_DELETE_LAYOUT);
		RelativeLayout relativeLayout = getRelativeLayoutDeleteButtonForThreeColumnDisplay(OPTION_DELETE_RELATIVE_LAYOUT);
		// The delete icon removes this whole row from optionsLayout.
		ImageView delete = getDeleteButtonForThreeColumnDisplay(optionsLayout, outerLayoutForThreeColumnDisplay);
		relativeLayout.addView(delete);
		deleteButtonLayout.addView(relativeLayout);
		
		outerLayoutForThreeColumnDisplay.addView(optionNameAndvalueLayout);
		outerLayoutForThreeColumnDisplay.addView(optionPauseLayout);
		outerLayoutForThreeColumnDisplay.addView(deleteButtonLayout);
		
		return outerLayoutForThreeColumnDisplay;
	}
	
	/**
	 * Row of three columns: starting-with, replace-with and delete. Both text fields allow up to
	 * 20 characters on the phone keypad.
	 */
	private LinearLayout getPrefixLayout() {
		LinearLayout outerLayoutForThreeColumnDisplay = getOuterLayoutForThreeColumnDisplay(PREFIXES_LAYOUT);
		LinearLayout startingWithLayout = getInnerLayoutForThreeColumnDisplay(PREFIX_STARTING_WITH_LAYOUT);
		TextView startingWithLabel = getTextViewForThreeColumnDisplay(activity.getString(R.string.starting_with), null);
		final EditText startingWithText = getEditTextForThreeColumnDisplay(STARTING_WITH, 20, InputType.TYPE_CLASS_PHONE);
		startingWithLayout.addView(startingWithLabel);
		startingWithLayout.addView(startingWithText);

		LinearLayout replaceWithLayout = getInnerLayoutForThreeColumnDisplay(PREFIX_REPLACE_WITH_LAYOUT);
		TextView replaceWithLabel = getTextViewForThreeColumnDisplay(activity.getString(R.string.replace_with), null);
		final EditText replaceWithText = getEditTextForThreeColumnDisplay(REPLACE_WITH, 20, InputType.TYPE_CLASS_PHONE);
		replaceWithLayout.addView(replaceWithLabel);
		replaceWithLayout.addView(replaceWithText);

		// Mirrors starting-with into replace-with after every edit, so typing "00" in the first
		// field also fills the second with "00" until the user changes it.
		startingWithText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs on each change, so a replace value edited by hand is overwritten whenever
				// starting-with changes again.
				replaceWithText.setText(s.toString());
			}
		});
		
		LinearLayout deleteButtonLayout = getLinearLayoutDeleteButtonForThreeColumnDisplay(PREFIX_DELETE_LAYOUT);
		RelativeLayout relativeLayout = getRelativeLayoutDeleteButtonForThreeColumnDisplay(PREFIX_DELETE_RELATIVE_LAYOUT);
		// The delete icon removes this row from the screen's prefix container.
		ImageView delete = getDeleteButtonForThreeColumnDisplay(prefixLayout, outerLayoutForThreeColumnDisplay);
		relativeLayout.addView(delete);
		deleteButtonLayout.addView(relativeLayout);
		
		outerLayoutForThreeColumnDisplay.addView(startingWithLayout);
		outerLayoutForThreeColumnDisplay.addView(replaceWithLayout);
		outerLayoutForThreeColumnDisplay.addView(deleteButtonLayout);
		
		return outerLayoutForThreeColumnDisplay;
	}

	/**
	 * Add a number to ignore.
	 * 
	 * @return layout holding the number field and its delete button
	 */
	private RelativeLayout getNumberToIgnoreLayout() {
		// The row is a RelativeLayout: the delete icon sits at the right and the number field
		// fills the space to its left.
		RelativeLayout relativeLayout = getLayoutForTwoColumnDisplay(IGNORE_LAYOUT);
		ImageView delete = getDeleteButtonForTwoColumnDisplay(ignoredNumbersLayout, relativeLayout);
		// The field is anchored through the delete icon's id, so the icon must be built first.
		EditText numberToBypass = getNumberToIgnoreTextForTwoColumnDisplay(delete.getId(), NUMBER_TO_BYPASS, 20);
		relativeLayout.addView(delete);
		relativeLayout.addView(numberToBypass);
		return relativeLayout;
	}

	/**
	 * Single-line phone-keypad field placed left of the view whose id is rightId and cut to
	 * maxLength characters.
	 */
	private EditText getNumberToIgnoreTextForTwoColumnDisplay(int rightId, String tag, int maxLength) {
		EditText text = new EditText(this);
		text.setTag(tag);
		text.setInputType(InputType.TYPE_CLASS_PHONE);
		text.setMaxLines(1);
		LayoutParams layoutParams = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// LEFT_OF ties the field's right edge to the delete icon, keeping the icon from being
		// covered.
		layoutParams.addRule(RelativeLayout.LEFT_OF, rightId);
		text.setLayoutParams(layoutParams);
		text.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(maxLength)
		});
		return text;
	}

	/**
	 * Delete icon for a two-column row; clicking it removes relativeLayout from mainLayout.
	 */
	private ImageView getDeleteButtonForTwoColumnDisplay(final LinearLayout mainLayout, final RelativeLayout relativeLayout) {
		ImageView delete = new ImageView(this);
		delete.setClickable(true);
		delete.setBackgroundResource(android.R.drawable.list_selector_background);
		delete.setImageResource(R.drawable.ic_menu_close_clear_cancel);
		// The id is the container's child count when the row is built, so a row built while two
		// rows exist gets id 2.
		delete.setId(mainLayout.getChildCount());
		LayoutParams deleteButtonlayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		deleteButtonlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		delete.setLayoutParams(deleteButtonlayoutParams);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removal takes the row and its field off screen, so its number is not read at
				// save time.
				mainLayout.removeView(relativeLayout);
			}
		});
		return delete;
	}

	/**
	 * Full-width, wrap-height RelativeLayout, tagged only when a tag is given.
	 */
	private RelativeLayout getLayoutForTwoColumnDisplay(String tag) {
		RelativeLayout relativeLayout = new RelativeLayout(activity);
		if (tag != null) {
			relativeLayout.setTag(tag);
		}
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		relativeLayout.setLayoutParams(layoutParams);
		return relativeLayout;
	}

	/**
	 * Delete icon for a three-column row, pinned to the bottom-right of its RelativeLayout;
	 * clicking it removes rowLayout from mainLayout.
	 */
	private ImageView getDeleteButtonForThreeColumnDisplay(final LinearLayout mainLayout, final LinearLayout rowLayout) {
		final ImageView delete = new ImageView(this);
		delete.setClickable(true);
		delete.setBackgroundResource(android.R.drawable.list_selector_background);
		delete.setImageResource(R.drawable.ic_menu_close_clear_cancel);
		LayoutParams deleteButtonlayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// RelativeLayout params are used here because the icon is placed inside the RelativeLayout
		// of the delete column.
		deleteButtonlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		deleteButtonlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		delete.setLayoutParams(deleteButtonlayoutParams);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing the row also drops its values from what the read-back code sees.
				mainLayout.removeView(rowLayout);
			}
		});
		return delete;
	}

	/**
	 * Fills the delete column in both directions so the icon's bottom-right alignment is relative
	 * to the whole column.
	 */
	private RelativeLayout getRelativeLayoutDeleteButtonForThreeColumnDisplay(String tag) {
		RelativeLayout relativeLayout = new RelativeLayout(activity);
		if (tag != null) {
			relativeLayout.setTag(tag);
		}
		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		relativeLayout.setLayoutParams(relativeLayoutParams);
		return relativeLayout;
	}

	/**
	 * Delete column with width 0 and weight 0.20, so its width comes from the weight.
	 */
	private LinearLayout getLinearLayoutDeleteButtonForThreeColumnDisplay(String tag) {
		LinearLayout linearLayout = new LinearLayout(activity);
		if (tag != null) {
			linearLayout.setTag(tag);
		}
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.MATCH_PARENT);
		// With the two 0.40 columns the weights total 1.0, giving a 40/40/20 split of the row
		// width.
		linearLayoutParams.weight = (float) 0.20;
		linearLayout.setLayoutParams(linearLayoutParams);
		return linearLayout;
	}


	/**
	 * Horizontal, full-width row that holds the three columns; the tag is what the read-back loops
	 * match.
	 */
	private LinearLayout getOuterLayoutForThreeColumnDisplay(String tag) {
		LinearLayout outerLayout = new LinearLayout(this);
		if (tag != null) {
			outerLayout.setTag(tag);
		}
		outerLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		outerLayout.setLayoutParams(layoutParams);
		return outerLayout;
	}

	/**
	 * Vertical column with width 0 and weight 0.40, so two of them take 80% of the row.
	 */
	private LinearLayout getInnerLayoutForThreeColumnDisplay(String tag) {
		LinearLayout linearLayout = new LinearLayout(activity);
		if (tag != null) {
			linearLayout.setTag(tag);
		}
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Matches the weight of the other text column so both get equal width.
		linearLayoutParams.weight = (float) 0.40;
		linearLayout.setLayoutParams(linearLayoutParams);
		return linearLayout;
	}

	/**
	 * Single-line field with the given tag, input type and maximum length, filling its column's
	 * width.
	 */
	private EditText getEditTextForThreeColumnDisplay(String tag, int maxLength, int inputType) {
		EditText text = new EditText(this);
		text.setTag(tag);
		text.setInputType(inputType);
		text.setMaxLines(1);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		text.setLayoutParams(layoutParams);
		// The length filter stops input beyond maxLength as it is typed.
		text.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(maxLength)
		});	
		return text;
	}
	
	/**
	 * Full-width 14sp label; a null or blank tag leaves it untagged.
	 */
	private TextView getTextViewForThreeColumnDisplay(String text, String tag) {
		TextView label = new TextView(this);
		// Blank tags are skipped so plain labels never match a findViewWithTag lookup.
		if (tag != null && tag.trim().length() > 0) {
			label.setTag(tag);
		}
		label.setText(text);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		label.setLayoutParams(layoutParams);
		// Size is set in scaled pixels so it follows the user's font-size setting.
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		return label;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the menu holds only what the superclass adds.
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Every menu selection is reported as handled and does nothing.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the repository when the activity is destroyed, then marks the screen destroyed
		// for the dialog check.
		repository.cleanup();
        isDestroyed = true;
	}

	/**
	 * Focus request queued through View.post; it searches for the tagged view when it runs, not
	 * when it is created.
	 */
	private class KeyboardFocus implements Runnable {
		
		private View layout;
		private String tagName;
		
		public KeyboardFocus(View layout, String tagName) {
			this.layout = layout;
			this.tagName = tagName;
		}
		@Override
		public void run() {
			// findViewWithTag searches the row and its children, so the tag must be unique within
			// the row.
			View view = layout.findViewWithTag(tagName);
			view.requestFocus();
		}
	}

	/**
	 * Initialize header controls with values.
	 */
	private void initHeader() {
		// The header's centre text is set to the new-card string and the right text is cleared.
		TextView headerTextCenter = findViewById(R.id.txt_center);
		headerTextCenter.setText(R.string.new_calling_card);
		TextView headerTextRight = findViewById(R.id.txt_right);
		headerTextRight.setText("");

		// The header icon shares the main click listener, which treats it like Cancel.
		ImageView icon = findViewById(R.id.img_icon);
		icon.setOnClickListener(onClickListener);
	}	
}
