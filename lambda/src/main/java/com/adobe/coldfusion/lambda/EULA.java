package com.adobe.coldfusion.lambda;

import java.util.Scanner;

/**
 * Asks for the end-user license agreement to be accepted.
 */
public class EULA {

	public static void acceptEula() {
		System.out.println("The end-user license agreement (EULA) must be accepted to create the package.");
		System.out.print("Do you accept the EULA? (yes/no): ");
		Scanner in = new Scanner(System.in);
		// Anything but "yes", in any letter case after trimming, ends the process with status 1.
		// End of input does the same.
		if (!in.hasNextLine() || !in.nextLine().trim().equalsIgnoreCase("yes")) {
			System.err.println("The EULA was not accepted.");
			System.exit(1);
		}
	}
}
