package fm.icelink;

/**
 * The association states ICESctpManager keeps as numbers: 1 CLOSED, 2 COOKIE-WAIT,
 * 3 COOKIE-ECHOED, 4 ESTABLISHED, 5 SHUTDOWN-PENDING, 6 SHUTDOWN-SENT, 7 SHUTDOWN-RECEIVED,
 * 8 SHUTDOWN-ACK-SENT (RFC 4960 4).
 */
class SCTPStates {

	/**
	 * DATA goes out once the association is established, and while a shutdown waits for
	 * outstanding data (SHUTDOWN-PENDING, SHUTDOWN-RECEIVED).
	 */
	public static boolean canSendDataChunksInState(int state) {
		return state == 4 || state == 5 || state == 7;
	}
}
