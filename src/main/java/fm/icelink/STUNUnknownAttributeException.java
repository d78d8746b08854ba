package fm.icelink;

/**
 * A STUN failure: 420 Unknown Attribute, with the attribute types the server did not know.
 */
public class STUNUnknownAttributeException extends STUNException
{
	private static final long serialVersionUID = 1L;
	private STUNUnknownAttributesAttribute _unknownAttributes;

	public STUNUnknownAttributeException(String message, STUNUnknownAttributesAttribute unknownAttributes)
	{
		super(message);
		_unknownAttributes = unknownAttributes;
	}

	public STUNUnknownAttributesAttribute getUnknownAttributes()
	{
		return _unknownAttributes;
	}
}
