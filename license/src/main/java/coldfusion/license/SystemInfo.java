/*
 * Collects host facts for licensing. The constructor detects the operating system, processor count
 * and container status, while reloadFromRoot later loads the deployment type and the configured
 * server instances. Most of this state is static, so each construction or reload overwrites values
 * seen through every object and every static getter; only the instance set belongs to one object.
 * The deployment type comes from licenseinfo.properties in a profile directory, and the instances
 * come from config/instances.xml beside the CFService path.
 */
package coldfusion.license;

import coldfusion.log.CFLogs;
import coldfusion.server.CFService;
import coldfusion.util.RB;
import coldfusion.util.XmlUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SystemInfo {
	private static OperatingSystem operatingSystem;
	private static String osName;
	private static Integer processorCount;
	private static Boolean inDocker;
	private static String deploymentType;
	private static Boolean hasInstances;

	/**
	 * Name and directory pairs for local servers other than cfusion; null until loadInstances runs
	 * on this object.
	 */
	private Set<Pair<String, String>> instances;

	/**
	 * @return the instances
	 */
	public Set<Pair<String, String>> getInstances() {
		return instances;
	}

	/**
	 * @param instances the instances to set
	 */
	public void setInstances(Set<Pair<String, String>> instances) {
		this.instances = instances;
	}

	public static Boolean isInDocker() {
		return inDocker;
	}

	public static Boolean getHasInstances() {
		return hasInstances;
	}

	public static void setHasInstances(Boolean hasInstances) {
		SystemInfo.hasInstances = hasInstances;
	}

	public String getOperatingSystem() {
		return String.valueOf(operatingSystem);
	}

	/**
	 * Unboxes the static count, which the constructor always fills by calling
	 * detectProcessorCount.
	 */
	public int getProcessorCount() {
		return processorCount;

	}

	public String getDeploymentType() {
		return deploymentType;
	}

    /**
     * Only the host detections run here; deployment type and instances stay unset until
     * reloadFromRoot is called.
     */
    public SystemInfo() {
    	detectOperatingSystem();
    	detectProcessorCount();
    	detectDocker();
    }

    public void reloadFromRoot(String rootPath) {
    	loadDeploymentType(rootPath);
    	loadInstances();
    }

    /**
     * An os.name matching none of the four prefixes leaves operatingSystem as it was (null on
     * first run), and getOperatingSystem then returns the string "null".
     */
    private void detectOperatingSystem() {
    	osName = System.getProperty("os.name").toUpperCase();
    	if(osName.startsWith("WINDOWS")) {
    		operatingSystem = OperatingSystem.WINDOWS;
    	} else if(osName.startsWith("MAC")) {
    		operatingSystem = OperatingSystem.MACOSX;
    	} else if(osName.startsWith("LINUX")) {
    		operatingSystem = OperatingSystem.LINUX;
    	} else if(osName.startsWith("SUNOS")) {
    		operatingSystem = OperatingSystem.SOLARIS;
    	}
    }

    public void detectProcessorCount(){
		Runtime runtime = Runtime.getRuntime();
		processorCount =  runtime.availableProcessors();
	}

    /**
     * Falls back to "Production" when the file is missing or unreadable or has no DEPLOYMENT_TYPE
     * key, since every exception is swallowed.
     */
    public void loadDeploymentType(String profilePath) {
    	String type = "Production";
    	String propFile = profilePath + File.separator + "licenseinfo.properties";
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(propFile));
			Properties properties = new Properties();
			properties.load(dis);
			dis.close();
			if(properties.getProperty("DEPLOYMENT_TYPE") != null) {
				type = properties.getProperty("DEPLOYMENT_TYPE");
			}

		} catch (Exception e) {}

    	deploymentType = type;

    }

    /**
     * The existing file is read first, so a missing file raises IllegalArgumentException and
     * nothing is written. The static value changes only after store has rewritten the whole file
     * with its comment header.
     */
    public void saveDeploymentType(String profilePath, String deploymentType) {
    	String propFile = profilePath + File.separator + "licenseinfo.properties";
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(propFile));
			Properties properties = new Properties();
			properties.load(dis);
			dis.close();
			properties.setProperty("DEPLOYMENT_TYPE", deploymentType);
			FileWriter writer = new FileWriter(propFile);
			properties.store(writer, "Deployment Type Updated");
			writer.close();

		} catch (Exception e) {
			throw new IllegalArgumentException("An error occured while updating the deployment type." + e.getMessage());
		}
		SystemInfo.deploymentType = deploymentType;
    }

    /**
     * Servers with remote="true" are counted as remote. Others are counted as local unless their
     * first name element is cfusion (any case), and only these local ones are added to instances.
     * For example, servers cfusion, a remote one and inst1 give local 1, remote 1, one pair for
     * inst1, and hasInstances true.
     */
    public void loadInstances() {

    	instances = new HashSet<Pair<String, String>>();
    	Integer localservers = 0;
    	Integer remoteservers= 0;

    	Path path = Paths.get(CFService.getPath());
        Path configPath = path.getParent();
		// The config folder sits beside the directory returned by CFService.getPath(), one level
		// up from it.
		configPath = Paths.get(configPath + File.separator + "config" + File.separator + "instances.xml");
		Document xmlDocument = null;



		try {
	  		DocumentBuilderFactory fact = XmlUtils.createSecureDocumentBuilderFactory();
		    DocumentBuilder builder;
		    builder = fact.newDocumentBuilder();
		    File xmlfile = new File(configPath.toString());
		    xmlDocument = builder.parse(xmlfile);
		    xmlDocument.getDocumentElement().normalize();


		    //begin parse 

		    NodeList server = xmlDocument.getElementsByTagName("server");        

		    for (int i = 0; i < server.getLength(); i++) {

		        Node serverNode = server.item(i);
		        boolean cfusion = false;
		        if (serverNode.getNodeType() == Node.ELEMENT_NODE) {
		            Element serverElement = (Element) serverNode;

		            try{
		                if(serverElement.getElementsByTagName("name")!=null && serverElement.getElementsByTagName("name").getLength()>0) {
		                    Node nameNode = serverElement.getElementsByTagName("name").item(0);
		                    if(nameNode!=null)
		                        cfusion = nameNode.getTextContent().trim().equalsIgnoreCase("cfusion");
		                }
		            }catch(Exception e){}


		            if (serverElement.hasAttribute("remote") && serverElement.getAttribute("remote").equalsIgnoreCase("true")) {

		            	remoteservers++;

		            } else if (!cfusion) {

		            	localservers++;
		            	
		            	Node instanceNameNode = serverElement.getElementsByTagName("name").item(0);
		                Node instanceDirectoryNode = serverElement.getElementsByTagName("directory").item(0);

		                if(instanceNameNode != null) {
		               		instances.add(new ImmutablePair<String, String>(instanceNameNode.getTextContent().trim(), instanceDirectoryNode.getTextContent().trim()));
		           		}
		            }
		        }
		    }
			
		} catch (Exception e) { 
			CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.errorInstanceParsing"));
  		}

    	// generate flag
    	if (remoteservers <=0 && localservers <= 0) {
    		setHasInstances(false);
    	} else {
    		setHasInstances(true);
    	}

    }
    
    public static void detectDocker() {
        if (isRunningInsideDocker()) {
        	inDocker = true;

        } else {
        	inDocker = false;
        }
    }

    /**
     * Returns true if any line of /proc/1/cgroup contains "docker" in any case, or if /.dockerenv
     * exists; on a host with neither file, such as Windows, both checks give false.
     */
    public static boolean isRunningInsideDocker() {
        boolean result = false;

        File cgroupFileName = new File("/proc/1/cgroup"); // if not exists => (should return false)
        if (cgroupFileName.exists())
            try (BufferedReader reader = new BufferedReader(new FileReader(cgroupFileName))) {
                String line ;
                while ((line = reader.readLine()) != null) // if exists => but not contains docker => (should return false)
                if (line.toLowerCase().contains("docker".toLowerCase())) {
                    result = true;
                    break;
                }
            } catch (IOException e) {
            }


        boolean isDockerEnv = false;
        //by default Docker creates "/.dockerenv" file at the root of the directory tree inside a container
         try {
             File root = new File("/.dockerenv");
              if (root != null && root.exists()) {
                 isDockerEnv = true;
             } else{
                 isDockerEnv = false;
             }

         } catch (Exception e) {
             isDockerEnv = false;
         }

        return result || isDockerEnv ;
    }

}
