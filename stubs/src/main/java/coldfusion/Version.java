package coldfusion;

/**
 * Stand-in for the ColdFusion host's version.
 */
public class Version {

	public static String getBuild() {
		return "2023.0.0";
	}
}
