/*
 * Builds one shared class loader for the web application from paths given either by system
 * properties or by servlet context init parameters, and uses it to create servlets and filters.
 * init must run first: it stores the ServletContext and loads a properties file named after the
 * detected app server, and every later instance call checks the initialized flag through testInit.
 * getClassLoader returns the installed BootstrapClassLoader instance if there is one; otherwise
 * _getClassLoader gathers class path URLs, an updates directory, library paths and itext jars, and
 * installs a new one. Static helpers choose hotfix jars from the updates directory and list jar
 * and zip files in directories.
 */
package coldfusion.bootstrap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class ClassloaderHelper {

	/**
	 * Six-character string compared with characters 3-8 of chf names and 2-7 of hf names in the
	 * updates directory; files with any other value there are skipped.
	 */
	public static final String thisVersion = "202300";
 Properties prop = null;
 ServletContext context = null;
 String classpath = null;

 private boolean initialized = false;

 /**
  * Created eagerly; the constructor is private, so getInstance is the only way to reach it.
  */
 private static ClassloaderHelper instance = new ClassloaderHelper();

 private static boolean isServerless = false;
 static {
	// Read once at class load from the coldfusion.lambdaenabled system property; when true,
	// getFilesInUpdates returns null, so no updates jars are ever added.
	isServerless = (Boolean)AccessController.doPrivileged(new PrivilegedAction<Object>() {
		public Object run() {
			return Boolean
					.getBoolean("coldfusion.lambdaenabled");
		}
	});
 }

 private ClassloaderHelper() {

 }

 private ServletContext getServletContext() {
  return context;
 }

 /**
  * The unlocked check skips locking once set, and the check inside the lock stops two threads from
  * both loading the properties. A later call with a different context is ignored.
  */
 public void init(ServletContext context) {
  if (isInitialized()) {
   return;
  }
  synchronized (this) {
   if (initialized) {
    return;
   }

   this.context = context;
   setClassloaderConfig();

   // Set only after setClassloaderConfig returns, so if that call throws the helper stays
   // uninitialized and a later init tries again.
   initialized = true;
  }
 }

 public boolean isInitialized() {
  return initialized;
 }

 private void testInit() throws ServletException {
  if (!isInitialized()) {
   throw new ServletException(
     "ClassloaderHelper not initialized properly. Call ClassloaderHelper.init(ServletContext) before using this class");
  }
 }

 /**
  * The thread's context class loader points at the bootstrap loader while the class is loaded,
  * constructed through its no-arg constructor and initialized, so code run inside init resolves
  * classes from it. The previous loader is restored in finally, and any Throwable, errors
  * included, is logged and wrapped in a ServletException.
  */
 public Servlet initServletClass(String servletClass, ServletConfig config)
   throws ServletException {
  testInit();

  try {
   ClassLoader cl = Thread.currentThread().getContextClassLoader();
   try {
	Thread.currentThread().setContextClassLoader(getClassLoader());
	Servlet serv = (Servlet) getClassLoader().loadClass(servletClass)
	  .getDeclaredConstructor().newInstance();
	serv.init(config);
	return serv;

   } finally {
	Thread.currentThread().setContextClassLoader(cl);
   }
  } catch (Throwable e) {
   e.printStackTrace();
   log("failed to load: " + servletClass);
   throw new ServletException(e);
  }
 }

 /**
  * Works like initServletClass, but creates and initializes a Filter.
  */
 public Filter initFilterClass(String filterClass, FilterConfig config)
   throws ServletException {
  testInit();

  try {
   ClassLoader cl = Thread.currentThread().getContextClassLoader();
   try {
	Thread.currentThread().setContextClassLoader(getClassLoader());
	Filter filt = (Filter) getClassLoader().loadClass(filterClass)
	  .getDeclaredConstructor().newInstance();
	filt.init(config);
	return filt;

   } finally {
	Thread.currentThread().setContextClassLoader(cl);
   }
  } catch (Throwable e) {
   e.printStackTrace();
   log("failed to load: " + filterClass);
   throw new ServletException(e);
  }
 }

 public static ClassloaderHelper getInstance() {
  return instance;
 }

 /**
  * Looks up "<app server type name>.properties" through this class's own loader. A missing
  * resource leaves prop empty rather than null, and load errors are printed and logged without
  * being rethrown.
  */
 private void setClassloaderConfig() {
  ClassLoader cl = this.getClass().getClassLoader();

  String serverinfo = getServletContext().getServerInfo();
  AppServerUtils.determineAppServerType(serverinfo);
  String appServerName = AppServerUtils.getAppServerTypeName();

  String propFileName = appServerName + ".properties";

  prop = new Properties();

  InputStream propsFileStream = null;
  try {

   propsFileStream = cl.getResourceAsStream(propFileName);
   if (propsFileStream != null) {
	prop.load(propsFileStream);
	propsFileStream.close();
   }
  } catch (Exception e) {
   e.printStackTrace();
   log("Properties File Not Found!" + propFileName);

   if (propsFileStream != null) {
	try {
	 propsFileStream.close();
	} catch (Throwable t) {
	}
   }
  }
 }

 /**
  * Only when no loader is installed does the call reach the synchronized _getClassLoader, so the
  * usual path takes no lock.
  */
 public ClassLoader getClassLoader() throws ServletException {
  testInit();

  // Reuse the bootstrap classloader if one has already been installed
  ClassLoader cl = BootstrapClassLoader.instance();
  if (cl != null) {
   return cl;
  }

  return _getClassLoader();
 }

 /**
  * Keeps the text between the first and last double quote, so "\"C:/cf lib\"" becomes C:/cf lib;
  * text without quotes comes back unchanged.
  */
 public static String removeQuotes(String directory) {
  int beg = directory.indexOf("\"");
  int end = directory.lastIndexOf("\"");

  if ((beg != -1) && (end != -1)) {
   directory = directory.substring(beg + 1, end);
  }

  return directory;
 }

 /**
  * Each comma-separated entry is unquoted and searched recursively for jar and zip files; an entry
  * that is not a directory adds nothing.
  */
 public URL[] getURLs(String standAloneClassPath) {
  List<URL> cpList = new ArrayList<URL>();

  if (standAloneClassPath != null) {
   StringTokenizer xt = new StringTokenizer(standAloneClassPath, ",");
   while (xt.hasMoreTokens()) {
	String tok = xt.nextToken();
	tok = removeQuotes(tok);
	File sacp = new File(tok);
	cpList.addAll(getJarsInDirRecursively(sacp));
   }
  }

  URL[] urls = new URL[cpList.size()];
  for (int i = 0; i < urls.length; i++) {
   URL url = cpList.get(i);
   urls[i] = url;
  }

  return urls;
 }

 /**
  * The loader is checked again under the lock, so concurrent first callers build only one. When
  * the coldfusion.classPath property is set it replaces cf.class.path entirely. Entries ending in
  * /updates set the updates directory (the last one wins) and contribute hotfix jars; other
  * entries go through addToClassPath.
  */
 private synchronized ClassLoader _getClassLoader()
 {
  ClassLoader _xl = BootstrapClassLoader.instance();

  if (_xl != null) {
   return _xl;
  }

  // Set claspaths for the coldfusion classes
  String updatesDirectory = null;
  String classpath = getServletContext().getInitParameter("cf.class.path");
  StringTokenizer st = new StringTokenizer(classpath, ",");
  List cpList = new ArrayList(); // List<URL>

  String standAloneClassPath = System.getProperty("coldfusion.classPath");
  if (standAloneClassPath != null) {

   StringTokenizer xt = new StringTokenizer(standAloneClassPath, ",");
   while (xt.hasMoreTokens()) {
	String tok = xt.nextToken();
	tok = removeQuotes(tok);
	File sacp = new File(tok);

	if (tok.endsWith("/updates")) {
	 updatesDirectory = tok;
	 addUpdatesToClassPath(sacp, cpList);
	} else {
	 addToClassPath(sacp, cpList, tok);
	}
   }
  } else { // Typical Servlet Environment
   while (st.hasMoreTokens()) {

	String token = st.nextToken();
	token = removeQuotes(token);
	// Resolves the token inside the web application; getRealPath may return null, and then the raw
	// token is used as the file path.
	String path = getServletContext().getRealPath(token);
	File file = path != null ? new File(path) : new File(token);

	// Fall back to the raw token if the real path does not exist
	if (!file.exists()) {
	 file = new File(token);
	}

	try {
	 // If canonicalization fails, the error is printed and the file is kept as it was.
	 file = file.getCanonicalFile();
	} catch (IOException e) {
	 e.printStackTrace();
	}

	if (token.endsWith("/updates")) {
	 updatesDirectory = token;
	 addUpdatesToClassPath(file, cpList);
	} else {
	 addToClassPath(file, cpList, token);
	}
   }
  }

  // Set claspaths for the third party libs
  String libpath = getServletContext()
	.getInitParameter("cf.lib.path");
  String standAloneLibPath = System.getProperty("coldfusion.libPath");
  Vector libPaths = new Vector();
  String iTextPath = null;

  // The system property takes precedence over cf.lib.path. The itext directory is the itext
  // subfolder of the first entry, so "/opt/cf/lib,/x" gives /opt/cf/lib/itext where the separator
  // is /. Property entries are kept as written; init-parameter entries are resolved through
  // getRealLibPathFromServlet.
  if (standAloneLibPath != null) {

   StringTokenizer xt = new StringTokenizer(standAloneLibPath, ",");
   iTextPath = addTrailingSlashIfNotExist(removeQuotes(standAloneLibPath.split(",")[0])) + "itext";
   while (xt.hasMoreTokens()) {
	String tok = xt.nextToken();
	tok = removeQuotes(tok);
	libPaths.add(tok);
   }
  } else if (libpath != null) {

   StringTokenizer xt = new StringTokenizer(libpath, ",");
   while (xt.hasMoreTokens()) {
	libPaths.add(getRealLibPathFromServlet(xt.nextToken()));
   }
   iTextPath = getRealLibPathFromServlet(
	 addTrailingSlashIfNotExist(removeQuotes(libpath.split(",")[0])) + "itext");
  }

  URL[] classpathURLs = new URL[cpList.size()];
  for (int i = 0; i < classpathURLs.length; i++) {
   URL url = (URL) cpList.get(i);
   classpathURLs[i] = url;
  }

  // Stays null when neither library setting exists.
  List<URL> iTextURLs = iTextPath != null ? getJarsInDirRecursively(new File(iTextPath)) : null;
  // This class's own loader is the parent of the new loader.
  BootstrapClassLoader.setInstance(new BootstrapClassLoader(classpathURLs,
	this.getClass().getClassLoader(), prop, updatesDirectory, libPaths, iTextURLs));
  return BootstrapClassLoader.instance();

 }

 /**
  * Returns the canonical path; if canonicalization fails it returns the getRealPath result, which
  * may be null.
  */
 private String getRealLibPathFromServlet(String token) {
  token = removeQuotes(token);
  String path = getServletContext().getRealPath(token);
  File file = path != null ? new File(path) : new File(token);

  // Fall back to the raw token if the real path does not exist
  if (!file.exists()) {
   file = new File(token);
  }

  try {
   path = file.getCanonicalPath();
  } catch (IOException e) {
   e.printStackTrace();
  }

  return path;

 }

 /**
  * Appends the files chosen by getFilesInUpdates as URLs, in that order; files whose URL cannot be
  * formed are dropped.
  */
 public static void addUpdatesToClassPath(File file, List cpList) {
  List fileCpList = getFilesInUpdates(file);
  if (fileCpList != null) {
   for (Iterator it = fileCpList.iterator(); it.hasNext();) {
	File aFile = (File) it.next();
	URL url = toURL(aFile);
	if (url != null) {
	 cpList.add(url);
	}
   }
  }
 }

 /**
  * @param file
  *            Updates File
  * @return <code>List</code> of <code>File</code> in Updates directory which fulfil the
  *         requirements (hf or chf file)
  */
 public static List getFilesInUpdates(File file) {
  if (isServerless) {
   // not adding hotfixes/updates jars in classpath
   return null;
  }
  if (file.isDirectory()) {

   ArrayList cpList = new ArrayList();

   File f[] = file.listFiles();
   TreeMap/* <Integer, File> */ chf = new TreeMap();
   List/* <File> */ hf = new ArrayList();
   List/* <File> */ extraJars = new ArrayList();

   for (int i = 0; i < f.length; i++) {
	String fn = f[i].getName();
	fn = fn.toLowerCase();

	// For example "chf2023001.jar" passes the version check on characters 3-8 and is keyed 1,
	// since the digits from index 7 up to the dot are "001". Names too short for substring(3, 9),
	// or made only of digits to the end, throw and are skipped by the catch.
	if (fn.startsWith("chf")) { // cumulative hotfixes
	 // chfNNNNNNx.jar
	 // 01234567890
	 if (fn.length() <= 7) {
	  System.err
		.println("Ignoring invalid file in updates directory: "
		  + f[i].getName());
	  continue;
	 }
	 try {
	  String version = fn.substring(3, 9);
	  if (!thisVersion.equals(version)) {
	   System.err
		 .println("Ignoring invalid file in updates directory: "
		   + f[i].getName());
	   continue;
	  }

	  int j = 7;
	  for (j = 7; Character.isDigit(fn.charAt(j)); j++)
	   ;
	  String num = fn.substring(7, j);
	  Integer in = new Integer(Integer.parseInt(num));
	  // Keyed by number, so a repeated number keeps the file listed later, and lastKey picks the
	  // highest.
	  chf.put(in, f[i]);
	 } catch (Exception e) {
	  System.err.println("Ignoring invalid file in updates directory: "
		+ f[i].getName());
	  continue;
	 }
	} else if (fn.startsWith("hf")) {
	 // hfvvvvvvxxxxx.jar
	 // 0123456789012
	 if (fn.length() <= 13) { // hfvvvvvvxxxxx.jar
	  System.err
		.println("Ignoring invalid file in updates directory: "
		  + f[i].getName());
	  continue;
	 }
	 // Characters 2-7 carry the version; the length check above guarantees that index 12 exists.
	 String version = fn.substring(2, 8);
	 if (!thisVersion.equals(version)) {
	  // ignore hotfixes from different versions
	  System.err
		.println("Ignoring invalid file in updates directory: "
		  + f[i].getName());
	  continue;
	 }
	 // the file is still added even if the number cannot be parsed
	 try {
	  String num = fn.substring(8, 13); // pick xxxxx from
	  // hfvvvvvvxxxxx.jar
	  Integer.parseInt(num);
	 } catch (NumberFormatException e) {
	  System.err
		.println("Ignoring invalid file in updates directory: "
		  + f[i].getName());
	 }
	 hf.add(f[i]);
	} else if (fn.endsWith(".jar")) {
	 // Any other file ending in .jar, compared in lower case.
	 extraJars.add(f[i]);
	}
   }

   // add hf/chf files to classpath
   // Add all the hf files
   if (hf.size() > 0) {
	// The order here becomes class path order: every hf file as listFiles returned it, then the
	// single highest chf, then the other jars.
	cpList.addAll(hf);
   }
   // Add only the ltest chf file
   if (chf.size() > 0) {
	cpList.add(chf.get(chf.lastKey()));
   }

   // Add other jars
   if (extraJars.size() > 0) {
	cpList.addAll(extraJars);
   }

   return cpList;

  } else {
   // Also reached when the path is a plain file; the caller then receives null.
   System.err.println(file.getPath()
	 + ": directory does not exist, hotfixes cannot be applied");
  }
  return null;

 }

 /**
  * Never returns null; it gives an empty list when getFilesInUpdates finds nothing.
  */
 public static List getFilePathsInUpdates(File updatesDir) {
  List/* <File> */ fileCpList = getFilesInUpdates(updatesDir);
  ArrayList filePathsCpList = new ArrayList();
  if (fileCpList != null) {
   for (Iterator it = fileCpList.iterator(); it.hasNext(); ) {
	File aFile = (File) it.next();
    filePathsCpList.add(aFile.getAbsolutePath());
   }
  }
  return filePathsCpList;
 }

 /**
  * Returns null on MalformedURLException, and every caller skips null results.
  */
 private static URL toURL(File file) {

  try {
   return file.toURL();
  } catch (MalformedURLException e) {
   return null;
  }
 }

 /**
  * For a directory, its own jar and zip entries come first and the directory itself follows, so
  * loose class files in it are found too. Paths that do not exist are ignored.
  */
 private void addToClassPath(File file, List cpList, String path) {
  if (file.exists()) {
   if (file.isDirectory()) {
	cpList.addAll(getJarsInDir(file));
   }
   try {
	cpList.add(file.toURL());
   } catch (MalformedURLException murl) {
	System.err.println(murl.getMessage() + ": url=" + murl);
   }
  }
 }

 /**
  * Writes to the servlet context log, so it needs init to have stored a context.
  */
 private void log(String msg) {
  context.log(msg);
 }

 /**
  * Depth first: a directory's own jars come before those of its subdirectories. When listFiles
  * returns null, as for a non-directory, the result is empty.
  */
 public static List<URL> getJarsInDirRecursively(File file) {
  List<URL> jars = new ArrayList<URL>();
  File[] list = file.listFiles();
  if (list == null) {
   return new ArrayList<URL>();
  }
  jars.addAll(getJarsInDir(file));

  for (File f : list) {
   if (f.isDirectory()) {
	jars.addAll(getJarsInDirRecursively(f));
   }
  }
  return jars;
 }

 /**
  * Not recursive. It matches on the suffix of the full path string and is case-sensitive, so
  * ".JAR" is not picked up.
  */
 public static List getJarsInDir(File file) {
  List list = new Vector();

  File[] libFiles = file.listFiles();
  for (int i = 0; i < libFiles.length; i++) {
   String fileName = libFiles[i].toString();
   if ((fileName.endsWith(".jar")) || (fileName.endsWith(".zip"))) {
	URL url = toURL(libFiles[i]);
	if (url != null) {
	 list.add(url);
	}

   }
  }

  return list;
 }

 /**
  * Null and empty strings are returned unchanged; "lib" becomes "lib/" where the separator is /.
  */
 public static String addTrailingSlashIfNotExist(String path) {
  if (path != null && path.length() > 0) {
   if (path.charAt(path.length() - 1) != File.separatorChar) {
	path += File.separator;
   }
  }
  return path;
 }

}
