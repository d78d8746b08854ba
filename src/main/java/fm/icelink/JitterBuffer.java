/*
 * Reorders incoming packets by sequence number in a min-heap of at most maxDepth entries and
 * releases one per removePacket call. addPacket drops any packet at or before the last released
 * number, allowing for 16-bit wraparound. removePacket advances that number, holds back a lone
 * out-of-order packet for one call, and forgets the number after more than maxDepth empty polls in
 * a row.
 */
package fm.icelink;

import fm.DoubleFunction;
import fm.Log;

class JitterBuffer {

	public boolean addPacket(JitterBufferPacket packet){
		if (_lastSequenceNumber >= 0) {
			if ((getSequenceNumberDelta(packet.getPacket().getSequenceNumber(), _lastSequenceNumber) <= 0)) {
				Log.debugFormat("Jitter buffer ({0}) added too late.", new String[] { getName() });
				return false;
			}
		}

		// Use a reasonable duplicate check.
		if ((_queue.exists(packet))) {
			Log.debugFormat("Jitter buffer ({0}) added duplicate.", new String[] { getName() });
			// A packet with the same sequence number counts as a duplicate: it is reported as
			// accepted but is not queued a second time.
			return true;
		}

		if (_queue.getCount() >= getMaxDepth()) {
			// If the queue is full, get rid of the next packet to be
			// retrieved to make room for the new one.
			removePacket();
		}
		_queue.enqueue(packet);
		return true;
	}

	static CompareResult comparePackets(JitterBufferPacket x, JitterBufferPacket y) {
		if (x == null) {
			return CompareResult.Negative;
		}
		else if (y == null) {
			return CompareResult.Positive;
		}
		else {
			int a = x.getPacket().getSequenceNumber();
			int b = y.getPacket().getSequenceNumber();
			// This compares raw numbers without wraparound, so 3 sorts ahead of 65534 in the heap.
			if (a < b) {
				return CompareResult.Negative;
			}
			else if (a > b) {
				return CompareResult.Positive;
			}
			else
			{
				return CompareResult.Equal;
			}
		}
	}

	private int _maxDepth;

	public int getMaxDepth() {
		return _maxDepth;
	}

	private String _name;

	public String getName() {
		return _name;
	}

	private int _lastSequenceNumber = -1;
	private PriorityQueue<JitterBufferPacket> _queue = null;

	static int getSequenceNumberDelta(int a, int b) {
		// Sequence numbers are 16-bit and wrap around.
		int delta = a - b;
		// E.g. a=2, b=65534: delta is -65532, and adding 65536 gives 4, so 2 counts as four
		// packets after 65534.
		if (delta < -32768) {
			delta += 65536;
		}
		else if (delta > 32768) {
			delta -= 65536;
		}
		return delta;
	}

	public JitterBuffer(int maxDepth) {
		_queue = new PriorityQueue<JitterBufferPacket>(new DoubleFunction<JitterBufferPacket, JitterBufferPacket, CompareResult>() {
			public CompareResult invoke(JitterBufferPacket x, JitterBufferPacket y) {
				CompareResult res = null;

				try {
					res = comparePackets(x, y);
				}
				catch (Exception e) {

				}

				// An exception from the comparison yields null, which matches none of the
				// CompareResult values the queue tests for.
				return res;
			}
		});

		setMaxDepth(maxDepth);
		setName("unknown");
	}

	private int _empty = 0;
	private boolean _oneLeft = false;

	public JitterBufferPacket removePacket() {
		boolean puntThis = true;

		JitterBufferPacket removed = null;

		JitterBufferPacket packet = _queue.peek();
		if (packet == null) {
			_empty++;
			if (_empty > getMaxDepth()) {
				// Once this resets, addPacket accepts any sequence number again.
				_lastSequenceNumber = -1;
			}
		}
		else {
			_empty = 0;
			// Masking wraps 65535 around to 0.
			int nextSequenceNumber = (_lastSequenceNumber + 1) & 0xFFFF;

			int sequenceNumber = packet.getPacket().getSequenceNumber();

			// Hold back a single out-of-order packet once before releasing it.
			if (_lastSequenceNumber >= 0 && sequenceNumber != nextSequenceNumber && _queue.getCount() <= 1)
			{
				// E.g. last released 10 and only 12 queued: the first call returns null and sets
				// _oneLeft, and the next call clears it and releases 12.
				if (_oneLeft) {
					_oneLeft = false;
				}
				else {
					puntThis = false;
				}
			}

			if (puntThis) {
				_lastSequenceNumber = sequenceNumber;
				removed = _queue.dequeue();
			}
			else {
				_oneLeft = true;
			}
		}

		return removed;
	}

	private void setMaxDepth(int value) {
		_maxDepth = value;
	}

	public void setName(String value) {
		_name = value;
	}

}
