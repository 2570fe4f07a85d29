package coldfusion.license.UsageAnalytics.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.Type;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MachineUuidTest {

	@Test
	void uuidOffCloudIsStableAndNeverTheHashedPlaceholder() throws Exception {
		MachineUuid machine = new MachineUuid();
		// This test expects to run off the cloud.
		assertFalse(machine.getEnvironment().isCloud());
		String uuid = machine.getUuid();
		// The id is either 64 hex digits or the literal placeholder, and it is never the hash of
		// that placeholder.
		assertTrue(uuid.matches("[0-9a-f]{64}|000000000"), uuid);
		assertNotEquals(Hasher.hash("000000000"), uuid);
		// A fresh instance gives the same id, so the value is stable between instances.
		assertEquals(uuid, new MachineUuid().getUuid());
	}

	@Test
	void logConstantsAreReadInFieldNameOrder(@TempDir Path dir) throws Exception {
		// This builds a class UA with BCEL, with one public static final String constant per
		// field.
		ClassGen ua = new ClassGen("UA", "java.lang.Object", "UA.java", Modifier.PUBLIC, null);
		// The third field, other, must not appear in the result.
		String[][] fields = { { "serverLogs", "server.log" }, { "appLogs", "application.log" }, { "other", "x" } };
		for (String[] field : fields) {
			FieldGen fg = new FieldGen(Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL, Type.STRING, field[0], ua.getConstantPool());
			fg.setInitValue(field[1]);
			ua.addField(fg.getField());
		}
		Path jar = dir.resolve("cf-ua.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			out.putNextEntry(new JarEntry("UA.class"));
			out.write(ua.getJavaClass().getBytes());
		}
		LogConstantsReader reader = new LogConstantsReader();
		// The values come back sorted by field name, so appLogs comes before serverLogs, each
		// value is wrapped in double quotes, and other is left out.
		assertArrayEquals(new String[] { "\"application.log\"", "\"server.log\"" }, reader.readLogConstants(dir.toString(), jar.toString()));
		// A jar that does not exist gives null.
		assertNull(reader.readLogConstants(dir.toString(), dir.resolve("missing.jar").toString()));
	}
}
