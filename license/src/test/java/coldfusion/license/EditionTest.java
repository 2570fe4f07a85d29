package coldfusion.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EditionTest {

	static License license(boolean valid, boolean ibm) {
		License license = new License(valid);
		license.setIbmPlatform(ibm);
		return license;
	}

	/**
	 * Non-IBM and IBM prices: Enterprise 250000 and 125000; Professional, Standard and
	 * EnterpriseEdition 125000 and 67500.
	 */
	@Test
	void priceFollowsTheIbmPlatformRule() {
		assertEquals(250000, new EnterpriseLicense(license(true, false)).getPrice());
		assertEquals(125000, new EnterpriseLicense(license(true, true)).getPrice());
		assertEquals(125000, new ProfessionalLicense(license(true, false)).getPrice());
		assertEquals(67500, new ProfessionalLicense(license(true, true)).getPrice());
		assertEquals(125000, new StandardLicense(license(true, false)).getPrice());
		assertEquals(67500, new StandardLicense(license(true, true)).getPrice());
		assertEquals(125000, new EnterpriseEdition(license(true, false)).getPrice());
		assertEquals(67500, new EnterpriseEdition(license(true, true)).getPrice());
		// A platform name of PLATFORM_IBM brings back the non-IBM 250000 despite the IBM flag.
		License ibmNamed = license(true, true);
		ibmNamed.setPlatformName(License.PLATFORM_IBM);
		assertEquals(250000, new EnterpriseLicense(ibmNamed).getPrice());
	}

	@Test
	void platformLabelAndNameComeFromTheBundle() {
		// A valid license shows "Multiple platforms"; an invalid one shows an empty label.
		for (boolean valid : new boolean[] { true, false }) {
			String label = valid ? "Multiple platforms" : "";
			assertEquals(label, new EnterpriseLicense(license(valid, false)).getPlatformLabel());
			assertEquals(label, new ProfessionalLicense(license(valid, false)).getPlatformLabel());
			assertEquals(label, new StandardLicense(license(valid, false)).getPlatformLabel());
			assertEquals(label, new EnterpriseEdition(license(valid, false)).getPlatformLabel());
		}
		assertEquals("Enterprise", new EnterpriseLicense().getEditionName());
		// EnterpriseEdition reports the Professional name.
		assertEquals("Professional", new EnterpriseEdition(license(true, false)).getEditionName());
		assertEquals("Standard", new StandardLicense(license(true, false)).getEditionName());
	}
}
