package com.adobe.coldfusion.lambda;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the command as a user does, in a child java process: ZipUtil ends with System.exit.
 */
class CommandTest {

	@TempDir
	Path server;
	Path cfusion;

	@BeforeEach
	void makeServer() throws Exception {
		// The path points at lib first so both folders exist, then moves up to cfusion, which the
		// tests and CFUSION_HOME use.
		cfusion = Files.createDirectories(server.resolve("cfusion/lib"));
		Files.writeString(cfusion.resolve("../index.cfm"), "<cfoutput>hi</cfoutput>");
		cfusion = cfusion.getParent();
	}

	/**
	 * Runs Arguments in a fresh JVM with this test's class path, so its System.exit ends only the
	 * child. Stdin is closed so any prompt reads end of input instead of waiting, and stderr is
	 * merged into the returned text. The child must finish within 60 seconds.
	 */
	String run(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-DCFUSION_HOME=" + cfusion, Arguments.class.getName()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		process.getOutputStream().close();
		String output = new String(process.getInputStream().readAllBytes());
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return output;
	}

	@Test
	void helpPrintsTheUsage() throws Exception {
		String output = run("-h");
		assertTrue(output.startsWith("Usage: cf-lambdazip"), output);
		assertTrue(output.contains("-previous_sn"), output);
	}

	@Test
	void withoutLicensePropertiesTheCommandStops() throws Exception {
		assertTrue(run().startsWith("Could not read license.properties file"));
	}

	@Test
	void withoutASerialTheCommandAsksForOne() throws Exception {
		Files.writeString(cfusion.resolve("lib/license.properties"), "previous_sn=\n");
		assertTrue(run().startsWith("Either the parameter serial number is not specified or is invalid."));
	}

	@Test
	void aSerialIsRefusedBeforeAnythingIsPacked() throws Exception {
		Files.writeString(cfusion.resolve("lib/license.properties"), "sn=118000-00010-00800-00000\n");
		String invalid = "The serial number entered is invalid.";
		assertTrue(run().startsWith(invalid));
		assertTrue(run("-sn", "118000-00010-00800-00000", "-accepteula").startsWith(invalid));
		// A refused serial must leave neither the response file nor the zip behind.
		assertTrue(Files.notExists(cfusion.resolve("lib/ResponseCode.json")));
		assertTrue(!Files.isRegularFile(cfusion.resolve("bin/dist/cf-aws-serverless.zip")));
	}
}
