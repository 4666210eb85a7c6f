package com.lorlelia.app.adapter;

import com.lorlelia.app.model.CallHistory;

/**
 * A contract which defines operations supported by objects that allows users to rate calls.
 */
public interface ICallRateable {

    /**
     * Handles click events on the "rate call quality" widget.
     *
     * @param callHistoryItem the item that originated the event.
     */
    public void onRatingClicked(CallHistory callHistoryItem);
}
