package fm.icelink;

import fm.ArrayExtensions;
import fm.IntegerExtensions;

/** 
 * STUN DATA attribute.
 */
public class STUNDataAttribute extends STUNAttribute
{
	/**
	 * Stored and returned as the same array reference. Changes to the caller's array show up in
	 * the encoded attribute.
	 */
	private byte[] _data;
	/** 
	 * Attribute data.
	 */
	public byte[] getData()
	{
		return _data;
	}
	/** 
	 * Attribute data.
	 */
	public void setData(byte[] value)
	{
		_data = value;
	}

	private STUNDataAttribute()
	{
	}

	/** 
	 * Converts a byte array into it's corresponding STUN attribute definition.
	 * 
	 * @param valueBytes The byte array to parse.
	 */
	public static STUNDataAttribute fromValueBytes(byte[] valueBytes)
	{
		// The value bytes are kept as they are, without copying or length checks.
		STUNDataAttribute attribute = new STUNDataAttribute();
		attribute.setData(valueBytes);
		return attribute;
	}

	public STUNDataAttribute(byte[] data)
	{
		setData(data);
	}

	/** 
	 * Gets the attribute converted into a byte array.
	 * 
	 */
	byte[] getValueBytes()
	{
		// Null data encodes as a header with length 0.
		return getData();
	}

	/** 
	 * Gets the attribute represented as human-friendly text.
	 * 
	 */
	public String toString()
	{
		return fm.StringExtensions.format("DATA ({0} bytes)", IntegerExtensions.toString(Integer.valueOf(ArrayExtensions.getLength(getData()))));
	}

}
