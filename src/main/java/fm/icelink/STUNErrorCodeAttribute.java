package fm.icelink;

import fm.Encoding;

/**
 * The STUN ERROR-CODE attribute: two zero bytes, the hundreds digit of the code, the rest of
 * the code (0 to 99), then the reason phrase in UTF-8.
 */
public class STUNErrorCodeAttribute extends STUNAttribute
{
	private int _code;
	private String _reason;

	public STUNErrorCodeAttribute(int code, String reason)
	{
		_code = code;
		_reason = reason;
	}

	public static STUNErrorCodeAttribute fromValueBytes(byte[] value) throws Exception
	{
		if (value.length < 4)
		{
			throw new Exception("ERROR-CODE is too short.");
		}
		int code = (value[2] & 0x07) * 100 + (value[3] & 0xFF);
		return new STUNErrorCodeAttribute(code, Encoding.getUTF8().getString(value, 4, value.length - 4));
	}

	public int getCode()
	{
		return _code;
	}

	@Override
	byte[] getValueBytes()
	{
		byte[] reason = Encoding.getUTF8().getBytes(_reason == null ? "" : _reason);
		byte[] value = new byte[4 + reason.length];
		value[2] = (byte)(_code / 100);
		value[3] = (byte)(_code % 100);
		fm.BitAssistant.copy(reason, 0, value, 4, reason.length);
		return value;
	}

	@Override
	public String toString()
	{
		return fm.StringExtensions.format("ERROR-CODE {0} {1}", fm.IntegerExtensions.toString(_code), _reason);
	}
}
