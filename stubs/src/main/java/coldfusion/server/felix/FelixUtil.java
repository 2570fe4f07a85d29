package coldfusion.server.felix;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ColdFusion host's updater settings: the proxy that updates go through,
 * from the system properties coldfusion.updates.proxy.hostname, .port, .username and
 * .password; empty when they are unset.
 */
public class FelixUtil {

	public static Map getUpdatesSettings(String root) {
		Map<String, Object> settings = new HashMap<String, Object>();
		for (String name : new String[] { "hostname", "username", "password" }) {
			if (System.getProperty("coldfusion.updates.proxy." + name) != null) {
				settings.put(name, System.getProperty("coldfusion.updates.proxy." + name));
			}
		}
		if (System.getProperty("coldfusion.updates.proxy.port") != null) {
			settings.put("port", Integer.valueOf(System.getProperty("coldfusion.updates.proxy.port")));
		}
		return settings;
	}
}
