/*
 * Reads an integer license type from a constant stored in a class inside a library archive, using
 * BCEL to parse the class bytes without loading the class. readLicenseType picks the archive,
 * parses its AX.class entry, takes the constant value of a field whose name contains "licensetype"
 * and parses it as an int. Every failure along the way returns 0.
 */
package coldfusion.license;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.ConstantValue;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;

public class LicenseTypeReader {

	protected int readLicenseType(String libPath, final String fileLocPath) {

		// Get Artifact
		File licenseLibDirs = new File(libPath);

		// Properties: Local variables
		String targetSourceFile = null;
		ConstantValue fieldConstantValue = null;
		String classFilePath = null;
		try {
			// Part 1 - Locate and retrieve artifact
			File[] files = null;
			// With no explicit path, the first file in libPath whose name contains "cf-lib" is
			// used; listFiles gives no guaranteed order, so with several matches any one may be
			// picked. A non-null empty fileLocPath leaves the target null.
			if (fileLocPath == null) {
				files = licenseLibDirs.listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						if (name.contains("cf-lib"))
							return true;
						return false;
					}
				});

				if (files != null && files.length > 0) {
					targetSourceFile = files[0].toString();
				}

			} else if (fileLocPath != null && fileLocPath.length() > 0) {
				targetSourceFile = fileLocPath;

			}

			// Part 2 - Define file to read
			classFilePath = null;
			ClassParser parser = new ClassParser(targetSourceFile, "AX.class");
			JavaClass javaClass = parser.parse();
			Field[] theFileFields = javaClass.getFields();

			// Part 3 - Retrieve property
			for (int i = 0; i < theFileFields.length; i++) {
				// When several field names match, the constant of the last one wins.
				if (theFileFields[i].getName().contains("licensetype")) {
					fieldConstantValue = theFileFields[i].getConstantValue();
				}
			}

			// Part 4 - read and return property
			int licenseType = Integer.parseInt(fieldConstantValue.toString());

			return licenseType;

		} catch (NumberFormatException e) {
			return 0;

		} catch (IOException e) {
			return 0;

		} catch (Exception e) {
			return 0;
		}

	}
}
