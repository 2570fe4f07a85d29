package coldfusion.bootstrap;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The filter the container starts: loads the filter named by the init parameter
 * filter.class through the bootstrap class loader and hands every call on to it.
 */
public class BootstrapFilter implements Filter {

 private Filter filter;

 public void init(FilterConfig config) throws ServletException {
  // The helper is one shared instance, and init returns at once after its first call. So this
  // filter and BootstrapServlet end up with the same bootstrap loader.
  ClassloaderHelper.getInstance().init(config.getServletContext());
  filter = ClassloaderHelper.getInstance().initFilterClass(config.getInitParameter("filter.class"), config);
 }

 public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
   throws IOException, ServletException {
  filter.doFilter(request, response, chain);
 }

 public void destroy() {
  filter.destroy();
 }
}
