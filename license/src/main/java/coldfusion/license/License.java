/*
 * Holds the attributes of one product license as plain mutable fields, filled partly by the
 * constructors and partly by setters that LicenseChecker calls per scenario. Each constructor
 * serves a different caller: some derive a year from the revision, one sets scope from the
 * edition, and one marks the IBM flag from the code. The valid flag starts true, so only
 * License(boolean) can produce an invalid instance. matches compares three fields, and toString
 * joins the identifying ones with pipes.
 */
package coldfusion.license;

import java.util.Calendar;

public class License {
	public static final int SCOPE_SINGLE = 1;

	public static final int SCOPE_MULTI = 2;

	public static final int SCOPE_SITE = 3;

	public static final int SCOPE_ALL = 4;

	public static final String DEVELOPER_NAME = "Developer";

	public static final int LEVEL_BASIC = 1;

	public static final int LEVEL_PLUS = 2;

	public static final int LEVEL_PRO = 3;

	public static final int LEVEL_ULTRA = 4;

	public static final int LEVEL_MAX = 5;

	public static final int LEVEL_GOLD = 6;

	public static final int TYPE_A = 4;

	public static final int TYPE_B = 5;

	public static final int TYPE_C = 6;

	public static final int TYPE_D = 7;

	public static final int TYPE_E = 8;

	public static final int TYPE_F = 9;

	public static final int TYPE_G = 10;

	public static final int TYPE_H = 11;

	public static final int TYPE_I = 12;

	public static final int TYPE_J = 13;

	public static final int TYPE_K = 14;

	public static final int TYPE_L = 15;

	public static final int TYPE_M = 15;

	public static final int TYPE_N = 14;

	public static final int TYPE_O = 13;

	public static final int VERSION_42 = 42;

	public static final int VERSION_15 = 15000000;

	public static final int VERSION_14 = 14000000;

	public static final int VERSION_13 = 13000000;

	public static final String UNKNOWN_PLATFORM = "unknown";

	public static final String PLATFORM_STANDALONE = "standalone";

	public static final String PLATFORM_JRUN = "jrun";

	public static final String PLATFORM_WEBSPHERE = "websphere";

	public static final String PLATFORM_SUNONE = "sunone";

	public static final String PLATFORM_ORACLE = "oracle";

	public static final String PLATFORM_WEBLOGIC = "weblogic";

	public static final String UNKNOWN_SERVER = "unknown";

	public static final String STANDALONE_SERVER = "standalone";

	public static final String PLATFORM_MACROMEDIA = "macromedia";

	public static final String PLATFORM_IBM = "ibm";

	public static final int LOCALE_A = 1;

	public static final int LOCALE_B = 2;

	public static final String LANG_EN = "en";

	public static final String LANG_JA = "ja";

	/**
	 * Mutable static, set once at class load and read by LicenseChecker to fill scope names.
	 */
	public static String language;

	public static final String UNIVERSAL_SCOPE = "universal";

	/**
	 * isValid reports this field only; the expiry and trial flags do not affect it.
	 */
	private boolean valid = true;
	private String product;
	private String identifier;
	private int revision;
	private int code;
	private int level;
	private int scenario;
	private boolean secured = false;
	private boolean ibmPlatform = false;
	private boolean restricted = false;
	private int version = 0;
	private int platform = 0;
	private boolean remoting = false;
	private boolean ssl = false;
	private int userLimit = 0;
	private int editionId = 0;
	private String edition = "unknown";

	private String platformName = "unknown";
	/**
	 * Defaults to 1, matching SCOPE_SINGLE; only the seven-argument constructor and setScope
	 * change it.
	 */
	private int scope = 1;
	private int durationDays = 0;
	private boolean audit = false;
	private boolean developer = false;
	/**
	 * The default equals UNIVERSAL_SCOPE; LicenseChecker replaces it with "ja" or the class-level
	 * language for many scenarios.
	 */
	private String scopeName = "universal";
	private boolean trial = false;
	private boolean expired = false;
	private Calendar expiry = null;

	private int year = 0;
	private boolean multi = false;
	/**
	 * Optional follow-up License; it stays null unless a scenario or a caller sets it.
	 */
	private License nextEdition;

	static {
		// Read once from the user.language system property; later changes to that property do not
		// reach language unless it is assigned directly.
		String userLanguage = System.getProperty("user.language");
		if ((userLanguage != null) && (!userLanguage.equals("ja"))) {
			language = userLanguage;
		} else {
			language = "en";
		}
	}

	public boolean isExpired() {
		return expired;
	}

	/**
	 * Sets only the expired flag; isValid does not read it.
	 */
	public void setExpired(boolean valid) {
		expired = valid;
	}

	public boolean isTrial() {
		return trial;
	}

	public void setTrial(boolean trial) {
		this.trial = trial;
	}

	public String getScopeName() {
		return scopeName;
	}

	public void setScopeName(String scopeName) {
		this.scopeName = scopeName;
	}

	public boolean isDeveloper() {
		return developer;
	}

	public void setDeveloper(boolean developer) {
		this.developer = developer;
	}

	public Calendar getExpiry() {
		return expiry;
	}

	public void setExpiry(Calendar expiry) {
		this.expiry = expiry;
	}

	License(boolean valid) {
		this.valid = valid;
	}

	/**
	 * Year and platform are taken as given, with no revision; LicenseChecker builds these as
	 * next-edition links, e.g. (14, 1) gives year 14 on platform 1.
	 */
	License(int year, int platform) {
		valid = true;
		this.year = year;
		this.platform = platform;
	}

	/**
	 * Stores the code in scenario rather than in code, so matches compares it; valid stays true.
	 */
	License(int code, int platform, int version, boolean secured) {
		scenario = code;
		this.platform = platform;
		this.version = version;
		this.secured = secured;
	}

	/**
	 * Scope follows the edition string: "standalone" gives 1 (SCOPE_SINGLE) and any other value
	 * gives 2 (SCOPE_MULTI); a null edition throws NullPointerException at that check.
	 */
	License(int code, int platform, int version, String edition, String platformName, boolean secured, boolean multi,
			License nextEdition) {
		scenario = code;
		this.platform = platform;
		this.version = version;
		this.edition = edition;
		this.platformName = platformName;
		this.secured = secured;
		this.multi = multi;
		this.nextEdition = nextEdition;
		scope = (edition.equals("standalone") ? 1 : 2);
	}

	License(String product, String identifier, int revision, int code, int level, int scenario) {
		this.product = product;
		this.identifier = identifier;
		this.revision = revision;
		this.code = code;
		this.level = level;
		this.scenario = scenario;
		// Year is the revision in hundreds, e.g. revision 1403 gives year 14 by integer division.
		year = (this.revision / 100);
		// A code of 9 sets the IBM flag that EnterpriseEdition uses when pricing.
		if (this.code == 9) {
			ibmPlatform = true;
		}
	}

	License(String product, int revision, int scenario) {
		this.product = product;
		this.revision = revision;
		this.scenario = scenario;
		// Here year is the revision in millions, e.g. 14000000 gives 14, the revision that
		// loadProductInfo accepts.
		year = (this.revision / 1000000);
	}

	/**
	 * Two licenses match when scenario, platform and version are equal; other fields such as
	 * edition or year are ignored, and a null argument throws NullPointerException.
	 */
	public boolean matches(License that) {
		return (scenario == that.getScenario()) && (platform == that.getPlatform()) && (version == that.getVersion());
	}

	public void setSecured(boolean secured) {
		this.secured = secured;
	}

	public boolean isSecured() {
		return secured;
	}

	public boolean isValid() {
		return valid;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setPlatform(int platform) {
		this.platform = platform;
	}

	public int getPlatform() {
		return platform;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	public String getEdition() {
		return edition;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	public int getScope() {
		return scope;
	}

	public void setPlatformName(String platformName) {
		this.platformName = platformName;
	}

	public String getPlatformName() {
		return platformName;
	}

	public int getRevision() {
		return revision;
	}

	public int getCode() {
		return code;
	}

	public void setDurationDays(int durationDays) {
		this.durationDays = durationDays;
	}

	public int getDurationDays() {
		return durationDays;
	}

	public void setAudit(boolean audit) {
		this.audit = audit;
	}

	public boolean isAudit() {
		return audit;
	}

	public int getLevel() {
		return level;
	}

	public int getScenario() {
		return scenario;
	}

	public int getYear() {
		return year;
	}

	public void setMulti(boolean multi) {
		this.multi = multi;
	}

	public boolean isMulti() {
		return multi;
	}

	/**
	 * Replaces any earlier link; the chain is not followed or checked for cycles here.
	 */
	public void setNextEdition(License edition) {
		nextEdition = edition;
	}

	public License getNextEdition() {
		return nextEdition;
	}

	public void setRemoting(boolean remoting) {
		this.remoting = remoting;
	}

	public boolean isRemoting() {
		return remoting;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setUserLimit(int userLimit) {
		this.userLimit = userLimit;
	}

	public int getUserLimit() {
		return userLimit;
	}

	public void setIbmPlatform(boolean ibmPlatform) {
		this.ibmPlatform = ibmPlatform;
	}

	public boolean isIbmPlatform() {
		return ibmPlatform;
	}

	public void setRestricted(boolean restricted) {
		this.restricted = restricted;
	}

	public boolean isRestricted() {
		return restricted;
	}

	public void setEditionId(int editionId) {
		this.editionId = editionId;
	}

	public int getEditionId() {
		return editionId;
	}

	@Override
	public String toString() {
		// Fields are joined with pipes in a fixed order; unset strings print as "null" and unset
		// numbers as 0, e.g. a License(false) renders as
		// "false|null|null|0|0|unknown|unknown|0|0|0|0|false".
		return valid + "|" + product + "|" + identifier + "|" + platform + "|" + version + "|" + edition + "|"
				+ platformName + "|" + revision + "|" + code + "|" + level + "|" + scenario + "|" + secured;
	}
}
