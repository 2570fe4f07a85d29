package coldfusion.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the ColdFusion host's address helper.
 */
public class IPAddressUtils {

	public static boolean isLocalHost(String address) throws UnknownHostException {
		return InetAddress.getByName(address).isLoopbackAddress();
	}
}
