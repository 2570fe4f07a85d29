package coldfusion.tools;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the ColdFusion host's address helper: every address of every interface of
 * this machine.
 */
public class IPUtils {

	public static InetAddress[] getAllLocalIPs() {
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				addresses.addAll(Collections.list(networkInterface.getInetAddresses()));
			}
		} catch (SocketException e) {
			// no interface could be listed
		}
		return addresses.toArray(new InetAddress[addresses.size()]);
	}
}
