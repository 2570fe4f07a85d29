package coldfusion.license;

/**
 * Names the licensing data log's messages, which are in this package's bundle RB.
 */
public class LicenseDataLog {
}
