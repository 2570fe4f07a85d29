package coldfusion.bootstrap;

/**
 * Tells which application server ColdFusion runs in, from the server info that
 * the servlet container gives.
 */
public class AppServerUtils {

 private static final String[] knownServers = { "tomcat", "jrun", "websphere", "sunone", "oracle", "weblogic" };

 private static String appServerTypeName = "unknown";

 /**
  * Matching ignores case and spaces, so "Web Logic Server" gives weblogic. The first knownServers
  * entry found wins, and the type stays unknown when none is found.
  */
 public static void determineAppServerType(String serverInfo) {
  String info = serverInfo.toLowerCase().replace(" ", "");
  appServerTypeName = "unknown";
  for (String server : knownServers) {
   if (info.contains(server)) {
    appServerTypeName = server;
    return;
   }
  }
 }

 public static String getAppServerTypeName() {
  return appServerTypeName;
 }
}
