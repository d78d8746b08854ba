package fm.icelink.webrtc;

/**
 * A frame of raw audio: interleaved signed 16-bit little-endian PCM samples in data, from index,
 * length bytes long.
 */
public class AudioBuffer {

    private byte[] _data;
    private int _index;
    private int _length;

    public AudioBuffer(byte[] data, int index, int length) {
        _data = data;
        _index = index;
        _length = length;
    }

    public byte[] getData() {
        return _data;
    }

    public int getIndex() {
        return _index;
    }

    public int getLength() {
        return _length;
    }

    /**
     * Replaces the samples, for example after resampling.
     */
    public void setData(byte[] data, int index, int length) {
        _data = data;
        _index = index;
        _length = length;
    }

    /**
     * Gets a sample (sample index counts across channels).
     */
    public short getSample(int sampleIndex) {
        int offset = _index + sampleIndex * 2;
        return (short)((_data[offset] & 0xFF) | (_data[offset + 1] << 8));
    }

    /**
     * Encodes the frame with a codec.
     * @return The encoded frames, or null if the codec gives none for this frame.
     */
    public byte[][] encode(AudioCodec codec) throws Exception {
        byte[] encoded = codec.encode(this);
        return (encoded == null) ? null : new byte[][] { encoded };
    }
}
