package coldfusion.log;

/**
 * Stand-in for the ColdFusion host's logs: each log writes its lines to standard error.
 */
public class CFLogs {

	public static final Log SERVER_LOG = new Log("server");
	public static final Log LICENSINGDATA_LOG = new Log("licensingdata");

	public static class Log {
		private final String name;

		Log(String name) {
			this.name = name;
		}

		public void info(String message) {
			System.err.println("[" + name + "] INFO " + message);
		}

		public void debug(String message) {
			System.err.println("[" + name + "] DEBUG " + message);
		}

		public void debug(String message, Throwable problem) {
			debug(message + " " + problem);
		}

		public void error(String message) {
			System.err.println("[" + name + "] ERROR " + message);
		}
	}
}
