package coldfusion.license.UsageAnalytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.license.UsageAnalytics.utils.LicenseFileReader;
import coldfusion.license.UsageAnalytics.utils.LicenseFileWriter;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GracePeriodTest {

	@Test
	void graceStartsThenResets(@TempDir Path lib) {
		// This is one hour ahead: 3600000 ms is 60 minutes.
		long expiry = System.currentTimeMillis() + 3600000;
		GracePeriod.updateGrace(lib.toString(), expiry);
		Path file = lib.resolve(GracePeriod.fileName);
		assertEquals(expiry, new LicenseFileReader().readExpiry("", file.toString()));
		assertTrue(GracePeriod.isActive());
		assertFalse(GracePeriod.isExpired(lib.toString()));

		// A reset reports true, deletes the grace file and ends the active grace.
		assertTrue(GracePeriod.resetGrace(lib.toString()));
		assertFalse(Files.exists(file));
		assertFalse(GracePeriod.isActive());
	}

	@Test
	void pastExpiryReadFromTheFileIsExpired(@TempDir Path lib) {
		// The file is written directly, so isExpired has to read the expiry from disk rather than
		// from updateGrace.
		LicenseFileWriter.writeExpiry(System.currentTimeMillis() - 1000, lib.resolve(GracePeriod.fileName).toString());
		assertTrue(GracePeriod.isExpired(lib.toString()));
		// A missing file reads as -1.
		assertEquals(-1, new LicenseFileReader().readExpiry("", lib.resolve("missing.jar").toString()));
	}
}
