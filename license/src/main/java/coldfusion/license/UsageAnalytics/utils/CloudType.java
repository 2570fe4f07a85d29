package coldfusion.license.UsageAnalytics.utils;

/**
 * The clouds whose instance metadata AwsInstanceVerifier reads.
 */
public enum CloudType {
	/**
	 * getCloudName reports these through name(), such as "AWS".
	 */
	AWS, AZURE
}
