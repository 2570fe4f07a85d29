/*
 * Uses BCEL to build a class AX at runtime, with one public static final int licensetype set to
 * the given value, and writes it beside the other license files under the parent of the given
 * directory. It then packs every regular file of that license folder into a new jar.
 * writeLicenseArchive drives these steps and calls packFilesIntoJar, which returns false on
 * failure. Both methods read the static baseDir, so packFilesIntoJar relies on writeLicenseArchive
 * having set it first. writeLicenseArchive swallows every error, so its caller gets no signal of
 * failure.
 */
package coldfusion.license;

import coldfusion.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.Type;

public class LicenseArchiver 
{

	 private static int BUFFER_SIZE = 10 * 1024;
	 /**
	  * Set by writeLicenseArchive from cfdir's parent, and read again by packFilesIntoJar to find
	  * cfusion.jar for entry timestamps.
	  */
	 private static String baseDir = null;
	 
	protected static void writeLicenseArchive(int lt, File cfdir, String jarFileName)
	{

     	ClassGen cg = new ClassGen ("coldfusion.license.AX","java.lang.Object","AX.java",Modifier.PUBLIC, null);
     	ConstantPoolGen cp = cg.getConstantPool();

		FieldGen fg = new FieldGen(Modifier.PUBLIC | Modifier.STATIC |Modifier.FINAL, Type.INT, "licensetype", cp);
		fg.setInitValue(lt);    	
     	cg.addField(fg.getField());
     	
     	baseDir = cfdir.getParent();
     	
     	String classPath = baseDir + "/coldfusion/coldfusion/license/" + "AX.class";

		JavaClass myclass = cg.getJavaClass();

		try 
		{
       		// If the dump fails, the jar still gets built from whatever files already sit in the
       		// folder, without the new class.
       		myclass.dump(classPath);
		}
		catch(IOException ie)
		{
			// ignore this 
		}    
     	
     	try
     	{
     		// Pack all files in the license folder into the jar
     		
			File licFiles[] = new File(baseDir + "/coldfusion/coldfusion/license").listFiles();
			File jarFile = new File (jarFileName);

			// The jar's timestamp is copied and the generated folder deleted only when packing
			// succeeds; otherwise the folder stays on disk.
			if(packFilesIntoJar (jarFile , licFiles)) 
			{
	     		//Set timestamp of the new jar to that of cfusion.jar
				File cfJarFile = new File (baseDir + "/cfusion.jar");
				jarFile.setLastModified(cfJarFile.lastModified());
	
	     		// delete the generated folder holding AX.class
	     		FileUtils.deleteDirectoryRecusrively(baseDir + "/coldfusion");
			}
    	 }
    	 catch (Exception e)
    	 {
	     	 // ignore this exception  
      	}

	}
    
  protected static boolean packFilesIntoJar(File jarFile, File[] files) {
        int errCount = 0;
    
        try {
            ZipEntry ze;
            int count;
            byte buf[] = new byte[BUFFER_SIZE];
            FileOutputStream fop = new FileOutputStream(jarFile);
            JarOutputStream jarop = new JarOutputStream(fop, new Manifest());
            for (int i=0; i<files.length; i++) {
                // Null entries, missing files and directories are skipped, so subfolders of the
                // license folder are never packed.
                if (files[i] == null || !files[i].exists() || files[i].isDirectory()) {
                    continue;
                }
                ze = new JarEntry(files[i].getName());
                File cfJarFile = new File (baseDir + "/cfusion.jar");
                // Every entry carries cfusion.jar's modification time; if that jar is absent,
                // lastModified gives 0.
                ze.setTime(cfJarFile.lastModified());  
                jarop.putNextEntry(ze);
                FileInputStream in = new FileInputStream(files[i]);

                while ((count = in.read(buf, 0, buf.length)) > 0){
                    jarop.write(buf, 0, count);
                }
                in.close();
            }
            jarop.close();
            fop.close();
        } 
        catch (Exception e) 
        {
           // Any exception ends packing and makes the method return false; this includes a null
           // files array, which listFiles gives for a missing folder.
           errCount += 1;
        }
    
        if (errCount == 0) return true;
            return false;
    }

}
