package ricoh.rxop.rxinst;

/**
 * Stand-in for the RxOP SDK's RetryHandler, not Ricoh's code: a failed request to
 * the device is sent again, as many times as given, after the given interval.
 */
public class RetryHandler {
	final int retries;
	final long intervalMillis;

	/** The two flags are taken as the tool passes them; the stand-in does not model them. */
	public RetryHandler(int retries, long intervalMillis, boolean flag1, boolean flag2) {
		this.retries = retries;
		this.intervalMillis = intervalMillis;
	}
}
