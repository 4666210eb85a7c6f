/*
 * Carries the result of a dial attempt: a success flag, a call id and a message, each set and read
 * separately.
 */
package com.lorlelia.app.model;

public class DialingResponse {
    /**
     * Stays false until set_IsSuccess(true) is called.
     */
    private boolean m_isSuccess;
    private String m_CallID;
    private String m_Message;
    
    public boolean get_IsSuccess() {
        return m_isSuccess;
    }
    public void set_IsSuccess(boolean m_isSuccess) {
        this.m_isSuccess = m_isSuccess;
    }
    public String get_CallID() {
        return m_CallID;
    }
    public void set_CallID(String m_CallID) {
        this.m_CallID = m_CallID;
    }
    public String get_Message() {
        return m_Message;
    }
    public void set_Message(String m_Message) {
        this.m_Message = m_Message;
    }
}
