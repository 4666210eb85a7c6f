/*
 * Bean for one number-to-ignore row, with its table and column names, tied to a calling card
 * through callingCardId. CallingCard holds a list of these in numbersToIgnore.
 */
package com.lorlelia.app.model;

public class CallingCardNumberToIgnore {
    private long id;
    /**
     * Holds the id of the owning card, kept in the CallingCardId column.
     */
    private long callingCardId;
    private String numberToIgnore;
    
    public static final String TABLE_NAME = "CallingCardNumbersToIgnore";
    
    public static final String ID_COLUMN_NAME = "_id";
    public static final String CALLING_CARD_ID_COLUMN_NAME = "CallingCardId";
    public static final String NUMBER_TO_IGNORE_COLUMN_NAME = "NumberToIgnore";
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
    public String getNumberToIgnore() {
        return numberToIgnore;
    }
    public void setNumberToIgnore(String numberToIgnore) {
        this.numberToIgnore = numberToIgnore;
    }

    
}
