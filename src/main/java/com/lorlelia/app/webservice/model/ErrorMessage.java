/*
 * Holds one error text for each of four languages, which Gson fills from the JSON keys en, he, pt
 * and es; a key missing from the JSON leaves its field null.
 */
package com.lorlelia.app.webservice.model;

import com.google.gson.annotations.SerializedName;

public class ErrorMessage {
	/**
	 * The annotation key, not the field name, decides which JSON value lands here, so renaming the
	 * field does not change parsing.
	 */
	@SerializedName("en")
	private String enMessage;
	@SerializedName("he")
	private String heMessage;
	@SerializedName("pt")
	private String ptMessage;
	@SerializedName("es")
	private String esMessage;

	public String getEnMessage() {
		return enMessage;
	}

	public void setEnMessage(String enMessage) {
		this.enMessage = enMessage;
	}

	public String getHeMessage() {
		return heMessage;
	}

	public void setHeMessage(String heMessage) {
		this.heMessage = heMessage;
	}

	public String getPtMessage() {
		return ptMessage;
	}

	public void setPtMessage(String ptMessage) {
		this.ptMessage = ptMessage;
	}

    public String getEsMessage() {
        return esMessage;
    }

    public void setEsMessage(String esMessage) {
        this.esMessage = esMessage;
    }
}
