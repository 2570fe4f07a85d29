package coldfusion.license.UsageAnalytics.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a process's output to its end.
 */
public class ProcessOutputReader implements Runnable {

	private final InputStream input;
	private String output = "";

	public ProcessOutputReader(InputStream input) {
		this.input = input;
	}

	@Override
	public void run() {
		try {
			// Blocks until the process closes its output; bytes are decoded with the platform
			// charset.
			output = new String(input.readAllBytes());
		} catch (IOException e) {
			// the output read so far stays empty
		}
	}

	public String getOutput() {
		return output;
	}
}
