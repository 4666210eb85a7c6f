/*
 * Serializable bean for one SMS message row, with its table and column names as constants. The
 * constructors set the message data, and contactName starts empty until set separately. The id
 * stays 0 until setId is called.
 */
package com.lorlelia.app.model;

import java.io.Serializable;

public class SMSHistory implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized objects readable as long as the class stays
     * compatible.
     */
    private static final long serialVersionUID = -7034146554275005204L;

    private long id;
    private long timestamp;
    /**
     * Stored apart from timestamp. Its setter only copies the value, with no link between the two.
     */
    private long originTimestamp;
    private String myNumber;
    private String contactNumber;
    private String contactName;
    private String message;
    private boolean isRead;
    private boolean isComing;
    /**
     * Stays false unless it is passed to the long constructor or set with setFailed.
     */
    private boolean failed;
    
    public static final String TABLE_NAME = "SMSHistory"; 
    
    public static final String ID_COLUMN_NAME = "_id";
    /**
     * These two columns have no field here, so they name result columns this bean does not hold.
     */
    public static final String MAX_TIMESTAMP_COLUMN_NAME = "MaxTimestamp";
    public static final String CONTACT_NUMBER_COUNT_COLUMN_NAME = "ContactNumberCount";
    public static final String MY_NUMBER_COLUMN_NAME = "MyNumber";
    public static final String CONTACT_NUMBER_COLUMN_NAME = "ContactNumber";
    public static final String TIMESTAMP_COLUMN_NAME = "Timestamp";
    /**
     * The stored column name is spelled "OrginTimestamp". Queries must use this constant rather
     * than a name typed by hand.
     */
    public static final String ORIGIN_TIMESTAMP_COLUMN_NAME = "OrginTimestamp";
    public static final String MESSAGE_COLUMN_NAME = "Message";
    public static final String IS_READ_COLUMN_NAME = "IsRead";
    public static final String IS_COMING_COLUMN_NAME = "IsComing";
    public static final String FAILED_COLUMN_NAME = "Failed";

    /**
     * Delegates with isComing and failed both false.
     */
    public SMSHistory(long timestamp, long originTimestampSource, String myNumber, String contactNumber, String message, boolean isRead) {
        this(timestamp, originTimestampSource, myNumber, contactNumber, message, isRead, false, false);
    }
    
    public SMSHistory(long timestamp, long originTimestampSource, String myNumber, String contactNumber, String message, boolean isRead, boolean isComing, boolean failed) {
        this.timestamp = timestamp;
        this.setOriginTimestamp(originTimestampSource);
        this.myNumber = myNumber;
        this.message = message;
        this.isRead = isRead;
        this.contactNumber = contactNumber;
        this.isComing = isComing;
        // Always starts as an empty string, not null, whatever the arguments.
        this.contactName = "";
        this.failed = failed;
    }
    
    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public long getId() {
        return id;
    }
    public void setId(long _id) {
        this.id = _id;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }
    public String getContactNumber() {
        return contactNumber;
    }
    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }
    public String getMyNumber() {
        return myNumber;
    }
    public void setMyNumber(String myNumber) {
        this.myNumber = myNumber;
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public boolean isRead() {
        return isRead;
    }
    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }
    public boolean isComing() {
        return isComing;
    }
    public void setComing(boolean isComing) {
        this.isComing = isComing;
    }
    public String getContactName() {
        return contactName;
    }
    public void setContactName(String contactName) {
        this.contactName = contactName;
    }
    public long getOriginTimestamp() {
        return originTimestamp;
    }
    public void setOriginTimestamp(long originTimestamp) {
        this.originTimestamp = originTimestamp;
    }

}
