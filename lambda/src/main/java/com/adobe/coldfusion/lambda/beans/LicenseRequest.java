package com.adobe.coldfusion.lambda.beans;

/**
 * The activation request sent to the licence server.
 */
public class LicenseRequest {

	private final String currentLicense;
	private final String previousLicense;

	/**
	 * Either licence string is stored exactly as given; nothing here checks its form or whether it
	 * is null.
	 */
	public LicenseRequest(String currentLicense, String previousLicense) {
		this.currentLicense = currentLicense;
		this.previousLicense = previousLicense;
	}

	public String getCurrentLicense() {
		return currentLicense;
	}

	public String getPreviousLicense() {
		return previousLicense;
	}
}
