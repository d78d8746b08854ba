package fm.icelink;

/**
 * The RTP profile: Basic is the audio/video profile (AVP, RFC 3551), Extended adds RTCP feedback
 * (AVPF, RFC 4585).
 */
public enum RtpMode
{
    Basic,
    Extended
}
