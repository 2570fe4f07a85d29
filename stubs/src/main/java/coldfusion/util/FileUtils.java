package coldfusion.util;

import java.io.File;

/**
 * Stand-in for the ColdFusion host's file helper.
 */
public class FileUtils {

	public static void deleteDirectoryRecusrively(String path) {
		File[] children = new File(path).listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirectoryRecusrively(child.getPath());
			}
		}
		new File(path).delete();
	}
}
