/*
 * Bean for one prefix rewrite rule of a calling card. When a dialed number starts with
 * startingWith, the card replaces that leading part with replaceWith, using the longest matching
 * rule.
 */
package com.lorlelia.app.model;

public class CallingCardPrefix {
    private long id;
    private long callingCardId;
    /**
     * Matched with String.startsWith against the dialed number. An empty value matches every
     * number, so it wins only when no longer rule matches.
     */
    private String startingWith;
    /**
     * Replaces only the matched leading characters. The rest of the dialed number is kept after
     * it.
     */
    private String replaceWith;
    
    public static final String TABLE_NAME = "CallingCardPrefix";
    
    public static final String ID_COLUMN_NAME = "_id";
	public static final String CALLING_CARD_ID_COLUMN_NAME = "CallingCardId";
	public static final String STARTING_WITH_COLUMN_NAME = "StartingWith";
	public static final String REPLACE_WITH_COLUMN_NAME = "ReplaceWith";
	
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
    public String getStartingWith() {
        return startingWith;
    }
    public void setStartingWith(String startingWith) {
        this.startingWith = startingWith;
    }
    public String getReplaceWith() {
        return replaceWith;
    }
    public void setReplaceWith(String replaceWith) {
        this.replaceWith = replaceWith;
    }
}
