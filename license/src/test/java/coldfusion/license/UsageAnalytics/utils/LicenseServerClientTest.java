package coldfusion.license.UsageAnalytics.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LicenseServerClientTest {

	HttpServer server;
	AtomicInteger calls = new AtomicInteger();
	/**
	 * These are volatile because the handler runs on the server's thread, not the test's.
	 */
	volatile int status;
	volatile String body;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system choose a free loopback port.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every request under /api/ is counted and gets the status and body that the test last
		// set.
		server.createContext("/api/", exchange -> {
			calls.incrementAndGet();
			byte[] answer = body.getBytes();
			exchange.sendResponseHeaders(status, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		// The client is pointed at this server through system properties, which stop clears so
		// that other tests don't see them.
		System.setProperty("coldfusion.license.overrideToken", "OVERRIDE-TOKEN-PLACEHOLDER");
		System.setProperty("coldfusion.license.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
	}

	@AfterEach
	void stop() {
		server.stop(0);
		System.clearProperty("coldfusion.license.overrideToken");
		System.clearProperty("coldfusion.license.server");
	}

	/**
	 * This answers the next request with 400 and a JSON body carrying the given errorCode.
	 */
	String refusePost(String errorCode) {
		status = 400;
		body = "{\"errorCode\":\"" + errorCode + "\",\"reason\":\"refused\"}";
		return new LicenseServerClient().sendPost("activate", new JSONObject().put("data", "x"));
	}

	@Test
	void fatalRefusalEndsAfterOneCall() {
		assertNull(refusePost(LicensingErrorCodes.FATAL_ERROR_CODE));
		// A fatal code ends the attempt after a single request.
		assertEquals(1, calls.get());
	}

	@Test
	void retryableRefusalIsTriedAgain() {
		assertNull(refusePost(LicensingErrorCodes.RETRYABLE_ERROR_CODE));
		// A retryable code is tried once more, two requests in all, and still gives null.
		assertEquals(2, calls.get());
	}

	@Test
	void failingGetGivesNull() {
		status = 503;
		body = "down";
		assertNull(new LicenseServerClient().sendGet("status", Map.of("id", "1")));
		// A 503 is also tried twice before null is returned.
		assertEquals(2, calls.get());
	}
}
