/*
 * Tracks a licensing grace period whose end time, in epoch milliseconds, lives in two places: the
 * LicenseGraceTimer schedule and a file named by fileName inside the given license directory.
 * updateGrace keeps the two in step, starting the timer from the file or from the caller's expiry.
 * isExpired reads the timer first and the file second. resetGrace clears the timer, removes or
 * blanks the file, and logs the reset. A stored value of -1 means that no end time is recorded.
 */
package coldfusion.license.UsageAnalytics;

import coldfusion.license.LicenseDataLog;
import coldfusion.license.UsageAnalytics.utils.LicenseFileReader;
import coldfusion.license.UsageAnalytics.utils.LicenseFileWriter;
import coldfusion.license.UsageAnalytics.utils.LicenseGraceTimer;
import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.io.File;
import java.time.Instant;

public class GracePeriod {
	public static String fileName = "cf-libgp.jar";

	public static void updateGrace(String license, long expiry) {
		LicenseFileReader fr = new LicenseFileReader();
		String path = license + File.separator + fileName;
		File options = new File(path);
		
		// the grace period has expired
		if (isExpired(license)) {
			if (ServiceFactory.getLicenseService() == null) {
				CFLogs.LICENSINGDATA_LOG.info(RB.getString(LicenseDataLog.class, "LicenseDataLog.message.endingGrace"));
			} else if (!ServiceFactory.getLicenseService().isDeveloper()
					&& !ServiceFactory.getLicenseService().getEdition().equalsIgnoreCase("evaluation")) {
				// Past the end, a live license service that is neither a developer nor an
				// evaluation edition has the end-of-grace action run at once, through the handle
				// the timer returns.
				LicenseGraceTimer.schedule(expiry).run();
			}
			return;
		}
		
		// check if we need to update the timer or expiry date
		if ( LicenseGraceTimer.isScheduled() ) {
			// it's active, but need to reset the timer or create
			long timerSet = LicenseGraceTimer.getScheduledTime();
			if (options.exists()) {
				long fileSet = fr.readExpiry("", path);
				// The running timer wins: a file holding any other time is replaced with the
				// timer's time.
				if (fileSet != timerSet) {
					// mismatch, update the file
					options.delete();
					LicenseFileWriter.writeExpiry(timerSet, path);
				} 
			} else {
				// update the file
				LicenseFileWriter.writeExpiry(timerSet, path);
			}
		} else {
			// it's not active and needs to start
			long endinst = -1;
			if (options.exists()) {
				endinst = fr.readExpiry("", path);
				// A stored time later than the new expiry, or no stored time (-1), is replaced, so
				// the earlier end holds; e.g. stored 1000 with expiry 2000 keeps 1000, while
				// stored 3000 becomes 2000.
				if (endinst == -1 || endinst > expiry) {
					endinst = expiry;
					CFLogs.LICENSINGDATA_LOG.info(RB.getString(LicenseDataLog.class, "LicenseDataLog.message.startingGrace"));
				} else {
					CFLogs.LICENSINGDATA_LOG.info(RB.getString(LicenseDataLog.class, "LicenseDataLog.message.runningInGrace"));
				}
				LicenseFileWriter.writeExpiry(endinst, path);
			} else {
				// file doesn't exist, start new one
				CFLogs.LICENSINGDATA_LOG.info(RB.getString(LicenseDataLog.class, "LicenseDataLog.message.startingGrace"));
				endinst = expiry;
				LicenseFileWriter.writeExpiry(endinst, path);
			}
			LicenseGraceTimer.schedule(endinst);
		}
	}

	public static boolean resetGrace(String license) {
		if ( LicenseGraceTimer.isScheduled() ) {
			LicenseGraceTimer.schedule(0).reset();
		}
		
		String path = license + File.separator + fileName;
		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}
		if (f.exists()) {
			// If the delete failed, -1 is written instead, which isExpired reads as no recorded
			// end.
			LicenseFileWriter.writeExpiry(-1, path);
		}
		
		if ( ServiceFactory.getLicenseService() != null ) {
			if ( ServiceFactory.getLicenseService().isDeveloper() || ServiceFactory.getLicenseService().getEdition().equalsIgnoreCase("evaluation") ) {
				// Developer and evaluation editions re-apply their current license key.
				ServiceFactory.getLicenseService().setLicenseKey(ServiceFactory.getLicenseService().getLicenseKey());
			}
		}
		

		CFLogs.LICENSINGDATA_LOG.info(RB.getString(LicenseDataLog.class, "LicenseDataLog.message.resettingGrace"));
		return true;
	}

	public static boolean isActive() {
		if ( LicenseGraceTimer.isScheduled() ) {
			return true;
		}
		return false;
	}

	public static boolean isExpired(String license) {
		LicenseFileReader fr = new LicenseFileReader();
		String path = license + File.separator + fileName;
		File f = new File(path);
		
		long expiry = -1;
		
		if ( isActive() ) {
			expiry = LicenseGraceTimer.getScheduledTime();
		} else if (f.exists()) {
			expiry = fr.readExpiry("", path);
		}
		
		// A -1 (nothing stored) counts as not expired, and an end equal to now is still inside the
		// grace period.
		if (expiry == -1 || expiry >= Instant.now().toEpochMilli()) {
			return false;
		} else {
			return true;
		}
	}
}
