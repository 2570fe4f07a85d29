package coldfusion.license.UsageAnalytics.utils;

/**
 * Counts the attempts at a call, and waits between them.
 */
public class RetryHandler {

	private int attemptsLeft;
	private final long delay;

	/**
	 * @param attempts how many times the call is made at most
	 * @param delay the wait after a failed attempt, in milliseconds
	 */
	public RetryHandler(int attempts, long delay) {
		this.attemptsLeft = attempts;
		this.delay = delay;
	}

	public boolean shouldRetry() {
		return attemptsLeft > 0;
	}

	/**
	 * Sleeps only when another attempt remains, so the last failure returns at once. An interrupt
	 * ends the wait and is re-flagged for the caller.
	 */
	public void attemptFailed() {
		attemptsLeft--;
		if (shouldRetry()) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
