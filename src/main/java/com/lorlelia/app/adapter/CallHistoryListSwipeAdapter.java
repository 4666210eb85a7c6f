/*
 * Binds rows of a call-history cursor into swipeable list items: each row's name, number, relative
 * time, rating badge, favourite and link indicators, and action buttons. bindView reads the cursor
 * row into a CallHistory and stores it, with the row position, as tags on the buttons. One shared
 * click listener reads those tags to place a call through ProcessCallService, hand the call to the
 * rating listener, toggle the favourite flag or delete the entry. After a favourite toggle or a
 * successful delete, the listener requeries the repository for the current category and swaps in
 * the new cursor. The view bound at position 0 is kept so that toggleSwipeAnim can open or close
 * that item.
 */
package com.lorlelia.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.CursorSwipeAdapter;
import com.lorlelia.app.R;
import com.lorlelia.app.interfaces.activities.CallHistoryList;
import com.lorlelia.app.interfaces.services.CallNotificationManager;
import com.lorlelia.app.interfaces.services.ProcessCallService;
import com.lorlelia.app.model.CallHistory;
import com.lorlelia.app.modelsrepository.CallHistoryRepository;
import com.lorlelia.app.modelsrepository.DefaultCallingCardRepository;
import com.lorlelia.app.utils.HelperMethods;
import com.lorlelia.app.utils.Log;
import com.lorlelia.app.utils.PhoneNumberHelper;

import java.text.MessageFormat;
import java.util.Date;

public class CallHistoryListSwipeAdapter extends CursorSwipeAdapter {

    /**
     * Used by the click listener for strings, notifications and starting the call service, since
     * the listener has no other context of its own.
     */
    private Context context;
    /**
     * Category of list shown; it decides which start-time column is read, which buttons appear and
     * which repository query refills the list.
     */
    private int category;

    /**
     * Set by toggleSwipeAnim to true when it is opening item 0, and false when it is closing it.
     */
    private boolean isDoingAnimation;

    /**
     * Receiver for rating clicks; it stays null until setOnCallRatingClickedEventListener is
     * called, and rating clicks are ignored while it is null.
     */
    private ICallRateable mOnCallRatingClicked;
    /**
     * Swipe layout of the item at position 0, or null once toggleSwipeAnim has closed it.
     */
    private SwipeLayout swipe;

    public CallHistoryListSwipeAdapter(Context context, Cursor cursor, boolean autoRefresh, int category) {
        super(context, cursor, autoRefresh);
        this.context = context;
        this.category = category;
        this.isDoingAnimation = false;
    }

    @Override
    public void closeAllItems() {

    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same id, so the swipe layout inside generic_swipe_list_item must
        // carry R.id.swipe.
        return R.id.swipe;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Looks up every child view anew on each bind, because recycled row views arrive here with
        // the previous row's state.
        TextView label = view.findViewById(R.id.call_history_label);
        ImageView img_Call = view.findViewById(R.id.layout_call_history_call_icon);
        TextView date = view.findViewById(R.id.call_history_date);
        TextView contactName = view.findViewById(R.id.call_history_contact_name);// Actually we have to show name from contact.
        TextView number = view.findViewById(R.id.call_history_number);

        ImageView img_rating = view.findViewById(R.id.img_rating);

        ImageView img_small_favorite = view.findViewById(R.id.btn_small_favorite);
        ImageView img_big_favorite = view.findViewById(R.id.btn_big_favorite);
        ImageView img_favorite = view.findViewById(R.id.img_favorite);
        ImageView img_delete = view.findViewById(R.id.img_delete);
        ImageView img_ratingStar = view.findViewById(R.id.img_ratingStar);

        ImageView img_small_link = view.findViewById(R.id.btn_small_link);
        ImageView img_big_link = view.findViewById(R.id.btn_big_link);

        View divider_call_fav = view.findViewById(R.id.divider_call_favorite);
        View divider_fav_rate = view.findViewById(R.id.divider_favorite_rate);

        // The cursor must provide these named columns; getColumnIndex returns -1 for a missing
        // column, and reading that index fails.
        CallHistory callHistory = new CallHistory();
        callHistory.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        callHistory.setCallingCardId(cursor.getLong(cursor.getColumnIndex("CallingCardId")));
        callHistory.setCallingCardName(cursor.getString(cursor.getColumnIndex("CallingCardName")));
        callHistory.setDialedNumber(cursor.getString(cursor.getColumnIndex("DialedNumber")));
        // Favourites rows read the start time from MaxCallStartTime; every other category reads
        // CallStartTime.
        callHistory.setCallStartTime(cursor.getLong(cursor.getColumnIndex(category == CallHistoryList.CAT_FAVORITES ? "MaxCallStartTime" : "CallStartTime")));

        label.setText(callHistory.getCallingCardName());
        callHistory.setCallUniqueID(cursor.getString(cursor.getColumnIndex("CallUnique")));
        callHistory.setCallRating(cursor.getFloat(cursor.getColumnIndex("CallRating")));
        // IsFavorite is stored as an integer, and only the value 1 counts as a favourite.
        callHistory.setFavorite(cursor.getInt(cursor.getColumnIndex("IsFavorite")) == 1 ? true : false);

        // Calls made on the direct card get a black label; calls on any other card get the theme
        // colour.
        if (callHistory.getCallingCardId() == DefaultCallingCardRepository.DIRECT_CARD_ID)
            label.setTextColor(context.getResources().getColor(android.R.color.black));
        else
            label.setTextColor(context.getResources().getColor(R.color.apptheme_color));

        float rating = callHistory.getCallRating();
        // In the favourites list, rating and delete are both hidden, along with the divider before
        // rating.
        if (category == CallHistoryList.CAT_FAVORITES) {
            enableImageButton(img_rating, divider_fav_rate, false);
            img_delete.setVisibility(View.GONE);
        }
        else {
            img_delete.setVisibility(View.VISIBLE);
            if (rating == 0) {
                img_rating.setImageResource(R.drawable.action_rating_icon);
                // An unrated call offers the rating button only when it has a non-empty unique
                // call ID; a rated call always offers the edit-rating button.
                enableImageButton(img_rating, divider_fav_rate, callHistory.getCallUniqueID() == null || callHistory.getCallUniqueID().isEmpty() ? false : true);
                Log.information("this is unrated call...callHistory.getCallUniqueID():"+callHistory.getCallUniqueID());

            }
            else {
                img_rating.setImageResource(R.drawable.action_rating_edit_icon);
                enableImageButton(img_rating, divider_fav_rate, true);
            }
        }

        // Runs for every category, so favourites rows still show an existing rating badge even
        // though their rating button is hidden.
        updateRatingStar(img_ratingStar, rating);

        // Shows the dialed number as the name first; the contact lookup below replaces it when a
        // match is found.
        contactName.setText(callHistory.getDialedNumber());
        // Outside the favourites list, an existing favourite loses its favourite button, so
        // removal happens only from the favourites list; a non-favourite row always shows the add
        // button.
        if (callHistory.isFavorite()) {
            img_favorite.setImageResource(R.drawable.apptheme_btn_favorite_remove_holo_light);
            enableImageButton(img_favorite, divider_call_fav, category == CallHistoryList.CAT_FAVORITES);
        } else {
            img_favorite.setImageResource(R.drawable.apptheme_btn_favorite_holo_light);
            enableImageButton(img_favorite, divider_call_fav, true);
        }

        // Whether a contact name was found decides, further down, whether the small or the big
        // favourite and link indicators are shown.
        boolean foundContactName = false;
        try {
            if (HelperMethods.checkContactPermission(context)) {
                // Uses the PhoneLookup filter URI with the encoded number and reads only the
                // display name; the first matching contact wins.
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(cursor.getString(cursor.getColumnIndex("DialedNumber"))));
                Cursor contactLookupCursor = context.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
                if (contactLookupCursor != null && contactLookupCursor.moveToFirst()) {
                    contactName.setText(contactLookupCursor.getString(0));
                    // Clears any drawables around the name once a real contact name is shown.
                    contactName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    number.setText(callHistory.getDialedNumber());
                    foundContactName = true;
                } else {
                    number.setText(R.string.unknown);
                    foundContactName = false;
                }
                contactLookupCursor.close();
            } else {
                number.setText(R.string.unknown);
                foundContactName = false;
            }

        } catch (Exception ex) {
            // Any failure during the lookup leaves the dialed number as the name and shows the
            // unknown label as the number.
            Log.debug("Failed to get contact name" + ex);
            number.setText(R.string.unknown);
        }

        Date currentDate = new Date();
        // Age of the call in whole seconds. A start time in the future gives a negative value,
        // which falls into the first branch.
        long dateDifference = Math.round((currentDate.getTime() - callHistory.getCallStartTime()) / 1000);
        String dateString = "";
        // Buckets the age into a label. For example, 150 s gives 150 / 60 = 2 and "2 mins ago";
        // 5400 s gives one hour ago; 90000 s gives yesterday; 7 days or more shows the full date.
        if (dateDifference < 60)
            dateString = context.getString(R.string.zero_min_ago);
        else if (dateDifference < 120)
            dateString = context.getString(R.string.one_min_ago);
        else if (dateDifference < 60 * 60)
            dateString = Math.round(dateDifference / 60) + " " + context.getString(R.string.mins_ago);
        else if (dateDifference >= 60 * 60 && dateDifference < 2 * 60 * 60)
            dateString = context.getString(R.string.one_hour_ago);
        else if (dateDifference < 24 * 60 * 60)
            dateString = Math.round(dateDifference / 60 / 60) + " " + context.getString(R.string.hours_ago);
        else if (dateDifference >= 24 * 60 * 60 && dateDifference < 2 * 24 * 60 * 60)
            dateString = context.getString(R.string.yesterday);
        else if (dateDifference < 7 * 24 * 60 * 60)
            dateString = Math.round(dateDifference / 60 / 60 / 24) + " " + context.getString(R.string.days_ago);
        else {
            // Older calls show the month name, day and four-digit year.
            dateString = DateFormat.format("MMMM d, yyyy", callHistory.getCallStartTime()).toString();
        }
        date.setText(dateString);

        // The call button carries only the number; the listener reads it back with toString.
        img_Call.setTag(callHistory.getDialedNumber());
        img_Call.setOnClickListener(onImageButtonClickListener);

        // The rating button stores the CallHistory as its default tag, while favourite and delete
        // use the keyed R.id.callhistory tag, and onClick reads each one the same way. The
        // R.id.resid tag holds the row position as an Integer for closeItem.
        img_rating.setTag(callHistory);
        img_rating.setTag(R.id.resid, cursor.getPosition());
        img_rating.setOnClickListener(onImageButtonClickListener);


        boolean showLink = false;
        // The favourite indicator shows only for favourites listed outside the favourites list:
        // small with the link icon beside it when a contact name was found, otherwise big with no
        // room for the link.
        if (callHistory.isFavorite() && category != CallHistoryList.CAT_FAVORITES) {
            if (foundContactName) {
                img_small_favorite.setVisibility(View.VISIBLE);
                img_big_favorite.setVisibility(View.INVISIBLE);
                showLink = true;
            } else {
                img_small_favorite.setVisibility(View.INVISIBLE);
                img_big_favorite.setVisibility(View.VISIBLE);
                showLink = false;
            }
        } else {
            showLink = false;
            img_small_favorite.setVisibility(View.INVISIBLE);
            img_big_favorite.setVisibility(View.INVISIBLE);
        }

        img_favorite.setTag(R.id.callhistory, callHistory);
        img_favorite.setTag(R.id.resid, cursor.getPosition());
        img_favorite.setOnClickListener(onImageButtonClickListener);

        img_delete.setTag(R.id.callhistory, callHistory);
        img_delete.setTag(R.id.resid, cursor.getPosition());
        img_delete.setOnClickListener(onImageButtonClickListener);

        // Only the view bound at position 0 is kept for toggleSwipeAnim. Rebinding position 0
        // replaces the reference.
        if(cursor.getPosition() == 0){
            swipe = (SwipeLayout) view;
        }

        // A repository is opened and cleaned up on each bind to check whether the dialed number
        // has a default calling card.
        DefaultCallingCardRepository defaultCallingCardRepository = new DefaultCallingCardRepository(context);
        // With no default card both link icons are hidden; otherwise the small one shows alongside
        // a small favourite indicator, and the big one shows in all other cases.
        if(defaultCallingCardRepository.getCallingCardId(callHistory.getDialedNumber()) == DefaultCallingCardRepository.INVALID_CARD_ID){
            img_small_link.setVisibility(View.GONE);
            img_big_link.setVisibility(View.GONE);
        } else if(showLink){
            img_small_link.setVisibility(View.VISIBLE);
            img_big_link.setVisibility(View.GONE);
        }else{
            img_small_link.setVisibility(View.GONE);
            img_big_link.setVisibility(View.VISIBLE);
        }
        defaultCallingCardRepository.cleanup();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the list attaches the returned row itself; the parent is
        // passed only for layout parameters.
        return inflater.inflate(R.layout.generic_swipe_list_item, parent, false);
    }

    private View.OnClickListener onImageButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ImageView img = (ImageView) v;
            switch (img.getId()) {
                case R.id.layout_call_history_call_icon:
                    // Builds the ProcessCallService intent, marking the call as placed from inside
                    // the app, and shows a redirect notification first.
                    String dialedNumber = img.getTag().toString();
                    Log.debug("Calling " + dialedNumber + " from Call Log");

                    Log.debug("Start the process call service to process the call.");
                    Intent intentProcessCall = new Intent(img.getContext(), ProcessCallService.class);
                    intentProcessCall.putExtra("DialedNumber", dialedNumber);
                    intentProcessCall.putExtra("CalledFromInsideApplication", true);
                    String message = context.getString(R.string.redirect_notification);
                    // A blank number keeps the generic message; otherwise the message names the
                    // contact, or the raw number when no contact is found.
                    if (dialedNumber.trim().length() > 0) {
                        String contactName = PhoneNumberHelper.getContactNameFromNumber(context, dialedNumber);
                        message = MessageFormat.format(context.getString(R.string.redirect_notification_format), contactName != null ? contactName : dialedNumber);
                    }
                    CallNotificationManager.showNotification(context, message);

                    // On Android O and later, a service started while the app is in the background
                    // must be started as a foreground service.
                    if (HelperMethods.isAndroidOreoAndAbove() && HelperMethods.isAppIsInBackground(context)) {
                        Log.debug("CallHistoryList::startForegroundService");
                        context.startForegroundService(intentProcessCall);
                    } else {
                        Log.debug("CallHistoryList::startService");
                        context.startService(intentProcessCall);
                    }
                    break;

                case R.id.img_rating:
                    CallHistory callHistory = (CallHistory) img.getTag();
                    Object objRatingItemPositionInList = img.getTag(R.id.resid);
                    // Closes the swiped row before acting, using the position stored at bind time.
                    closeItem(((Integer)objRatingItemPositionInList).intValue());
                    if (mOnCallRatingClicked != null && callHistory != null) {
                        mOnCallRatingClicked.onRatingClicked(callHistory);
                    }
                    break;

                case R.id.img_favorite: {
                    CallHistory selectedCallHistory = (CallHistory) img.getTag(R.id.callhistory);

                    Object objFavoriteItemPositionInList = img.getTag(R.id.resid);
                    closeItem(((Integer)objFavoriteItemPositionInList).intValue());

                    if (selectedCallHistory != null) {
                        String dialerNumber = selectedCallHistory.getDialedNumber();
                        CallHistoryRepository cr = new CallHistoryRepository(img.getContext());
                        // Writes the flipped flag for every entry with this dialed number, not
                        // just this row.
                        boolean updateStatus = cr.updateFavorite(dialerNumber, !selectedCallHistory.isFavorite());
                        Log.information("update status is: " + updateStatus);

                        if (updateStatus) {
                            // The toast is chosen from the flag before it is flipped: a former
                            // favourite shows "removed", otherwise "added".
                            Toast.makeText(v.getContext(), selectedCallHistory.isFavorite() ? R.string.removed_from_favorites : R.string.added_to_favorite, Toast.LENGTH_LONG).show();
                            selectedCallHistory.setFavorite(!selectedCallHistory.isFavorite());
                        }

                        Cursor callHistoryCursor;

                        // Requeries for the current category even when the update failed, and
                        // changeCursor replaces the adapter's cursor so every row is bound again.
                        if (category == CallHistoryList.CAT_FAVORITES)
                            callHistoryCursor = cr.getAllFavoriteCallHistory();
                        else
                            callHistoryCursor = cr.getAllCallHistory(category == CallHistoryList.CAT_REGULAR_CALLS ? true : false);

                        changeCursor(callHistoryCursor);
                        cr.cleanup();
                    }
                    break;
                }

                case R.id.img_delete: {
                    CallHistory selectedCallHistory = (CallHistory) img.getTag(R.id.callhistory);

                    Object objDeleteItemPositionInList = img.getTag(R.id.resid);
                    closeItem(((Integer)objDeleteItemPositionInList).intValue());

                    if (selectedCallHistory != null) {
                        selectedCallHistory.getDialedNumber();
                        CallHistoryRepository cr = new CallHistoryRepository(img.getContext());
                        // Deletes by row id, so only this single entry is removed.
                        boolean updateStatus = cr.deleteCallHistory(selectedCallHistory.getId());
                        Log.information("update status is: " + updateStatus);

                        // The list is only requeried, and the removal toasted, when the delete
                        // succeeded.
                        if (updateStatus) {
                            Cursor callHistoryCursor;

                            if (category == CallHistoryList.CAT_FAVORITES)
                                callHistoryCursor = cr.getAllFavoriteCallHistory();
                            else
                                callHistoryCursor = cr.getAllCallHistory(category == CallHistoryList.CAT_REGULAR_CALLS ? true : false);

                            changeCursor(callHistoryCursor);
                            Toast.makeText(v.getContext(), R.string.removed_from_call_logs, Toast.LENGTH_LONG).show();
                        }
                        cr.cleanup();
                    }
                    break;
                }

            }

        }
    };

    /**
     * Replaces any earlier listener; passing null turns rating clicks off.
     */
    public void setOnCallRatingClickedEventListener(ICallRateable callRatingClickedEventListener) {
        this.mOnCallRatingClicked = callRatingClickedEventListener;
    }

    /**
     * Does nothing until position 0 has been bound. When item 0 was closed, this opens it and
     * keeps the reference. When it was open, this closes it and drops the reference, so later
     * calls return early until position 0 is bound again.
     */
    public void toggleSwipeAnim(){
        if(swipe== null )
            return;

        isDoingAnimation = !isOpen(0);
        swipe.toggle();
        if(!isDoingAnimation)
            swipe = null;
    }

    /**
     * Zero hides the badge; exactly 1 to 4 pick a matching image, and any other non-zero value,
     * fractional ones included, shows the 5 image.
     */
    private void updateRatingStar(ImageView img_ratingStar, float rating) {
        if (rating == 0) {
            img_ratingStar.setVisibility(View.INVISIBLE);
        } else {
            img_ratingStar.setVisibility(View.VISIBLE);
            if (rating == 1)
                img_ratingStar.setImageResource(R.drawable.number_1);
            else if (rating == 2)
                img_ratingStar.setImageResource(R.drawable.number_2);
            else if (rating == 3)
                img_ratingStar.setImageResource(R.drawable.number_3);
            else if (rating == 4)
                img_ratingStar.setImageResource(R.drawable.number_4);
            else
                img_ratingStar.setImageResource(R.drawable.number_5);
        }
    }

    /**
     * Shows or hides a button together with its divider, using GONE so the hidden pair takes no
     * room in the row.
     */
    private void enableImageButton(ImageView img_button, View view, boolean enable) {
        if (enable) {
            img_button.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
        } else {
            img_button.setVisibility(View.GONE);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the same query for the category as the click handlers, then swaps the cursor in and
     * releases the repository.
     */
    private void refreshCursor() {
        CallHistoryRepository cr = new CallHistoryRepository(context);
        Cursor cursor = category == CallHistoryList.CAT_FAVORITES ? cr.getAllFavoriteCallHistory() : cr.getAllCallHistory(category == CallHistoryList.CAT_REGULAR_CALLS);
        changeCursor(cursor);
        cr.cleanup();
    }
}
