/*
 * Turns RGB frames into RTP packets and back. encode writes a JFIF file with the JDK's JPEG
 * writer. packetize reads that file's segments to get the tables, size, sampling and scan data,
 * then slices the scan. depacketize collects slices for one RTP timestamp by byte offset, and
 * buildFrame wraps a complete scan in new JFIF headers so that decode can read it. The receiving
 * side keeps one partial frame in the fields below, shared across calls.
 */
package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.TreeMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGQTable;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * JPEG video over RTP (RFC 2435, payload type 26). Frames are coded as baseline JFIF with the
 * JDK's image I/O (its defaults: YCbCr 4:2:0, quality 0.75, the standard Huffman tables); a packet carries the 8-byte JPEG
 * header (fragment offset, type, Q, size in 8-pixel blocks) and a slice of the scan data, the
 * first one also the quantization tables (Q 255). The receiver rebuilds the JFIF headers around
 * the scan data of a frame once all its fragments are in. Width and height must be multiples of
 * 8 and at most 2040.
 */
public class JpegCodec extends VideoCodec {

    /**
     * Scan bytes per packet; the first packet also carries 132 bytes of table header, so its
     * payload can reach 8 + 4 + 128 + 1100 = 1240 bytes.
     */
    private static final int _maxFragmentLength = 1100;
    /**
     * Maps each zig-zag position to a natural-order index, because the JDK's JPEGQTable arrays are
     * in natural order while RFC 2435 tables are in zig-zag order.
     */
    private static final int[] _zigzag = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51, 58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
    };

    // The frame being put together from received fragments.
    private long _timestamp = -1;
    /**
     * Keyed by byte offset in the scan, so iteration follows scan order whatever order packets
     * arrive in.
     */
    private TreeMap<Integer, byte[]> _fragments = new TreeMap<Integer, byte[]>();
    /**
     * Stays -1 until the marker packet arrives; then it is the full scan length.
     */
    private int _frameLength = -1;
    private int _type;
    private int _width;
    private int _height;
    /**
     * 128 bytes, luma table then chroma table; null until the offset-0 packet of the current
     * timestamp is in.
     */
    private byte[] _tables;

    @Override
    public byte[] encode(VideoBuffer frame) throws Exception {
        // setRGB with stride width copies the pixel array row by row; TYPE_INT_RGB ignores the top
        // byte of each pixel.
        BufferedImage image = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, frame.getWidth(), frame.getHeight(), frame.getPixels(), 0, frame.getWidth());
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(output);
            writer.setOutput(stream);
            writer.write(new IIOImage(image, null, null));
            // Closing the cache stream flushes it into output before the bytes are taken.
            stream.close();
            return output.toByteArray();
        }
        finally {
            writer.dispose();
        }
    }

    @Override
    public VideoBuffer decode(byte[] encodedFrame) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
        try {
            reader.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(encodedFrame)));
            BufferedImage image = reader.read(0);
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            // getRGB adds an opaque alpha byte; masking it off gives the same 0xRRGGBB form that
            // encode takes.
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] &= 0xFFFFFF;
            }
            return new VideoBuffer(width, height, pixels);
        }
        finally {
            reader.dispose();
        }
    }

    /**
     * Takes the quantization tables, the size and sampling and the scan data from a baseline
     * JFIF frame and cuts the scan data into packets.
     */
    @Override
    public RTPPacket[] packetize(byte[] encodedFrame) throws Exception {
        byte[] data = encodedFrame;
        byte[][] tables = new byte[4][];
        int width = -1, height = -1, type = -1, scanStart = -1;
        int i = 2;
        if (data.length < 4 || (data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xD8) {
            throw new Exception("Not a JPEG frame.");
        }
        // Each segment is FF, a marker byte and a big-endian length that counts itself, so the
        // body spans length-2 bytes from i+4. The loop stops once start-of-scan (DA) is found.
        while (scanStart < 0 && i + 4 <= data.length) {
            int marker = data[i + 1] & 0xFF;
            int length = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
            int body = i + 4;
            if ((data[i] & 0xFF) != 0xFF || body + length - 2 > data.length) {
                throw new Exception("Malformed JPEG frame.");
            }
            if (marker == 0xDB) {
                // A DQT entry is 65 bytes: a precision nibble and table id, then 64 values. 16-bit
                // tables do not fit the RFC's 64-byte slots.
                for (int t = body; t < body + length - 2; t += 65) {
                    if ((data[t] & 0xF0) != 0) {
                        throw new Exception("Only 8-bit quantization tables can be sent.");
                    }
                    tables[data[t] & 0x03] = copy(data, t + 1, 64);
                }
            }
            else if (marker == 0xC0) {
                // The Y sampling byte must be 2x1 or 2x2. Cb and Cr must be 1x1, with Y on table 0
                // and both chroma on table 1, the two tables that get sent.
                height = ((data[body + 1] & 0xFF) << 8) | (data[body + 2] & 0xFF);
                width = ((data[body + 3] & 0xFF) << 8) | (data[body + 4] & 0xFF);
                int sampling = data[body + 7] & 0xFF;
                if ((data[body + 5] & 0xFF) != 3 || (data[body + 10] & 0xFF) != 0x11 || (data[body + 13] & 0xFF) != 0x11
                    || data[body + 8] != 0 || data[body + 11] != 1 || data[body + 14] != 1 || (sampling != 0x21 && sampling != 0x22)) {
                    throw new Exception("Only YCbCr 4:2:2 or 4:2:0 frames can be sent.");
                }
                // 0x21 (2 wide, 1 high) is 4:2:2, RFC type 0; 0x22 is 4:2:0, type 1.
                type = (sampling == 0x21) ? 0 : 1;
            }
            else if ((marker >= 0xC1 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) || (marker == 0xDD && (data[body] != 0 || data[body + 1] != 0))) {
                throw new Exception("Only baseline frames without restart markers can be sent.");
            }
            else if (marker == 0xDA) {
                scanStart = body + length - 2;
            }
            // For example, a segment at i=2 with length 67 has its body at 6 to 70, and the next
            // marker is read at 71.
            i = body + length - 2;
        }
        int scanEnd = data.length;
        // Scans back for EOI (FF D9). If none is found, scanEnd falls to 1 and the check below
        // rejects the frame.
        while (scanEnd > 1 && !((data[scanEnd - 2] & 0xFF) == 0xFF && (data[scanEnd - 1] & 0xFF) == 0xD9)) {
            scanEnd--;
        }
        if (scanStart < 0 || type < 0 || tables[0] == null || tables[1] == null || scanEnd - 2 < scanStart) {
            throw new Exception("Incomplete JPEG frame.");
        }
        // The size travels as one byte of 8-pixel blocks per side, so 255 * 8 = 2040 is the limit;
        // 640x480 is sent as 80 and 60.
        if (width % 8 != 0 || height % 8 != 0 || width > 2040 || height > 2040) {
            throw new Exception("JPEG frame width and height must be multiples of 8, at most 2040.");
        }

        java.util.ArrayList<RTPPacket> packets = new java.util.ArrayList<RTPPacket>();
        int scanLength = scanEnd - 2 - scanStart;
        int offset = 0;
        // The do-while makes at least one packet even when the scan is empty.
        do {
            int fragmentLength = Math.min(_maxFragmentLength, scanLength - offset);
            // For example, a 2500-byte scan goes out as offsets 0, 1100 and 2200 with 1100, 1100
            // and 300 bytes; only the last packet has the marker.
            int headerLength = (offset == 0) ? 8 + 4 + 128 : 8;
            byte[] payload = new byte[headerLength + fragmentLength];
            payload[1] = (byte)(offset >> 16);
            payload[2] = (byte)(offset >> 8);
            payload[3] = (byte)offset;
            payload[4] = (byte)type;
            // Q 255 tells the receiver that the tables travel in the packet instead of being
            // derived from Q.
            payload[5] = (byte)255;
            payload[6] = (byte)(width / 8);
            payload[7] = (byte)(height / 8);
            if (offset == 0) {
                // Quantization header: zero, 8-bit precision, then the table length 128.
                payload[10] = 0;
                payload[11] = (byte)128;
                System.arraycopy(tables[0], 0, payload, 12, 64);
                System.arraycopy(tables[1], 0, payload, 76, 64);
            }
            System.arraycopy(data, scanStart + offset, payload, headerLength, fragmentLength);
            offset += fragmentLength;
            RTPPacket packet = new RTPPacket(payload);
            packet.setMarker(offset == scanLength);
            packets.add(packet);
        }
        while (offset < scanLength);
        return packets.toArray(new RTPPacket[0]);
    }

    /**
     * Gathers the fragments of a frame (one RTP timestamp). A new timestamp drops an unfinished
     * frame. Once the fragment with the marker is in and no byte is missing, the frame is
     * returned as a JFIF file.
     */
    @Override
    public byte[] depacketize(RTPPacket packet) throws Exception {
        byte[] payload = packet.getPayload();
        if (payload == null || payload.length < 8) {
            return null;
        }
        // A packet with a different timestamp, even one from an older frame, throws away the frame
        // being gathered.
        if (packet.getTimestamp() != _timestamp) {
            _timestamp = packet.getTimestamp();
            _fragments.clear();
            _frameLength = -1;
            _tables = null;
        }
        int offset = ((payload[1] & 0xFF) << 16) | ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);
        int type = payload[4] & 0xFF;
        int q = payload[5] & 0xFF;
        int start = 8;
        // buildFrame can only rebuild types 0 and 1.
        if (type > 1) {
            return null;
        }
        if (offset == 0) {
            _type = type;
            _width = (payload[6] & 0xFF) * 8;
            _height = (payload[7] & 0xFF) * 8;
            // With Q of 128 or more, the tables follow a 4-byte header; byte 9 is the precision
            // and must be 0. Only 128 bytes are kept, while start skips the whole declared length.
            if (q >= 128) {
                if (payload.length < 12) {
                    return null;
                }
                int length = ((payload[10] & 0xFF) << 8) | (payload[11] & 0xFF);
                if (payload[9] != 0 || length < 128 || payload.length < 12 + length) {
                    return null;
                }
                _tables = copy(payload, 12, 128);
                start = 12 + length;
            }
            else {
                _tables = makeTables(q);
            }
        }
        // A repeated offset replaces the earlier fragment.
        _fragments.put(offset, copy(payload, start, payload.length - start));
        if (packet.getMarker()) {
            // For example, a marker fragment at offset 2200 with 300 bytes makes the frame 2500
            // bytes long.
            _frameLength = offset + payload.length - start;
        }
        if (_frameLength < 0 || _tables == null) {
            return null;
        }
        ByteArrayOutputStream scan = new ByteArrayOutputStream();
        for (java.util.Map.Entry<Integer, byte[]> fragment : _fragments.entrySet()) {
            // A gap means a fragment is still missing, so the method waits for more packets with
            // this timestamp.
            if (fragment.getKey() != scan.size()) {
                return null;
            }
            scan.write(fragment.getValue());
        }
        if (scan.size() != _frameLength) {
            return null;
        }
        _fragments.clear();
        _frameLength = -1;
        return buildFrame(scan.toByteArray());
    }

    /**
     * The tables for Q 1 to 99: the standard tables scaled as in RFC 2435, appendix A, in
     * zig-zag order.
     */
    private static byte[] makeTables(int q) {
        // Q is clamped to 1 to 99. Q 50 gives scale 100 (standard tables), Q 25 gives 200 and Q 75
        // gives 50, so a luma 16 becomes (16*50+50)/100 = 8.
        int factor = Math.max(1, Math.min(99, q));
        int scale = (factor < 50) ? 5000 / factor : 200 - factor * 2;
        int[] luma = JPEGQTable.K1Luminance.getTable();
        int[] chroma = JPEGQTable.K2Chrominance.getTable();
        byte[] tables = new byte[128];
        for (int i = 0; i < 64; i++) {
            // Entries are clamped to 1 to 255 so that they fit a byte and are never zero.
            tables[i] = (byte)Math.max(1, Math.min(255, (luma[_zigzag[i]] * scale + 50) / 100));
            tables[64 + i] = (byte)Math.max(1, Math.min(255, (chroma[_zigzag[i]] * scale + 50) / 100));
        }
        return tables;
    }

    private byte[] buildFrame(byte[] scan) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // SOI, then a 16-byte JFIF 1.1 APP0 segment: no units, density 1x1, no thumbnail.
        frame.write(new byte[] { (byte)0xFF, (byte)0xD8, (byte)0xFF, (byte)0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0 });
        // One DQT of length 132: id 0 with 64 luma values, then id 1 with 64 chroma values.
        frame.write(new byte[] { (byte)0xFF, (byte)0xDB, 0, (byte)132, 0 });
        frame.write(_tables, 0, 64);
        frame.write(1);
        frame.write(_tables, 64, 64);
        // SOF0: 8-bit precision, then height, width and three components. Y (id 1) uses the type's
        // sampling and table 0; Cb and Cr are 1x1 on table 1.
        frame.write(new byte[] { (byte)0xFF, (byte)0xC0, 0, 17, 8, (byte)(_height >> 8), (byte)_height, (byte)(_width >> 8), (byte)_width,
            3, 1, (byte)(_type == 0 ? 0x21 : 0x22), 0, 2, 0x11, 1, 3, 0x11, 1 });
        // The standard tables, which the JDK writer uses by default. The high nibble of the class
        // byte picks DC (0) or AC (1); the low nibble is the table id.
        writeHuffmanTable(frame, 0x00, JPEGHuffmanTable.StdDCLuminance);
        writeHuffmanTable(frame, 0x10, JPEGHuffmanTable.StdACLuminance);
        writeHuffmanTable(frame, 0x01, JPEGHuffmanTable.StdDCChrominance);
        writeHuffmanTable(frame, 0x11, JPEGHuffmanTable.StdACChrominance);
        // SOS for three components: Y uses DC/AC tables 0/0 and chroma uses 1/1. Spectral range 0
        // to 63 and approximation 0 are the baseline values.
        frame.write(new byte[] { (byte)0xFF, (byte)0xDA, 0, 12, 3, 1, 0x00, 2, 0x11, 3, 0x11, 0, 63, 0 });
        frame.write(scan);
        frame.write(new byte[] { (byte)0xFF, (byte)0xD9 });
        return frame.toByteArray();
    }

    private static void writeHuffmanTable(ByteArrayOutputStream frame, int classAndId, JPEGHuffmanTable table) {
        short[] lengths = table.getLengths();
        short[] values = table.getValues();
        // The length counts its own two bytes, the class byte, the 16 code counts and the values.
        int length = 2 + 1 + 16 + values.length;
        frame.write(0xFF);
        frame.write(0xC4);
        frame.write(length >> 8);
        frame.write(length);
        frame.write(classAndId);
        for (int i = 0; i < 16; i++) {
            // Always writes 16 counts, padding with zeros if the lengths array is shorter.
            frame.write(i < lengths.length ? lengths[i] : 0);
        }
        for (short value : values) {
            frame.write(value);
        }
    }

    private static byte[] copy(byte[] data, int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(data, offset, result, 0, length);
        return result;
    }
}
