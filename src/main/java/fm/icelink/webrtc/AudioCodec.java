package fm.icelink.webrtc;

/**
 * Base of the audio codecs. Capture runs at one clock rate and channel count; a codec takes
 * frames in that format (see Resampler).
 */
public abstract class AudioCodec {

    private static final int _captureClockRate = 48000;
    private static final int _captureChannels = 2;

    private CodecUsage _usage;
    private String _encodingName;
    private int _clockRate;
    private int _channels;
    private boolean _initialized;

    /**
     * Gets the clock rate at which audio is captured and handed to the codecs.
     */
    public static int getCaptureClockRate() {
        return _captureClockRate;
    }

    /**
     * Gets the number of channels with which audio is captured and handed to the codecs.
     */
    public static int getCaptureChannels() {
        return _captureChannels;
    }

    /**
     * Sets the codec up before use.
     * @param usage Whether the codec encodes or decodes.
     * @param encodingName The encoding name, as in SDP (for example "opus").
     * @param clockRate The RTP clock rate.
     * @param channels The number of channels.
     */
    public void initialize(CodecUsage usage, String encodingName, int clockRate, int channels) throws Exception {
        if (encodingName == null) {
            throw new Exception("Encoding name cannot be null.");
        }
        _usage = usage;
        _encodingName = encodingName;
        _clockRate = clockRate;
        _channels = channels;
        _initialized = true;
    }

    public boolean getInitialized() {
        return _initialized;
    }

    public CodecUsage getUsage() {
        return _usage;
    }

    public String getEncodingName() {
        return _encodingName;
    }

    public int getClockRate() {
        return _clockRate;
    }

    public int getChannels() {
        return _channels;
    }

    /**
     * Encodes a frame of captured audio (capture clock rate and channels).
     * @return The encoded frame, or null if the codec gives none for this frame.
     */
    public abstract byte[] encode(AudioBuffer frame) throws Exception;
}
