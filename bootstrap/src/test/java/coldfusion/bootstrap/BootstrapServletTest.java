package coldfusion.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.Servlet;
import javax.tools.ToolProvider;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs an embedded Tomcat whose servlet and filter classes exist only in a jar named by
 * cf.class.path. It checks that BootstrapServlet and BootstrapFilter load them through
 * BootstrapClassLoader.
 */
class BootstrapServletTest {

	@TempDir
	static Path dir;
	static Tomcat tomcat;

	static final String SERVLET = "package cf; public class Hello extends javax.servlet.http.HttpServlet {"
			+ " protected void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r)"
			+ " throws java.io.IOException { r.getWriter().print(\"hello from \" + getClass().getClassLoader().getClass().getSimpleName()); } }";
	static final String FILTER = "package cf; public class Stamp implements javax.servlet.Filter {"
			+ " public void doFilter(javax.servlet.ServletRequest q, javax.servlet.ServletResponse r, javax.servlet.FilterChain c)"
			+ " throws java.io.IOException, javax.servlet.ServletException {"
			+ " ((javax.servlet.http.HttpServletResponse) r).setHeader(\"X-Stamp\", \"filtered\"); c.doFilter(q, r); } }";

	@BeforeAll
	static void start() throws Exception {
		Path src = Files.createDirectories(dir.resolve("src/cf"));
		Files.writeString(src.resolve("Hello.java"), SERVLET);
		Files.writeString(src.resolve("Stamp.java"), FILTER);
		Path classes = Files.createDirectories(dir.resolve("classes"));
		// Compiles against the jar or folder the servlet API was actually loaded from, because the
		// compiler does not see the test class path.
		String servletApi = new File(Servlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", servletApi, "-d",
				classes.toString(), src.resolve("Hello.java").toString(), src.resolve("Stamp.java").toString()));
		Path lib = Files.createDirectories(dir.resolve("lib"));
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(lib.resolve("app.jar")))) {
			for (String name : new String[] { "cf/Hello.class", "cf/Stamp.class" }) {
				jar.putNextEntry(new JarEntry(name));
				jar.write(Files.readAllBytes(classes.resolve(name)));
			}
		}
		// The classes must stay off the test class path. With parent-first delegation they would
		// otherwise load from there, and the loader name check would fail.
		assertThrows(ClassNotFoundException.class, () -> Class.forName("cf.Hello"));

		tomcat = new Tomcat();
		// Port 0 binds a free port; get() reads the port actually bound.
		tomcat.setPort(0);
		tomcat.setBaseDir(dir.toString());
		Context context = tomcat.addContext("", dir.toString());
		// Resolved through the servlet branch of ClassloaderHelper as long as the
		// coldfusion.classPath property is unset.
		context.addParameter("cf.class.path", lib.toString());
		Wrapper wrapper = Tomcat.addServlet(context, "bootstrap", new BootstrapServlet());
		wrapper.addInitParameter("servlet.class", "cf.Hello");
		context.addServletMappingDecoded("/", "bootstrap");
		FilterDef filter = new FilterDef();
		filter.setFilterName("bootstrapFilter");
		filter.setFilter(new BootstrapFilter());
		filter.addInitParameter("filter.class", "cf.Stamp");
		context.addFilterDef(filter);
		FilterMap map = new FilterMap();
		map.setFilterName("bootstrapFilter");
		map.addURLPattern("/filtered/*");
		context.addFilterMap(map);
		// Creates the default connector; without it Tomcat would not listen.
		tomcat.getConnector();
		tomcat.start();
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	static HttpURLConnection get(String path) throws Exception {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path).openConnection();
	}

	static String body(HttpURLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes());
		}
	}

	@Test
	void servletIsLoadedFromTheClassPathFolder() throws Exception {
		HttpURLConnection connection = get("/page");
		assertEquals(200, connection.getResponseCode());
		assertEquals("hello from BootstrapClassLoader", body(connection));
		assertEquals(null, connection.getHeaderField("X-Stamp"));
	}

	@Test
	void filterIsLoadedFromTheClassPathFolder() throws Exception {
		HttpURLConnection connection = get("/filtered/page");
		assertEquals("filtered", connection.getHeaderField("X-Stamp"));
		assertEquals("hello from BootstrapClassLoader", body(connection));
	}
}
