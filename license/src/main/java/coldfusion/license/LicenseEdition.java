package coldfusion.license;

/**
 * An edition of ColdFusion, as a licence grants it.
 */
abstract class LicenseEdition {

	abstract boolean isValid();

	abstract int getEditionId();

	abstract String getEditionName();

	abstract boolean isSecured();

	abstract String getPlatformLabel();

	abstract String getDescription();

	abstract long getPrice();

	abstract boolean supportsAudit();

	abstract boolean supportsRemoting();

	abstract int getUserLimit();

	abstract boolean isUnlimited();

	abstract boolean isCluster();

	abstract boolean isSandboxed();

	/**
	 * The capability checks from here on default to false; an edition overrides only those it
	 * grants.
	 */
	boolean supportsSsl() {
		return false;
	}

	boolean supportsBackup() {
		return false;
	}

	boolean supportsDebug() {
		return false;
	}

	boolean isDeveloper() {
		return false;
	}

	boolean isExpired() {
		return false;
	}

	boolean isTrialOnly() {
		return false;
	}

	boolean needsAuth() {
		return false;
	}
}
