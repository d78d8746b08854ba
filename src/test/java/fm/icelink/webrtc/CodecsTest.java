/*
 * Tests codec round trips without a network. JPEG frames are packetized and fed to a second codec,
 * first with one fragment missing and then whole and in reverse order. ULPFEC over three packets
 * whose sequence numbers wrap past 65535 rebuilds one lost packet. RED is checked both with a
 * plain primary block and with a hand-built payload that has one redundant block. A second test
 * checks that GoogleDataCodec joins a three-packet message and drops a copy whose middle packet
 * was lost.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fm.icelink.RTPPacket;

import java.util.HashMap;
import java.util.Random;

import org.junit.Test;

public class CodecsTest {

    @Test
    public void jpegRedAndUlpFecCarryFramesAndRebuildALostPacket() throws Exception {
        JpegCodec sender = new JpegCodec(), receiver = new JpegCodec();
        int[] pixels = new int[320 * 240];
        // Random pixels keep the JPEG large enough to span several packets, and the fixed seed
        // makes that size repeatable.
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = random.nextInt(0x1000000);
        }
        RTPPacket[] packets = sender.packetize(sender.encode(new VideoBuffer(320, 240, pixels)));
        assertTrue(packets.length > 3);
        // A frame with a fragment missing gives nothing; fragments in any order make the frame.
        for (int i = 1; i < packets.length; i++) {
            // Timestamp 1000 groups these fragments as one frame, which never completes because
            // packet 0 is held back.
            packets[i].setTimestamp(1000);
            assertNull(receiver.depacketize(packets[i]));
        }
        byte[] frame = null;
        for (int i = packets.length - 1; i >= 0; i--) {
            // A new timestamp starts a fresh frame; fed from back to front, the last call, with
            // packet 0, returns the whole frame.
            packets[i].setTimestamp(2000);
            frame = receiver.depacketize(packets[i]);
        }
        VideoBuffer decoded = receiver.decode(frame);
        assertEquals(320, decoded.getWidth());
        assertEquals(240, decoded.getHeight());
        try {
            // A 20×20 frame must be rejected by encode or packetize; the exception's type is not
            // checked.
            sender.packetize(sender.encode(new VideoBuffer(20, 20, new int[400])));
            fail();
        }
        catch (Exception expected) {
        }

        // ULPFEC over three packets rebuilds any one of them, but not two.
        UlpFecCodec fec = new UlpFecCodec();
        fec.setPayloadType(97);
        for (int i = 0; i < 3; i++) {
            // Sequence numbers 65534, 65535 and 0, so the protected range wraps.
            packets[i].setSequenceNumber(65534 + i);
            packets[i].setPayloadType((byte)26);
        }
        RTPPacket fecPacket = fec.protect(new RTPPacket[] { packets[0], packets[1], packets[2] });
        HashMap<Integer, RTPPacket> received = new HashMap<Integer, RTPPacket>();
        received.put(65534, packets[0]);
        // With two of the three packets missing, recovery gives nothing.
        assertNull(fec.recover(fecPacket, received));
        received.put(0, packets[2]);
        RTPPacket rebuilt = fec.recover(fecPacket, received);
        assertEquals(65535, rebuilt.getSequenceNumber());
        assertArrayEquals(RTPPacket.getBytes(packets[1]), RTPPacket.getBytes(rebuilt));

        // RED: the primary block comes back with its own payload type, after any redundant one.
        RedCodec red = new RedCodec();
        red.setPayloadType(98);
        RTPPacket redPacket = red.encapsulate(fecPacket);
        assertEquals(98, redPacket.getPayloadType());
        assertArrayEquals(fecPacket.getPayload(), red.decapsulate(redPacket).getPayload());
        // One redundant block header (payload type 26, offset 0, length 2), then a one-byte
        // primary header with type 97; the redundant bytes 9, 9 come before the primary bytes 5,
        // 6.
        redPacket.setPayload(new byte[] { (byte)(0x80 | 26), 0, 0, 2, 97, 9, 9, 5, 6 });
        RTPPacket primary = red.decapsulate(redPacket);
        assertEquals(97, primary.getPayloadType());
        assertArrayEquals(new byte[] { 5, 6 }, primary.getPayload());
    }

    @Test
    public void googleDataJoinsMessagesAndDropsOneWithALostPacket() throws Exception {
        GoogleDataCodec codec = new GoogleDataCodec();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 2500; i++) {
            text.append((char)('a' + i % 26));
        }
        RTPPacket[] message = codec.packetize(codec.encode(new DataChannelBuffer(text.toString(), 5)));
        RTPPacket[] next = codec.packetize(codec.encode(new DataChannelBuffer("next", 5)));
        // 2500 characters need three packets.
        assertEquals(3, message.length);
        // Sent once whole, then again without its middle packet: the second copy and nothing
        // else is lost.
        assertNull(receive(codec, message[0], 100));
        assertNull(receive(codec, message[1], 101));
        assertEquals(text.toString(), codec.decode(receive(codec, message[2], 102)));
        assertNull(receive(codec, message[0], 103));
        // Sequence 104 never arrives, so this copy is incomplete and gives nothing, while the next
        // message at 106 still decodes.
        assertNull(receive(codec, message[2], 105));
        assertEquals("next", codec.decodeInternal(receive(codec, next[0], 106), next[0]).getData());
    }

    /**
     * Sets the sequence number before depacketizing, so each call controls the order and the gaps.
     */
    private static byte[] receive(GoogleDataCodec codec, RTPPacket packet, int sequenceNumber) throws Exception {
        packet.setSequenceNumber(sequenceNumber);
        return codec.depacketize(packet);
    }
}
