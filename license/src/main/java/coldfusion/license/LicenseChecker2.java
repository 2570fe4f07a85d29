/*
 * Turns a serial number into a License by checking it against bundled product data.
 * loadProductInfo tries the enterprise data file and product id first, then the standard ones on
 * an AsnException, and fills the revision, productId and scenarioKey fields. createLicense builds
 * a License from the serial, revision and product id, then sets the platform, scope, secured flag
 * and next edition according to scenarioKey. These fields are overwritten on each call, so a
 * checker object holds only the last lookup's values.
 */
package coldfusion.license;

import com.adobe.asneu.AsnEndUser;
import com.adobe.asneu.AsnException;
import com.adobe.asneu.AsnInstallerProductInfo;

import java.io.IOException;

final class LicenseChecker2 extends LicenseBase {
	private static final int ENTERPRISE_PRODUCT_ID = 185;
	private static final int STANDARD_PRODUCT_ID = 187;

	int revision = 0;
	int productId = 0;
	int scenarioKey = 0;


	boolean isValid (String serial) {
		License l = createLicense(serial);
		return l.isValid();
	}

	License resolveLicense (String serial) {
		License lic = createLicense(serial);
		return lic;
	}
	
	private License createLicense (String strSerial) {
		
		try {
			this.loadProductInfo(strSerial);
		}
		catch (Throwable e) {
			// Any throwable from the lookup becomes an invalid License rather than an exception.
			return new License(false);
		}
		
		License lic = new License(strSerial, this.revision, this.productId);
		// A scenarioKey not listed here leaves only the serial, revision and product id, plus the
		// duration and version set after the switch.
		switch (scenarioKey) {
			case 1855168:
				lic.setPlatform(2);
				lic.setScopeName("ja");
				break;
			case 1855169:
				lic.setPlatform(2);
				break;
			case 1855170:
				lic.setPlatform(2);
				break;
			case 1855171:
				lic.setPlatform(2);
				lic.setScopeName(License.language);
				break;
			case 1855173:
				lic.setPlatform(2);
				lic.setScopeName("ja");
				lic.setSecured(true);
				lic.setNextEdition(new License(42, 1));
				break;
			case 1855174:
				lic.setPlatform(2);
				lic.setScopeName(License.language);
				lic.setSecured(true);
				lic.setNextEdition(new License(42, 1));
				break;
			case 1855177:
				lic.setPlatform(2);
				lic.setScopeName("ja");
				lic.setSecured(true);
				lic.setNextEdition(new License(14, 2));
				break;
			case 1855178:
				lic.setPlatform(2);
				lic.setScopeName(License.language);
				lic.setSecured(true);
				lic.setNextEdition(new License(14, 2));
				break;
			case 1855179:
				lic.setPlatform(2);
				lic.setScopeName("ja");
				break;
			case 1855180:
				lic.setPlatform(2);
				lic.setScopeName(License.language);
				break;

			case 1875092:
				lic.setPlatform(1);
				lic.setRemoting(true);
				break;
			case 1875095:
				lic.setPlatform(1);
				lic.setScopeName("ja");
				lic.setSecured(true);
				lic.setNextEdition(new License(14, 1));
				break;
			case 1875096:
				lic.setPlatform(1);
				lic.setScopeName(License.language);
				lic.setSecured(true);
				lic.setNextEdition(new License(14, 1));
				break;
			case 1875097:
				lic.setPlatform(1);
				lic.setScopeName("ja");
				break;
			case 1875098:
				lic.setPlatform(1);
				break;
			case 1875099:
				lic.setPlatform(1);
				break;
			case 1875100:
				lic.setPlatform(1);
				lic.setScopeName(License.language);
				break;
			case 1875101:
				lic.setPlatform(1);
				lic.setScopeName("ja");
				break;
			case 1875102:
				lic.setPlatform(1);
				lic.setScopeName(License.language);
				break;
		}
		// Both values are set on every license built here, whichever case matched.
		lic.setDurationDays(2);
		lic.setVersion(6);
		return lic;
	}
	
	private void loadProductInfo(String serialNumber) throws IOException, AsnException {
		String strSerialNumber = stripDashes(serialNumber);
		
		// A null serial, an empty one, or one made only of dashes is rejected before any resource
		// is read.
		if (strSerialNumber == null || strSerialNumber.length() == 0) {
			throw new AsnException(0);
		}

		// A failure reading this resource is not an AsnException, so it skips the standard
		// fallback below and reaches createLicense.
		byte[] sifIn35 = readResource(strSerialNumber, "coldfusion13_ent.sif");
		AsnEndUser objAsnEndUser = new AsnEndUser(ENTERPRISE_PRODUCT_ID);
		
		try {			
			AsnInstallerProductInfo objAsnInstallerProductInfo = objAsnEndUser.getProductInfo(strSerialNumber, sifIn35);
			productId = objAsnInstallerProductInfo.productIdentifier;
			revision = objAsnInstallerProductInfo.productRevision;
			scenarioKey = (int) objAsnEndUser.makePrivateEx(strSerialNumber).installerScenarioKey;

			// Only revision 13000000 is accepted; any other revision goes to the standard fallback
			// after the fields have already been overwritten.
			if (objAsnInstallerProductInfo.productRevision != 13000000) {
				throw (new AsnException(0));
			}
			
		}
		catch (AsnException eEnterprise) {
			// Fall back to the standard edition product data
			byte[] sifIn10 = readResource(strSerialNumber, "coldfusion13_std.sif");
			objAsnEndUser = new AsnEndUser(STANDARD_PRODUCT_ID);
			try {
				AsnInstallerProductInfo objAsnInstallerProductInfo = objAsnEndUser.getProductInfo(strSerialNumber, sifIn10);
				productId = objAsnInstallerProductInfo.productIdentifier;
				revision = objAsnInstallerProductInfo.productRevision;
				scenarioKey = (int) objAsnEndUser.makePrivateEx(strSerialNumber).installerScenarioKey;
				// A wrong revision here escapes to the caller, while productId, revision and
				// scenarioKey keep this attempt's values.
				if (objAsnInstallerProductInfo.productRevision != 13000000) {
					throw (new AsnException(0));
				}
			}
			catch (AsnException eStandard) {
				throw (eStandard);
			}
		}
	}

	
	private String stripDashes(String serial) {

		// Null passes through unchanged, and loadProductInfo then rejects it.
		if (serial == null) return serial;

		StringBuffer serNum = new StringBuffer();
		
		for (int i = 0; i < serial.length(); i++) {
			char c = serial.charAt(i);
			
			if (c != '-') {
				serNum.append(c);
			}
		
		}
		
		return serNum.toString();
	}

}
