/*
 * Turns a serial number into a License by decoding it against bundled product information
 * resources, trying the enterprise product id first and then the standard one. isValid drives the
 * main path: buildLicense calls parseLicenseFile, which strips dashes, decodes the serial and
 * leaves the product identifier, revision and scenario key in instance fields. buildLicense then
 * reads those fields and maps the scenario key to edition, feature flags and expiry.
 * parseLicenseFile must therefore run before the fields are read, and each call overwrites them on
 * the single shared instance. createLicense takes a separate path that does not decode the serial
 * at all.
 */
package coldfusion.license;

import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import com.adobe.asneu.AsnEndUser;
import com.adobe.asneu.AsnException;
import com.adobe.asneu.AsnInstallerProductInfo;

import java.io.IOException;
import java.util.Calendar;

/**
 * Package-private singleton; callers obtain the one instance through getInstance rather than the
 * private constructor.
 */
final class AsnLicenseService extends LicenseBase {

    /**
     * Created lazily by getInstance on its first call.
     */
    private static AsnLicenseService instance = null;
    /**
     * Passed to AsnEndUser for the first decoding attempt, which reads the enterprise resource.
     */
    private static final int entProductId = 185;
    /**
     * Passed to AsnEndUser for the fallback attempt, which reads the standard resource.
     */
    private static final int stdProductId = 187;
    /**
     * Shared by every developer scenario: each one sets year, month and day 1 on this same object
     * before passing it to setExpiry. Calendar months are zero-based, and set(y, m, d) leaves the
     * time of day as it was when the calendar was created.
     */
    private Calendar calendar = Calendar.getInstance();

    private AsnLicenseService() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AsnLicenseService getInstance() {
        if (instance == null) {
            instance = new AsnLicenseService();
        }
        return instance;
    }

    /**
     * Written by parseLicenseFile and read by buildLicense and createLicense; they hold whatever
     * the last decode attempt assigned, or 0 if none has run.
     */
    int productRevision = 0;
    int productIdentifier = 0;
    int scenarioKey = 0;

    /**
     * Decodes the serial afresh on every call; any decode failure or unknown scenario key yields
     * License(false), whose validity is then reported.
     */
    boolean isValid(String serial) {
       return buildLicense(serial).isValid();
    }

    /**
     * Builds a License without decoding the serial, and only when
     * AwsInstanceVerifier.isAwsInstance() returns true: edition 2, duration 2 and version 6, with
     * identifier and revision taken from the fields as an earlier parse left them (0 if none ran).
     * Otherwise it returns an invalid License(false).
     */
    License createLicense(String serial) {
        if(AwsInstanceVerifier.isAwsInstance()) {
            License license = new License(serial, productRevision, productIdentifier);
            license.setEditionId(2);
            license.setDurationDays(2);
            license.setVersion(6);
            return license;
        }
        return new License(false);
    }

    /**
     * Any Throwable from decoding, including the AsnException for a null or empty serial, gives an
     * invalid license before the fields are read. Every key beginning 1855 sets edition 2 and
     * every key beginning 1875 sets edition 1, with extra flags per case. For example, key 1855098
     * gives ssl on, user limit 90 and edition 2, then duration 2 and version 6 below.
     */
    private License buildLicense(String serial) {
        try {
            parseLicenseFile(serial);
        } catch (Throwable t) {
            return new License(false);
        }
        License license = new License(serial, productRevision, productIdentifier);
        // Only the listed keys produce a license; the same flags for several keys are expressed by
        // stacked case labels falling into one body.
        switch (scenarioKey) {
            case 1855085 :
                license.setSsl(true);
                license.setUserLimit(365);
                license.setEditionId(2);
                break;
            case 1855086 :
            case 1855087 :
            case 1855088 :
                license.setEditionId(2);
                break;
            case 1855089 :
            case 1855090 :
                license.setEditionId(2);
                license.setSecured(true);
                // Secured scenarios also attach a next-edition License built from the two ints
                // given here.
                license.setNextEdition(new License(42, 1));
                break;
            case 1855091 :
            case 1855092 :
                license.setEditionId(2);
                license.setSecured(true);
                license.setNextEdition(new License(13, 2));
                break;
            case 1855093 :
            case 1855094 :
                license.setEditionId(2);
                license.setSecured(true);
                license.setNextEdition(new License(14, 2));
                break;
            case 1855095 :
            case 1855096 :
                license.setEditionId(2);
                break;
            case 1855098 :
                license.setSsl(true);
                license.setUserLimit(90);
                license.setEditionId(2);
                break;
            case 1855101 :
                license.setSsl(true);
                license.setUserLimit(60);
                license.setEditionId(2);
                break;
            case 1855102 :
                license.setEditionId(2);
                license.setRemoting(true);
                license.setUserLimit(60);
                break;
            case 1855105 :
                license.setSsl(true);
                license.setUserLimit(30);
                license.setEditionId(2);
                break;
            case 1855108 :
                license.setSsl(true);
                license.setUserLimit(120);
                license.setEditionId(2);
                break;
            case 1855109 :
                license.setDeveloper(true);
                // Month 8 is the ninth month because Calendar months start at 0; the developer
                // cases differ only in the year and month set here.
                calendar.set(2016, 8, 1);
                license.setExpiry(calendar);
                license.setEditionId(2);
                break;
            case 1855110 :
                license.setDeveloper(true);
                calendar.set(2015, 8, 1);
                license.setExpiry(calendar);
                license.setEditionId(2);
                break;
            case 1855111 :
                license.setDeveloper(true);
                calendar.set(2014, 8, 1);
                license.setExpiry(calendar);
                license.setEditionId(2);
                break;
            case 1855112 :
                license.setDeveloper(true);
                calendar.set(2016, 5, 1);
                license.setExpiry(calendar);
                license.setEditionId(2);
                break;
            case 1855113 :
                license.setDeveloper(true);
                calendar.set(2015, 5, 1);
                license.setExpiry(calendar);
                license.setEditionId(2);
                break;
            case 1855114 :
                license.setDeveloper(true);
                calendar.set(2014, 5, 1);
                license.setExpiry(calendar);
                license.setEditionId(2);
                break;
            case 1855115 :
                license.setDeveloper(true);
                calendar.set(2016, 2, 1);
                license.setExpiry(calendar);
                license.setEditionId(2);
                break;
            case 1855116 :
                license.setDeveloper(true);
                calendar.set(2015, 2, 1);
                license.setExpiry(calendar);
                license.setEditionId(2);
                break;
            case 1855117 :
                license.setDeveloper(true);
                calendar.set(2017, 2, 1);
                license.setExpiry(calendar);
                license.setEditionId(2);
                break;
            case 1855118 :
                license.setDeveloper(true);
                calendar.set(2016, 11, 1);
                license.setExpiry(calendar);
                license.setEditionId(2);
                break;
            case 1855119 :
                license.setDeveloper(true);
                calendar.set(2015, 11, 1);
                license.setExpiry(calendar);
                license.setEditionId(2);
                break;
            case 1855120 :
                license.setDeveloper(true);
                calendar.set(2014, 11, 1);
                license.setExpiry(calendar);
                license.setEditionId(2);
                break;
            case 1855121 :
            case 1855122 :
                license.setEditionId(2);
                break;
            case 1875021 :
                license.setEditionId(1);
                license.setRemoting(true);
                break;
            case 1875023 :
            case 1875026 :
                license.setEditionId(1);
                break;
            case 1875027 :
            case 1875028 :
                license.setEditionId(1);
                license.setSecured(true);
                license.setNextEdition(new License(13, 1));
                break;
            case 1875029 :
            case 1875030 :
                license.setEditionId(1);
                license.setSecured(true);
                license.setNextEdition(new License(14, 1));
                break;
            case 1875031 :
            case 1875034 :
                license.setEditionId(1);
                break;
            case 1875043 :
                license.setDeveloper(true);
                calendar.set(2016, 8, 1);
                license.setExpiry(calendar);
                license.setEditionId(1);
                break;
            case 1875044 :
                license.setDeveloper(true);
                calendar.set(2015, 8, 1);
                license.setExpiry(calendar);
                license.setEditionId(1);
                break;
            case 1875045 :
                license.setDeveloper(true);
                calendar.set(2014, 8, 1);
                license.setExpiry(calendar);
                license.setEditionId(1);
                break;
            case 1875046 :
                license.setDeveloper(true);
                calendar.set(2016, 5, 1);
                license.setExpiry(calendar);
                license.setEditionId(1);
                break;
            case 1875047 :
                license.setDeveloper(true);
                calendar.set(2015, 5, 1);
                license.setExpiry(calendar);
                license.setEditionId(1);
                break;
            case 1875048 :
                license.setDeveloper(true);
                calendar.set(2014, 5, 1);
                license.setExpiry(calendar);
                license.setEditionId(1);
                break;
            case 1875049 :
                license.setDeveloper(true);
                calendar.set(2016, 2, 1);
                license.setExpiry(calendar);
                license.setEditionId(1);
                break;
            case 1875050 :
                license.setDeveloper(true);
                calendar.set(2015, 2, 1);
                license.setExpiry(calendar);
                license.setEditionId(1);
                break;
            case 1875051 :
                license.setDeveloper(true);
                calendar.set(2017, 2, 1);
                license.setExpiry(calendar);
                license.setEditionId(1);
                break;
            case 1875052 :
                license.setDeveloper(true);
                calendar.set(2016, 11, 1);
                license.setExpiry(calendar);
                license.setEditionId(1);
                break;
            case 1875053 :
                license.setDeveloper(true);
                calendar.set(2015, 11, 1);
                license.setExpiry(calendar);
                license.setEditionId(1);
                break;
            case 1875054 :
                license.setDeveloper(true);
                calendar.set(2014, 11, 1);
                license.setExpiry(calendar);
                license.setEditionId(1);
                break;
            case 1875055 :
            case 1875056 :
                license.setEditionId(1);
                break;
            // An unlisted key returns at once, so duration and version are never applied to it.
            default : // Invalid
                return new License(false);
        }
        

        // Reached by every matched scenario, so all of them share these two values.
        license.setDurationDays(2);
        license.setVersion(6);
        return license;
    }

    /**
     * Works only through side effects on productIdentifier, productRevision and scenarioKey. Any
     * AsnException in the enterprise attempt, including a revision mismatch, moves on to the
     * standard resource and product id. A failure there is logged and rethrown to buildLicense.
     * The fields are assigned before the revision check, so a rejected attempt still overwrites
     * them.
     */
    private void parseLicenseFile(String serial) throws IOException, AsnException {
        serial = stripDashes(serial);
        // A null serial stays null after stripDashes, and one made only of dashes, such as "---",
        // becomes empty; both are rejected before any resource is read.
        if ((serial == null) || (serial.length() == 0))
            throw new AsnException(0);

        byte[] sifBuffer = readResource(serial, "coldfusion11_ent.sif");
        // First try ENT
        AsnEndUser aeu = new AsnEndUser(entProductId);
        try {
            AsnInstallerProductInfo pi = aeu.getProductInfo(serial, sifBuffer);
            productIdentifier = pi.productIdentifier;
            productRevision = pi.productRevision;
            scenarioKey = (int) aeu.makePrivateEx(serial).installerScenarioKey;
            // The revision must equal this constant exactly; any other value is treated like a
            // decode failure so the fallback runs.
            if (pi.productRevision != 0x00E4E1C0)
                throw new AsnException(0);
            
        } catch (AsnException ae) {
            // If invalid search in Standard
            sifBuffer = readResource(serial, "coldfusion11_std.sif");
            // The standard resource is read inside the catch, so an IOException from it propagates
            // directly instead of being logged below.
            aeu = new AsnEndUser(stdProductId);
            try {
                AsnInstallerProductInfo pi = aeu.getProductInfo(serial, sifBuffer);
                productIdentifier = pi.productIdentifier;
                productRevision = pi.productRevision;
                scenarioKey = (int) aeu.makePrivateEx(serial).installerScenarioKey;
                if (pi.productRevision != 0x00E4E1C0)
                    throw new AsnException(0);
            } catch (AsnException ae1) {
                // Logs only when both attempts fail, then rethrows so the caller can build an
                // invalid license.
                CFLogs.SERVER_LOG.info(RB.getString(this,
                                             "LicenseService.message.decode.invalid-license",
                                             String.valueOf(15)));
                throw ae1;
            }
        }
        
    }

    /**
     * Removes every '-' and keeps all other characters in order, so "AB-12-C" becomes "AB12C";
     * null is returned unchanged so the caller's null check handles it.
     */
    private String stripDashes(String serial) {
        if (serial == null)
            return serial;
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < serial.length(); i++) {
            char ch = serial.charAt(i);
            if (ch != '-')
                s.append(ch);
        }
        return s.toString();
    }
    
}
