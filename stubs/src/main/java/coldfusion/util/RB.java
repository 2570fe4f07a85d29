package coldfusion.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Stand-in for the ColdFusion host's message lookup: the key is read from the bundle RB
 * in the package of the given class (or of the given object's class), and the
 * arguments are formatted into it.
 */
public class RB {

	public static String getString(Object owner, String key, Object... args) {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		ResourceBundle bundle = ResourceBundle.getBundle(type.getPackage().getName() + ".RB", java.util.Locale.ROOT,
				type.getClassLoader());
		return MessageFormat.format(bundle.getString(key), args);
	}
}
