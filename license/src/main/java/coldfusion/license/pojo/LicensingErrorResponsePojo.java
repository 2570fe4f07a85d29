package coldfusion.license.pojo;

/**
 * The licence server's error body.
 */
public class LicensingErrorResponsePojo {

	/**
	 * Null until set; comparing against a LicensingErrorCodes constant with the constant first
	 * avoids a NullPointerException.
	 */
	private String errorCode;
	private String reason;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
