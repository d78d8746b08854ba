package fm.icelink;

/**
 * An RTP media line, whose formats are payload types.
 */
public class SDPRtpAvpMedia extends SDPMedia {

	public SDPRtpAvpMedia(String mediaType, int transportPort, String transportProtocol, int[] payloadTypes) {
		super(mediaType, transportPort, transportProtocol, join(payloadTypes));
	}

	private static String join(int[] payloadTypes) {
		StringBuilder builder = new StringBuilder();
		for (int payloadType : payloadTypes) {
			builder.append(builder.length() == 0 ? "" : " ").append(payloadType);
		}
		return builder.toString();
	}

	/**
	 * Gets the transport protocol of an RTP mode: RTP/AVP or, with RTCP feedback, RTP/AVPF;
	 * RTP/SAVP and RTP/SAVPF when encrypted.
	 */
	public static String fromRtpMode(RtpMode rtpMode, boolean encrypted) {
		return (encrypted ? "RTP/SAVP" : "RTP/AVP") + (rtpMode == RtpMode.Extended ? "F" : "");
	}

	/**
	 * Gets the RTP mode of a transport protocol: Extended for the feedback profiles (AVPF,
	 * SAVPF), else Basic.
	 */
	public static RtpMode toRtpMode(String transportProtocol) {
		return transportProtocol.endsWith("AVPF") ? RtpMode.Extended : RtpMode.Basic;
	}
}
