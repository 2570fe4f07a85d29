package coldfusion.license.UsageAnalytics.utils;

import coldfusion.license.Md5Hasher;

import java.security.NoSuchAlgorithmException;

public class Hasher {

	/**
	 * @return the SHA-256 hex digest of the text
	 */
	public static String hash(String text) throws NoSuchAlgorithmException {
		// Uses Md5Hasher's UTF-8, lower-case hex encoding, so the result is 64 characters.
		return Md5Hasher.hash(text, "SHA-256");
	}
}
