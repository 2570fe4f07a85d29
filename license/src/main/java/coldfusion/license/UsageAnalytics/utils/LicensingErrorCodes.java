package coldfusion.license.UsageAnalytics.utils;

/**
 * The error codes of the licence server's error body.
 */
public class LicensingErrorCodes {
	/**
	 * Upper-case literals, so an errorCode compared with equals() must match this exact case.
	 */
	public static final String FATAL_ERROR_CODE = "FATAL";
	public static final String REJECTED_ERROR_CODE = "REJECTED";
	public static final String DENIED_ERROR_CODE = "DENIED";
	public static final String RETRYABLE_ERROR_CODE = "RETRYABLE";
	public static final String TRANSIENT_ERROR_CODE = "TRANSIENT";
}
