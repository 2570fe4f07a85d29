package coldfusion.license;

/**
 * A listener that answers licence audit requests.
 */
interface LicenseListener {
}
