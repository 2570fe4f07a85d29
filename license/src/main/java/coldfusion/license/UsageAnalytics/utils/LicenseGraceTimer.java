/*
 * Schedules a one-shot task for an epoch-millisecond time. When it runs, it re-applies the license
 * service's current key with after-grace validation switched off and back on, then logs the end of
 * the grace period. Static fields hold the single pending task and its time, so schedule,
 * isScheduled, getScheduledTime and reset all share that state.
 */
package coldfusion.license.UsageAnalytics.utils;

import coldfusion.license.LicenseMessages;
import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.time.Instant;
import java.util.Timer;
import java.util.TimerTask;

public class LicenseGraceTimer extends TimerTask {
	private static LicenseGraceTimer instance = null;
	private static long scheduledTime = -1;

	private Timer timer;
	
	public static LicenseGraceTimer schedule(long epoch) {
		// A new task is created only when none is held and the epoch is positive; otherwise the
		// held instance, possibly null, is returned.
		if(instance == null && epoch > 0) {
			instance = new LicenseGraceTimer(epoch);
		}
		return instance;
	}
	
	public static boolean isScheduled() {
		return instance != null;
	}
	
	private LicenseGraceTimer(long epoch) {
		if(epoch > 0) {
			// Example: an epoch 5000 ms ahead of now gives a delay of 5000. A time already passed
			// runs the task at once on the caller's thread instead of scheduling it.
			long delay = epoch - Instant.now().toEpochMilli();
			if(delay <= 0) {
				run();
				reset();
			} else {
				scheduledTime = epoch;
				timer = new Timer();
				timer.schedule(this, delay);
			}
		}
	}
	
	public static long getScheduledTime() {
		return scheduledTime;
	}
	
	@Override
	public void run() {
		try {
			if(ServiceFactory.getLicenseService() != null) {
				ServiceFactory.getLicenseService().setAfterGraceValidation(false);
				// Runs only when a license service exists; any exception is swallowed so the
				// end-of-grace log line still follows.
				ServiceFactory.getLicenseService().setLicenseKey(ServiceFactory.getLicenseService().getLicenseKey());
				ServiceFactory.getLicenseService().setAfterGraceValidation(true);
	        	cancel();
	        	reset();
			}
		}
		catch(Exception e) {
			//do nothing
		}
		// Logged every time run executes, whether the key was re-applied, no service existed or
		// the call failed.
		CFLogs.LICENSINGDATA_LOG.info(RB.getString(LicenseMessages.class,"LicenseDataLog.message.endingGrace"));
	}
	
	public void reset() {
		// No timer exists when the grace period had already ended at construction
		if(timer != null) {
			timer.cancel();
		}
		instance = null;
		scheduledTime = -1;
	}
}
