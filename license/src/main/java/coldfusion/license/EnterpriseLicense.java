/*
 * Describes the enterprise edition: validity and security come from the wrapped License, while the
 * feature flags, user limit and price are fixed here, with the price reduced for one platform
 * case.
 */
package coldfusion.license;

import coldfusion.util.RB;

public class EnterpriseLicense extends LicenseEdition {

	License info = null;

	/**
	 * The no-argument form wraps a License built from zeros and false, so calls through info work
	 * without a supplied License.
	 */
	EnterpriseLicense() { info = new License( 0 , 0 , 0 , false ); }

	EnterpriseLicense( 	License info) 	{ this.info = info; }
	
	@Override boolean isValid() 								{ return info.isValid(); }

	/**
	 * Same id as ProfessionalLicense, so the id alone does not tell these two editions apart.
	 */
	@Override int getEditionId()								{ return 15; }
	
	@Override String getEditionName() 					{ return RB.getString(this, "License.Edition-e"); }
	
	@Override boolean isSecured() 							{ return info.isSecured(); }
	
	@Override String getPlatformLabel() 
	{
		// An invalid license gets an empty label instead of the multi-platform text.
		return ( this.isValid() ) ?
		RB.getString(this, "License.Platform.Multi") :
		"" ;
	}
	
	@Override String getDescription() { return ""; }
	@Override long getPrice()
	{

		// 250000 normally; a license reporting an IBM platform whose name is not "ibm" gets
		// 125000, half the normal price.
		long price = 250000;
		
		if ( info.isIbmPlatform() && 
			 !info.getPlatformName().equals( "ibm" ) ) price = 125000;
		return price;
	}
	
	@Override boolean supportsAudit() 					{ return true; }
	
	@Override boolean supportsRemoting()				{ return true; }
	
	@Override int getUserLimit()								{ return 2; }

	@Override boolean isUnlimited()							{ return false; }

	@Override boolean isCluster() 							{ return true; }

	@Override boolean supportsBackup()					{ return true; }

	@Override boolean supportsDebug()						{ return true; }
	
	@Override boolean isSandboxed() 						{ return true; }

}
