package fm.icelink;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.ByteCollection;

import java.util.ArrayList;

/**
 * Represents an STUN unknown attributes attribute.
 */
public class STUNUnknownAttributesAttribute extends STUNAttribute
{
	private ArrayList<byte[]> _typeList = new ArrayList<byte[]>();

	/**
	 * Adds an attribute type to the unknown attributes attribute.
	 * @param type The type to be added.
	 */
	public void addType(byte[] type)
	{
		_typeList.add(type);
	}

	/**
	 * Creates an unknown attributes attribute from the value bytes specified.
	 * @param value The value bytes.
	 * @return The created unknown attributes attribute.
	 */
	public static STUNUnknownAttributesAttribute fromValueBytes(byte[] value)
	{
		// Reads 2-byte types. An odd trailing byte is skipped and 00 00 pairs are dropped.
		// Example: 00 01 00 00 80 gives the single type 00 01.
		STUNUnknownAttributesAttribute unknownAttr = new STUNUnknownAttributesAttribute();

		for (int i = 0; i + 1 < ArrayExtensions.getLength(value); i += 2)
		{
			byte[] type = BitAssistant.subArray(value, i, 2);

			// scrape empty types
			if (!((type[0] == 0) && (type[1] == 0)))
			{
				unknownAttr._typeList.add(type);
			}
		}

		return unknownAttr;
	}

	/**
	 * Gets the attribute types from the unknown attributes attribute.
	 * @return The attribute types.
	 */
	public ArrayList<byte[]> getTypes()
	{
		// Returns the live list, so changes made by callers affect getValueBytes.
		return _typeList;
	}

	/**
	 * Gets the value bytes from the unknown attributes attribute.
	 * @return The value bytes.
	 */
	@Override
	byte[] getValueBytes()
	{
		ByteCollection value = new ByteCollection();

		if (getTypes() != null)
		{
			for (byte[] typeBytes : getTypes())
			{
				// Types are concatenated in list order, with nothing added between them.
				value.addRange(typeBytes);
			}
		}

		return value.toArray();
	}

	/**
	 * Removes an attribute type from the unknown attributes attribute.
	 * @param typeBytes The type to be removed.
	 */
	public void removeType(byte[] typeBytes)
	{
		// ArrayList.remove compares arrays by identity, so only the very same array instance is
		// removed.
		_typeList.remove(typeBytes);
	}
}
