package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.DateExtensions;
import fm.HashMapExtensions;
import fm.Holder;
import fm.LongExtensions;
import fm.MathAssistant;
import fm.ParseAssistant;
import fm.icelink.RTCPFbGenericNack;
import fm.icelink.RTCPGenericNackPacket;
import fm.icelink.RTPPacket;

/**
 * Supports `packetized` audio and video capture providers, by maintaining a buffer of
 * received RTP packets in order to reduce packet loss.
 */
class RemoteCaptureNackBuffer {
	private String _name;
	private int _length;
	private int _retransmissionTimeout;

	/**
	 * Ring of packets; a packet lives in slot packetIndex mod size.
	 */
	private RTPPacket[] _buffer;
	/**
	 * Highest index of any packet stored by a successful write. read treats anything above
	 * it as not yet received.
	 */
	private long _highestPacketIndex = 0;
	private long _sequenceNumberRolloverCounter = 0;
	private int _highestSequenceNumber = -1;

	private long _timestampRolloverCounter = 0;
	private long _highestTimestamp = -1;

	private java.util.ArrayList<String> _recentTimestampsUsedToNack;
	private java.util.HashMap<String, String> _recentNackedPacketIndexes;

	/**
	 * Gets the NACK buffer length, in packets.
	 */
	public int getLength() {
		return _length;
	}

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
	 * Gets the stream name.
	 */
	public String getName() {
		return _name;
	}

	private RTPPacket getPacket(long packetIndex) {
		int index = (int)(packetIndex % ArrayExtensions.getLength(_buffer));
		RTPPacket packet = _buffer[index];

		// A slot is reused every size packets, so it may hold a different packet. For example,
		// with size 512, indexes 488 and 1000 share slot 488, and the sequence check tells them
		// apart.
		if (packet == null || packet.getSequenceNumber() != packetIndex % 65536L) {
			packet = null;
		}
		
		return packet;
	}

	/**
	 * Widens a 16-bit sequence number to a packet index that keeps rising across wraps, using half
	 * the range (32768) to tell a wrap from a late packet. For example, with a highest of 65530,
	 * sequence 5 is a wrap and becomes 65536 + 5 = 65541.
	 */
	private long getPacketIndex(int sequenceNumber) {
		long packetIndex;

		if (_highestSequenceNumber == -1) {
			_highestSequenceNumber = sequenceNumber;
			packetIndex = sequenceNumber;
		}
		else {
			long sequenceNumberRolloverCounter;
			if (_highestSequenceNumber < 32768) {
				if ((sequenceNumber - _highestSequenceNumber) > 32768) {
					// A late sequence number from before the last rollover.
					sequenceNumberRolloverCounter = (_sequenceNumberRolloverCounter - 1) % 4294967296L;
				}
				else {
					sequenceNumberRolloverCounter = _sequenceNumberRolloverCounter;
					_highestSequenceNumber = MathAssistant.max(_highestSequenceNumber, sequenceNumber);
				}
			}
			else {
				if ((_highestSequenceNumber - 32768) > sequenceNumber) {
					sequenceNumberRolloverCounter = (_sequenceNumberRolloverCounter + 1) % 4294967296L;
					_highestSequenceNumber = sequenceNumber;
					_sequenceNumberRolloverCounter = sequenceNumberRolloverCounter;
				}
				else {
					sequenceNumberRolloverCounter = _sequenceNumberRolloverCounter;
					_highestSequenceNumber = MathAssistant.max(_highestSequenceNumber, sequenceNumber);
				}
			}

			packetIndex = sequenceNumberRolloverCounter * 65536L + sequenceNumber;
		}

		return packetIndex;
	}

	/**
	 * Gets the real world time the NACK buffer will wait after last sending a NACK,
	 * before deciding to send it again.
	 */
	public int getRetransmissionTimeout() {
		return _retransmissionTimeout;
	}

	/**
	 * Reads the packet with the provided sequence number from the NACK buffer.
	 * @param sequenceNumber The sequence number.
	 * @param lastWrittenTimestamp The timestamp of the last packet that was
	 * retrieved from the NACK buffer. This timestamp will be used to ensure not too many NACKs
	 * are sent for the same frame.
	 * @param nackPacket A NACK packet with the appropriate fields set, if the
	 * packet is missing and a NACK should be sent; null, if a NACK would not be necessary, or if
	 * a NACK was already sent recently.
	 */
	public RTPPacket read(int sequenceNumber, long lastWrittenTimestamp, Holder<RTCPGenericNackPacket> nackPacket) throws Exception {
		RTPPacket readPacket;

		long packetIndex = getPacketIndex(sequenceNumber);

		// If the packet index is later than the highest written index,
		// Skip the NACK buffer entirely.
		if (packetIndex > _highestPacketIndex) {
			readPacket = null;
			nackPacket.setValue(null);
		}
		// If the packet is stored in the buffer,
		// Return the packet.
		else {
			readPacket = getPacket(packetIndex);

			if (readPacket != null) {
				// The packet arrived, so its timestamp no longer counts as used for a NACK.
				_recentTimestampsUsedToNack.remove(LongExtensions.toString(readPacket.getTimestamp()));
				nackPacket.setValue(null);
			}
			// If the packet is not stored in the buffer,
			// Decide if we need to send a NACK.
			// A number of conditions must be met in order to send a NACK.
			else {
				// Ticks divided by 10000 give milliseconds.
				long nowMillis = DateExtensions.getTicks(DateExtensions.getUtcNow()) / 10000L;
				String packetIndexKey = LongExtensions.toString(packetIndex);

				// If the packet has already been NACKed, and the retransmission timeout 
				// has not passed, do not send another NACK.
				if (_recentNackedPacketIndexes.containsKey(packetIndexKey)) {
					long lastNackedMillis = ParseAssistant.parseLongValue(HashMapExtensions.getItem(_recentNackedPacketIndexes).get(packetIndexKey));
					if (lastNackedMillis > 0) {
						long elapsedMillis = nowMillis - lastNackedMillis;
						if (elapsedMillis < getRetransmissionTimeout()) {
							nackPacket.setValue(null);
							// This path returns null from read as well as leaving no NACK.
							return null; // Do not continue.
						}
					}
				}

				// If we have already sent a NACK for this timestamp, do not send another NACK.
				if (lastWrittenTimestamp != -1) {
					String lastWrittenTimestampString = LongExtensions.toString(lastWrittenTimestamp);
					if (_recentTimestampsUsedToNack.contains(lastWrittenTimestampString)) {
						nackPacket.setValue(null);
						return readPacket; // Do not continue.
					}
					else {
						_recentTimestampsUsedToNack.add(lastWrittenTimestampString);
					}
				}

				// Number of indexes between the missing packet and the latest stored one.
				long packetsAfter = _highestPacketIndex - packetIndex;

				// Send a NACK.
				nackPacket.setValue(new RTCPGenericNackPacket());
				_recentNackedPacketIndexes.put(packetIndexKey, LongExtensions.toString(nowMillis));
				RTCPFbGenericNack genericNACK = new RTCPFbGenericNack();
				genericNACK.setPacketId(sequenceNumber);
				for (int line = 1; line <= 16; line++) {
					if (packetsAfter > line) {
						genericNACK.setLostPacketIdPlus(line, getPacket(line + packetIndex) == null);
					}
				}
				nackPacket.getValue().addGenericNACK(genericNACK);
				readPacket = null;
			}
		}

		return readPacket;
	}

	/**
	 * Initializes a new IceLink.RemoteCaptureNackBuffer instance.
	 * @param name The NACK buffer name.
	 * @param size The NACK buffer size, in packets.
	 */
	public RemoteCaptureNackBuffer(String name, int size) {
		setName(name);
		setLength(size);
		// size must be positive, since slots are found by index modulo size.
		_buffer = new RTPPacket[size];
		_recentTimestampsUsedToNack = new java.util.ArrayList<String>();
		_recentNackedPacketIndexes = new java.util.HashMap<String, String>();
	}

	private void setLength(int value) {
		_length = value;
	}

	private void setName(String value) {
		_name = value;
	}

	/**
	 * Sets the real world time the NACK buffer will wait after last sending a NACK,
	 * before deciding to send it again.
	 */
	public void setRetransmissionTimeout(int value) {
		_retransmissionTimeout = value;
	}

	/**
	 * Writes a packet to the NACK buffer.
	 * @param packet The RTP packet to write.
	 */
	public boolean write(RTPPacket packet) {
		long packetIndex = getPacketIndex(packet.getSequenceNumber());
		int index = ((int) packetIndex) % ArrayExtensions.getLength(_buffer);
		RTPPacket bufferedPacket = _buffer[index];

		// A slot is replaced only if it is empty or the new packet's timestamp is not earlier.
		// This stops a late packet from displacing a newer one sharing its slot.
		if (bufferedPacket == null || getLongTimestamp(bufferedPacket.getTimestamp()) <= getLongTimestamp(packet.getTimestamp())) {
			_buffer[index] = packet;
			_highestPacketIndex = MathAssistant.max(_highestPacketIndex, packetIndex);
			return true;
		}

		return false;
	}
}
