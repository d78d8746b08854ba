package fm.icelink.webrtc;

import fm.LockedRandomizer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Writes encoded Opus packets to a file in the Ogg container (RFC 3533, with the Opus mapping of
 * RFC 7845): an OpusHead page that begins the stream, an OpusTags page, then pages of audio
 * packets, each with its granule position (48 kHz samples, read from the packets' TOC bytes) and
 * CRC. The last page written by close ends the stream.
 */
public class OggAudioRecorder {

    private static final int[] _crcTable = new int[256];
    static {
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int j = 0; j < 8; j++) {
                r = ((r & 0x80000000) != 0) ? ((r << 1) ^ 0x04C11DB7) : (r << 1);
            }
            _crcTable[i] = r;
        }
    }

    // Samples an Opus decoder drops at the start (RFC 7845 recommends 80 ms when the encoder's
    // delay is not known, as for packets received from a peer).
    private static final int _preSkip = 3840;

    private String _path;
    private String _encodingName;
    private int _clockRate;
    private int _channels;
    private OutputStream _output;
    private int _serialNumber;
    private int _pageSequenceNumber;
    private long _granulePosition;
    private ByteArrayOutputStream _pageData = new ByteArrayOutputStream();
    private ByteArrayOutputStream _pageSegments = new ByteArrayOutputStream();

    /**
     * @param path The file to write.
     * @param encodingName The encoding of the packets; only "opus" can be recorded.
     * @param clockRate The sample rate of the audio before encoding.
     * @param channels The channel count (1 or 2).
     */
    public OggAudioRecorder(String path, String encodingName, int clockRate, int channels) throws Exception {
        if (encodingName == null || !encodingName.equalsIgnoreCase("opus")) {
            throw new Exception("Only Opus audio can be recorded to an Ogg container.");
        }
        if (channels < 1 || channels > 2) {
            throw new Exception("Ogg recording takes one or two channels.");
        }
        _path = path;
        _encodingName = encodingName;
        _clockRate = clockRate;
        _channels = channels;
    }

    public String getPath() {
        return _path;
    }

    public String getEncodingName() {
        return _encodingName;
    }

    /**
     * Creates the file and writes the two header pages.
     */
    public synchronized void open() throws Exception {
        _output = new FileOutputStream(_path);
        _serialNumber = LockedRandomizer.next(Integer.MAX_VALUE);
        _pageSequenceNumber = 0;
        _granulePosition = 0;

        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write("OpusHead".getBytes("US-ASCII"));
        head.write(1);
        head.write(_channels);
        writeLittleEndian(head, _preSkip, 2);
        writeLittleEndian(head, _clockRate, 4);
        writeLittleEndian(head, 0, 2);
        head.write(0);
        addPacket(head.toByteArray());
        writePage(0x02);

        byte[] vendor = "fm.icelink".getBytes("UTF-8");
        ByteArrayOutputStream tags = new ByteArrayOutputStream();
        tags.write("OpusTags".getBytes("US-ASCII"));
        writeLittleEndian(tags, vendor.length, 4);
        tags.write(vendor);
        writeLittleEndian(tags, 0, 4);
        addPacket(tags.toByteArray());
        writePage(0);
    }

    /**
     * Adds an encoded packet. Packets are gathered into pages of up to 4 KB.
     */
    public synchronized void write(byte[] packet) throws Exception {
        if (_output == null) {
            throw new Exception("Recorder is not open.");
        }
        if (packet.length >= 255 * 255) {
            throw new Exception("Packet is too large for one Ogg page.");
        }
        if (_pageSegments.size() > 0 && (_pageSegments.size() + packet.length / 255 + 1 > 255 || _pageData.size() + packet.length > 4096)) {
            writePage(0);
        }
        addPacket(packet);
        _granulePosition += getSampleCount(packet);
    }

    /**
     * Writes the pending packets on the page that ends the stream and closes the file.
     */
    public synchronized void close() throws Exception {
        if (_output == null) {
            return;
        }
        try {
            writePage(0x04);
        }
        finally {
            _output.close();
            _output = null;
        }
    }

    /**
     * Gets the duration of an Opus packet in 48 kHz samples from its TOC byte (RFC 6716, 3.1).
     */
    private static int getSampleCount(byte[] packet) {
        if (packet.length == 0) {
            return 0;
        }
        int config = (packet[0] & 0xFF) >> 3;
        int frameSize;
        if (config < 12) {
            frameSize = new int[] { 480, 960, 1920, 2880 }[config % 4];
        }
        else if (config < 16) {
            frameSize = new int[] { 480, 960 }[config % 2];
        }
        else {
            frameSize = new int[] { 120, 240, 480, 960 }[config % 4];
        }
        int code = packet[0] & 0x03;
        int frames = (code == 0) ? 1 : (code < 3) ? 2 : (packet.length > 1 ? packet[1] & 0x3F : 0);
        return frameSize * frames;
    }

    private void addPacket(byte[] packet) {
        int length = packet.length;
        while (length >= 255) {
            _pageSegments.write(255);
            length -= 255;
        }
        _pageSegments.write(length);
        _pageData.write(packet, 0, packet.length);
    }

    private void writePage(int headerType) throws Exception {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        page.write("OggS".getBytes("US-ASCII"));
        page.write(0);
        page.write(headerType);
        writeLittleEndian(page, _granulePosition, 8);
        writeLittleEndian(page, _serialNumber, 4);
        writeLittleEndian(page, _pageSequenceNumber++, 4);
        writeLittleEndian(page, 0, 4);
        page.write(_pageSegments.size());
        _pageSegments.writeTo(page);
        _pageData.writeTo(page);
        byte[] bytes = page.toByteArray();

        int crc = 0;
        for (byte b : bytes) {
            crc = (crc << 8) ^ _crcTable[((crc >>> 24) ^ b) & 0xFF];
        }
        for (int i = 0; i < 4; i++) {
            bytes[22 + i] = (byte)(crc >>> (8 * i));
        }
        _output.write(bytes);
        _output.flush();
        _pageSegments.reset();
        _pageData.reset();
    }

    private static void writeLittleEndian(ByteArrayOutputStream stream, long value, int length) {
        for (int i = 0; i < length; i++) {
            stream.write((int)(value >>> (8 * i)) & 0xFF);
        }
    }
}
