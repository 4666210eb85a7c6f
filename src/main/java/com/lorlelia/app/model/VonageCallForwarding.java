/*
 * Holds call forwarding settings: whether forwarding is on, the target number, and the delay
 * before forwarding. Getters and setters only store values.
 */
package com.lorlelia.app.model;

public class VonageCallForwarding {
    private boolean callForwardingEnabled;
    private String callForwardingNumber;
    /**
     * The delay is kept as a String and not parsed here. Code that needs a number must convert it
     * and handle text that is not numeric.
     */
    private String numberOfSecondsBeforeForwarding;
    
    public boolean isCallForwardingEnabled() {
        return callForwardingEnabled;
    }
    public void setCallForwardingEnabled(boolean callForwardingEnabled) {
        this.callForwardingEnabled = callForwardingEnabled;
    }
    public String getCallForwardingNumber() {
        return callForwardingNumber;
    }
    public void setCallForwardingNumber(String callForwardingNumber) {
        this.callForwardingNumber = callForwardingNumber;
    }
    public String getNumberOfSecondsBeforeForwarding() {
        return numberOfSecondsBeforeForwarding;
    }
    public void setNumberOfSecondsBeforeForwarding(
            String numberOfSecondsBeforeForwarding) {
        this.numberOfSecondsBeforeForwarding = numberOfSecondsBeforeForwarding;
    }
}
