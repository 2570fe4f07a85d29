/*
 * Fixed capabilities of edition D: code 13, a 10000 user limit, one instance, and clustering,
 * charset, upgrade and reporting all allowed. Only the multi-platform and perpetual flags vary,
 * read from the wrapped license's isValid and isSecured.
 */
package coldfusion.license;

import coldfusion.util.RB;

/**
 * Describes edition D.
 *
 */
final class EditionD extends LicenseEdition {
	
	License license = null;

	EditionD() {
		// The no-argument form wraps a license with zero serial, edition and assembly that is not
		// perpetual, so the delegating methods below have an object to call.
		license = new License (0,0,0,false);
	}

	EditionD(License l) {
		license = l;
	}
	
	@Override
    boolean isMultiPlatform() {
	
		return license.isValid();
	}

	@Override
	int getEditionCode() {

		return 13; 

	}

	@Override
	String getEditionName() {
	
		return RB.getString(this, "License.Edition-d");
		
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

	@Override
	long getUserLimit() {

		return (long) 10000;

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

		return 1; 

	}
	
	@Override
	boolean isNewEdition() {
	
		return true;
		
	}
	
	@Override
	boolean allowsUpgrade() {
	
		return true;
		
	}
	
	@Override
	boolean allowsReporting() {
	
		return true;
	
	}
	
}
