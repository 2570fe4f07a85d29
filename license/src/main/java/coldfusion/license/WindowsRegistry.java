/*
 * Reads and writes one string value under a fixed Windows registry key by running reg.exe from the
 * WINDIR system32 folder and reading its output. writeRegistryValue first calls readRegistryValue
 * and writes nothing when a value is already found. Failures are reported as null or false and are
 * never thrown.
 */
package coldfusion.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class WindowsRegistry {

	/**
	 * Read the license file value from the registry
	 *
	 * @return the value from the registry
	 */
	public static String readRegistryValue() {


		BufferedReader reader = null;
		Process process = null;
		HashMap<String, String> registryKeys = new HashMap<>();
		String output;
		String[] cmd = new String[5];
		String[] keys;



		// If WINDIR is unset, the path begins with "null", the launch fails, and the catch returns
		// null.
		String registryTool = System.getenv("WINDIR") + "\\system32\\"+ "reg.exe";

        cmd = new String[] { registryTool, "QUERY", LicenseConfig2.REGISTRY_KEY};

		Runtime r = Runtime.getRuntime();

		try {
			process = r.exec(cmd);
	        reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        String line = null;
	        StringBuffer source = new StringBuffer();

	        while ((line = reader.readLine()) != null) {
                source.append(line);
            }

	        output = source.toString();
	        // Output lines are joined without separators and then cut to start at the value's
	        // name, dropping everything before it; if the name is absent, indexOf gives -1,
	        // substring throws, and the method returns null.
	        output =  output.substring(output.indexOf(LicenseConfig2.LICENSE_FILE_NAME)).trim();
	        keys = output.split("\\s+");
	        // The loop steps by three in total (two here, one in the body) because reg.exe prints
	        // each entry as name, type, data; tokens "N REG_SZ D" map N to D.
	        for(int counter=0; counter<keys.length; counter+=2){
	        	registryKeys.put(keys[counter], keys[counter+2]);
	        	counter++;
	        }

		} catch (Exception e) {
			return null;
		}

		return registryKeys.get(LicenseConfig2.LICENSE_FILE_NAME);

	}


	/**
	 * Add the license file value to the registry
	 *
	 * @param value
	 * @return true if successful, false otherwise
	 */
	public static boolean writeRegistryValue( String value) {
		String[] command;
		String output;
		Process p;

		// first check to see if it exists
		if (readRegistryValue() != null) {
	      return true;
	    }

		String registryTool = System.getenv("WINDIR") + "\\system32\\"+ "reg.exe";


        // passed as separate arguments so the value cannot add extra options
        command = new String[] { registryTool, "ADD", LicenseConfig2.REGISTRY_KEY, "/v", LicenseConfig2.LICENSE_FILE_NAME, "/t", "REG_SZ", "/d", value };

        Runtime r = Runtime.getRuntime();
        BufferedReader reader = null;
        try {
 	        p = r.exec(command);
	        // Success is judged only by stderr: any non-blank error output means failure, and the
	        // process exit code is not read.
	        reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
	        String line = null;
	        StringBuffer source = new StringBuffer();

	        while ((line = reader.readLine()) != null) {
                source.append(line);
            }

	        output = source.toString();

	        if(output.trim().length() > 0){
	        	return false;
	        }


		} catch (IOException e) {
			return false;
		}

		return true;
	}

}
