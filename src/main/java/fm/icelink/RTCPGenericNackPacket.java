/*
 * Transport-layer feedback that carries generic NACK entries. It keeps them as a list, and the
 * base class's payload code reaches them through the overridden feedback control information
 * accessors.
 */
package fm.icelink;

import java.util.ArrayList;

/**
 * A transport-layer feedback packet (type 205, format 1) carrying generic NACKs.
 */
public class RTCPGenericNackPacket extends RTCPFeedbackPacket {

	static final int FORMAT = 1;

	private ArrayList<RTCPFbGenericNack> _genericNACKs = new ArrayList<RTCPFbGenericNack>();

	public RTCPGenericNackPacket() {
		super();
	}

	protected int getHeaderPacketType() {
		return 205;
	}

	protected int getHeaderCount() {
		return FORMAT;
	}

	public void addGenericNACK(RTCPFbGenericNack nack) {
		_genericNACKs.add(nack);
	}

	public RTCPFbGenericNack[] getGenericNACKs() {
		// Returns a new array on each call; it holds the same entry objects as the list.
		return _genericNACKs.toArray(new RTCPFbGenericNack[0]);
	}

	/**
	 * The base getPayloadBytes calls this, so the 4 bytes of each entry make up the FCI.
	 */
	public byte[] getFeedbackControlInformation() {
		byte[] data = new byte[4 * _genericNACKs.size()];
		for (int i = 0; i < _genericNACKs.size(); i++) {
			System.arraycopy(_genericNACKs.get(i).getBytes(), 0, data, 4 * i, 4);
		}
		return data;
	}

	/**
	 * The base readPayloadBytes calls this, so parsing fills the list. A trailing run of fewer
	 * than 4 bytes is dropped, and null leaves the list empty.
	 */
	public void setFeedbackControlInformation(byte[] value) {
		_genericNACKs.clear();
		for (int offset = 0; value != null && offset + 4 <= value.length; offset += 4) {
			_genericNACKs.add(RTCPFbGenericNack.parseBytes(value, offset));
		}
	}
}
