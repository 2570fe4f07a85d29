/*
 * Builds a zip package from the folder above CFUSION_HOME, after activating a serial number
 * against a remote license service. createArchive drives the run: it stores the arguments in
 * initArgs and resolves outputFile through createDestFile. It then calls checkLicense, which
 * checks the serial locally, may show the EULA, posts the encrypted keys and saves the reply, and
 * then createZipFile, which walks the base folder through performZip and checkExcludeCondition.
 * The walk fills the static zippedFiles, skippedFiles and fileSize, which writeToLogs reads
 * afterwards; nothing resets them, so a second run in the same JVM adds to the first. Most
 * failures print a message and call System.exit(0).
 */
package com.adobe.coldfusion.lambda;

import coldfusion.license.CFMXInstallSupport;

import com.adobe.asneu.AsnEndUser;
import com.adobe.asneu.AsnException;
import com.adobe.coldfusion.lambda.beans.LicenseRequest;
import com.adobe.coldfusion.lambda.beans.LicensingErrorResponse;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Creates the AWS Lambda deployment package from the contents of the parent directory of CFUSION_HOME.<br>
 * Files and folders excluded from deployment package are those which will never be accessed by the container
 */
public class ZipUtil 
{
    // Base path of the serverless installation
    public final static String basePath = System.getProperty("CFUSION_HOME") + File.separator + ".."; 	
    // Default archive name
    public final static String defaultArchiveName = "cf-aws-serverless.zip";	
    // Default archive folder
    public final static String defaultArchiveFolder = basePath + File.separator + "cfusion" + 
    										File.separator +"bin" + File.separator + "dist";	
    // Default archive location
    public final static String defaultArchivePath = defaultArchiveFolder + File.separator + defaultArchiveName; 	
    // Files and folders excluded from the package, relative to the base path
    public static final String[] excludeList = {
											"config",
											"cfusion" + File.separator + "bin",
											"cfusion" + File.separator + "logs",
											"template.yaml"};
    // Jars excluded from the package when found in a lib folder
    public final static String[] excludeLibs = {"cf-lambdazip.jar", "cf-osgicli.jar", "cf-startup.jar", "jansi.jar",
        "jline-3.13.1.jar", "picocli-4.0.4.jar", "picocli-shell-jline3-4.0.4.jar", "wsproxyconfig.jar"};
    /**
     * 250 MiB, or 262,144,000 bytes; createZipFile compares it with fileSize, the sum of the
     * uncompressed lengths of the zipped files, not the size of the zip.
     */
    private final static long MAX_SIZE = 250 * 1024 * 1024;
    /**
     * ACTIVATION_ENDPOINT is appended by plain string joining, so any replacement value must end
     * with a slash.
     */
    private static String LICENSE_URL = "https://licensing.example/api/v1/";
    private final static String ACTIVATION_ENDPOINT = "activateLambda";
    // Log data
    private static long fileSize = 0;
    /**
     * Set by createDestFile; createZipFile reads it, so createDestFile must run first.
     */
    private static File outputFile = null;
    /**
     * Filled by performZip and read by writeToLogs; holds only regular files, never directories.
     */
    private static List<File> zippedFiles = new ArrayList<>();
    /**
     * Filled by both the top-level loop and performZip with files and directories that
     * checkExcludeCondition matched.
     */
    private static List<File> skippedFiles = new ArrayList<>();
    /**
     * Set at the start of createArchive; checkLicense reads it to decide whether the EULA is
     * shown.
     */
    private static Arguments initArgs;
    static
    {
        // An environment variable named licenseurl, when present, replaces the built-in service
        // address for the whole JVM.
        String licenseUrl = System.getenv("licenseurl");
        if (licenseUrl != null) {
            LICENSE_URL = licenseUrl;
        }
    }

    /**
     * Validates the license and then creates the deployment package, followed by a log of zipped and skipped files
     */
    public static void createArchive(Arguments args)
    {
        // Must be assigned before checkLicense, which reads initArgs.
        initArgs = args;
        // Create the archive path
        createDestFile(args.getZipDir());
        // Validates parameters provided:
        // -sn : If no serial number is provided and ResponseCode.json exists, the existing license is used.
        // -sn : If serial number is provided and ResponseCode.json already exists, the existing value is overwritten.
        checkLicense(args.getSn(), args.getPrevious_sn());
        // Creates the archive in the specified path after excluding unrequired files and folders
        boolean zipComplete = createZipFile();
        // With no braces, only writeToLogs depends on this test; a failed zip produces no log
        // file.
        if(zipComplete)
        // Creates the log file next to the default archive folder
        writeToLogs();
    }

    /**
     * Ends the process on any failure, so returning at all means the license is usable or was just
     * activated. license.properties is read first and rewritten only after the server accepts the
     * keys.
     */
    private static void checkLicense(String sn, String previousSn) {
        File licenseResponseFile = new File(System.getProperty("CFUSION_HOME") + File.separator + "lib" + File.separator + "ResponseCode.json");
        final File licensePropertiesFile = new File(System.getProperty("CFUSION_HOME") + File.separator + "lib" + File.separator + "license.properties");

        // if license file exists and no new serial number is provided, do nothing
        if (licenseResponseFile.exists() && (sn == null || sn.trim().length() == 0)) {
            // A saved server reply plus a blank or missing serial means the earlier activation is
            // reused and no request is sent.
            return;
        }

        final Properties props = new Properties();
        try {
            // The file must already exist; if it is missing or unreadable the process exits.
            props.load(new FileInputStream(licensePropertiesFile));
        } catch (Exception e) {
            System.err.println("Could not read license.properties file");
            e.printStackTrace();
            System.exit(0);
        }

        // If new serial number is provided, use it
        if (sn != null) {
            // A blank serial is stored too, so with no saved reply an argument such as "  "
            // reaches the check below and ends the run.
            props.put("sn", sn);
            props.put("previous_sn", previousSn != null ? previousSn : "");
        }
        // Comes from the argument when one was given, otherwise from the value saved by an earlier
        // successful run.
        String currentLicense = (String) props.get("sn");

        // Check if a valid serial number is provided
        if (currentLicense == null || currentLicense.trim().length() == 0) {
            System.err.println("Either the parameter serial number is not specified or is invalid. \nThis serverless instance must be configured with a valid license key.\nTo display the usage instructions, run this script with \"-h\" parameter.");
            System.exit(0);
        }

        String prevLicense = (String) props.get("previous_sn");
        // A blank previous serial is turned into null, so isValidKey treats it as absent and
        // encryptKey returns null for it.
        prevLicense = (prevLicense != null && prevLicense.trim().length() > 0) ? prevLicense : null;
        // This check runs locally, before any network call, so a malformed or trial serial never
        // reaches the server.
        Boolean isValidKey = isValidKey(currentLicense, prevLicense);
        if (!isValidKey) {
            System.err.println("The serial number entered is invalid. Enter a valid Standard or Enterprise serial number.");
            System.exit(0);
        }

        // License validation
        // Display EULA unless it has already been accepted
        if (!initArgs.isEulaAccepted()) {
            EULA.acceptEula();
        }

        // Both keys are sent in encrypted form; the plain values are only written to
        // license.properties, and only when the server answers 200.
        boolean response = makeLicenseRequest(encryptKey(currentLicense), encryptKey(prevLicense),
                licenseResponseFile);
        // Save the SN and previous SN provided to license.properties if license validation is successful
        if (response) {
            try {
                props.store(new FileOutputStream(licensePropertiesFile), null);
            } catch (Exception e) {
                System.err.println("Could not write to license.properties file");
                e.printStackTrace();
                System.exit(0);
            }
        }
    }

    /**
     * Returns true only after a 200 reply has been written to licenseResponseFile. A 400 reply
     * prints the error code and reason and exits, any other status exits, and a reply with no body
     * returns false.
     */
    private static boolean makeLicenseRequest(String currentLicense, String prevLicense, File licenseResponseFile) {
    	
        LicenseRequest licenseRequest = new LicenseRequest(currentLicense, prevLicense);
        ObjectMapper mapper = new ObjectMapper();
        JSONObject jsonObjectData = new JSONObject();
        try {
            // The request bean is serialized by Jackson and wrapped, giving a body of the form
            // {"data": {...}}.
            jsonObjectData.put("data", new JSONObject(mapper.writeValueAsString(licenseRequest)));
        } catch (Exception e) {
            System.err.println("An error occurred while processing the request to the license server");
            e.printStackTrace();
            System.exit(0);
        }

        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(LICENSE_URL + ACTIVATION_ENDPOINT);
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-type", "application/json");
        // Each request also carries this fixed value in the x-api-key header.
        httpPost.setHeader("x-api-key", "YOUR_API_KEY");
        StringEntity stringEntity = new StringEntity(jsonObjectData.toString(), ContentType.APPLICATION_JSON);
        httpPost.setEntity(stringEntity);

        CloseableHttpResponse response = null;
        try {
            response = httpClient.execute(httpPost);
        } catch (IOException e) {
            System.err.println("An error has occurred while making the request to the license server. Ensure that " + LICENSE_URL + " is reachable.");
            e.printStackTrace();
            System.exit(0);
        }
        HttpEntity entity = ((HttpResponse) response).getEntity();
        if (entity != null) {
            // return response as string
            int statusCode = ((HttpResponse) response).getStatusLine().getStatusCode();
            try {
                // The body is read only for 200, 400 and 404; for any other status responseString
                // stays null and is printed as "null" below.
                String responseString = (statusCode == 200 || statusCode == 400 || statusCode == 404) ? EntityUtils.toString(entity) : null;
                if (statusCode != 200) {
                    if (statusCode == 400) {
                        // A 400 body is expected to map onto LicensingErrorResponse; if it does
                        // not, the parse exception falls to the outer catch, which also exits.
                        LicensingErrorResponse licenseError = mapper.readValue(responseString, LicensingErrorResponse.class);
                        System.err.println("An error has occurred while validating the license key.");
                        System.err.println("Error code: " + licenseError.getErrorCode());
                        System.err.println("Error reason: " + licenseError.getReason());
                        System.exit(0);
                    } else {
                        System.err.println("Could not read the response from the license server. Ensure that " + LICENSE_URL + " is reachable.");
                        System.out.println(statusCode);
                        System.out.println(responseString);
                        System.exit(0);
                    }
                    return false;
                }
                try {
                    if (licenseResponseFile.exists()) {
                        // The old reply is removed before the new one is written, and a failed
                        // delete ends the run.
                        boolean deleted = licenseResponseFile.delete();
                        if (!deleted) {
                            System.err.println("Could not delete the file: <cflambda_home>/cfusion/lib/ResponseCode.json");
                            System.exit(0);
                        }
                    }
                    OutputStream os = new FileOutputStream(licenseResponseFile);
                    // Stores the raw 200 body; its presence is what lets checkLicense skip the
                    // request on later runs.
                    os.write(responseString.getBytes());
                } catch (Exception e) {
                    System.err.println("An error has occurred while saving the response to " + licenseResponseFile.getCanonicalPath());
                    e.printStackTrace();
                    System.exit(0);
                }
                return true;
            } catch (Exception e) {
                System.err.println("Could not read the response from the license server. Ensure that " + LICENSE_URL + " is reachable.");
                e.printStackTrace();
                System.exit(0);
            }
        }
        return false;
    }
    
    private static void writeToLogs()
    {
		// The log goes in the folder above the default archive folder even when a custom zip
		// location was given. Colons in the timestamp become hyphens, since some file systems
		// reject them in file names.
		String path = defaultArchiveFolder + File.separator + ".." + File.separator  + "ziplog-" + LocalDateTime.now().toString().replace(':', '-') + ".log";
		StringBuffer buffer = new StringBuffer();
		
    	try {
    		
			buffer.append("Skipped Files:\n\n\n");
	    	for(File f : skippedFiles)
	    	{
	    		// Skipped entries can be directories from checkExcludeCondition, so they are
	    		// labelled; zipped entries are always files.
	    		if(f.isDirectory())
	    			buffer.append("Directory: " + f.getCanonicalPath() + "\n");
	    		else
	    			buffer.append("File: " + f.getCanonicalPath() + "\n");
	    	}

	    	buffer.append("\n\n\nZipped Files:\n\n\n");
	    	for(File f : zippedFiles)
	    	{
	    		buffer.append("File: " + f.getCanonicalPath() + "\n");
	    	}

	    	try {
				// Overwrites any file at that path; a write failure only prints a message and does
				// not stop the program.
				Files.write(Paths.get(path), buffer.toString().getBytes());
				System.out.println("Log file: " + new File(path).getCanonicalPath());
			} catch (IOException e) {
				System.err.println("Error while creating file: " + new File(path).getCanonicalPath());
			}
		} 
    	catch (Exception e) 
    	{
			System.out.println("Error while writing log file");
			e.printStackTrace();
		}
    }

    /**
     * A null dest means the default path. A value not ending in ".zip" is taken as a folder, so
     * "/tmp/out" gives "/tmp/out/cf-aws-serverless.zip", while "/tmp/pkg.zip" is used as it
     * stands.
     */
    private static void createDestFile(String dest)
    {	
    	if(dest == null)
    		dest = defaultArchivePath;
    	String filename = dest;
    	if(!filename.endsWith(".zip"))
    		filename = filename + File.separator + defaultArchiveName;
    	
    	try {
			// Creates the path given as dest, not the parent of outputFile.
			if(!new File(dest).exists())
				new File(dest).mkdirs();
			
			outputFile = new File(filename) ;
		} 
    	catch (Exception e) 
    	{
    		System.err.println("Error while accessing:" + filename);
    		e.printStackTrace();
    		// Any failure falls back to the default archive path, so outputFile is never left
    		// null.
    		outputFile = new File(defaultArchivePath);
		}
    }
    
    /**
     * Returns true only when every top-level entry was handled without an IOException. Closing the
     * stream in the finally block writes the zip's central directory, so the file is complete only
     * after that close.
     */
    private static boolean createZipFile()
    {
    	boolean zipDone = false;
    	
    	System.out.println("Creating AWS Lambda deployment package...");
    	FileOutputStream fos = null;
    	ZipOutputStream zos = null;
    	File baseDir = null;

		try {

			baseDir = new File(basePath);

			if (!outputFile.getParentFile().exists())
				outputFile.getParentFile().mkdirs();
			// An existing archive is removed so the new one is not written over an old one.
			if(outputFile.exists())
				outputFile.delete();

			fos = new FileOutputStream(outputFile);
			zos = new ZipOutputStream(fos);
			
	    	File[] files = baseDir.listFiles();
	    	
	    	// Each top-level entry is named by its own file name, so paths inside the zip are
	    	// relative to basePath.
	    	for(File f : files)
	    	{
	    		if(!checkExcludeCondition(f))
	    			performZip(f, f.getName(), zos);
	    		else
	    			skippedFiles.add(f);
	    	}
			
	    	// Reached only when the whole tree was walked; an IOException thrown anywhere in
	    	// performZip skips this line.
	    	zipDone = true;
		} 
		catch (FileNotFoundException e1) {
			System.err.println("Error while creating the package:" + e1.getMessage());
		} catch (IOException e1) {
			System.err.println("Error while accessing the file:" + e1.getMessage());
		}
		finally 
		{
			try {
				if (zos != null) 
				{
					zos.close();
					// Checked even when the zip failed, using whatever fileSize was collected
					// before the failure.
					if(fileSize > MAX_SIZE) {
						System.out.println("Size of unzipped package is greater than 250MB and cannot be uploaded to AWS.");
					}
					if(zipDone)
						System.out.println("Zip file created at " + outputFile.getCanonicalPath());
				}
				if (fos != null) 
					fos.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return zipDone;
    }
    
    /**
     * Returns true when f must be left out. A directory matches when it is an existing excludeList
     * entry under basePath. A file matches an excludeList entry, or an excludeLibs name when its
     * parent folder is called lib. An IOException counts as no match, so the entry is zipped.
     */
    private static boolean checkExcludeCondition(File f) {
    	try
    	{
	    	if(f.isDirectory())
	    	{
	    		for(String directory : excludeList)
	    		{
	    			String completePath = basePath + File.separator + directory;
		    		// Canonical paths are compared so the ".." in basePath and any symbolic links
		    		// resolve to the same form on both sides.
		    		if(new File(completePath).exists() && new File(completePath).getCanonicalPath().equals(f.getCanonicalPath()))
		    			return true;
	    		}
	    	}
	    	else
	    	{
	    		// A file that no longer exists is never excluded here.
	    		if(f.exists())
		    	{
		    		File parent = f.getParentFile();
		    		String  path = parent.getCanonicalPath();
			    	
			    	for(String file : excludeList)
		    		{
			    		String completePath = basePath + File.separator + file;
			    		// This is how plain files in excludeList, such as template.yaml at the
			    		// base, are matched.
			    		if(f.getCanonicalPath().equals((new File(completePath).getCanonicalPath())))
			    			return true;
		    		}
			    	
			    	// The trailing separator makes the test below match a folder named exactly
			    	// lib, not one that only ends in lib, such as "mylib".
			    	if(!path.endsWith(File.separator))
			    		path = path + File.separator;
			    	if(path.endsWith(File.separator + "lib" + File.separator))
			    	{
			    		for(String jar : excludeLibs)
		    			{
			    			// The jar path is built from the file's own parent, so for example
			    			// basePath/cfusion/lib/jansi.jar is skipped, and so is a jansi.jar
			    			// inside any folder named lib at any depth.
			    			if(f.getCanonicalPath().equals(new File(path + jar).getCanonicalPath()))
			    				return true;
		    			}
			    	}
			    	
		    	}
	    	}
    	}
    	catch(IOException e)
    	{
    		return false;
    	}
    	return false;
    }

    /**
     * Writes fileToZip under the entry name fileName and recurses into directories, checking each
     * child with checkExcludeCondition first. Entry names always use "/" whatever the platform
     * separator, as the zip format expects.
     */
    private static void performZip(File fileToZip, String fileName, ZipOutputStream zipOut) throws IOException {
        if (fileToZip.isDirectory()) {
            // A trailing "/" marks a zip entry as a directory, so one is added when it is missing;
            // empty folders are kept this way.
            if (fileName.endsWith("/")) {
                zipOut.putNextEntry(new ZipEntry(fileName));
                zipOut.closeEntry();
            } else {
                zipOut.putNextEntry(new ZipEntry(fileName + "/"));
                zipOut.closeEntry();
            }
            File[] children = fileToZip.listFiles();
            // Child names are built from the parent's entry name, for example "cfusion" then
            // "cfusion/lib" then "cfusion/lib/x.jar".
            for (File childFile : children) {
            	if(!checkExcludeCondition(childFile))
            		performZip(childFile, fileName + "/" + childFile.getName(), zipOut);
            	else
            		skippedFiles.add(childFile);
            }
            return;
        }
        if(!checkExcludeCondition(fileToZip))
        {
        	zippedFiles.add(fileToZip);
        	// Counts the file's length on disk, so fileSize tracks the uncompressed total for the
        	// 250 MiB warning.
        	fileSize += fileToZip.length();
        		
        	FileInputStream fis = new FileInputStream(fileToZip);
        	ZipEntry zipEntry = new ZipEntry(fileName);
        	
        	zipOut.putNextEntry(zipEntry);
        	// Copies the file 1024 bytes at a time; the loop ends when read returns -1 at end of
        	// file.
        	byte[] bytes = new byte[1024];
        	int length;
        	while((length = fis.read(bytes)) >= 0) {
        		zipOut.write(bytes, 0, length);
        	}
        	fis.close();
        }
        else
        	skippedFiles.add(fileToZip);
    }
    /**
     * Returns null for null input and when encryption throws AsnException. Otherwise the hyphens
     * are removed, so "ABCD-1234" is encrypted as "ABCD1234", and the encrypted characters are
     * returned.
     */
    private static String encryptKey(String key) {
        if (key == null) {
            return key;
        } else {
            try {
            	key = key.replace("-", "");
                AsnEndUser user = new AsnEndUser(185);
                char[] serialNum = key.toCharArray();
                // encrypt changes the array in place, which is why serialNum itself is turned back
                // into the result.
                user.encrypt(serialNum);
                return new String(serialNum);
            } catch (AsnException e) {
                return null;
            }
        }
    }
    
    /**
     * Returns true only for a serial that CFMXInstallSupport reports as current and not a trial.
     * An upgrade serial also needs a previous serial of at least four characters that forms a
     * valid pair with it. A serial shorter than four characters always fails.
     */
    private static Boolean isValidKey(String sn, String prevsn) {
        String PrevSerialNumber = prevsn == null ? "" : prevsn;
        String SerialNumber = sn;
        String sEdition = "";
                
        boolean canContinue=true;
        boolean SerialGood = false;
        boolean PrevSerialGood = false;
                
        boolean isEnterprise = false;
        boolean isStandard = false;
        boolean isUpgrade = false;
        boolean isTrial = false;
                
        // A serial shorter than four characters leaves SerialGood false, so the result is false.
        if ( SerialNumber.length() >= 4 ){
          // Inspect the edition and flags of the serial number
              
          CFMXInstallSupport newSerial = new CFMXInstallSupport(SerialNumber);
          SerialGood = newSerial.isCFCurrentVer();
          isEnterprise = newSerial.isEnterprise();
          isTrial = newSerial.isTrial();
          sEdition = newSerial.getEdition();

          if (sEdition != null){
            isStandard = (sEdition.equalsIgnoreCase("standard"));
          }  

          // An upgrade serial number needs a matching previous serial number
          if ( SerialGood && newSerial.isUpgrade() ){            
            isUpgrade = true;
            
            // An upgrade serial with a missing or too short previous serial leaves PrevSerialGood
            // false.
            if (PrevSerialNumber.length() >= 4 ){                
              CFMXInstallSupport newPrev = new CFMXInstallSupport(PrevSerialNumber);                                
              PrevSerialGood = CFMXInstallSupport.isValidKeyPair(newPrev, newSerial);              
            }
            else {               
              PrevSerialGood = false;
            }
          }
          else {           
            isUpgrade = false;
          }
        }        

        // A non-empty previous serial passes only through the upgrade pairing. With a non-upgrade
        // serial and a previous serial "ABCD", PrevSerialGood stays false and the result is false.
        canContinue = SerialGood && (PrevSerialNumber.length()==0 || PrevSerialGood);
        // Trial serials are rejected even when the serial and its pairing are good.
        if (canContinue && isTrial == false) {
            return true;
        } else {
            return false;
        }
        
    }
}
