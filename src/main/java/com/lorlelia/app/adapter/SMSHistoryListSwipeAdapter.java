/*
 * Lists message history from the repository as swipeable rows, each showing the contact, the
 * message text, a date based on the message's age and, for unread rows, a new-message count.
 * bindView builds the record from the cursor and, when contacts permission is granted, replaces
 * the number with the phone contact's name. It also switches between read and unread fonts.
 * Deletes go to the listener, while marking a message as read or failed is written through the
 * repository without reloading the list.
 */
package com.lorlelia.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.adapters.CursorSwipeAdapter;
import com.lorlelia.app.R;
import com.lorlelia.app.model.SMSHistory;
import com.lorlelia.app.modelsrepository.SMSHistoryRepository;
import com.lorlelia.app.utils.HelperMethods;
import com.lorlelia.app.utils.Log;
import com.lorlelia.app.view.widget.UiUtil;

import java.util.Date;

public class SMSHistoryListSwipeAdapter extends CursorSwipeAdapter implements View.OnClickListener {

    private Activity context;
    private SMSHistoryRepository smsHistoryRepository;
    private SMSHistoryListSwipeAdapterListener listSwipeAdapterListener;

    /**
     * The given cursor is used as is until refreshCursor is called.
     */
    public SMSHistoryListSwipeAdapter(SMSHistoryListSwipeAdapterListener listSwipeAdapterListener, Activity context,
                                      Cursor cursor, boolean autoRequery, SMSHistoryRepository smsHistoryRepository) {
        super(context, cursor, autoRequery);
        this.context = context;
        this.smsHistoryRepository = smsHistoryRepository;
        this.listSwipeAdapterListener = listSwipeAdapterListener;
    }


    @Override
    public void closeAllItems() {
        // Ignore
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A closed cursor is skipped, so the row keeps whatever it showed before.
        if (cursor.isClosed()) return;

        TextView contactNumberTextView = view.findViewById(R.id.sms_contact_number);
        TextView dateTextView = view.findViewById(R.id.sms_history_date);
        TextView contentTextView = view.findViewById(R.id.sms_history_content);
        TextView newSmsCountTextView = view.findViewById(R.id.sms_new_count);
        ImageView deleteImg = view.findViewById(R.id.img_delete);

        SMSHistory smsHistory = new SMSHistory(
                cursor.getLong(cursor.getColumnIndex("Timestamp")),
                cursor.getLong(cursor.getColumnIndex("OrginTimestamp")),
                cursor.getString(cursor.getColumnIndex("MyNumber")),
                cursor.getString(cursor.getColumnIndex("ContactNumber")),
                cursor.getString(cursor.getColumnIndex("Message")),
                cursor.getInt(cursor.getColumnIndex("IsRead")) == 1,
                cursor.getInt(cursor.getColumnIndex("IsComing")) == 1,
                cursor.getInt(cursor.getColumnIndex("Failed")) == 1);

        smsHistory.setId(cursor.getLong(cursor.getColumnIndex("_id")));

        String contactNumber = smsHistory.getContactNumber();

        final long secondsBetweenNowAndMessageTimeStamp;
        final long now = new Date().getTime();
        final long smsTimeStamp = smsHistory.getTimestamp();

        // Under 86400 seconds shows hh:mm a, under 604800 shows the weekday and time, and anything
        // older shows the date. For example, a message 30 hours old is 108000 seconds, so it gets
        // the weekday format.
        secondsBetweenNowAndMessageTimeStamp = Math.round((now - smsTimeStamp) / 1000);

        String date;
        if (secondsBetweenNowAndMessageTimeStamp < 60 * 60 * 24) {
            // less than 24 hours apart
            date = DateFormat.format("hh:mm a", smsTimeStamp).toString();
        } else if (secondsBetweenNowAndMessageTimeStamp < 60 * 60 * 24 * 7) {
            // more than 24 hours apart, but not more than 7 days apart
            date = DateFormat.format("EEE, hh:mm a", smsTimeStamp).toString();
        } else {
            // Date > 7 days
            date = DateFormat.format("MMMM d, yyyy", smsTimeStamp).toString();
        }

        // ContactNumberCount is an extra column the cursor must supply beside the message columns.
        int newSmsCount = cursor.getInt(cursor.getColumnIndex("ContactNumberCount"));
        boolean isRead = smsHistory.isRead();

        dateTextView.setText(date);
        contentTextView.setText(smsHistory.getMessage());
        contactNumberTextView.setText(contactNumber);

        try {
            // Looks the number up in the phone's contacts. On a match, the first display name
            // replaces the number on screen and is stored on the record. Any exception is only
            // logged, and the number stays shown.
            if (HelperMethods.checkContactPermission(context)) {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(contactNumber));
                Cursor names = context.getContentResolver().query(uri,
                        new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

                if (names != null) {
                    if (names.moveToFirst()) {
                        String contactName = names.getString(0);
                        contactNumberTextView.setText(contactName);
                        smsHistory.setContactName(contactName);
                    }
                }

                names.close();
            }
        } catch (Exception e) {
            Log.debug("Failed to get contact name" + e);
        }

        // The record is attached after the lookup, so it carries the contact name when one was
        // found.
        view.setTag(smsHistory);

        // Read rows use the condensed font and hide the counter; unread rows use the bold variant
        // and show it.
        if (isRead) {
            newSmsCountTextView.setVisibility(View.GONE);
            UiUtil.setCustomFont(contactNumberTextView, context, "Context_Condensed_SSi-Condensed.ttf");
            UiUtil.setCustomFont(contentTextView, context, "Context_Condensed_SSi-Condensed.ttf");
            UiUtil.setCustomFont(dateTextView, context, "Context_Condensed_SSi-Condensed.ttf");
        } else {
            UiUtil.setCustomFont(contactNumberTextView, context, "Context_Condensed_SSi-Bold-Condensed.ttf");
            UiUtil.setCustomFont(contentTextView, context, "Context_Condensed_SSi-Bold-Condensed.ttf");
            UiUtil.setCustomFont(dateTextView, context, "Context_Condensed_SSi-Bold-Condensed.ttf");
            UiUtil.setCustomFont(dateTextView, context, "Context_Condensed_SSi-Bold-Condensed.ttf");

            // Counts below 5 are shown as they are, while larger counts show the plus text with 5.
            // A count of 3 gives new_sms_number with 3; a count of 7 gives new_sms_number_plus
            // with 5.
            String newSmsCountText = newSmsCount < 5 ? context.getString(R.string.new_sms_number, newSmsCount)
                    : context.getString(R.string.new_sms_number_plus, 5);
            newSmsCountTextView.setText(newSmsCountText);
            newSmsCountTextView.setVisibility(View.VISIBLE);
        }


        // The delete icon's tag is the row, whose tag is the record, so onClickDeleteConversation
        // can reach both.
        deleteImg.setTag(view);
        deleteImg.setOnClickListener(this);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.sms_swipe_list_item, parent, false);
    }

    /**
     * Expects the adapter to already hold a cursor. It closes that cursor if it is open, then
     * loads the full history and rebinds.
     */
    public void refreshCursor() {
        if (getCursor().isClosed() == false) {
            getCursor().close();
        }

        Cursor smsHistoryCursor = smsHistoryRepository.getAllSMSHistory();

        changeCursor(smsHistoryCursor);
        notifyDataSetChanged();
    }


    public void cleanup() {
        smsHistoryRepository.cleanup();
    }

    /**
     * Updates the record in memory and marks the stored messages for its contact and own number as
     * read; the list is not reloaded.
     */
    public void markSMSAsRead(SMSHistory smsHistory) {
        smsHistory.setRead(true);
        smsHistoryRepository.markAsRead(smsHistory.getContactNumber(), smsHistory.getMyNumber());
    }

    /**
     * Marks only the stored message with the record's id as failed, again without reloading the
     * list.
     */
    public void markSMSAsFailed(SMSHistory smsHistory) {
        smsHistory.setFailed(true);
        smsHistoryRepository.markAsFailed(smsHistory.getContactNumber(),
                smsHistory.getMyNumber(), smsHistory.getId());
    }

    @Override
    public void onClick(View view) {

        // Only the delete icon is handled, and its click is dropped when no listener is set.
        switch (view.getId()) {
            case R.id.img_delete:
                if (listSwipeAdapterListener != null)
                    listSwipeAdapterListener.onClickDeleteConversation(view);
                break;
        }

    }

    public interface SMSHistoryListSwipeAdapterListener {
        void onClickDeleteConversation(View view);
    }

}
