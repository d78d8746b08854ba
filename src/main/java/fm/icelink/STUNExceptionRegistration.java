package fm.icelink;

/**
 * The error code of a registered exception class and the factory that builds it.
 */
public class STUNExceptionRegistration
{
	private int _code;
	private STUNExceptionCreationDelegate _creationDelegate;

	public STUNExceptionRegistration(int code, STUNExceptionCreationDelegate creationDelegate)
	{
		_code = code;
		_creationDelegate = creationDelegate;
	}

	public int getCode()
	{
		return _code;
	}

	public STUNExceptionCreationDelegate getCreationDelegate()
	{
		return _creationDelegate;
	}
}
