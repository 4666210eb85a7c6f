/*
 * Bean for one dial option of a calling card. buildNumber appends each option's value and then its
 * pause commas, following the order of the card's option list.
 */
package com.lorlelia.app.model;

public class CallingCardOption {
    private long id;
    private long callingCardId;
    /**
     * The name is not used by buildNumber. Only the value and the pause affect the built number.
     */
    private String optionName;
    /**
     * The number of commas buildNumber appends right after this option's value. Zero or a negative
     * count adds none.
     */
    private int pauseValue;
    /**
     * Appended as it stands. A null value is appended as the text "null" by string concatenation.
     */
    private String optionValue;

    public static final String TABLE_NAME = "CallingCardOptions";
    
    public static final String ID_COLUMN_NAME = "_id";
	public static final String CALLING_CARD_ID_COLUMN_NAME = "CallingCardId";
	public static final String OPTION_NAME_COLUMN_NAME = "OptionName";
	public static final String PAUSE_COLUMN_NAME = "Pause";
	public static final String OPTION_VALUE_COLUMN_NAME = "OptionValue";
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
    public String getOptionName() {
        return optionName;
    }
    public void setOptionName(String optionName) {
        this.optionName = optionName;
    }
    public int getPauseValue() {
        return pauseValue;
    }
    public void setPauseValue(int pauseValue) {
        this.pauseValue = pauseValue;
    }
    public String getOptionValue() {
        return optionValue;
    }
    public void setOptionValue(String optionValue) {
        this.optionValue = optionValue;
    }

}
