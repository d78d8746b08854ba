package fm.icelink;

/**
 * The wire type of a registered attribute class and the factory that builds it.
 */
public class STUNAttributeRegistration
{
	private byte[] _typeBytes;
	private STUNAttributeCreationDelegate _creationDelegate;

	public STUNAttributeRegistration(byte[] typeBytes, STUNAttributeCreationDelegate creationDelegate)
	{
		_typeBytes = typeBytes;
		_creationDelegate = creationDelegate;
	}

	public byte[] getTypeBytes()
	{
		return _typeBytes;
	}

	public STUNAttributeCreationDelegate getCreationDelegate()
	{
		return _creationDelegate;
	}
}
