package coldfusion.server;

/**
 * Stand-in for the ColdFusion host's server service: the server's root folder (the
 * cfusion folder) is the system property coldfusion.rootDir.
 */
public class CFService {

	public static String getRoot() {
		return System.getProperty("coldfusion.rootDir");
	}

	public static String getPath() {
		return getRoot();
	}
}
