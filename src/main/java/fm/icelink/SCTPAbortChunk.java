package fm.icelink;

import fm.IntegerHolder;

/**
 * An SCTP ABORT chunk: closes the association at once, with optional error causes. The T flag
 * says the verification tag was reflected.
 */
class SCTPAbortChunk extends SCTPControlChunk {

	private boolean _verificationTagReflected;
	private SCTPErrorCause[] _errorCauses;

	public SCTPAbortChunk(boolean verificationTagReflected, SCTPErrorCause[] errorCauses) {
		super();
		_chunkType = SCTPChunkType.getAbort();
		_verificationTagReflected = verificationTagReflected;
		_errorCauses = errorCauses;
		setCanBundleWithDataAndSACKChunks(false);
	}

	public byte[] getBytes() {
		byte[] causes = getErrorCauses() == null ? new byte[0] : SCTPErrorCause.getBytes(getErrorCauses());
		return SCTPChunk.getBytes(getType(), getVerificationTagReflected() ? 1 : 0, causes);
	}

	public static SCTPAbortChunk parseBytes(byte[] data, IntegerHolder offsetPlus) {
		SCTPErrorCause[] causes = SCTPErrorCause.parseAll(data, 4);
		offsetPlus.setValue(causes == null ? 0 : data.length);
		if (causes == null) {
			return null;
		}
		return new SCTPAbortChunk((data[1] & 1) != 0, causes.length == 0 ? null : causes);
	}

	/**
	 * Gets the error causes, or null if the chunk has none.
	 */
	public SCTPErrorCause[] getErrorCauses() {
		return _errorCauses;
	}

	public boolean getVerificationTagReflected() {
		return _verificationTagReflected;
	}
}
