package fm.icelink;

import java.util.ArrayList;

/**
 * The control chunks waiting to be sent, first in first out.
 */
class SCTPSendControlChunkQueue {

	private ArrayList<SCTPControlChunk> _chunks = new ArrayList<SCTPControlChunk>();

	public void enqueue(SCTPControlChunk chunk) {
		_chunks.add(chunk);
	}

	/**
	 * Removes and returns the oldest chunk, or null if the queue is empty.
	 */
	public SCTPControlChunk dequeue() {
		return _chunks.isEmpty() ? null : _chunks.remove(0);
	}

	public int getCount() {
		return _chunks.size();
	}
}
