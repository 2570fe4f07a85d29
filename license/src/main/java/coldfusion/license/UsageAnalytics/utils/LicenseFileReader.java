package coldfusion.license.UsageAnalytics.utils;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Field;

/**
 * Reads the grace period's expiry that LicenseFileWriter wrote.
 */
public class LicenseFileReader {

	/**
	 * @return the expiry in epoch milliseconds, or -1 where there is no readable value
	 */
	public long readExpiry(String libPath, String path) {
		try {
			// Reads the constant from the class file in the jar without loading the class. Any
			// failure, or a class without the field, gives -1.
			for (Field field : new ClassParser(path, LicenseFileWriter.CLASS_NAME + ".class").parse().getFields()) {
				if (field.getName().equals(LicenseFileWriter.FIELD_NAME)) {
					return Long.parseLong(field.getConstantValue().toString());
				}
			}
		} catch (Exception e) {
			// not readable
		}
		return -1;
	}
}
