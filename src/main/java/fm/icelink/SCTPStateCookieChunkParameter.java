package fm.icelink;

/**
 * The State Cookie parameter (type 7) of an INIT ACK. The sender builds it from its cookie; a
 * receiver keeps the bytes and echoes them unread.
 */
class SCTPStateCookieChunkParameter extends SCTPGenericChunkParameter {

	private SCTPStateCookie _stateCookie;

	public SCTPStateCookieChunkParameter(SCTPStateCookie stateCookie) {
		super(7, stateCookie.getBytes());
		_stateCookie = stateCookie;
	}

	SCTPStateCookieChunkParameter(byte[] stateCookieBytes) {
		super(7, stateCookieBytes);
	}

	/**
	 * Gets the cookie this endpoint built, or null for a received one.
	 */
	public SCTPStateCookie getStateCookie() {
		return _stateCookie;
	}

	public byte[] getStateCookieBytes() {
		return getValue();
	}
}
