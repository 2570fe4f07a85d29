/*
 * Reads the class entry UA.class out of the given jar or zip with BCEL and returns the constant
 * values of the fields whose names contain "Logs", ordered by field name.
 */
package coldfusion.license.UsageAnalytics.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;

public class LogConstantsReader {

	protected String[] readLogConstants (String fPath, String filename) {
			ClassParser classParser = null;
			JavaClass classContent = null;
		
			Field[] classFields;
			ArrayList<String> entries = null;
			
			try {
				classParser = new ClassParser(filename, "UA.class");
				classContent = classParser.parse();
				classFields = classContent.getFields();
				Map<String,String> logFileMap = new HashMap<String,String>();
							
				for (int i = 0; i < classFields.length; i++) {
					// For a matching field with no constant value, getConstantValue() returns null
					// and the toString() call throws, so the catch below makes the whole method
					// return null.
					if (classFields[i].getName().contains("Logs")) {
						logFileMap.put(classFields[i].getName(), classFields[i].getConstantValue().toString());
					}
				}
				// Sorting by name through the TreeMap fixes the output order, e.g. aLogs="y" and
				// bLogs="x" give ["y", "x"].
				TreeMap<String,String> tMap = new TreeMap<>();
				tMap.putAll(logFileMap);
				entries = new ArrayList<String>();
				for (Map.Entry<String, String> entry : tMap.entrySet()) {
					entries.add(entry.getValue()); 
				}
				return entries.toArray(new String[entries.size()]);
			}
			catch (NumberFormatException nfe) {	
				// Any parse or read failure yields null rather than an empty array.
				return null;
			}
			catch (IOException ioe) {
				return null;
			}
			catch (Exception ee) {
				return null;
			}

		
	}
}
