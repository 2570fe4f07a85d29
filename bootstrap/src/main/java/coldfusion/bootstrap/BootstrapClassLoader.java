package coldfusion.bootstrap;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * The class loader that ColdFusion's classes are loaded with: the class path URLs,
 * the jars in each lib path folder and the iText jars.
 */
public class BootstrapClassLoader extends URLClassLoader {

 private static BootstrapClassLoader instance = null;

 public BootstrapClassLoader(URL[] classpath, ClassLoader parent, Properties prop,
   String updatesDirectory, Vector libPaths, List<URL> iTextURLs) {
  super(allURLs(classpath, libPaths, iTextURLs), parent);
 }

 /**
  * Search order is the class path URLs, then the .jar and .zip files of each lib path in turn,
  * then the iText jars. A null iTextURLs adds nothing.
  */
 private static URL[] allURLs(URL[] classpath, Vector libPaths, List<URL> iTextURLs) {
  List<URL> urls = new ArrayList<URL>(Arrays.asList(classpath));
  for (Object libPath : libPaths) {
   urls.addAll(ClassloaderHelper.getJarsInDir(new File((String) libPath)));
  }
  if (iTextURLs != null) {
   urls.addAll(iTextURLs);
  }
  return urls.toArray(new URL[urls.size()]);
 }

 /**
  * Null until setInstance is called. Once it is set, ClassloaderHelper returns this loader instead
  * of building another.
  */
 public static BootstrapClassLoader instance() {
  return instance;
 }

 public static void setInstance(BootstrapClassLoader loader) {
  instance = loader;
 }
}
