package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.DateExtensions;
import fm.DoubleFunction;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.icelink.CompareResult;
import fm.icelink.RTPPacket;
import fm.icelink.Sort;

/**
 * Supports `packetized` audio and video capture providers, by re-ordering received
 * packets and providing them at regular and smooth time intervals.
 */
class RemoteCaptureJitterBuffer {
	private String _name;
	private int _minLength;
	private int _length;
	private int _maxLength;
	private int _clockRate;

	// Packets are kept sorted by sequence number. The following variable stores the
	// sequence number that was retrieved last, so that a packet with an earlier
	// sequence number is rejected instead of being returned out of order.
	private int _lastReturnedSequenceNumber = -1;

	// The following variables control how often and by how much the buffer length grows.
	private long _lastIncreaseTimestamp = -1;
	private int _increaseMillis = 10;
	private int _minIncreaseInterval = 10000000;

	// The following variables are used to return timestamps as long integers
	// that keep increasing across timestamp rollovers.
	private long _timestampRolloverCounter = 0;
	private long _highestTimestamp = -1;

	private java.util.ArrayList<RTPPacket> _buffer = new java.util.ArrayList<RTPPacket>();

	private boolean canIncreaseLength() {
		// Ticks from DateExtensions are compared directly with _minIncreaseInterval, so both are
		// in the same tick unit. The buffer can grow at most once per interval; -1 means it has
		// never grown, so the first late packet may grow it at once.
		return (_lastIncreaseTimestamp == -1) || ((DateExtensions.getTicks(DateExtensions.getUtcNow()) - _lastIncreaseTimestamp) > _minIncreaseInterval);
	}

	private CompareResult compareSequenceNumbers(final RTPPacket packet1, final RTPPacket packet2) {
		int delta = RTPPacket.getSequenceNumberDelta(packet1.getSequenceNumber(), packet2.getSequenceNumber());
		return (delta > 0) ? CompareResult.Positive : (delta < 0) ? CompareResult.Negative : CompareResult.Equal;
	}

	/**
	 * Gets the jitter buffer clock rate.
	 */
	public int getClockRate() {
		return _clockRate;
	}

	private int getDeltaMillis() {
		int deltaMillis = -1;

		if (ArrayListExtensions.getCount(_buffer) == 0) {
			// -1 on an empty buffer stops the loop in pull, since it is never greater than a
			// non-negative length.
			deltaMillis = -1;
		}
		else {
			long lastBufferedLongTimestamp = getLongTimestamp(ArrayListExtensions.getItem(_buffer).get(ArrayListExtensions.getCount(_buffer) - 1).getTimestamp());
			long firstBufferedLongTimestamp = getLongTimestamp(ArrayListExtensions.getItem(_buffer).get(0).getTimestamp());

			long timestampDelta = lastBufferedLongTimestamp - firstBufferedLongTimestamp;
			// The span between the oldest and newest buffered packet, in milliseconds. For
			// example, a 90000 Hz clock with a timestamp span of 9000 gives 100 ms.
			deltaMillis = (int) ((timestampDelta * 1000) / getClockRate());

			if (deltaMillis < 0) {
				// Timestamp reset detected.
				Log.debug("Timestamp reset detected on the remote stream.");
				// Reporting just over the length makes pull release the oldest packet. It keeps
				// doing so until the timestamps are in order again or the buffer is empty.
				deltaMillis = getLength() + 1;
			}
		}

		return deltaMillis;
	}

	/**
	 * Gets the length, in miliseconds, of the jitter buffer.
	 */
	public int getLength() {
		return _length;
	}

	/**
	 * Widens a 32-bit RTP timestamp to a long that keeps rising across wraps, using half the range
	 * (2^31) to tell a wrap from a late packet. This updates state, so each call can change the
	 * results of later calls.
	 */
	private long getLongTimestamp(long timestamp) {
		if (_highestTimestamp == -1) {
			_highestTimestamp = timestamp;
		}
		else {
			long timestampRolloverCounter;
			if (_highestTimestamp < 2147483648L) {
				if ((timestamp - _highestTimestamp) > 2147483648L) {
					// A late timestamp from before the last rollover.
					timestampRolloverCounter = (_timestampRolloverCounter - 1) % 4294967296L;
				}
				else {
					timestampRolloverCounter = _timestampRolloverCounter;
					_highestTimestamp = MathAssistant.max(_highestTimestamp, timestamp);
				}
			}
			else {
				// For example, with a highest of 4294967000, a new value of 100 counts as a wrap
				// and yields 100 + 4294967296.
				if ((_highestTimestamp - 2147483648L) > timestamp) {
					timestampRolloverCounter = (_timestampRolloverCounter + 1) % 4294967296L;
					_highestTimestamp = timestamp;
					_timestampRolloverCounter = timestampRolloverCounter;
				}
				else {
					timestampRolloverCounter = _timestampRolloverCounter;
					_highestTimestamp = MathAssistant.max(_highestTimestamp, timestamp);
				}
			}

			timestamp = timestamp + 4294967296L * timestampRolloverCounter;
		}

		return timestamp;
	}

	/**
	 * Gets the maximum length, in miliseconds, of the jitter buffer.
	 */
	public int getMaxLength() {
		return _maxLength;
	}

	/**
	 * Gets the minimum length, in miliseconds, of the jitter buffer.
	 */
	public int getMinLength() {
		return _minLength;
	}

	/**
	 * Gets the stream name.
	 */
	public String getName() {
		return _name;
	}

	private void increaseLength() {
		// Grows by _increaseMillis but never past the maximum. For example, a length of 100 with a
		// maximum of 105 becomes 105.
		int newLength = MathAssistant.min(getLength() + _increaseMillis, getMaxLength());
		if (newLength != getLength()) {
			Log.infoFormat("Increasing {0} jitter buffer length to {1} ms.", new String[] { getName(), IntegerExtensions.toString(newLength) });
			setLength(newLength);
		}
		// Set even when the length is already at its maximum, so later attempts also wait out the
		// interval.
		_lastIncreaseTimestamp = DateExtensions.getTicks(DateExtensions.getUtcNow());
	}

	/**
	 * Pulls a list of packets from the jitter buffer, in order to ensure that every packet
	 * is released from the buffer at regular and smooth time intervals.
	 */
	public RTPPacket[] pull() {
		RTPPacket packet;

		java.util.ArrayList<RTPPacket> returnedPackets = new java.util.ArrayList<RTPPacket>();
		// Releases the oldest packets until the buffered span is no longer than the length. For
		// example, with a length of 100 and a span of 120 ms, packets leave until the span is 100
		// ms or less.
		while (getDeltaMillis() > getLength()) {
			packet = ArrayListExtensions.getItem(_buffer).get(0);
			_lastReturnedSequenceNumber = packet.getSequenceNumber();
			returnedPackets.add(packet);
			ArrayListExtensions.removeAt(_buffer, 0);
		}

		return returnedPackets.toArray(new RTPPacket[0]);
	}

	/**
	 * Pushes a packet onto the jitter buffer, in order to re-order the packet
	 * and grow the buffer if necessary.
	 */
	public boolean push(final RTPPacket packet) {
		boolean pushed = false;

		// A packet older than one already released cannot be returned in order. It is dropped
		// (false), and the buffer grows instead, because the packet arrived too late for the
		// current length.
		if (_lastReturnedSequenceNumber != -1 && RTPPacket.getSequenceNumberDelta(packet.getSequenceNumber(), _lastReturnedSequenceNumber) < 0) {
			if (canIncreaseLength()) {
				increaseLength();
			}
		}
		else {
			_buffer.add(packet);
			final RemoteCaptureJitterBuffer buffer = this;
			// The whole list is re-sorted on every push. Ordering uses the sequence-number delta
			// rather than the raw value.
			Sort.quickSort(_buffer, new DoubleFunction<RTPPacket, RTPPacket, CompareResult>() {
				public CompareResult invoke(RTPPacket packet1, RTPPacket packet2) {
					CompareResult compareResult = null;
					try {
						compareResult = buffer.compareSequenceNumbers(packet1, packet2);
					}
					catch(Exception ex)
					{
					}
					return compareResult;
				}
			});
			pushed = true;
		}

		return pushed;
	}

	/**
	 * Initializes a new IceLink.RemoteCaptureJitterBuffer instance.
	 * @param name The jitter buffer name.
	 * @param clockRate The clock rate.
	 * @param length The initial jitter buffer length, in miliseconds.
	 * @param maxLength The maximum jitter buffer length, in miliseconds.
	 */
	public RemoteCaptureJitterBuffer(String name, int clockRate, int length, int maxLength) {
		setName(name);
		setLength(length);
		setMaxLength(maxLength);
		setClockRate(clockRate);
	}

	private void setClockRate(int value) {
		_clockRate = value;
	}

	private void setLength(int value) {
		_length = value;
	}

	private void setMaxLength(int value) {
		_maxLength = value;
	}

	private void setMinLength(int value) {
		_minLength = value;
	}

	private void setName(String value) {
		_name = value;
	}
}
