package coldfusion.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseStoreTest {

	@Test
	void licenseFileKeepsTheFirstKeySaved(@TempDir Path dir) {
		// Static path pointed into the temp directory; it stays set for any later test.
		LicenseConfig2.LICENSE_FILE_PATH = dir.resolve("key.bin").toString();
		assertNull(LicenseFile.readLicenseKey());
		assertTrue(LicenseFile.saveLicenseKey("first-key"));
		// The second save still reports true but must not replace the stored key.
		assertTrue(LicenseFile.saveLicenseKey("second-key"));
		assertEquals("first-key", LicenseFile.readLicenseKey());
	}

	@Test
	void registryKeepsTheFirstKeySaved() throws Exception {
		// WINDIR is <target>/win: reg.exe is run as the file "win\system32\reg.exe" in <target>
		Path windir = Paths.get(System.getenv("WINDIR"));
		Path regExe = windir.resolveSibling(windir.getFileName() + "\\system32\\reg.exe");
		// Any earlier stub link is removed so the test can rerun.
		Files.deleteIfExists(regExe);
		Files.createSymbolicLink(regExe, Paths.get("../stubs/reg.exe").toAbsolutePath());
		// Removing reg.values beside WINDIR makes the first read return null.
		Files.deleteIfExists(windir.resolveSibling("reg.values"));
		assertNull(WindowsRegistry.readRegistryValue());
		assertTrue(WindowsRegistry.writeRegistryValue("first-key"));
		assertTrue(WindowsRegistry.writeRegistryValue("second-key"));
		assertEquals("first-key", WindowsRegistry.readRegistryValue());
	}

	@Test
	void licenseTypeIsReadBackFromTheArchive(@TempDir Path lib) {
		// Writing type 7 must not create a coldfusion directory in lib, and the reader must get 7
		// back from lib.
		LicenseArchiver.writeLicenseArchive(7, lib.resolve("cfusion").toFile(), lib.resolve("cf-liblicense.jar").toString());
		assertFalse(new File(lib.toFile(), "coldfusion").exists());
		assertEquals(7, new LicenseTypeReader().readLicenseType(lib.toString(), null));
	}

	@Test
	void licenseTypeWithoutArchiveIsZero(@TempDir Path lib) {
		// A missing archive yields 0 rather than an error.
		assertEquals(0, new LicenseTypeReader().readLicenseType(lib.toString(), null));
	}
}
