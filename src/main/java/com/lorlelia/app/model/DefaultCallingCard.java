/*
 * Bean for one default-card row, with its table and column names. It pairs a dialed number with a
 * calling card by id and also stores the card's name. Getters and setters only store values.
 */
package com.lorlelia.app.model;

public class DefaultCallingCard {
    private long id;
    /**
     * The card's id, kept in the CallingCardId column beside the card name.
     */
    private long callingCardId;
    private String CallingCardName;
    /**
     * The number this default entry applies to, stored as text.
     */
    private String DialedNumber;

    public static final String TABLE_NAME = "DefaultCallingCard"; 
    
    public static final String ID_COLUMN_NAME = "_id";
    public static final String CALLING_CARD_ID_COLUMN_NAME = "CallingCardId";
    public static final String CALLING_CARD_NAME_COLUMN_NAME = "CallingCardName";
    public static final String DIALED_NUMBER_COLUMN_NAME = "DialedNumber";
    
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

}
