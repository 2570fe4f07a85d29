/*
 * Describes the standard edition, matching ProfessionalLicense in price and feature flags but with
 * its own id and name key; validity and security come from the wrapped License.
 */
package coldfusion.license;

import coldfusion.util.RB;

public class StandardLicense extends LicenseEdition{

	License	info = null;
	
	StandardLicense( License info )	{ this.info = info; }

	@Override boolean isValid()					{ return info.isValid(); }

	/**
	 * The only edition id here that differs from the enterprise and professional value of 15.
	 */
	@Override int getEditionId()				{ return 14; }
	
	@Override String getEditionName()		{ return RB.getString(this, "License.Edition-d"); }
	
	@Override boolean isSecured()				{ return info.isSecured(); }
	
	@Override String getPlatformLabel()	
	{ 
		// An invalid license gets an empty label instead of the multi-platform text.
		return ( this.isValid() ) ?
		RB.getString(this, "License.Platform.Multi") :
		"" ;
	}
	
	@Override String getDescription() {	return ""; }
	
	@Override long getPrice()
	{
		// 125000 normally; a license reporting an IBM platform whose name is not "ibm" gets 67500,
		// the same figures as the professional edition.
		long price = 125000;
		
		if ( info.isIbmPlatform() && 
				 !info.getPlatformName().equals( "ibm" ) ) price = 67500;
		return price;
	}
	
	/**
	 * Audit, SSL, clustering and sandboxing all report false for this edition.
	 */
	@Override boolean supportsAudit()			{ return false; }
	
	@Override boolean supportsSsl() 				{ return false; }

	@Override boolean supportsRemoting()		{ return true;	}

	@Override int getUserLimit()						{ return 2;	}

	@Override boolean isUnlimited()					{ return false; }
	
	@Override boolean isCluster()						{ return false; }

	@Override boolean isSandboxed()					{ return false; }
	
	@Override boolean isDeveloper()					{ return false; }
	
	@Override boolean isExpired()						{ return false; }
	
	@Override boolean isTrialOnly() 				{ return false; }
	
	@Override boolean needsAuth()						{ return false; }
}
