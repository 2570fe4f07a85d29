package coldfusion.wddx;

import java.util.Base64;

/**
 * Stand-in for the ColdFusion host's Base64 encoder.
 */
public class Base64Encoder {

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
