package com.adobe.coldfusion.lambda;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * The command line of cf-lambdazip, which packs the server for AWS Lambda.
 */
@Command(name = "cf-lambdazip", description = "Creates the AWS Lambda deployment package of the server in CFUSION_HOME.")
public class Arguments implements Runnable {

	@Option(names = "-sn", description = "The serial number.")
	private String sn;

	@Option(names = "-previous_sn", description = "The previous serial number, for an upgrade serial number.")
	private String previous_sn;

	@Option(names = "-zipdir", description = "The folder or .zip file to write the package to.")
	private String zipDir;

	@Option(names = "-accepteula", description = "Accepts the end-user license agreement.")
	private boolean eulaAccepted;

	/**
	 * With -h, picocli prints the usage and does not call run.
	 */
	@Option(names = "-h", usageHelp = true, description = "Prints this usage.")
	private boolean help;

	public String getSn() {
		return sn;
	}

	public String getPrevious_sn() {
		return previous_sn;
	}

	public String getZipDir() {
		return zipDir;
	}

	public boolean isEulaAccepted() {
		return eulaAccepted;
	}

	@Override
	public void run() {
		// createArchive may end the process itself through System.exit on license failures.
		ZipUtil.createArchive(this);
	}

	public static void main(String[] args) {
		// execute returns picocli's exit code. An exception thrown from run is reported by picocli
		// and gives a non-zero code.
		System.exit(new CommandLine(new Arguments()).execute(args));
	}
}
