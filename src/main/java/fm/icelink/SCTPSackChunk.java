/*
 * Builds and parses SACK chunks. Parsing checks the counts in the fixed 16 bytes against the chunk
 * length before reading gap ack blocks at offset 16 and duplicate TSNs after them; building writes
 * the same layout, dropping trailing entries to fit a length.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerHolder;

/**
 * An SCTP selective acknowledgement: the cumulative TSN ACK, the receiver window, gap ack blocks
 * and duplicate TSNs.
 */
class SCTPSackChunk extends SCTPControlChunk {

	private long _cumulativeTSNACK;
	private long _aRwnd;
	private SCTPGapAckBlock[] _gapAckBlocks;
	private long[] _duplicateTSNs;

	public SCTPSackChunk(long cumulativeTSNACK, long aRwnd, SCTPGapAckBlock[] gapAckBlocks, long[] duplicateTSNs) {
		super();
		_chunkType = SCTPChunkType.getSack();
		_cumulativeTSNACK = cumulativeTSNACK;
		_aRwnd = aRwnd;
		// Null arrays become empty so getBytes and the getters need no null checks.
		_gapAckBlocks = gapAckBlocks == null ? new SCTPGapAckBlock[0] : gapAckBlocks;
		_duplicateTSNs = duplicateTSNs == null ? new long[0] : duplicateTSNs;
	}

	public byte[] getBytes() {
		// 65535 is the largest value the 16-bit chunk length field can hold.
		return getBytes(65535);
	}

	/**
	 * Gets the chunk bytes, leaving out duplicate TSNs and then gap ack blocks from the end
	 * until the chunk fits the given length.
	 */
	public byte[] getBytes(int maxLength) {
		int gaps = _gapAckBlocks.length;
		int duplicates = _duplicateTSNs.length;
		// Duplicates are dropped first. Example: maxLength 40 with 3 gaps and 4 duplicates needs
		// 16 + 28 = 44 bytes, so one duplicate goes, giving 40.
		while (duplicates > 0 && 16 + 4 * (gaps + duplicates) > maxLength) {
			duplicates--;
		}
		// Gaps are cut only once every duplicate is gone; if even none fit, the fixed 16 bytes are
		// still written.
		while (gaps > 0 && 16 + 4 * gaps > maxLength) {
			gaps--;
		}
		ByteCollection value = new ByteCollection();
		value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(getCumulativeTSNACK()));
		value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(getA_RWND()));
		// The trimmed counts are written, so they match the entries that follow.
		value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(gaps));
		value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(duplicates));
		for (int i = 0; i < gaps; i++) {
			value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_gapAckBlocks[i].getGapAckBlockStart()));
			value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_gapAckBlocks[i].getGapAckBlockEnd()));
		}
		for (int i = 0; i < duplicates; i++) {
			value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_duplicateTSNs[i]));
		}
		return SCTPChunk.getBytes(getType(), 0, value.toArray());
	}

	public static SCTPSackChunk parseBytes(byte[] data, IntegerHolder offsetPlus) {
		if (data.length < 16) {
			offsetPlus.setValue(0);
			return null;
		}
		int gaps = BitAssistant.toIntegerFromShortNetwork(data, 12);
		int duplicates = BitAssistant.toIntegerFromShortNetwork(data, 14);
		// Example: 2 gaps and 1 duplicate need 16 + 12 = 28 bytes, so a 24-byte chunk is rejected.
		if (16 + 4 * (gaps + duplicates) > data.length) {
			offsetPlus.setValue(0);
			return null;
		}
		SCTPGapAckBlock[] gapAckBlocks = new SCTPGapAckBlock[gaps];
		for (int i = 0; i < gaps; i++) {
			gapAckBlocks[i] = new SCTPGapAckBlock(BitAssistant.toIntegerFromShortNetwork(data, 16 + 4 * i), BitAssistant.toIntegerFromShortNetwork(data, 18 + 4 * i));
		}
		long[] duplicateTSNs = new long[duplicates];
		for (int i = 0; i < duplicates; i++) {
			duplicateTSNs[i] = BitAssistant.toLongFromIntegerNetwork(data, 16 + 4 * (gaps + i));
		}
		// Bytes past the listed entries are accepted and still counted as read.
		offsetPlus.setValue(data.length);
		return new SCTPSackChunk(BitAssistant.toLongFromIntegerNetwork(data, 4), BitAssistant.toLongFromIntegerNetwork(data, 8), gapAckBlocks, duplicateTSNs);
	}

	public long getA_RWND() {
		return _aRwnd;
	}

	public long getCumulativeTSNACK() {
		return _cumulativeTSNACK;
	}

	public long[] getDuplicateTSNs() {
		return _duplicateTSNs;
	}

	public SCTPGapAckBlock[] getGapAckBlocks() {
		return _gapAckBlocks;
	}
}
