package com.lorlelia.app.webservice.model;

import com.google.gson.annotations.SerializedName;

/**
 * One incoming SMS as the server sends it.
 */
public class SMSResponse {
    @SerializedName("ux_timestamp")
    private long uxTimestamp;
    @SerializedName("sender")
    private String sender;
    @SerializedName("content")
    private String content;

    public long getUXTimestamp() {
        return uxTimestamp;
    }

    public String getSender() {
        return sender;
    }

    public String getContent() {
        return content;
    }
}
