/*
 * Shows the messages of one conversation, chosen by a contact number and an own number, as
 * swipeable rows. The constructor, add and markSMSAsFailed each reload the cursor from the
 * repository for the current number pair, so the list follows the stored history. Each row picks
 * an incoming or outgoing layout, a date format based on the message's age and, for outgoing rows,
 * a failure marker. Taps on a message or its delete icon are passed to the listener.
 */
package com.lorlelia.app.adapter;

import android.content.Context;
import android.database.Cursor;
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

import java.util.Date;

public class ConversationHistoryListSwipeAdapter extends CursorSwipeAdapter implements View.OnClickListener {

    private Context context;
    private SMSHistoryRepository smsHistoryRepository;
    private String contactNumber;
    private String myNumber;
    private ConversationHistoryListSwipeAdapterListener listener;
    private TextView messageTextView;

    /**
     * The cursor passed in is replaced at once by refreshCursor, which queries the repository for
     * contactNumber and myNumber.
     */
    public ConversationHistoryListSwipeAdapter(
            ConversationHistoryListSwipeAdapterListener listener,
                                               Context context,
                                               Cursor cursor, boolean autoRequery, SMSHistoryRepository smsHistoryRepository,
                                               String contactNumber, String myNumber) {
        super(context, cursor, autoRequery);
        this.context = context;
        this.smsHistoryRepository = smsHistoryRepository;
        this.contactNumber = contactNumber;
        this.myNumber = myNumber;
        this.listener = listener;

        refreshCursor();
    }

    /**
     * Changing either number does not reload the list; the new value takes effect on the next
     * refreshCursor.
     */
    public void setMyNumber(String myNumber) {
        this.myNumber = myNumber;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }


    /**
     * Overridden to do nothing, so calling it leaves open swipe rows as they are.
     */
    @Override
    public void closeAllItems() {
        // Ignore
    }

    /**
     * Every position uses the same swipe layout id.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // check if cursor is closed
        if (cursor.isClosed()) return;

        // Columns are read by name, and each integer flag counts as true only when it equals 1.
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

        // The row's tag holds the built record, so a listener given the row can read the message
        // back.
        view.setTag(smsHistory);

        final View incomingLayout = view.findViewById(R.id.conversation_incomming_layout);
        final View outgoingLayout = view.findViewById(R.id.conversation_outgoing_layout);
        ImageView deleteImg = view.findViewById(R.id.img_delete);

        TextView tvDateTime;
        ImageView imgStatus = null;

        // Incoming rows leave imgStatus null, so the failure check below only applies to outgoing
        // rows.
        if (smsHistory.isComing()) {
            incomingLayout.setVisibility(View.VISIBLE);
            outgoingLayout.setVisibility(View.GONE);

            messageTextView = view.findViewById(R.id.conversation_incomming_message);
            tvDateTime = view.findViewById(R.id.conversation_incoming_date);

        } else {
            incomingLayout.setVisibility(View.GONE);
            outgoingLayout.setVisibility(View.VISIBLE);

            messageTextView = view.findViewById(R.id.conversation_outgoing_message);
            tvDateTime = view.findViewById(R.id.conversation_outgoing_date);
            imgStatus = view.findViewById(R.id.imgNotSent);
        }

        final long now = new Date().getTime();
        // The age in whole seconds picks the format. A message 3 hours old is 10800 seconds, under
        // 86400, so it shows the time with seconds. One 2 days old is 172800, under 604800, so it
        // shows the weekday and time. A week or more shows the full date.
        final long secondsBetweenNowAndMessageTimeStamp = Math.round((now - smsHistory.getTimestamp()) / 1000);
        final long smsTimeStamp = smsHistory.getTimestamp();

        String date;
        if (secondsBetweenNowAndMessageTimeStamp < 60 * 60 * 24) {
            // less than 24 hours apart
            date = DateFormat.format("hh:mm:ss a", smsTimeStamp).toString();
        } else if (secondsBetweenNowAndMessageTimeStamp < 60 * 60 * 24 * 7) {
            // more than 24 hours apart, but not more than 7 days apart
            date = DateFormat.format("EEE, hh:mm a", smsTimeStamp).toString();
        } else {
            // Date > 7 days
            date = DateFormat.format("MMMM d, yyyy", smsTimeStamp).toString();
        }

        messageTextView.setText(smsHistory.getMessage());
        tvDateTime.setText(date);

        // The delete icon's tag is the whole row, whose own tag is the record, so
        // onClickDeleteMessage can reach both.
        deleteImg.setTag(view);
        deleteImg.setOnClickListener(this);
        messageTextView.setOnClickListener(this);

        if (imgStatus != null) {
            if (smsHistory.isFailed()) {
                imgStatus.setVisibility(View.VISIBLE);
            } else {
                imgStatus.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.conversation_swipe_list_item, parent, false);
    }

    /**
     * Closes the current cursor if one is open, then loads the history for the current number pair
     * and rebinds the list.
     */
    public void refreshCursor() {
        if (this.getCursor() == null || this.getCursor().isClosed() == false) {
            Cursor smsHistoryCursor = this.getCursor();
            if (smsHistoryCursor != null && !smsHistoryCursor.isClosed())
                smsHistoryCursor.close();
        }

        Cursor smsHistoryCursor = smsHistoryRepository.getAllSMSHistory(contactNumber, myNumber);
        changeCursor(smsHistoryCursor);
        notifyDataSetChanged();
    }

    /**
     * Passes cleanup on to the repository that was given to the constructor.
     */
    public void cleanup() {
        smsHistoryRepository.cleanup();
    }

    /**
     * Reloads so the new message shows at once, and returns the id the repository gave it.
     */
    public long add(SMSHistory smsHistory) {
        long smsID = smsHistoryRepository.add(smsHistory);
        refreshCursor();
        return smsID;
    }

    /**
     * The message is found by the number pair and its id; the reload then shows its failure
     * marker.
     */
    public void markSMSAsFailed(String contactNumber, String myNumber, long smsID) {
        smsHistoryRepository.markAsFailed(contactNumber, myNumber, smsID);
        refreshCursor();

    }

    @Override
    public void onClick(View view) {

        // Both message views forward their text for copying, and the delete icon forwards itself.
        // Any tap is ignored when no listener is set.
        switch (view.getId()) {

            case R.id.conversation_incomming_message:
            case R.id.conversation_outgoing_message:
                if (listener != null) {
                    // Copies the text of the tapped message view.
                    listener.onClickCopyMessage(((TextView) view).getText().toString());
                }
                break;

            case R.id.img_delete:
                if (listener != null) {
                    listener.onClickDeleteMessage(view);
                }
                break;
        }
    }

    public interface ConversationHistoryListSwipeAdapterListener {
        void onClickDeleteMessage(View view);

        void onClickCopyMessage(String msg);
    }
}
