package coldfusion.license.UsageAnalytics.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.Type;

/**
 * Writes the grace period's expiry, in epoch milliseconds, as the constant of the one
 * class in a jar, as LicenseArchiver writes the licence type.
 */
public class LicenseFileWriter {

	static final String CLASS_NAME = "GP";
	static final String FIELD_NAME = "expiry";

	public static void writeExpiry(long expiry, String path) {
		// The class only carries one static final long. LicenseFileReader finds it by CLASS_NAME
		// and FIELD_NAME, so renaming either stops existing jars from being read.
		ClassGen cg = new ClassGen("coldfusion.license." + CLASS_NAME, "java.lang.Object", CLASS_NAME + ".java",
				Modifier.PUBLIC, null);
		FieldGen fg = new FieldGen(Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL, Type.LONG, FIELD_NAME,
				cg.getConstantPool());
		fg.setInitValue(expiry);
		cg.addField(fg.getField());
		// Any existing file at path is replaced. After an IOException the jar may be partial or
		// absent, and the reader then gives -1.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(path), new Manifest())) {
			jar.putNextEntry(new JarEntry(CLASS_NAME + ".class"));
			jar.write(cg.getJavaClass().getBytes());
		} catch (IOException e) {
			// the grace period is then read as unset
		}
	}
}
