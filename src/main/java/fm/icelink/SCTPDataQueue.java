package fm.icelink;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * DATA chunks kept in TSN order (serial arithmetic, so across a wrap): the sender's
 * retransmission queue or the receiver's reassembly queue. The sender also keeps two marks here:
 * the TSN up to which all chunks are acknowledged and the first TSN not acknowledged; -1 means
 * unset.
 */
class SCTPDataQueue {

	private ArrayList<SCTPDataChunk> _chunks = new ArrayList<SCTPDataChunk>();
	private HashMap<Long, SCTPDataChunk> _chunksByTSN = new HashMap<Long, SCTPDataChunk>();
	private long _allAckedUpTo = -1;
	private long _notAckedPast = -1;

	public void add(SCTPDataChunk chunk) {
		remove(chunk.getTSN());
		int index = _chunks.size();
		while (index > 0 && SCTPAuxilary.compareTSNs(_chunks.get(index - 1).getTSN(), chunk.getTSN()) == 1) {
			index--;
		}
		_chunks.add(index, chunk);
		_chunksByTSN.put(chunk.getTSN(), chunk);
	}

	public boolean chunkExists(long tsn) {
		return _chunksByTSN.containsKey(tsn);
	}

	public SCTPDataChunk getChunk(long tsn) {
		return _chunksByTSN.get(tsn);
	}

	public int getCount() {
		return _chunks.size();
	}

	/**
	 * Gets the lowest TSN, or -1 if the queue is empty.
	 */
	public long getEarliestTSN() {
		return _chunks.isEmpty() ? -1 : _chunks.get(0).getTSN();
	}

	public long[] getTSNs() {
		long[] tsns = new long[_chunks.size()];
		for (int i = 0; i < tsns.length; i++) {
			tsns[i] = _chunks.get(i).getTSN();
		}
		return tsns;
	}

	public SCTPDataChunk getFirstUnACKed() {
		for (SCTPDataChunk chunk : _chunks) {
			if (!chunk.getAcked()) {
				return chunk;
			}
		}
		return null;
	}

	/**
	 * Gets the first chunk after a TSN, or the first chunk if the TSN is -1.
	 */
	public SCTPDataChunk getNextChunk(long tsn) {
		for (SCTPDataChunk chunk : _chunks) {
			if (tsn == -1 || SCTPAuxilary.compareTSNs(chunk.getTSN(), tsn) == 1) {
				return chunk;
			}
		}
		return null;
	}

	/**
	 * Gets the last chunk before a TSN.
	 */
	public SCTPDataChunk getPreviousChunk(long tsn) {
		for (int i = _chunks.size() - 1; i >= 0; i--) {
			if (SCTPAuxilary.compareTSNs(_chunks.get(i).getTSN(), tsn) == 2) {
				return _chunks.get(i);
			}
		}
		return null;
	}

	/**
	 * Removes the chunks up to and including a TSN.
	 */
	public void purge(long tsn) {
		while (!_chunks.isEmpty() && SCTPAuxilary.compareTSNs(_chunks.get(0).getTSN(), tsn) != 1) {
			_chunksByTSN.remove(_chunks.remove(0).getTSN());
		}
	}

	public void remove(long tsn) {
		SCTPDataChunk chunk = _chunksByTSN.remove(tsn);
		if (chunk != null) {
			_chunks.remove(chunk);
		}
	}

	public void removeAll() {
		_chunks.clear();
		_chunksByTSN.clear();
		_allAckedUpTo = -1;
		_notAckedPast = -1;
	}

	public long getAllAckedUpTo() {
		return _allAckedUpTo;
	}

	public void setAllAckedUpTo(long value) {
		_allAckedUpTo = value;
	}

	public long getNotAckedPast() {
		return _notAckedPast;
	}

	public void setNotAckedPast(long value) {
		_notAckedPast = value;
	}
}
