package coldfusion.license;

import coldfusion.license.UsageAnalytics.utils.MachineUuid;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;

/**
 * Does what the ColdFusion server does with the licence classes when it starts.
 * Arguments: the key file, then a serial to store (optional), then a multicast group and
 * port to answer licence audit requests on (optional).
 */
public class LicenseStart {

	public static void main(String[] args) {
		LicenseConfig2.LICENSE_FILE_PATH = args[0];
		SystemInfo info = new SystemInfo();
		boolean windows = info.getOperatingSystem().equals("WINDOWS");
		int next = 1;
		if (args.length % 2 == 0) {
			System.out.println("Serial saved: " + (windows ? WindowsRegistry.writeRegistryValue(args[1]) : LicenseFile.saveLicenseKey(args[1])));
			next = 2;
		}

		String key = windows ? WindowsRegistry.readRegistryValue() : LicenseFile.readLicenseKey();
		ServiceFactory.getLicenseService().setLicenseKey(key);
		AsnLicenseService asn = AsnLicenseService.getInstance();
		System.out.println("Stored key: " + key);
		System.out.println("Valid: " + asn.isValid(key));
		System.out.println("License: " + asn.createLicense(key));

		info.loadDeploymentType(CFService.getRoot());
		System.out.println("Operating system: " + info.getOperatingSystem());
		System.out.println("Processors: " + info.getProcessorCount());
		System.out.println("In Docker: " + SystemInfo.isInDocker());
		System.out.println("Deployment type: " + info.getDeploymentType());
		System.out.println("Machine id: " + new MachineUuid().getUuid());

		if (args.length > next) {
			MulticastListener[] listeners = MulticastListener.startListeners(args[next], args[next + 1]);
			System.out.println("Answering on " + listeners.length + " interfaces");
		}
	}
}
