package fm.icelink.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fm.Holder;
import fm.icelink.RTCPFbGenericNack;
import fm.icelink.RTCPGenericNackPacket;
import fm.icelink.RTPPacket;

import org.junit.Test;

public class RemoteCaptureBuffersTest
{
    private static RTPPacket packet(int sequenceNumber, long timestamp)
    {
        RTPPacket packet = new RTPPacket(new byte[0]);
        packet.setSequenceNumber(sequenceNumber);
        packet.setTimestamp(timestamp);
        return packet;
    }

    @Test
    public void jitterBufferPullsInSequenceOrderAcrossTheWrap()
    {
        // 90 kHz clock, 100 ms length: packets leave once the buffered span passes 9000 ticks
        RemoteCaptureJitterBuffer buffer = new RemoteCaptureJitterBuffer("video", 90000, 100, 200);
        buffer.push(packet(0, 3000));
        buffer.push(packet(65535, 0));
        assertEquals(0, buffer.pull().length);
        buffer.push(packet(2, 15000));
        buffer.push(packet(1, 6000));

        RTPPacket[] pulled = buffer.pull();

        assertEquals(2, pulled.length);
        assertEquals(65535, pulled[0].getSequenceNumber());
        assertEquals(0, pulled[1].getSequenceNumber());
        // a packet older than one already released is dropped
        assertFalse(buffer.push(packet(65534, 0)));
    }

    @Test
    public void nackBufferAsksForAMissingSequenceNumber() throws Exception
    {
        RemoteCaptureNackBuffer buffer = new RemoteCaptureNackBuffer("video", 64);
        buffer.setRetransmissionTimeout(1000);
        RTPPacket first = packet(100, 1000);
        assertTrue(buffer.write(first));
        buffer.write(packet(101, 1000));
        buffer.write(packet(104, 2000));
        Holder<RTCPGenericNackPacket> nack = new Holder<RTCPGenericNackPacket>(null);

        assertSame(first, buffer.read(100, -1, nack));
        assertNull(nack.getValue());
        assertNull(buffer.read(102, 1000, nack));
        RTCPFbGenericNack generic = nack.getValue().getGenericNACKs()[0];
        assertEquals(102, generic.getPacketId());
        // 103 is missing too, 104 is not
        assertTrue(generic.getLostPacketIdPlus(1));
        assertFalse(generic.getLostPacketIdPlus(2));
        // the same frame timestamp is not used for a second NACK
        buffer.read(103, 1000, nack);
        assertNull(nack.getValue());
        // nothing is asked for past the highest packet written
        assertNull(buffer.read(105, 2000, nack));
        assertNull(nack.getValue());
        // within the retransmission timeout 102 is not asked for again
        buffer.read(102, -1, nack);
        assertNull(nack.getValue());
        // a late packet does not hide the newer one already stored
        buffer.write(packet(103, 1000));
        assertEquals(104, buffer.read(104, 2000, nack).getSequenceNumber());
    }
}
