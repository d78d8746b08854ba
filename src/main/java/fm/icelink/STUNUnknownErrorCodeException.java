package fm.icelink;

/**
 * A STUN error response with a code no exception is registered for. It carries the code.
 */
public class STUNUnknownErrorCodeException extends STUNException
{
	private static final long serialVersionUID = 1L;

	private int _errorCode;

	public STUNUnknownErrorCodeException(String message, int errorCode)
	{
		super(message);
		_errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return _errorCode;
	}
}
