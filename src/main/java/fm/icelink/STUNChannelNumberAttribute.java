/*
 * Converts a channel number to and from its four-byte value: the number as a network-order short,
 * then two zero bytes.
 */
package fm.icelink;

/**
 * The TURN CHANNEL-NUMBER attribute: a 16-bit channel number and two reserved bytes.
 */
public class STUNChannelNumberAttribute extends STUNAttribute
{
	private int _channelNumber;

	public STUNChannelNumberAttribute(int channelNumber)
	{
		_channelNumber = channelNumber;
	}

	public static STUNChannelNumberAttribute fromValueBytes(byte[] value)
	{
		// Only the first two bytes are read, so the reserved bytes are ignored; 40 00 00 00 reads
		// as 0x4000.
		return new STUNChannelNumberAttribute(fm.BitAssistant.toIntegerFromShortNetwork(value, 0));
	}

	public int getChannelNumber()
	{
		return _channelNumber;
	}

	@Override
	byte[] getValueBytes()
	{
		byte[] number = fm.BitAssistant.getShortBytesFromIntegerNetwork(_channelNumber);
		// Bytes 2 and 3 stay zero as the reserved field.
		return new byte[] { number[0], number[1], 0, 0 };
	}

	@Override
	public String toString()
	{
		return fm.StringExtensions.format("CHANNEL-NUMBER {0}", fm.IntegerExtensions.toString(_channelNumber));
	}
}
