package coldfusion.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemInfoTest {

	@Test
	void deploymentTypeDefaultsThenLoadsAndSaves(@TempDir Path profile) throws Exception {
		SystemInfo info = new SystemInfo();
		// The profile has no licenseinfo.properties yet, so the type falls back to Production.
		info.loadDeploymentType(profile.toString());
		assertEquals("Production", info.getDeploymentType());
		// The deployment type is read from the key DEPLOYMENT_TYPE in this file.
		Files.writeString(profile.resolve("licenseinfo.properties"), "DEPLOYMENT_TYPE=Development\n");
		info.loadDeploymentType(profile.toString());
		assertEquals("Development", info.getDeploymentType());
		// Reloading after the save shows that the saved type goes to the file and comes back.
		info.saveDeploymentType(profile.toString(), "Staging");
		info.loadDeploymentType(profile.toString());
		assertEquals("Staging", info.getDeploymentType());
	}

	@Test
	void instancesAreTheLocalServersButCfusion(@TempDir Path home) throws Exception {
		Files.createDirectories(home.resolve("config"));
		// Of the three servers, the remote one and the cfusion one are both dropped, leaving only
		// instance1.
		Files.writeString(home.resolve("config/instances.xml"), "<servers>"
				+ "<server remote=\"true\"><name>far</name><directory>/far</directory></server>"
				+ "<server><name>cfusion</name><directory>/opt/cf/cfusion</directory></server>"
				+ "<server><name>instance1</name><directory>/opt/cf/instance1</directory></server>"
				+ "</servers>");
		// The root is home/cfusion, and instances.xml is found in home/config, beside it. This
		// property is not cleared, so later tests in the same JVM still see it.
		System.setProperty("coldfusion.rootDir", home.resolve("cfusion").toString());
		SystemInfo info = new SystemInfo();
		info.loadInstances();
		assertEquals(Set.of(new ImmutablePair<>("instance1", "/opt/cf/instance1")), info.getInstances());
		// The flag is static and is set by loadInstances.
		assertTrue(SystemInfo.getHasInstances());
	}
}
