package coldfusion.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/**
 * A serial is refused when it is null, has the wrong length, lacks a dash, holds a letter, or
 * fails its check digits.
 */
class SerialTest {

	// 24 characters, dashes at 6, 12 and 18, account and product in range, check digits 0000: not a valid serial
	static final String SERIAL = "118000-00010-00800-00000";

	@Test
	void parseSerialRefusesMalformedSerials() {
		LicenseBase base = new LicenseBase();
		assertFalse(base.parseSerial(null).isValid());
		// This is 23 characters, because the last group has only four digits.
		assertFalse(base.parseSerial("118000-00010-00800-0000").isValid());
		// This is still 24 characters, but position 6 holds a digit in place of the dash.
		assertFalse(base.parseSerial("118000000010-00800-00000").isValid());
		// This has a letter in the second group.
		assertFalse(base.parseSerial("118000-0001A-00800-00000").isValid());
		assertFalse(base.parseSerial(SERIAL).isValid());
	}

	@Test
	void checkersRefuseASerialAndDeveloper() {
		// The Developer edition name is no more a valid key than a well-formed serial is.
		for (String key : new String[] { SERIAL, License.DEVELOPER_NAME }) {
			assertFalse(AsnLicenseService.getInstance().isValid(key), key);
			assertFalse(LicenseChecker.getInstance().checkLicense(key).isValid(), key);
			assertFalse(LicenseChecker.getInstance().isValid(key), key);
			assertFalse(new LicenseChecker2().resolveLicense(key).isValid(), key);
		}
	}

	@Test
	void createLicenseOffCloudIsInvalid() {
		assertFalse(AsnLicenseService.getInstance().createLicense(SERIAL).isValid());
	}

	@Test
	void encodedValueDecodesBack() {
		String encoded = LicenseBase.encodeValue("value-to-hide");
		assertEquals("value-to-hide", LicenseBase.decodeValue(encoded));
		// The encoded form must not contain the plain text.
		assertFalse(encoded.contains("value"));
	}
}
