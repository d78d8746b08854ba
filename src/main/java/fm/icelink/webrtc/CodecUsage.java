package fm.icelink.webrtc;

/**
 * Whether a codec instance encodes outgoing media or decodes incoming media.
 */
public enum CodecUsage {
    Encoder,
    Decoder
}
