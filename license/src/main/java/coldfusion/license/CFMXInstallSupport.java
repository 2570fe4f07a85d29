package coldfusion.license;

/**
 * What the installer asks of a serial, answered from the License that
 * LicenseChecker.checkLicense gives for it.
 */
public class CFMXInstallSupport {

	private final License license;

	public CFMXInstallSupport(String serial) {
		// The licence is looked up once, here; every query below reads this one result.
		license = LicenseChecker.getInstance().checkLicense(serial);
	}

	public boolean isCFCurrentVer() {
		return license.isValid();
	}

	public boolean isEnterprise() {
		// Platform 2 is enterprise, as in getEdition; 1 is standard and any other value gives a
		// null edition.
		return license.getPlatform() == 2;
	}

	/**
	 * A developer licence is time-limited: it counts as a trial.
	 */
	public boolean isTrial() {
		return license.isDeveloper();
	}

	public String getEdition() {
		switch (license.getPlatform()) {
		case 2:
			return "enterprise";
		case 1:
			return "standard";
		default:
			return null;
		}
	}

	public boolean isUpgrade() {
		// An upgrade needs a secured licence that also names a previous edition through
		// getNextEdition.
		return license.isSecured() && license.getNextEdition() != null;
	}

	/**
	 * @return true when the previous serial's licence has the year and platform that the
	 *         current upgrade licence names as its previous edition
	 */
	public static boolean isValidKeyPair(CFMXInstallSupport previous, CFMXInstallSupport current) {
		License next = current.license.getNextEdition();
		return next != null && previous.license.getYear() == next.getYear()
				&& previous.license.getPlatform() == next.getPlatform();
	}
}
