package fm.icelink;

/**
 * Serial-number arithmetic for SCTP transmission sequence numbers (32-bit) and stream sequence
 * numbers (16-bit), and the millisecond clock the association timers use.
 */
class SCTPAuxilary {

	private static final long TSN_MASK = 0xFFFFFFFFL;
	private static final long START_NANOS = System.nanoTime();

	/**
	 * Compares two TSNs across a wrap: 0 if equal, 1 if a comes after b, 2 if a comes before b.
	 * -1, which the queues use for "no TSN yet", comes before every TSN.
	 */
	public static int compareTSNs(long a, long b) {
		if (a == b) {
			return 0;
		}
		if (a == -1 || b == -1) {
			return a == -1 ? 2 : 1;
		}
		long delta = (a - b) & TSN_MASK;
		return delta < 0x80000000L ? 1 : 2;
	}

	public static long incrementTSN(long tsn) {
		return (tsn + 1) & TSN_MASK;
	}

	public static long decrementTSN(long tsn) {
		return (tsn - 1) & TSN_MASK;
	}

	/**
	 * Gets a - b modulo 2^32, the distance from b forward to a.
	 */
	public static long subtractTSN(long a, long b) {
		return (a - b) & TSN_MASK;
	}

	public static int incrementSSN(int ssn) {
		return (ssn + 1) & 0xFFFF;
	}

	/**
	 * Gets the milliseconds since this class was loaded. The association only compares these
	 * values with each other, within one process.
	 */
	public static int getCurrentTimestampInMilliSeconds() {
		return (int)((System.nanoTime() - START_NANOS) / 1000000L);
	}
}
