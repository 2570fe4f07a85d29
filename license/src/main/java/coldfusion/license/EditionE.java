/*
 * Capabilities of edition E: code 14, two instances, and clustering, charset, reporting,
 * migration, archiving and upgrade allowed, while isNewEdition is false. Multi-platform and
 * perpetual status come from the wrapped license's isValid and isSecured, and the user limit
 * depends on that license's platform.
 */
package coldfusion.license;

import coldfusion.util.RB;

/**
 * Describes edition E.
 *
 */
public class EditionE extends LicenseEdition {
	
	License license = null;

	EditionE() {
		license = new License (0,0,0,false);
	}

	EditionE(License l) {
		license = l;
	}
	
	@Override
    boolean isMultiPlatform() {
	
		return license.isValid();
	}

	@Override
	int getEditionCode() {

		return 14; 

	}

	@Override
	String getEditionName() {
	
		return RB.getString(this, "License.Edition-e");
		
	}
	
	@Override
	boolean isPerpetual() {
	
		return license.isSecured();
				
	}
	
	@Override
	String getPlatformLabel() {

		if(isMultiPlatform()){		
			return RB.getString(this, "License.Platform.Multi");
		}else{
			return "";
		}

	}

	@Override
	String getSuffix() {
	
		return "";
		
	}

	/**
	 * getPlatformName is called only when isIbmPlatform is true, because && short-circuits; an IBM
	 * license whose name is exactly "ibm" still gets 250000.
	 */
	@Override
	long getUserLimit() {
		// 125k on IBM platforms other than plain "ibm", 250k otherwise
		return ((license.isIbmPlatform()) && (!license.getPlatformName().equals("ibm"))) ? 125000 : 250000;

	}

	@Override
	boolean allowsClustering() {

		return true;

	}
	
	@Override
	boolean allowsCharset() {
		
		return true;

	}
	
	@Override
	int getInstanceCount() {

		return 2;

	}
	
	@Override
	boolean isNewEdition() {
	
		return false;
		
	}
	
	@Override
	boolean allowsReporting() {
	
		return true;
	
	}
	
	@Override
	boolean allowsMigration() {
	
		return true;
	
	}
	
	@Override
	boolean allowsArchiving() {
	
		return true;
	
	}
	
	@Override
	boolean allowsUpgrade() {
	
		return true;
		
	}
	
}
