/*
 * Exercises Encryptor, which turns RTP packets and RTCP packet arrays into protected bytes and
 * back. Each test builds two instances with the key and salt pairs swapped, so one end's sending
 * keys are the other's receiving keys. It then checks output sizes, whether payload text stays
 * visible for each EncryptionMode, and that tampered bytes or keys for the wrong direction give
 * null. It also checks that clear() stops further output.
 */
package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EncryptorTest {
    /**
     * Fixed 16-byte keys and 14-byte salts; the different seeds keep the two directions' keys
     * apart.
     */
    private static final byte[] keyA = bytes(16, 1), saltA = bytes(14, 2), keyB = bytes(16, 3), saltB = bytes(14, 4);

    @Test
    public void srtpPairProtectsAndUnprotectsRtpAndRtcp() throws Exception {
        Encryptor sender = new Encryptor(StreamProtocol.Rtp, EncryptionMode.Default, keyA, saltA, keyB, saltB);
        // The receiver takes the sender's two pairs in the opposite order; this is what lets it
        // read what the sender wrote.
        Encryptor receiver = new Encryptor(StreamProtocol.Rtp, EncryptionMode.Default, keyB, saltB, keyA, saltA);

        // Sequence numbers 65535 then 0: the roll-over counter moves on at both ends.
        for (int sequenceNumber : new int[] { 65535, 0 }) {
            RTPPacket packet = packet(sequenceNumber, "secret media");
            byte[] srtp = sender.encryptRTP(packet);
            // A 12-byte RTP header, the 12 bytes of "secret media" and a 10-byte authentication
            // tag.
            assertEquals(12 + 12 + 10, srtp.length);
            // ISO-8859-1 maps each byte to one char, so a plain-text search can run over the raw
            // bytes.
            assertFalse(new String(srtp, "ISO-8859-1").contains("secret"));
            RTPPacket received = receiver.decryptRTP(srtp);
            assertEquals(sequenceNumber, received.getSequenceNumber());
            assertEquals(0x11223344L, received.getSynchronizationSource());
            assertArrayEquals("secret media".getBytes("UTF-8"), received.getPayload());
        }

        byte[] srtcp = sender.encryptRTCP(new RTCPPacket[] { new RTCPByePacket(new long[] { 0x11223344L }) });
        // An 8-byte BYE (4-byte header plus one SSRC), a 4-byte SRTCP index and the 10-byte tag.
        assertEquals(8 + 4 + 10, srtcp.length);
        assertNull(receiver.decryptRTP(srtcp));
        RTCPPacket[] packets = receiver.decryptRTCP(srtcp);
        assertEquals(0x11223344L, ((RTCPByePacket) packets[0]).getSynchronizationAndContributingSources()[0]);

        // One changed byte fails authentication; the wrong direction's keys do too.
        byte[] srtp = sender.encryptRTP(packet(1, "secret media"));
        // Byte 15 lies in the payload, just past the 12-byte header.
        srtp[15] ^= 1;
        assertNull(receiver.decryptRTP(srtp));
        // Byte 9 falls inside the SRTCP index that follows the 8-byte BYE, and it is covered by
        // the tag.
        srtcp[9] ^= 1;
        assertNull(receiver.decryptRTCP(srtcp));
        // The sender decrypts with the keys meant for the other direction, so authentication
        // fails.
        assertNull(sender.decryptRTP(sender.encryptRTP(packet(2, "x"))));
    }

    @Test
    public void weakAndNullModesChangeOnlyTheTagOrNothing() throws Exception {
        Encryptor weak = new Encryptor(StreamProtocol.Rtp, EncryptionMode.NullWeak, keyA, saltA, keyB, saltB);
        byte[] data = weak.encryptRTP(packet(5, "visible"));
        // NullWeak leaves the 7 payload bytes in clear at offset 12 and adds a 4-byte tag.
        assertEquals(12 + 7 + 4, data.length);
        assertEquals("visible", new String(data, 12, 7, "UTF-8"));
        assertEquals("visible", new String(new Encryptor(StreamProtocol.Rtp, EncryptionMode.NullWeak, keyB, saltB, keyA, saltA).decryptRTP(data).getPayload(), "UTF-8"));

        // Null mode needs no keys, and its output is the packet's plain bytes.
        Encryptor plain = new Encryptor(StreamProtocol.Rtp, EncryptionMode.Null, null, null, null, null);
        assertArrayEquals(packet(5, "visible").getBytes(), plain.encryptRTP(packet(5, "visible")));
        plain.clear();
        assertNull(plain.encryptRTP(packet(6, "gone")));
    }

    private static RTPPacket packet(int sequenceNumber, String payload) throws Exception {
        RTPPacket packet = new RTPPacket(payload.getBytes("UTF-8"));
        packet.setPayloadType((byte) 96);
        packet.setSequenceNumber(sequenceNumber);
        packet.setTimestamp(90000);
        packet.setSynchronizationSource(0x11223344L);
        return packet;
    }

    private static byte[] bytes(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Each byte is seed*31+i cut to 8 bits; for example, seed 1 gives 31, 32, 33 and so
            // on.
            bytes[i] = (byte) (seed * 31 + i);
        }
        return bytes;
    }
}
