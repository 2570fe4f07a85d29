/*
 * Builds a machine identifier for licensing data by hashing values read from the host: cloud
 * account details, a Docker container ID, or OS-specific hardware and machine IDs gathered by
 * running system commands. getUuid picks the source, and each getter returns either a Hasher
 * digest or the shared default value, which getUuid logs as an error. runCommand is the single way
 * commands run, and it returns the text "Err" on any failure, which callers check for or reject
 * through length tests. Static state is shared across instances: the constructor replaces
 * environment, and each getter overwrites cachedUuid.
 */
package coldfusion.license.UsageAnalytics.utils;

import coldfusion.license.LicenseDataLog;
import coldfusion.license.SystemInfo;
import coldfusion.log.CFLogs;
import coldfusion.server.CFService;
import coldfusion.util.RB;

import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.Scanner;

public class MachineUuid {

    private static String cachedUuid = null;
    private static String defaultUuid = "000000000";
    public static CloudEnvironment environment;

    /**
     * Stdout is drained by a ProcessOutputReader on its own thread, which is joined before waitFor
     * so the output is complete when read; any exception or non-zero exit returns "Err" in place
     * of the output.
     */
    public static String runCommand(String[] sCmd) {
        String cmdOutput = "";
        String execError = "Err";
        int exitCode = -1;
        try {
            Process p = Runtime.getRuntime().exec(sCmd);
            ProcessOutputReader pOutReader = new ProcessOutputReader(p.getInputStream());

            Thread processOutput = new Thread(pOutReader);
            processOutput.start();
            processOutput.join();
            p.waitFor();
            exitCode = p.exitValue();
            cmdOutput = pOutReader.getOutput();
        } catch (Exception e) {
            return execError;
        }
        if (exitCode != 0) {
            return execError;
        } else {
            return cmdOutput;
        }
    }

    /**
     * Every new instance replaces the static environment shared by all instances.
     */
    public MachineUuid() {
        environment = new CloudEnvironment();
    }

    public CloudEnvironment getEnvironment() {
        return environment;
    }

    public String getUuid() {
        String mUuid = defaultUuid;

        // os.name is matched by upper-cased prefix; an OS that matches none of the four branches
        // keeps the default value.
        String osName = System.getProperty("os.name").toUpperCase();

        // Cloud detection takes priority over Docker, and Docker over the host OS, so a container
        // in a detected cloud is identified by its cloud account.
        if (getEnvironment().isCloud()) {
            mUuid = hashForCloud(environment.getCloudName(), environment.getCloudAccount());
        } else if (SystemInfo.isRunningInsideDocker()) {
            mUuid = getDockerUuid();
        } else {
            if (osName.startsWith("WINDOWS")) {
                mUuid = getWindowsUuid();
            } else if (osName.startsWith("MAC")) {
                mUuid = getMacUuid();
            } else if (osName.startsWith("LINUX")) {
                mUuid = getLinuxUuid();
            } else if (osName.startsWith("SOLARIS") || osName.startsWith("SUNOS")) {
                mUuid = getSolarisUuid();
            } 
        }
        // Reaching the default here, from any branch, logs an error but still returns it.
        if (mUuid.equalsIgnoreCase(defaultUuid)) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseDataLog.class, "LicenseDataLog.message.uuidError"));
        }
        return mUuid;
    }

    public String getWindowsUuid() {
        String diskSerial = queryWmi("diskdrive", "SerialNumber");
        String cpuArch = queryWmi("cpu", "Architecture");
        String cpuLevel = queryWmi("cpu", "Level");
        String cpuRevision = queryWmi("cpu", "Revision");
        String boardUuid = queryWmi("CSProduct", "UUID");
        try {
            // The five WMI values are joined with dots, e.g. "A.B.C.D.E"; a failed query adds an
            // empty segment rather than stopping the hash.
            cachedUuid = Hasher.hash(diskSerial + "." + cpuArch + "." + cpuLevel + "." + cpuRevision + "." + boardUuid);
        } catch (Exception e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseDataLog.class, "LicenseDataLog.message.uuidHashingError"));
            return defaultUuid;
        }
        return cachedUuid;
    }

    public String queryWmi(String index, String value) {
        String retrieved = "";
        try {
            // wmic runs directly, not through a shell, so only its own arguments apply.
            String wmiOutput = runCommand(new String[] { "wmic", index, "get", value });
            Scanner myScanner = new Scanner(wmiOutput);
            while (myScanner.hasNext()) {
                // Output is scanned token by token, split on whitespace, for the column header
                // equal to value, and the token after it is taken; e.g. "SerialNumber ABC123"
                // gives "ABC123". Only that first token is kept, and if the header is missing or
                // is the last token, the result stays empty.
                if (value.equals(myScanner.next())) {
                    retrieved = myScanner.next().trim();
                    break;
                }
            }
        } catch (Exception e) {
        }
        return retrieved;
    }

    public String hashWithInstallPath(String osUuid) {
        String mUuid = null;
        // The parent directory of the CFService root is appended with no separator, so the same
        // host hashes differently per install location; a NoSuchAlgorithmException leaves the
        // result null.
        String installParent = Paths.get(CFService.getRoot()).getParent().toString();
        try {
            mUuid = Hasher.hash(osUuid + installParent);
        } catch (NoSuchAlgorithmException e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseDataLog.class, "LicenseDataLog.message.uuidHashingError"));
            e.printStackTrace();
        }
        return mUuid;
    }

    public String getMacUuid() {
        String osUuid = null;
        String getPlatformSerialNo = "ioreg -c IOPlatformExpertDevice -d 2 | "
                + "awk -F\\\" '/IOPlatformSerialNumber/{print $(NF-1)}'";
        osUuid = runCommand(new String[] { "/bin/sh", "-c", getPlatformSerialNo });
        // "Err" or blank output means no serial was read.
        if (osUuid == null || osUuid.equals("Err") || osUuid.trim().isEmpty()) {
            return defaultUuid;
        }
        try {
            cachedUuid = Hasher.hash(osUuid.trim());
        } catch (Exception e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseDataLog.class, "LicenseDataLog.message.uuidHashingError"));
            return defaultUuid;
        }
        return cachedUuid;
    }

    public String getSolarisUuid() {
        String osUuid = null;
        String getMachineId = "hostid";
        Boolean globalZone = false;
        try {
            osUuid = runCommand(new String[] { "/bin/sh", "-c", getMachineId });
            if (osUuid == null || osUuid.equals("Err") || osUuid.trim().isEmpty()) {
                return defaultUuid;
            }
            osUuid = osUuid.trim();
            String getZoneName = "zonename";
            String zoneName = runCommand(new String[] { "/bin/sh", "-c", getZoneName });
            // The zone name decides the second part: the global zone adds "global" and the prtdiag
            // line two below "Chassis Serial", while any other zone adds the fifth colon-separated
            // field of zoneadm list -ap; e.g. hostid "h" in the global zone hashes "h.global.s".
            if (zoneName.equalsIgnoreCase("global")) {
                globalZone = true;
                String getGlobalZoneUuid = "prtdiag -v | awk '/Chassis Serial/{getline; getline; print}'";
                String globalZoneUuid = runCommand(new String[] { "/bin/sh", "-c", getGlobalZoneUuid });
                osUuid += "." + "global" + "." + globalZoneUuid.trim();
            } else {
                globalZone = false;
                String getHostZoneUuid = "zoneadm list -ap | awk '{split($0,a,\":\"); print a[5]}'";
                String hostZoneUuid = runCommand(new String[] { "/bin/sh", "-c", getHostZoneUuid });
                osUuid += "." + hostZoneUuid.trim();
            }
        } catch (Exception e) {
            return defaultUuid;
        }
        try {
            cachedUuid = Hasher.hash(osUuid);
        } catch (Exception e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseDataLog.class, "LicenseDataLog.message.uuidHashingError"));
            return defaultUuid;
        }
        return cachedUuid;
    }

    public String getLinuxUuid() {
        String machineId = null;
        String productUuid = null;
        String mUuid = null;
        String machineIdPath = "cat /etc/machine-id";
        try {
            machineId = runCommand(new String[] { "/bin/sh", "-c", machineIdPath });
            // A machine ID must be exactly 32 characters after trimming, checked in /etc first and
            // then in /var/lib/dbus; "Err" from a failed read fails the test.
            if (machineId.trim().length() == 32) {
                mUuid = machineId;
            } else {
                machineId = runCommand(new String[] { "/bin/sh", "-c", "cat /var/lib/dbus/machine-id" });
                if (machineId.trim().length() == 32) {
                    mUuid = machineId;
                } else {
                    machineId = null;
                }
            }
            String checkSU = "id -u";
            String superUser = runCommand(new String[] { "/bin/sh", "-c", checkSU });
            // product_uuid is read only when id -u reports 0, and it must be 36 characters.
            if (superUser.trim().equalsIgnoreCase("0")) {
                String productUuidPath = "cat /sys/class/dmi/id/product_uuid";
                productUuid = runCommand(new String[] { "/bin/sh", "-c", productUuidPath }).trim();
                if (productUuid.trim().length() == 36) {
                    if (machineId == null) {
                        mUuid = productUuid;
                    } else {
                        // With both IDs found, the hashed value is "machineId.productUuid"; with
                        // only one, that one is hashed alone.
                        mUuid = mUuid + "." + productUuid;
                    }
                } else {
                    productUuid = null;
                }
            } else {
                productUuid = null;
            }
        } catch (Exception e) {
            return defaultUuid;
        }
        try {
            // If neither ID was found, mUuid stays null and the default is stored without hashing.
            if (mUuid == null) {
                cachedUuid = defaultUuid;
            } else {
                cachedUuid = Hasher.hash(mUuid);
            }
        } catch (Exception e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseDataLog.class, "LicenseDataLog.message.uuidHashingError"));
        }
        return cachedUuid;
    }

    public String getDockerUuid() {
        String mUuid = defaultUuid;
        String out;
        String containerID;
        String start = "docker-", end = ".scope";
        try {
            for (int iLine = 1; iLine < 25; ++iLine) {
                String command = "head -" + Integer.toString(iLine) + " " + "/proc/self/cgroup" + "|" + "tail -1" + "|"
                        + "cut -d/ -f3";
                out = runCommand(new String[] {"/bin/sh", "-c", command} );
                if (out.trim().length() == 64) {
                    containerID = out.trim();
                    mUuid = containerID;
                    break;
                } else if (out.trim().length() > 64) {
                    int istart = out.lastIndexOf(start);
                    int iend = out.lastIndexOf(end);
                    if (istart >= 0 && iend > 0) {
                        String substr = out.substring(istart + start.length(), iend).trim();
                        if (substr.length() == 64) {
                            containerID = substr;
                            mUuid = containerID;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
	        return defaultUuid;
	    }
        try {
            // The default is passed through unhashed, so getUuid can still recognise it.
            cachedUuid = mUuid.equals(defaultUuid) ? defaultUuid : Hasher.hash(mUuid);
        } catch (Exception e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseDataLog.class, "LicenseDataLog.message.uuidHashingError"));
            return defaultUuid;
        }
        return cachedUuid;
    }

    public String hashForCloud(String cloudEnv, String cloudInput) {
        String mUuid = null;
        CloudType cloudType = CloudType.valueOf(cloudEnv);
        try {
            // A hashing failure logs an error and returns the default.
            mUuid = Hasher.hash(cloudInput);
        } catch (Exception e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseDataLog.class, "LicenseDataLog.message.uuidHashingError"));
            mUuid = defaultUuid;
        }
        return mUuid;
    }
}
