package coldfusion.license.UsageAnalytics.utils;

import coldfusion.license.AwsInstanceVerifier;
import coldfusion.runtime.JSONUtils;

import java.util.Map;

/**
 * The cloud this server runs in, learnt from the instance metadata that
 * AwsInstanceVerifier reads: Azure's subscription id, or the account id in AWS's
 * instance identity document.
 */
public class CloudEnvironment {

	private CloudType cloud;
	private String account;

	public CloudEnvironment() {
		try {
			String azure = AwsInstanceVerifier.fetchAzureInstanceMetadata();
			// Azure is tried first, and empty Azure metadata falls through to AWS.
			if (azure.length() > 0) {
				account = (String) ((Map) ((Map) JSONUtils.deserializeJSON(azure, false)).get("compute")).get("subscriptionId");
				cloud = CloudType.AZURE;
			} else {
				account = (String) ((Map) JSONUtils.deserializeJSON(new String(AwsInstanceVerifier.fetchIdentityDocument()), false)).get("accountId");
				cloud = CloudType.AWS;
			}
		} catch (Exception e) {
			// no metadata: not in a cloud
		}
	}

	public boolean isCloud() {
		// Both are needed: a document without an account id does not count as a cloud.
		return cloud != null && account != null;
	}

	public String getCloudName() {
		// Check isCloud first; on any metadata failure cloud stays null and this throws.
		return cloud.name();
	}

	public String getCloudAccount() {
		return account;
	}
}
