/*
 * Turns a product key into a License in two stages: loadProductInfo strips dashes, verifies the
 * key against an enterprise signing list and then a standard one, and stores the product revision,
 * identifier and installer scenario key in fields; loadLicense then builds a License from those
 * fields and configures it through a switch on the scenario key. Keys that fail verification,
 * unknown scenario keys and any Throwable along the way yield License(false). checkLicense caches
 * the last result in the license field, and one lazily created instance holds all of this state,
 * so successive calls share the fields.
 */
package coldfusion.license;

import com.adobe.asneu.AsnEndUser;
import com.adobe.asneu.AsnException;
import com.adobe.asneu.AsnInstallerProductInfo;

import java.io.IOException;
import java.util.Calendar;

final class LicenseChecker extends LicenseBase {
	/**
	 * Created on the first getInstance call; nothing here resets it, so cached state lives as long
	 * as the class.
	 */
	private static LicenseChecker instance = null;
	License license = null;
	/**
	 * Becomes true after the first key whose product info loads without error, and is never set
	 * back to false here.
	 */
	Boolean checked = Boolean.valueOf(false);
	/**
	 * The last key passed to loadLicense, recorded even when loading fails.
	 */
	private String productKey;
	private static final int ENTERPRISE_KEY_ID = 185;
	private static final int STANDARD_KEY_ID = 187;
	/**
	 * One Calendar is kept for the instance; developer scenarios set its date and then hand it to
	 * setExpiry.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * These three are written by loadProductInfo, even for a key later rejected by the revision
	 * check, and keep their values until the next load overwrites them.
	 */
	int productRevision = 0;
	int productIdentifier = 0;
	int scenarioKey = 0;

	private LicenseChecker() {
	}

	public static LicenseChecker getInstance() {
		if (instance == null) {
			instance = new LicenseChecker();
		}
		return instance;
	}

	public int getScenarioKey() {
		return scenarioKey;
	}

	/**
	 * Runs a full load, so it also replaces productKey and, for a recognised scenario, the cached
	 * license field.
	 */
	boolean isValid(String key) {
		return loadLicense(key).isValid();
	}

	/**
	 * Loads on first use; afterwards it reloads only when key is not the same String reference as
	 * productKey, and otherwise returns the cached license unchanged.
	 */
	License checkLicense(String key) {
		if (checked.booleanValue()) {
			if (productKey != key) {
				license = loadLicense(key);
			}
		} else {
			license = loadLicense(key);
		}
		return license;
	}

	License getLicense() {
		return license;
	}

	private License loadLicense(String key) {
		// Recorded before verification, so checkLicense compares against this key even when
		// loading fails.
		productKey = key;
		try {
			// Null and "Developer" in any letter case skip verification, so the switch below runs
			// on whatever scenarioKey already holds; with the initial 0 that is the default
			// branch.
			if ((key != null) && (!key.equalsIgnoreCase("Developer"))) {
				loadProductInfo(key);
				checked =true;
			}
		} catch (Throwable t) {
			return new License(false);
		}
		// Assigned to the field before the switch; the identifier lands in the scenario slot, and
		// the year is the revision divided by 1000000, e.g. 14000000 gives 14.
		license = new License(key, productRevision, productIdentifier);

		// The installer scenario key decides platform, scope and limits of the license
		switch (scenarioKey) {
		// Developer scenarios in this group set the developer flag, an expiry date and platform 1;
		// they differ only in the date.
		case 1875103:
			license.setDeveloper(true);
			calendar.set(2024, Calendar.JUNE, 1);
			license.setExpiry(calendar);
			// The Integer is unboxed to the int parameter of setPlatform.
			license.setPlatform(Integer.valueOf(1));
			break;
		case 1875104:
			license.setDeveloper(true);
			calendar.set(2024, Calendar.MARCH, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(1));
			break;
		case 1875105:
			license.setDeveloper(true);
			calendar.set(2023, Calendar.DECEMBER, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(1));
			break;
		case 1875106:
			license.setDeveloper(true);
			calendar.set(2023, Calendar.SEPTEMBER, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(1));
			break;
		case 1875107:
			license.setDeveloper(true);
			calendar.set(2023, Calendar.JUNE, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(1));
			break;
		case 1875108:
			license.setDeveloper(true);
			calendar.set(2023, Calendar.MARCH, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(1));
			break;
		case 1875109:
			license.setDeveloper(true);
			calendar.set(2022, Calendar.DECEMBER, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(1));
			break;
		case 1875110:
			license.setDeveloper(true);
			calendar.set(2022, Calendar.SEPTEMBER, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(1));
			break;
		case 1875111:
			license.setDeveloper(true);
			calendar.set(2022, Calendar.JUNE, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(1));
			break;
		case 1875112:
			license.setDeveloper(true);
			calendar.set(2022, Calendar.MARCH, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(1));
			break;
		case 1875113:
			license.setDeveloper(true);
			calendar.set(2021, Calendar.DECEMBER, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(1));
			break;
		case 1875114:
			license.setDeveloper(true);
			calendar.set(2021, Calendar.SEPTEMBER, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(1));
			break;
		case 1875115:
			license.setDeveloper(true);
			calendar.set(2021, Calendar.JUNE, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(1));
			break;
		case 1875116:
			license.setDeveloper(true);
			calendar.set(2021, Calendar.MARCH, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(1));
			break;
		case 1875117:
			license.setDeveloper(true);
			calendar.set(2020, Calendar.DECEMBER, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(1));
			break;
		case 1875118:
			license.setDeveloper(true);
			calendar.set(2020, Calendar.SEPTEMBER, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(1));
			break;
		case 1875119:
			// Same platform 1, with remoting enabled and no expiry.
			license.setPlatform(Integer.valueOf(1));
			license.setRemoting(true);
			break;
		case 1875122:
			// Secured scenarios also link a next edition built as License(14, 1), which has year
			// 14, platform 1 and valid true.
			license.setPlatform(Integer.valueOf(1));
			license.setScopeName("ja");
			license.setSecured(true);
			license.setNextEdition(new License(14, 1));
			break;
		case 1875123:
			license.setPlatform(Integer.valueOf(1));
			// Uses the class-level language read at class load rather than a fixed "ja".
			license.setScopeName(License.language);
			license.setSecured(true);
			license.setNextEdition(new License(14, 1));
			break;
		case 1875124:
			license.setPlatform(Integer.valueOf(1));
			license.setScopeName("ja");
			break;
		// No settings beyond the platform; the scope name stays at its default.
		case 1875125:
			license.setPlatform(Integer.valueOf(1));
			break;
		case 1875126:
			license.setPlatform(Integer.valueOf(1));
			break;
		case 1875127:
			license.setPlatform(Integer.valueOf(1));
			license.setScopeName(License.language);
			break;
		case 1875128:
			license.setPlatform(Integer.valueOf(1));
			license.setScopeName("ja");
			break;
		case 1875129:
			license.setPlatform(Integer.valueOf(1));
			license.setScopeName(License.language);
			break;

		// The second group repeats the developer pattern with platform 2.
		case 1855189:
			license.setDeveloper(true);
			calendar.set(2024, Calendar.JUNE, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(2));
			break;
		case 1855190:
			license.setDeveloper(true);
			calendar.set(2024, Calendar.MARCH, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(2));
			break;
		case 1855191:
			license.setDeveloper(true);
			calendar.set(2023, Calendar.DECEMBER, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(2));
			break;
		case 1855192:
			license.setDeveloper(true);
			calendar.set(2023, Calendar.SEPTEMBER, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(2));
			break;
		case 1855193:
			license.setDeveloper(true);
			calendar.set(2023, Calendar.JUNE, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(2));
			break;
		case 1855194:
			license.setDeveloper(true);
			calendar.set(2023, Calendar.MARCH, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(2));
			break;
		case 1855195:
			license.setDeveloper(true);
			calendar.set(2022, Calendar.DECEMBER, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(2));
			break;
		case 1855196:
			license.setDeveloper(true);
			calendar.set(2022, Calendar.SEPTEMBER, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(2));
			break;
		case 1855197:
			license.setDeveloper(true);
			calendar.set(2022, Calendar.JUNE, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(2));
			break;
		case 1855198:
			license.setDeveloper(true);
			calendar.set(2022, Calendar.MARCH, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(2));
			break;
		case 1855199:
			license.setDeveloper(true);
			calendar.set(2021, Calendar.DECEMBER, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(2));
			break;
		case 1855200:
			license.setDeveloper(true);
			calendar.set(2021, Calendar.SEPTEMBER, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(2));
			break;
		case 1855201:
			license.setDeveloper(true);
			calendar.set(2021, Calendar.JUNE, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(2));
			break;
		case 1855202:
			license.setDeveloper(true);
			calendar.set(2021, Calendar.MARCH, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(2));
			break;
		case 1855203:
			license.setDeveloper(true);
			calendar.set(2020, Calendar.DECEMBER, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(2));
			break;
		case 1855204:
			license.setDeveloper(true);
			calendar.set(2020, Calendar.SEPTEMBER, 1);
			license.setExpiry(calendar);
			license.setPlatform(Integer.valueOf(2));
			break;
		case 1855205:
			// Non-developer platform 2 scenarios set only the platform and, for some, a scope
			// name.
			license.setPlatform(Integer.valueOf(2));
			license.setScopeName("ja");
			break;
		case 1855206:
			license.setPlatform(Integer.valueOf(2));
			break;
		case 1855207:
			license.setPlatform(Integer.valueOf(2));
			break;
		case 1855208:
			license.setPlatform(Integer.valueOf(2));
			license.setScopeName(License.language);
			break;
		case 1855209:
			license.setPlatform(Integer.valueOf(2));
			break;
		case 1855210:
			license.setPlatform(Integer.valueOf(2));
			license.setScopeName("ja");
			license.setSecured(true);
			// The next edition here is License(42, 1), whose year 42 equals VERSION_42.
			license.setNextEdition(new License(42, 1));
			break;
		case 1855211:
			license.setPlatform(Integer.valueOf(2));
			license.setScopeName(License.language);
			license.setSecured(true);
			license.setNextEdition(new License(42, 1));
			break;
		case 1855214:
			license.setPlatform(Integer.valueOf(2));
			license.setScopeName("ja");
			license.setSecured(true);
			// Same shape, with next edition License(14, 2): year 14 on platform 2.
			license.setNextEdition(new License(14, 2));
			break;
		case 1855215:
			license.setPlatform(Integer.valueOf(2));
			license.setScopeName(License.language);
			license.setSecured(true);
			license.setNextEdition(new License(14, 2));
			break;
		case 1855216:
			license.setPlatform(Integer.valueOf(2));
			license.setScopeName("ja");
			break;
		case 1855217:
			license.setPlatform(Integer.valueOf(2));
			license.setScopeName(License.language);
			break;
		case 1855218:
			license.setRemoting(true);
			// Remoting scenarios differ in the edition id they store, here 90; each id appears in
			// a pair split by scope name.
			license.setEditionId(90);
			license.setPlatform(Integer.valueOf(2));
			license.setScopeName("ja");
			break;
		case 1855219:
			license.setRemoting(true);
			license.setEditionId(90);
			license.setPlatform(Integer.valueOf(2));
			license.setScopeName(License.language);
			break;
		case 1855220:
			license.setRemoting(true);
			license.setEditionId(60);
			license.setPlatform(Integer.valueOf(2));
			license.setScopeName("ja");
			break;
		case 1855221:
			license.setRemoting(true);
			license.setEditionId(60);
			license.setPlatform(Integer.valueOf(2));
			license.setScopeName(License.language);
			break;
		case 1855222:
			license.setRemoting(true);
			license.setEditionId(30);
			license.setPlatform(Integer.valueOf(2));
			license.setScopeName("ja");
			break;
		case 1855223:
			license.setRemoting(true);
			license.setEditionId(30);
			license.setPlatform(Integer.valueOf(2));
			license.setScopeName(License.language);
			break;
		case 1855224:
			license.setRemoting(true);
			license.setScopeName("ja");
			license.setEditionId(120);
			license.setPlatform(Integer.valueOf(2));
			break;
		case 1855225:
			license.setRemoting(true);
			license.setScopeName(License.language);
			license.setEditionId(120);
			license.setPlatform(Integer.valueOf(2));
			break;
		// Unrecognised scenario keys give a fresh invalid License; the license field still points
		// to the object built above until checkLicense assigns this result.
		default:
			return new License(false);
		}

		// Reached only by matched scenarios, so every configured license gets duration 2 and
		// version 6.
		license.setDurationDays(2);
		license.setVersion(6);

		return license;
	}

	/**
	 * Throws AsnException when the key fails on both signing lists or has the wrong revision on
	 * both; any IOException passes through unchanged, since only AsnException is caught.
	 */
	private void loadProductInfo(String key) throws IOException, AsnException {
		String stripped = stripDashes(key);
		// A key made only of dashes, e.g. "--", strips to "" and is rejected here before any
		// resource is read.
		if ((stripped == null) || (stripped.length() == 0))
			throw new AsnException(0);
		// The enterprise list is tried first, with ENTERPRISE_KEY_ID.
		byte[] signingList = readResource(stripped, "coldfusion14_ent.sif");
		AsnEndUser endUser = new AsnEndUser(ENTERPRISE_KEY_ID);
		try {
			AsnInstallerProductInfo info = endUser.getProductInfo(stripped, signingList);
			productIdentifier = info.productIdentifier;
			productRevision = info.productRevision;
			scenarioKey = (int) endUser.makePrivateEx(stripped).installerScenarioKey;

			// This throw is caught by the catch below, so a key that verifies on the enterprise
			// list with another revision still gets a second try on the standard list.
			if (info.productRevision != 14000000) {
				throw new AsnException(0);
			}
		} catch (AsnException ex) {
			// Not an enterprise key, try the standard signing list
			signingList = readResource(stripped, "coldfusion14_std.sif");
			// 187 is the value of STANDARD_KEY_ID.
			endUser = new AsnEndUser(187);
			try {
				AsnInstallerProductInfo info = endUser.getProductInfo(stripped, signingList);
				productIdentifier = info.productIdentifier;
				productRevision = info.productRevision;
				scenarioKey = (int) endUser.makePrivateEx(stripped).installerScenarioKey;

				// Failing here has no further fallback, and the exception leaves the method.
				if (info.productRevision != 14000000)
					throw new AsnException(0);
			} catch (AsnException ex2) {
				// Rethrown as is; loadLicense turns it into License(false).
				throw ex2;
			}
		}
	}

	/**
	 * Removes every '-' and keeps the other characters in order, e.g. "AB-12-CD" becomes "AB12CD";
	 * null is returned unchanged.
	 */
	private String stripDashes(String word) {
		if (word == null) {
			return word;
		}
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < word.length(); ++i) {
			char c = word.charAt(i);
			if (c != '-') {
				result.append(c);
			}
		}
		return result.toString();
	}
}
