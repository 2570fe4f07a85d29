/*
 * Public static, non-final strings naming a registry key and a license file's path and name.
 */
package coldfusion.license;

public class LicenseConfig2 {
	public static String REGISTRY_KEY = "\"HKEY_LOCAL_MACHINE\\SOFTWARE\\Adobe ColdFusion\\ColdFusion Server 2023\"";
	public static String LICENSE_FILE_PATH = "/etc/.qpmd8389.bin";
	public static String LICENSE_FILE_NAME = "qpmd8389";
}
