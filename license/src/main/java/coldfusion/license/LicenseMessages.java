package coldfusion.license;

/**
 * Names the licence messages, which are in this package's bundle RB.
 */
public class LicenseMessages {
}
