/*
 * Records a placed call for later handling: the card used, the number the user entered, the call
 * time and a unique call id. The unique id is fixed at construction.
 */
package com.lorlelia.app.model;

public class PostCallDetail {
    private long callingCardId;
    private String numberDialedByUser;
    private long timeOfCall;
    /**
     * Final with no setter, so the id given to the constructor is kept for the object's lifetime.
     */
    private final String uniqueCallID;

    public PostCallDetail(long callingCardId, String numberDialedByUser, long timeOfCall,String UniqueID) {
        this.callingCardId = callingCardId;
        this.numberDialedByUser = numberDialedByUser;
        this.uniqueCallID=UniqueID;
        // Goes through the setter, which only stores the value.
        this.setTimeOfCall(timeOfCall);
    }

    public long getCallingCardId() {
        return callingCardId;
    }
    public void setCallingCardId(long callingCardId) {
        this.callingCardId = callingCardId;
    }
    public String getNumberDialedByUser() {
        return numberDialedByUser;
    }
    public void setNumberDialedByUser(String numberDialedByUser) {
        this.numberDialedByUser = numberDialedByUser;
    }
    public long getTimeOfCall() {
        return timeOfCall;
    }
    public void setTimeOfCall(long timeOfCall) {
        this.timeOfCall = timeOfCall;
    }
    public String getUniqueCallID() {
        return uniqueCallID;
    }
    
}
