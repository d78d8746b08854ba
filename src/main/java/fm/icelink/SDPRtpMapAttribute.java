package fm.icelink;

/**
 * "a=rtpmap:payload-type encoding/clock-rate[/parameters]" (RFC 4566 6).
 */
public class SDPRtpMapAttribute extends SDPAttribute {

	// The static payload types of RFC 3551 tables 4 and 5: type, name, clock rate, channels.
	private static final String[] REGISTERED = {
		"0 PCMU 8000 1", "3 GSM 8000 1", "4 G723 8000 1", "5 DVI4 8000 1", "6 DVI4 16000 1",
		"7 LPC 8000 1", "8 PCMA 8000 1", "9 G722 8000 1", "10 L16 44100 2", "11 L16 44100 1",
		"12 QCELP 8000 1", "13 CN 8000 1", "14 MPA 90000 -", "15 G728 8000 1", "16 DVI4 11025 1",
		"17 DVI4 22050 1", "18 G729 8000 1", "25 CelB 90000 -", "26 JPEG 90000 -", "28 nv 90000 -",
		"31 H261 90000 -", "32 MPV 90000 -", "33 MP2T 90000 -", "34 H263 90000 -"
	};

	private int _payloadType;
	private String _encodingName;
	private int _clockRate;
	private String _encodingParameters;

	public SDPRtpMapAttribute(int payloadType, String encodingName, int clockRate, String encodingParameters) {
		super("rtpmap", null);
		_payloadType = payloadType;
		_encodingName = encodingName;
		_clockRate = clockRate;
		_encodingParameters = encodingParameters;
	}

	static SDPRtpMapAttribute fromParts(String[] parts) {
		String[] encoding = parts[1].split("/");
		return new SDPRtpMapAttribute(Integer.parseInt(parts[0]), encoding[0], Integer.parseInt(encoding[1]), encoding.length > 2 ? encoding[2] : null);
	}

	/**
	 * Gets the mapping of a static payload type (RFC 3551), or null if the type is dynamic or
	 * unassigned. Audio types with one channel carry no channel parameter.
	 */
	public static SDPRtpMapAttribute fromRegisteredPayloadType(int payloadType) {
		for (String registered : REGISTERED) {
			String[] fields = registered.split(" ");
			if (Integer.parseInt(fields[0]) == payloadType) {
				return new SDPRtpMapAttribute(payloadType, fields[1], Integer.parseInt(fields[2]), fields[3].equals("2") ? "2" : null);
			}
		}
		return null;
	}

	public String getValue() {
		String value = getPayloadType() + " " + getEncodingName() + "/" + getClockRate();
		return getEncodingParameters() == null || getEncodingParameters().length() == 0 ? value : value + "/" + getEncodingParameters();
	}

	public int getClockRate() {
		return _clockRate;
	}

	public String getEncodingName() {
		return _encodingName;
	}

	/**
	 * Gets the encoding parameters (the channel count for audio), or null.
	 */
	public String getEncodingParameters() {
		return _encodingParameters;
	}

	public int getPayloadType() {
		return _payloadType;
	}
}
