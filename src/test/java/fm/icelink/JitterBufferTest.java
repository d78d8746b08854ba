/*
 * Checks that JitterBuffer hands packets back in sequence-number order. It returns null once for a
 * gap before skipping it, and addPacket returns false for packets older than one already released.
 */
package fm.icelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class JitterBufferTest
{
    /**
     * The payload is empty because only the sequence number decides the order.
     */
    private static JitterBufferPacket packet(int sequenceNumber)
    {
        RTPPacket rtp = new RTPPacket(new byte[0]);
        rtp.setSequenceNumber(sequenceNumber);
        return new JitterBufferPacket(rtp);
    }

    @Test
    public void releasesPacketsInSequenceOrderAndRejectsLateOnes()
    {
        JitterBuffer buffer = new JitterBuffer(8);
        buffer.addPacket(packet(12));
        buffer.addPacket(packet(10));
        buffer.addPacket(packet(11));

        assertEquals(10, buffer.removePacket().getPacket().getSequenceNumber());
        assertEquals(11, buffer.removePacket().getPacket().getSequenceNumber());
        // 9 is older than 11, which has already been released, so it is refused.
        assertFalse(buffer.addPacket(packet(9)));
        // 14 follows 12 with 13 missing: held back once, then released
        buffer.addPacket(packet(14));
        assertEquals(12, buffer.removePacket().getPacket().getSequenceNumber());
        assertNull(buffer.removePacket());
        assertEquals(14, buffer.removePacket().getPacket().getSequenceNumber());

        // empty polls count only while nothing arrives: a released packet starts the count again
        JitterBuffer quiet = new JitterBuffer(2);
        quiet.addPacket(packet(10));
        quiet.removePacket();
        quiet.removePacket();
        quiet.removePacket();
        quiet.addPacket(packet(11));
        quiet.removePacket();
        // After 11 is released nothing is held, so this poll is empty.
        assertNull(quiet.removePacket());
        // 9 is still refused because 11 has already been released.
        assertFalse(quiet.addPacket(packet(9)));
    }
}
