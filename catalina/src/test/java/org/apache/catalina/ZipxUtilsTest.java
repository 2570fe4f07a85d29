package org.apache.catalina;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipxUtilsTest {

	@Test
	void onlyAFileBeginningWithTheZipxMagicIsValid(@TempDir Path dir) throws Exception {
		Path zipx = Files.write(dir.resolve("a.zipx"), "VZXE rest of archive".getBytes());
		// A file starting with the usual zip header PK\3\4 must not count as zipx.
		Path zip = Files.write(dir.resolve("a.zip"), new byte[] { 'P', 'K', 3, 4, 0 });
		assertTrue(ZipxUtils.isValidZipxFile(zipx.toFile()));
		assertFalse(ZipxUtils.isValidZipxFile(zip.toFile()));
	}
}
