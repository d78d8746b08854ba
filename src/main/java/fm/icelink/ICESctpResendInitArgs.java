package fm.icelink;

/**
 * The state of a control-chunk retransmission thread: the packet to resend and the association
 * state it is resent in.
 */
class ICESctpResendInitArgs {

	private SCTPPacket _packet;
	private int _state;

	public ICESctpResendInitArgs(SCTPPacket packet, int state) {
		_packet = packet;
		_state = state;
	}

	public SCTPPacket getPacket() {
		return _packet;
	}

	public int getState() {
		return _state;
	}
}
