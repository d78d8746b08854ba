package fm.icelink;

import fm.EmptyAction;

import java.security.SecureRandom;

/**
 * The transmission control block of an SCTP association (RFC 4960 14): state, verification
 * tags, TSNs, windows, streams, SACK and retransmission timers, and the secret key that signs
 * this endpoint's state cookies. States are numbered as SCTPStates describes.
 */
class SCTPAssociationState {

	private static final int MAX_INIT_RETRANSMITS = 8;

	private static boolean __processIncomingSACK;

	private int _state = 1;
	private long _myVerificationTag;
	private long _peerVerificationTag;
	private long _aRwnd;
	private long _peerRWND;
	private long _cwnd;
	private int _maximumStaticCWND;
	private long _nextTSNToSend;
	private long _greatestReceivedTSN;
	private long _greatestCumulativeTSNReceived;
	private SCTPChannels _inboundChannels;
	private SCTPChannels _outboundChannels;
	private int _sackCounter;
	private int _earliestAllowedSACKSendTime;
	private int _earliestAllowedRetransmissionTime = -1;
	private int _initRetransmitsRemaining = MAX_INIT_RETRANSMITS;
	private SCTPSackChunk _freshestReceivedSACK;
	private SCTPSackChunk _sackOnReceivedDATA;
	private boolean _dontHaltSctpSendLoop;
	private EmptyAction _onAssociationInitiationSuccess;
	private EmptyAction _onAssociationInitiationFailure;
	private byte[] _secretKeyForSCTPCookie;

	/**
	 * Creates a closed association with the given stream counts and receiver window, and a new
	 * cookie key.
	 */
	public SCTPAssociationState(int outboundChannels, int inboundChannels, long aRwnd) {
		_outboundChannels = new SCTPChannels(outboundChannels);
		_inboundChannels = new SCTPChannels(inboundChannels);
		_aRwnd = aRwnd;
		_secretKeyForSCTPCookie = new byte[20];
		new SecureRandom().nextBytes(_secretKeyForSCTPCookie);
	}

	/**
	 * Creates the state a responder puts in its cookie when it answers an INIT. The responder's
	 * initial TSN is its verification tag.
	 */
	public SCTPAssociationState(long myVerificationTag, long peerVerificationTag, long peerRWND, long greatestReceivedTSN, int channels, byte[] secretKeyForSCTPCookie) {
		this(channels, channels, 0);
		_myVerificationTag = myVerificationTag;
		_peerVerificationTag = peerVerificationTag;
		_peerRWND = peerRWND;
		_nextTSNToSend = myVerificationTag;
		_greatestReceivedTSN = greatestReceivedTSN;
		_greatestCumulativeTSNReceived = greatestReceivedTSN;
		_secretKeyForSCTPCookie = secretKeyForSCTPCookie;
	}

	/**
	 * Recreates that state from a cookie echoed back.
	 */
	public SCTPAssociationState(SCTPStateCookie cookie) {
		this(cookie.getMyVerificationTag(), cookie.getPeerVerificationTag(), cookie.getPeerARWND(), cookie.getGreatestReceivedTSN(), cookie.getChannelCount(), null);
	}

	public SCTPStateCookie getNewCookie() {
		return new SCTPStateCookie(getMyVerificationTag(), getPeerVerificationTag(), _peerRWND, getGreatestReceivedTSN(), getOutboundChannels().getCount(), SCTPAuxilary.getCurrentTimestampInMilliSeconds(), getSecretKeyForSCTPCookie());
	}

	/**
	 * Takes over the tags, TSNs and peer window of a state recreated from a cookie, and narrows
	 * the outbound streams to the count agreed there.
	 */
	public void importSCTPAssociationStateArgsParameters(SCTPAssociationState state) {
		_myVerificationTag = state._myVerificationTag;
		_peerVerificationTag = state._peerVerificationTag;
		_peerRWND = state._peerRWND;
		_nextTSNToSend = state._nextTSNToSend;
		_greatestReceivedTSN = state._greatestReceivedTSN;
		_greatestCumulativeTSNReceived = state._greatestCumulativeTSNReceived;
		if (state.getOutboundChannels().getCount() < getOutboundChannels().getCount()) {
			_outboundChannels = new SCTPChannels(state.getOutboundChannels().getCount());
		}
	}

	/**
	 * Returns to CLOSED with fresh streams and timers, keeping the stream counts, window, key
	 * and callbacks.
	 */
	public void resetAssociationState() {
		_state = 1;
		_myVerificationTag = 0;
		_peerVerificationTag = 0;
		_peerRWND = 0;
		_cwnd = 0;
		_nextTSNToSend = 0;
		_greatestReceivedTSN = 0;
		_greatestCumulativeTSNReceived = 0;
		_inboundChannels = new SCTPChannels(_inboundChannels.getCount());
		_outboundChannels = new SCTPChannels(_outboundChannels.getCount());
		_sackCounter = 0;
		_earliestAllowedSACKSendTime = 0;
		_earliestAllowedRetransmissionTime = -1;
		_initRetransmitsRemaining = MAX_INIT_RETRANSMITS;
		_freshestReceivedSACK = null;
		_sackOnReceivedDATA = null;
	}

	/**
	 * Whether the send loop has a newly received SACK to process.
	 */
	public static boolean getProcessIncomingSACK() {
		return __processIncomingSACK;
	}

	public static void setProcessIncomingSACK(boolean value) {
		__processIncomingSACK = value;
	}

	/**
	 * Gets the receiver window this endpoint advertises.
	 */
	public long getARWND() {
		return _aRwnd;
	}

	/**
	 * This endpoint offers no authenticated chunks, so its INIT carries none.
	 */
	public SCTPAuthenticatedChunksParameters getAuthenticatedChunksSupport() {
		return null;
	}

	/**
	 * This endpoint offers no partial reliability.
	 */
	public SCTPPartialReliabilityParameters getPartialReliabilitySupport() {
		return null;
	}

	/**
	 * This endpoint offers no dynamic address reconfiguration.
	 */
	public SCTPDynamicAddressReconfigurationParameters getSCTPDynamicAddressReconfigurationSupport() {
		return null;
	}

	/**
	 * Gets the number of DATA chunks in flight counted by the send loop.
	 */
	public long getCWND() {
		return _cwnd;
	}

	public void setCWND(long value) {
		_cwnd = value;
	}

	public boolean getDontHaltSctpSendLoop() {
		return _dontHaltSctpSendLoop;
	}

	public void setDontHaltSctpSendLoop(boolean value) {
		_dontHaltSctpSendLoop = value;
	}

	/**
	 * Gets when unacknowledged DATA may be resent (SCTPAuxilary milliseconds), -1 if not set.
	 */
	public int getEarliestAllowedRetransmissionTime() {
		return _earliestAllowedRetransmissionTime;
	}

	public void setEarliestAllowedRetransmissionTime(int value) {
		_earliestAllowedRetransmissionTime = value;
	}

	public int getEarliestAllowedSACKSendTime() {
		return _earliestAllowedSACKSendTime;
	}

	public void setEarliestAllowedSACKSendTime(int value) {
		_earliestAllowedSACKSendTime = value;
	}

	public SCTPSackChunk getFreshestReceivedSACK() {
		return _freshestReceivedSACK;
	}

	public void setFreshestReceivedSACK(SCTPSackChunk value) {
		_freshestReceivedSACK = value;
	}

	public long getGreatestCumulativeTSNReceived() {
		return _greatestCumulativeTSNReceived;
	}

	public void setGreatestCumulativeTSNReceived(long value) {
		_greatestCumulativeTSNReceived = value;
	}

	public long getGreatestReceivedTSN() {
		return _greatestReceivedTSN;
	}

	public void setGreatestReceivedTSN(long value) {
		_greatestReceivedTSN = value;
	}

	public SCTPChannels getInboundChannels() {
		return _inboundChannels;
	}

	public SCTPChannels getOutboundChannels() {
		return _outboundChannels;
	}

	public void setOutboundChannels(SCTPChannels value) {
		_outboundChannels = value;
	}

	public int getInitRetransmitsRemaining() {
		return _initRetransmitsRemaining;
	}

	public void setInitRetransmitsRemaining(int value) {
		_initRetransmitsRemaining = value;
	}

	public int getMaximumStaticCWND() {
		return _maximumStaticCWND;
	}

	public void setMaximumStaticCWND(int value) {
		_maximumStaticCWND = value;
	}

	public long getMyVerificationTag() {
		return _myVerificationTag;
	}

	public void setMyVerificationTag(long value) {
		_myVerificationTag = value;
	}

	public long getNextTSNToSend() {
		return _nextTSNToSend;
	}

	public void setNextTSNToSend(long value) {
		_nextTSNToSend = value;
	}

	public EmptyAction getOnAssociationInitiationFailure() {
		return _onAssociationInitiationFailure;
	}

	public void setOnAssociationInitiationFailure(EmptyAction value) {
		_onAssociationInitiationFailure = value;
	}

	public EmptyAction getOnAssociationInitiationSuccess() {
		return _onAssociationInitiationSuccess;
	}

	public void setOnAssociationInitiationSuccess(EmptyAction value) {
		_onAssociationInitiationSuccess = value;
	}

	public long getPeerVerificationTag() {
		return _peerVerificationTag;
	}

	public void setPeerVerificationTag(long value) {
		_peerVerificationTag = value;
	}

	public void setPeerRWND(long value) {
		_peerRWND = value;
	}

	/**
	 * Gets the number of DATA packets received since the last SACK went out.
	 */
	public int getSACKCounter() {
		return _sackCounter;
	}

	public void setSACKCounter(int value) {
		_sackCounter = value;
	}

	/**
	 * Gets the SACK that answers the DATA received so far.
	 */
	public SCTPSackChunk getSACKOnReceivedDATA() {
		return _sackOnReceivedDATA;
	}

	public void setSACKOnReceivedDATA(SCTPSackChunk value) {
		_sackOnReceivedDATA = value;
	}

	public byte[] getSecretKeyForSCTPCookie() {
		return _secretKeyForSCTPCookie;
	}

	public int getState() {
		return _state;
	}

	public void setState(int value) {
		_state = value;
	}
}
