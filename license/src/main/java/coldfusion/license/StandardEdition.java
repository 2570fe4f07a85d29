/*
 * Describes the license edition with code 14 as a view over a wrapped License, whose validity
 * decides multi-platform status and whose secured flag decides activity. The remaining answers are
 * fixed, and its display name uses the same resource key as the edition with code 15.
 */
package coldfusion.license;

import coldfusion.util.RB;

public class StandardEdition extends LicenseEdition {

	License license = null;

	StandardEdition() {
		license = new License(0, 0, 0, false);
	}

	StandardEdition(License license) {
		this.license = license;
	}

	@Override
	boolean isMultiPlatform() {
		// Delegates to the wrapped license, which the no-argument constructor builds from zeros
		// and false.
		return license.isValid();
	}

	@Override
	int getEditionCode() {
		return 14;
	}

	@Override
	String getEditionName() {
		return RB.getString(this, "License.Edition-d");
	}

	@Override
	boolean isActive() {
		return license.isSecured();
	}

	@Override
	String getPlatformName() {
		if (isMultiPlatform())
			return RB.getString(this, "License.Platform.Multi");
		return "";
	}

	@Override
	String getSuffix() {
		return "";
	}

	@Override
	long getPrice() {
		return 10000L;
	}

	@Override
	boolean allowsTrial() {
		return true;
	}

	@Override
	boolean allowsUpgrade() {
		return true;
	}


	@Override
	int getMaxInstances() {
		return 1;
	}

	@Override
	boolean isPerpetual() {
		return true;
	}

	@Override
	boolean isUnlimited() {
		return true;
	}

	@Override
	boolean allowsMultiInstance() {
		return true;
	}

}
