package coldfusion.bootstrap;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The servlet the container starts: loads the servlet named by the init parameter
 * servlet.class through the bootstrap class loader and hands every call on to it.
 */
public class BootstrapServlet implements Servlet {

 private Servlet servlet;

 public void init(ServletConfig config) throws ServletException {
  // Whichever of this servlet and BootstrapFilter starts first sets up the shared helper. The
  // other's call returns at once.
  ClassloaderHelper.getInstance().init(config.getServletContext());
  // A failure to load or init the named class comes back as ServletException, so the container
  // does not put this servlet into service.
  servlet = ClassloaderHelper.getInstance().initServletClass(config.getInitParameter("servlet.class"), config);
 }

 public ServletConfig getServletConfig() {
  return servlet.getServletConfig();
 }

 public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
  servlet.service(request, response);
 }

 public String getServletInfo() {
  return servlet.getServletInfo();
 }

 public void destroy() {
  servlet.destroy();
 }
}
