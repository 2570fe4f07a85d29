/*
 * Stores the license key as the first line of the file at LicenseConfig2.LICENSE_FILE_PATH and
 * reads it back.
 */
package coldfusion.license;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class LicenseFile {
	
	/**
	 * Returns the first line, or null when the file is missing, unreadable or empty.
	 */
	public static String readLicenseKey() {
		BufferedReader reader = null;
		String s = null;
		try {
			reader = new BufferedReader(new FileReader(LicenseConfig2.LICENSE_FILE_PATH));
			s = reader.readLine();
			reader.close();
		} catch (Exception e) {
			s = null;
		}
		return s;
	}
	
	public static boolean saveLicenseKey(String licenseKey) {
		// An existing key is never overwritten; the call still reports success.
		if(readLicenseKey()!=null) 
			return true;
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(LicenseConfig2.LICENSE_FILE_PATH))));
			if(writer!=null)
				writer.println(licenseKey);
		} catch (Exception e) {
			// Returns false when the file cannot be opened for writing.
			return false;
		} finally {
			if(writer != null)
			writer.close();
		}
		return true;
	}
}
