package org.apache.catalina.valves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccessConsoleValveTest {

	@Test
	void printsOneAccessLineARequest(@TempDir Path dir) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setPort(0);
		tomcat.setBaseDir(dir.toString());
		AccessConsoleValve valve = new AccessConsoleValve();
		valve.setPattern("common");
		tomcat.getHost().getPipeline().addValve(valve);
		Context context = tomcat.addContext("", dir.toString());
		// The anonymous HttpServlet overrides nothing, so a GET gets HttpServlet's default 405.
		Tomcat.addServlet(context, "ok", new javax.servlet.http.HttpServlet() {
		});
		context.addServletMappingDecoded("/", "ok");
		tomcat.getConnector();
		tomcat.start();
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is captured only after startup, so startup messages cannot be taken for the
		// access line.
		System.setOut(new PrintStream(out, true));
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(
					"http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/valve-check").openConnection();
			assertEquals(405, connection.getResponseCode());
			// The access line can be written after the response arrives, so the test waits up to 5
			// s (50 × 100 ms) for a newline.
			for (int i = 0; i < 50 && !out.toString().contains("\n"); i++) {
				Thread.sleep(100);
			}
		} finally {
			System.setOut(console);
			tomcat.stop();
			tomcat.destroy();
		}
		String[] lines = out.toString().split("\n");
		// Exactly one line shows that one request produced one entry.
		assertEquals(1, lines.length);
		assertTrue(lines[0].contains("\"GET /valve-check HTTP/1.1\" 405"), lines[0]);
	}
}
