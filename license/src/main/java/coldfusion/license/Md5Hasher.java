package coldfusion.license;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {

	/**
	 * @return the hex digest of the text with the given algorithm
	 */
	public static String hash(String text, String algorithm) throws NoSuchAlgorithmException {
		StringBuilder hex = new StringBuilder();
		// The UTF-8 bytes are hashed and each byte becomes two lower-case hex digits, so MD5 gives
		// 32 characters.
		for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
