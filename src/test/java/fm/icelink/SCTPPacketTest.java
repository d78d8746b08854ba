/*
 * Builds SCTP packets from INIT, DATA, SACK and shutdown chunks, serialises them, and checks that
 * the CRC-32C checksum verifies. It parses them back field by field and checks that reserialising
 * gives the same bytes. It also checks TSN comparison and increment across the 32-bit wrap. The
 * second test feeds in broken input: a flipped byte, a chunk length past the end, an unknown chunk
 * type, and a state cookie checked with the wrong key.
 */
package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SCTPPacketTest
{
    @Test
    public void initDataAndSackRoundTripWithValidChecksum()
    {
        SCTPInitChunk init = new SCTPInitChunk(0xCAFEBABEL, 131072, 1024, 1024, 0xFFFFFFFFL, null, null, null, null, null, null, null);
        // With the flags given as false, true, true, the asserts below read them back as ordered,
        // beginning and ending. 51 and 53 are the WebRTC payload protocol identifiers for string
        // and binary messages.
        SCTPDataChunk data = new SCTPDataChunk(false, true, true, 0xFFFFFFFFL, 1, 7, 51, "hello".getBytes(StandardCharsets.UTF_8));
        SCTPSackChunk sack = new SCTPSackChunk(100, 4294967295L, new SCTPGapAckBlock[] { new SCTPGapAckBlock(2, 3) }, new long[] { 99 });
        byte[] bytes = new SCTPPacket(new SCTPCommonHeader(5000, 5000, 0x01020304L), new SCTPChunk[] { init, data, sack }).getBytes();

        // getBytes fills in the checksum, so the whole packet verifies as written.
        assertTrue(SCTPPacket.verifyCRC32cChecksum(bytes, 0, bytes.length));
        SCTPPacket packet = SCTPPacket.parseBytes(bytes, 0, bytes.length);
        assertEquals(0x01020304L, packet.getHeader().getVerificationTag());
        SCTPChunk[] chunks = packet.getChunks();
        assertEquals(3, chunks.length);
        SCTPInitChunk initOut = (SCTPInitChunk)chunks[0];
        assertEquals(0xCAFEBABEL, initOut.getInitiateTag());
        assertEquals(1024, initOut.getMIS());
        SCTPDataChunk dataOut = (SCTPDataChunk)chunks[1];
        assertEquals(0xFFFFFFFFL, dataOut.getTSN());
        assertTrue(dataOut.getBeginning() && dataOut.getEnding() && !dataOut.getUnordered());
        assertEquals(51, dataOut.getPayloadProtocolIdentifier());
        assertEquals("hello", new String(dataOut.getUserData(), StandardCharsets.UTF_8));
        SCTPSackChunk sackOut = (SCTPSackChunk)chunks[2];
        assertEquals(3, sackOut.getGapAckBlocks()[0].getGapAckBlockEnd());
        assertEquals(99, sackOut.getDuplicateTSNs()[0]);
        // Reserialising the parsed header and chunks gives identical bytes.
        assertArrayEquals(bytes, new SCTPPacket(packet.getHeader(), chunks).getBytes());
        // TSNs compare across the wrap: 0 follows 0xFFFFFFFF
        assertEquals(1, SCTPAuxilary.compareTSNs(0, 0xFFFFFFFFL));
        assertEquals(0, SCTPAuxilary.incrementTSN(0xFFFFFFFFL));

        // the shutdown chunks of the first commit travel the same way
        byte[] shutdown = new SCTPPacket(new SCTPCommonHeader(5000, 5000, 1), new SCTPChunk[] { new SCTPShutdownChunk(0xFFFFFFFEL), new SCTPShutdownCompleteChunk(true) }).getBytes();
        SCTPChunk[] shutdownOut = SCTPPacket.parseBytes(shutdown, 0, shutdown.length).getChunks();
        assertEquals(0xFFFFFFFEL, ((SCTPShutdownChunk)shutdownOut[0]).getCumulativeTSNAck());
        assertTrue(((SCTPShutdownCompleteChunk)shutdownOut[1]).getVerificationTagReflected());
    }

    @Test
    public void corruptedOrMalformedPacketsAreRefused()
    {
        // the CRC-32C check value of "123456789"
        assertEquals(0xE3069283L, CRC32c.compute("123456789".getBytes(StandardCharsets.US_ASCII), 0, 9));

        SCTPDataChunk data = new SCTPDataChunk(true, true, true, 1, 0, 0, 53, new byte[] { 1, 2, 3 });
        byte[] bytes = new SCTPPacket(new SCTPCommonHeader(5000, 5000, 1), new SCTPChunk[] { data }).getBytes();
        byte[] corrupted = bytes.clone();
        // A flipped bit near the end lies inside the data chunk, so the checksum no longer
        // matches.
        corrupted[corrupted.length - 2] ^= 1;
        assertFalse(SCTPPacket.verifyCRC32cChecksum(corrupted, 0, corrupted.length));

        // a chunk length running past the packet
        byte[] tooLong = bytes.clone();
        // Bytes 14 and 15 hold the first chunk's length after the 12-byte common header. 64 is
        // more than this 32-byte packet holds: 12 + 16 + 3 data bytes + 1 padding byte.
        tooLong[15] = 64;
        assertNull(SCTPPacket.parseBytes(tooLong, 0, tooLong.length));

        // an unknown chunk type 0xC0 is skipped and reported; the DATA after it is still read
        byte[] unknown = new byte[] { (byte)0xC0, 0, 0, 4 };
        byte[] withUnknown = new SCTPPacket(new SCTPCommonHeader(5000, 5000, 1), new SCTPChunk[] { new SCTPControlChunk(unknown), data }).getBytes();
        SCTPPacket parsed = SCTPPacket.parseBytes(withUnknown, 0, withUnknown.length);
        assertNotNull(parsed);
        // Only the DATA chunk is kept in the parsed chunks.
        assertEquals(1, parsed.getChunks().length);
        assertEquals(1, parsed.getUnrecognizedChunksThatShouldBeReportedToSender().length);

        // a state cookie signed with another key is refused
        SCTPStateCookie cookie = new SCTPAssociationState(1, 2, 3, 4, 5, new byte[] { 1 }).getNewCookie();
        // The cookie was made with key {1}, so parsing with {2} fails its signature check and
        // returns null.
        assertNull(SCTPStateCookie.parseBytes(cookie.getBytes(), new fm.IntegerHolder(0), new byte[] { 2 }));
        assertEquals(2, SCTPStateCookie.parseBytes(cookie.getBytes(), new fm.IntegerHolder(0), new byte[] { 1 }).getPeerVerificationTag());
    }
}
