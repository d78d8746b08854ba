/*
 * Round-trips RTCP compound packets and a single RTP packet through their byte forms. Each test
 * builds packets with setters, serialises them with getBytes, parses them back and checks the
 * fields. For compounds it also checks that serialising the parsed packets gives identical bytes.
 * The second test shows parseBytes returning null for a wrong version or a cut-short buffer. The
 * last test covers RTP fields at their maximum values and a sequence delta taken across the 16-bit
 * wrap.
 */
package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RTCPPacketTest
{
    @Test
    public void senderReportWithSdesRoundTrips() throws Exception
    {
        RTCPSrPacket sr = new RTCPSrPacket();
        sr.setSynchronizationSource(0x89ABCDEFL);
        // The top bit of this 64-bit value is set, which tests that the unsigned NTP timestamp
        // survives in a signed long.
        sr.setNTPTimestamp(0xE1234567ABCD0000L);
        sr.setRTPTimestamp(90000);
        sr.setPacketCount(10);
        sr.setOctetCount(1200);
        RTCPReportBlock block = new RTCPReportBlock();
        block.setSynchronizationSource(7);
        block.setFractionLost((short)12);
        // A negative loss count must come back as -3, so the field is read back signed.
        block.setCumulativeNumberOfPacketsLost(-3);
        // 65540 is 65536 + 4: one cycle of 16-bit sequence numbers plus sequence 4, which needs
        // more than 16 bits.
        block.setExtendedHighestSequenceNumberReceived(65540);
        block.setInterarrivalJitter(5);
        block.setLastSenderReportTimestamp(0x4567ABCDL);
        // In units of 1/65536 s, 32768 is half a second.
        block.setDelaySinceLastSenderReport(32768);
        sr.setReportBlock(block);
        RTCPSourceDescriptionItem item = new RTCPSourceDescriptionItem();
        // SDES item type 1 is CNAME in RTP.
        item.setType((byte)1);
        item.setText("peer@127.0.0.1");
        RTCPSourceDescriptionChunk chunk = new RTCPSourceDescriptionChunk();
        chunk.setSynchronizationSource(0x89ABCDEFL);
        chunk.setSourceDescriptionItems(new RTCPSourceDescriptionItem[] { item });
        RTCPSdesPacket sdes = new RTCPSdesPacket();
        sdes.setSourceDescriptionChunks(new RTCPSourceDescriptionChunk[] { chunk });

        byte[] data = RTCPPacket.getBytes(new RTCPPacket[] { sr, sdes });
        RTCPPacket[] packets = RTCPPacket.parseBytes(data);

        assertEquals(2, packets.length);
        RTCPSrPacket srOut = (RTCPSrPacket)packets[0];
        assertEquals(0x89ABCDEFL, srOut.getSynchronizationSource());
        assertEquals(0xE1234567ABCD0000L, srOut.getNTPTimestamp());
        assertEquals(1200, srOut.getOctetCount());
        RTCPReportBlock blockOut = srOut.getReportBlock();
        assertEquals(12, blockOut.getFractionLost());
        assertEquals(-3, blockOut.getCumulativeNumberOfPacketsLost());
        assertEquals(65540, blockOut.getExtendedHighestSequenceNumberReceived());
        assertEquals(32768, blockOut.getDelaySinceLastSenderReport());
        RTCPSourceDescriptionChunk chunkOut = ((RTCPSdesPacket)packets[1]).getSourceDescriptionChunks()[0];
        assertEquals("peer@127.0.0.1", chunkOut.getSourceDescriptionItems()[0].getText());
        // Serialising the parsed packets gives byte-for-byte the same compound.
        assertArrayEquals(data, RTCPPacket.getBytes(packets));
        // an RTP parser leaves RTCP alone (RFC 5761 demultiplexing)
        assertNull(RTPPacket.parseBytes(data));
    }

    @Test
    public void genericNackRoundTripsAndBrokenCompoundsAreRefused() throws Exception
    {
        RTCPFbGenericNack nack = new RTCPFbGenericNack();
        // With packet id 65535, bits 1 and 16 mark ids 0 (after the wrap) and 15 as lost.
        nack.setPacketId(65535);
        nack.setLostPacketIdPlus(1, true);
        nack.setLostPacketIdPlus(16, true);
        RTCPGenericNackPacket packet = new RTCPGenericNackPacket();
        packet.setPacketSenderSynchronizationSource(1);
        packet.setMediaSourceSynchronizationSource(2);
        packet.addGenericNACK(nack);
        RTCPByePacket bye = new RTCPByePacket(new long[] { 1 });
        bye.setReasonForLeaving("done");

        byte[] data = RTCPPacket.getBytes(new RTCPPacket[] { packet, bye });
        RTCPPacket[] packets = RTCPPacket.parseBytes(data);

        RTCPGenericNackPacket packetOut = (RTCPGenericNackPacket)packets[0];
        assertEquals(2, packetOut.getMediaSourceSynchronizationSource());
        RTCPFbGenericNack nackOut = packetOut.getGenericNACKs()[0];
        assertEquals(65535, nackOut.getPacketId());
        assertTrue(nackOut.getLostPacketIdPlus(1) && nackOut.getLostPacketIdPlus(16));
        // Bit 2 was never set, so id 1 is not reported lost.
        assertFalse(nackOut.getLostPacketIdPlus(2));
        assertEquals("done", ((RTCPByePacket)packets[1]).getReasonForLeaving());

        byte[] badVersion = data.clone();
        // 0x41 puts 01 in the top two bits, which is version 1, not 2.
        badVersion[0] = 0x41;
        assertNull(RTCPPacket.parseBytes(badVersion));
        // Dropping the last 4 bytes leaves the BYE shorter than its length field says.
        byte[] truncated = java.util.Arrays.copyOf(data, data.length - 4);
        assertNull(RTCPPacket.parseBytes(truncated));
    }

    @Test
    public void rtpPacketRoundTrips()
    {
        RTPPacket packet = new RTPPacket(new byte[] { 1, 2, 3 });
        packet.setPayloadType((byte)96);
        packet.setSequenceNumber(65535);
        // Both values sit at the top of their ranges: 65535 for 16 bits and 0xFFFFFFFF for 32
        // bits.
        packet.setTimestamp(0xFFFFFFFFL);
        packet.setSynchronizationSource(0x12345678L);
        packet.setMarker(true);
        packet.setContributingSources(new long[] { 9 });

        RTPPacket out = RTPPacket.parseBytes(packet.getBytes());

        assertEquals(96, out.getPayloadType());
        assertEquals(65535, out.getSequenceNumber());
        assertEquals(0xFFFFFFFFL, out.getTimestamp());
        assertTrue(out.getMarker());
        assertEquals(9, out.getContributingSources()[0]);
        assertArrayEquals(new byte[] { 1, 2, 3 }, out.getPayload());
        // The step from 65534 to 2 passes 65535, 0, 1 and 2, which is 4 steps.
        assertEquals(4, RTPPacket.getSequenceNumberDelta(2, 65534));
    }
}
