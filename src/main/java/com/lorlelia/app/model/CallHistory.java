/*
 * Holds one call-history row as a mutable bean, with the table name and column names kept as
 * string constants beside the fields. The getters and setters only store and return values, with
 * no checks. The one default is a rating of 0.
 */
package com.lorlelia.app.model;

public class CallHistory {
    private long id;
    private String UniqueCallID;
    private long callingCardId;
    private String CallingCardName;
    private String DialedNumber;
    private long CallStartTime;
    /**
     * Starts at 0 and stays there until setCallRating is called. It is a float, so fractional
     * ratings can be stored.
     */
    private float CallRating = 0;
    private boolean isFavorite;

    public static final String TABLE_NAME = "CallHistory";	
    
    public static final String ID_COLUMN_NAME = "_id";
    /**
     * MaxCallStartTime and DialedNumberCount have no matching field in this class, so they name
     * result columns whose values this bean never holds.
     */
    public static final String MAX_CALL_START_TIME_COLUMN_NAME = "MaxCallStartTime";
    public static final String DIALED_NUMBER_COUNT_COLUMN_NAME = "DialedNumberCount";
    /**
     * The column for UniqueCallID is named "CallUnique", so the column name, the field name and
     * the accessor names all differ.
     */
    public static final String CALL_UNIQUE_ID_COLUMN_NAME = "CallUnique";
    public static final String CALLING_CARD_ID_COLUMN_NAME = "CallingCardId";
    public static final String CALLING_CARD_NAME_COLUMN_NAME = "CallingCardName";
    public static final String DIALED_NUMBER_COLUMN_NAME = "DialedNumber";
    public static final String CALL_START_TIME_COLUMN_NAME = "CallStartTime";
    public static final String CALL_RATING_COLUMN_NAME = "CallRating";
    public static final String CALL_FAVORITE_COLUMN_NAME = "IsFavorite";

    /**
     * The accessor pair reads and writes UniqueCallID even though the accessors are named
     * getCallUniqueID and setCallUniqueID.
     */
    public String getCallUniqueID() {
        return this.UniqueCallID;
    }
    public void setCallUniqueID(String uniqueCallId) {
    	this.UniqueCallID = uniqueCallId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCallingCardId() {
        return callingCardId;
    }

    public void setCallingCardId(long callingCardId) {
        this.callingCardId = callingCardId;
    }

    public String getCallingCardName() {
        return CallingCardName;
    }

    public void setCallingCardName(String callingCardName) {
        CallingCardName = callingCardName;
    }

    public String getDialedNumber() {
        return DialedNumber;
    }

    public void setDialedNumber(String dialedNumber) {
        DialedNumber = dialedNumber;
    }

    public long getCallStartTime() {
        return CallStartTime;
    }

    public void setCallStartTime(long callStartTime) {
        CallStartTime = callStartTime;
    }

    public float getCallRating() {
        return CallRating;
    }

    public void setCallRating(float callRating) {
        CallRating = callRating;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

}
