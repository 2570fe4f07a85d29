package coldfusion.server;

/**
 * Stand-in for the ColdFusion host's service registry. Its licence service answers
 * unlicensed: it keeps the key and the grace flag it is given and reports the Developer
 * edition.
 */
public class ServiceFactory {

	private static final LicenseService licenseService = new LicenseService() {
		private String key;
		private boolean afterGraceValidation;

		public String getLicenseKey() {
			return key;
		}

		public void setLicenseKey(String key) {
			this.key = key;
		}

		public String getEdition() {
			return "Developer"; // coldfusion.license.License.DEVELOPER_NAME
		}

		public boolean isDeveloper() {
			return true;
		}

		public boolean isVolume() {
			return false;
		}

		public void setAfterGraceValidation(boolean afterGraceValidation) {
			this.afterGraceValidation = afterGraceValidation;
		}
	};

	public static LicenseService getLicenseService() {
		return licenseService;
	}
}
