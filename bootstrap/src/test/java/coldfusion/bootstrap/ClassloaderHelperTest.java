package coldfusion.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassloaderHelperTest {

	@Test
	void updatesTakeEveryHotfixTheNewestCumulativeHotfixThenOtherJars(@TempDir Path updates) throws Exception {
		// Expected: the two 202300 hf jars in any order, then chf2023002 as the highest 202300
		// chf, then extra.jar. hf2023.jar and chf.jar are too short, the 2022 files carry another
		// version, and notes.txt is not a jar.
		for (String name : new String[] { "hf20230000001.jar", "hf20230000002.jar", "hf20220000001.jar", "hf2023.jar",
				"chf2023001.jar", "chf2023002.jar", "chf2022003.jar", "chf.jar", "extra.jar", "notes.txt" }) {
			Files.createFile(updates.resolve(name));
		}
		List<File> files = ClassloaderHelper.getFilesInUpdates(updates.toFile());
		assertEquals(4, files.size());
		assertEquals(Set.of(updates.resolve("hf20230000001.jar").toFile(), updates.resolve("hf20230000002.jar").toFile()),
				Set.copyOf(files.subList(0, 2)));
		assertEquals(updates.resolve("chf2023002.jar").toFile(), files.get(2));
		assertEquals(updates.resolve("extra.jar").toFile(), files.get(3));
	}

	@Test
	void missingUpdatesFolderGivesNull(@TempDir Path dir) {
		assertNull(ClassloaderHelper.getFilesInUpdates(dir.resolve("missing").toFile()));
	}
}
