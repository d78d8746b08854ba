package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerHolder;

/**
 * Represents a SCTP chunk used to initiate a graceful teardown of the SCTP association.
 */
class SCTPShutdownChunk extends SCTPControlChunk
{
    /**
     * Gets the byte array representation of a {@link SCTPShutdownChunk}.
     *
     * @return The byte array.
     */
    public byte[] getBytes()
    {
        return SCTPShutdownChunk.getBytes(this);
    }

    /**
     * Gets the byte array representation of a {@link SCTPShutdownChunk}.
     *
     * @param chunk The SCTP shutdown chunk.
     * @return The byte array.
     */
    public static byte[] getBytes(SCTPShutdownChunk chunk)
    {
        // The chunk always has a fixed 8-byte layout: type, flags (0), a 2-byte length of 8, and
        // the 4-byte cumulative TSN ACK.
        ByteCollection chunkBytes = new ByteCollection();

        chunkBytes.add((byte)chunk.getType());

        // Flags
        chunkBytes.add((byte)0);

        // Length
        chunkBytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(8));

        // Cumulative TSN ACK
        chunkBytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(chunk.getCumulativeTSNAck()));

        return chunkBytes.toArray();
    }

    /**
     * Held as a long so an unsigned 32-bit TSN fits; only 4 bytes are written, in network order.
     */
    private long _cumulativeTSNAck;
    /**
     * Cumulative TSN ACK
     * @return The cumulative TSN ACK.
     */
    public long getCumulativeTSNAck()
    {
        return _cumulativeTSNAck;
    }

    /**
     * Parses a {@link SCTPShutdownChunk} from a byte array.
     *
     * @param data The byte array.
     * @param offsetPlus Used to return the number of bytes consumed.
     * @return The SCTP shutdown chunk.
     */
    public static SCTPShutdownChunk parseBytes(byte[] data, IntegerHolder offsetPlus)
    {
        try
        {
            // The 4-byte chunk header (type, flags, length) is skipped unchecked; the TSN starts
            // at byte 4.
            int offset = 4;

            // Cumulative TSN ACK
            long cumulativeTSNAck = BitAssistant.toLongFromIntegerNetwork(data, offset);
            offset += 4;

            // Reports 8 bytes consumed, matching the fixed length.
            offsetPlus.setValue(offset);

            return new SCTPShutdownChunk(cumulativeTSNAck);
        }
        catch (Exception ex)
        {
            // A data array too short for the TSN ends up here: zero bytes consumed and a null
            // chunk.
            offsetPlus.setValue(0);

            return null;
        }
    }

    public SCTPShutdownChunk(long cumulativeTSNAck)
    {
        super();

        _chunkType = SCTPChunkType.getShutdown();

        setCumulativeTSNAck(cumulativeTSNAck);

        // Shutdown chunks are never bundled with DATA or SACK chunks.
        super.setCanBundleWithDataAndSACKChunks(false);
        super.setUnrecognized(false);
    }

    /**
     * Cumulative TSN ACK
     * @param value The cumulative TSN ACK.
     */
    public void setCumulativeTSNAck(long value)
    {
        this._cumulativeTSNAck = value;
    }
}
