package fm.icelink;

import fm.BitAssistant;
import fm.NullableLong;

/**
 * The Stale Cookie error cause (code 3): how long past its lifetime the cookie arrived, sent
 * in microseconds.
 */
class SCTPStaleCookieError extends SCTPErrorCause {

	/**
	 * @param staleness The staleness in milliseconds; its magnitude is sent, 0 when it has no
	 * value.
	 */
	public SCTPStaleCookieError(NullableLong staleness) {
		super(3, BitAssistant.getIntegerBytesFromLongNetwork(staleness.getHasValue() ? Math.abs(staleness.getValue()) * 1000 : 0));
	}
}
