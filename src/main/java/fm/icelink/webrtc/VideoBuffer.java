package fm.icelink.webrtc;

/**
 * A video frame: width by height pixels, row by row, each packed as 0xRRGGBB. A frame that
 * passes a codec by (bypass) carries its encoded bytes instead.
 */
public class VideoBuffer {

    private int _width;
    private int _height;
    private int[] _pixels;
    private byte[] _encodedData;

    public VideoBuffer(int width, int height, int[] pixels) {
        _width = width;
        _height = height;
        _pixels = pixels;
    }

    /**
     * Creates a frame that holds encoded data.
     */
    public VideoBuffer(byte[] encodedData) {
        _encodedData = encodedData;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }

    public int[] getPixels() {
        return _pixels;
    }

    public byte[] getEncodedData() {
        return _encodedData;
    }
}
