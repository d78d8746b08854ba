package fm.icelink;

import fm.ManagedThread;
import fm.SingleAction;

/**
 * Base of the SCTP chunks other than DATA. An instance of this class itself holds a chunk whose
 * type this endpoint does not know; SCTPPacket keeps its bytes so it can be reported back.
 */
class SCTPControlChunk extends SCTPChunk {

	protected byte _chunkType;
	private boolean _canBundleWithDataAndSACKChunks = true;
	private boolean _unrecognized;
	private SingleAction<ManagedThread> _timeoutTimerThread;
	private byte[] _rawBytes;

	protected SCTPControlChunk() {
	}

	/**
	 * Creates an unrecognized chunk from its bytes.
	 */
	SCTPControlChunk(byte[] rawBytes) {
		_chunkType = rawBytes[0];
		_rawBytes = rawBytes;
		setUnrecognized(true);
	}

	public byte getType() {
		return _chunkType;
	}

	public byte[] getBytes() {
		return _rawBytes;
	}

	public boolean getCanBundleWithDataAndSACKChunks() {
		return _canBundleWithDataAndSACKChunks;
	}

	public void setCanBundleWithDataAndSACKChunks(boolean value) {
		_canBundleWithDataAndSACKChunks = value;
	}

	/**
	 * Gets the loop a retransmission thread runs while this chunk waits for its answer (INIT
	 * and COOKIE ECHO), or null.
	 */
	public SingleAction<ManagedThread> getTimeoutTimerThread() {
		return _timeoutTimerThread;
	}

	public void setTimeoutTimerThread(SingleAction<ManagedThread> value) {
		_timeoutTimerThread = value;
	}

	public boolean getUnrecognized() {
		return _unrecognized;
	}

	public void setUnrecognized(boolean value) {
		_unrecognized = value;
	}
}
