package com.lorlelia.app.model;

/**
 * Starts as not valid with a message saying no validation was requested, so an untouched result
 * never reads as a pass.
 */
public class PhoneValidationResult {
	/**
	 * A boxed Boolean, so a caller can set null; unboxing that value would throw.
	 */
	private Boolean IsValid = false;
	private String ValidationMessage = "No Validation Requested";
	/**
	 * @return the isValid
	 */
	public Boolean getIsValid() {
		return IsValid;
	}
	/**
	 * @param isValid the isValid to set
	 */
	public void setIsValid(Boolean isValid) {
		IsValid = isValid;
	}
	/**
	 * @return the validationMessage
	 */
	public String getValidationMessage() {
		return ValidationMessage;
	}
	/**
	 * @param validationMessage the validationMessage to set
	 */
	public void setValidationMessage(String validationMessage) {
		ValidationMessage = validationMessage;
	}
	
}
