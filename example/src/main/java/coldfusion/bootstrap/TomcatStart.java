package coldfusion.bootstrap;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.AccessConsoleValve;

/**
 * Starts embedded Tomcat 9 as a container starts ColdFusion: AccessConsoleValve on the
 * host's pipeline and BootstrapServlet at "/".
 * Arguments: port, cf.class.path (a folder of jars), the servlet class to load from it.
 */
public class TomcatStart {

 public static void main(String[] args) throws Exception {
  Tomcat tomcat = new Tomcat();
  tomcat.setPort(Integer.parseInt(args[0]));
  tomcat.setBaseDir(System.getProperty("java.io.tmpdir"));
  AccessConsoleValve valve = new AccessConsoleValve();
  valve.setPattern("common");
  tomcat.getHost().getPipeline().addValve(valve);

  Context context = tomcat.addContext("", System.getProperty("java.io.tmpdir"));
  context.addParameter("cf.class.path", args[1]);
  Wrapper wrapper = Tomcat.addServlet(context, "bootstrap", new BootstrapServlet());
  wrapper.addInitParameter("servlet.class", args[2]);
  wrapper.setLoadOnStartup(1);
  context.addServletMappingDecoded("/", "bootstrap");

  tomcat.getConnector();
  tomcat.start();
  tomcat.getServer().await();
 }
}
