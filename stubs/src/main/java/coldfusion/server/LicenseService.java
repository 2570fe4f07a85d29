package coldfusion.server;

/**
 * Stand-in for the ColdFusion host's licence service interface: the members the licence
 * code calls.
 */
public interface LicenseService {

	String getLicenseKey();

	void setLicenseKey(String key);

	String getEdition();

	boolean isDeveloper();

	boolean isVolume();

	void setAfterGraceValidation(boolean afterGraceValidation);
}
