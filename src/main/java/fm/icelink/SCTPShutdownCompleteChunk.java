package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerHolder;

/**
 * Represents an SCTP chunk used to complete the shutdown of an SCTP association.
 */
class SCTPShutdownCompleteChunk extends SCTPControlChunk
{
    /**
     * Gets the byte array representation of a {@link SCTPShutdownCompleteChunk}.
     *
     * @return The byte array.
     */
    public byte[] getBytes()
    {
        return SCTPShutdownCompleteChunk.getBytes(this);
    }

    /**
     * Gets the byte array representation of a {@link SCTPShutdownCompleteChunk}.
     *
     * @param chunk The SCTP shutdown complete chunk.
     * @return The byte array.
     */
    public static byte[] getBytes(SCTPShutdownCompleteChunk chunk)
    {
        // The chunk is only the 4-byte header: type, flags (1 when the verification tag was
        // reflected, else 0) and a length of 4. Inserting at index 2 equals the current size, so
        // the length lands after type and flags.
        ByteCollection chunkBytes = new ByteCollection();

        chunkBytes.add((byte)chunk.getType());

        // Flags
        chunkBytes.add(chunk.getVerificationTagReflected() ? (byte)1 : (byte)0);

        // Length
        chunkBytes.insertRange(2, BitAssistant.getShortBytesFromIntegerNetwork(4));

        return chunkBytes.toArray();
    }

    private boolean _verificationTagReflected;
    /**
     * True if the verification tag was reflected.
     * @return Whether the verification tag was reflected.
     */
    public boolean getVerificationTagReflected()
    {
        return _verificationTagReflected;
    }

    /**
     * Parses a {@link SCTPShutdownCompleteChunk} from a byte array.
     *
     * @param data The byte array.
     * @param offsetPlus Used to return the number of bytes consumed.
     * @return The SCTP shutdown complete chunk.
     */
    public static SCTPShutdownCompleteChunk parseBytes(byte[] data, IntegerHolder offsetPlus)
    {
        try
        {
            // The T bit is read by comparing the whole flags byte to 1, so any other flag bit set
            // reads as false. Success always reports 4 bytes consumed, even when data holds only 2
            // or 3 bytes.
            int offset = 4;

            // T bit
            boolean verificationTagReflected = (data[1] == (byte)1);

            offsetPlus.setValue(offset);

            return new SCTPShutdownCompleteChunk(verificationTagReflected);
        }
        catch (Exception ex)
        {
            // Reached when data has fewer than 2 bytes: zero consumed and null returned.
            offsetPlus.setValue(0);

            return null;
        }
    }

    public SCTPShutdownCompleteChunk(boolean verificationTagReflected)
    {
        super();

        // Never bundled with DATA or SACK chunks.
        super.setCanBundleWithDataAndSACKChunks(false);

        _chunkType = SCTPChunkType.getShutdownComplete();

        setVerificationTagReflected(verificationTagReflected);

        super.setUnrecognized(false);
    }

    /**
     * True if the verification tag was reflected.
     * @param value Whether the verification tag was reflected.
     */
    public void setVerificationTagReflected(boolean value)
    {
        this._verificationTagReflected = value;
    }
}
