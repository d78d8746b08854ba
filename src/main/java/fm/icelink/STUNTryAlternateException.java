package fm.icelink;

/**
 * A STUN failure: 300 Try Alternate, with the server to try instead.
 */
public class STUNTryAlternateException extends STUNException
{
	private static final long serialVersionUID = 1L;
	private STUNAlternateServerAttribute _alternateServer;

	public STUNTryAlternateException(String message, STUNAlternateServerAttribute alternateServer)
	{
		super(message);
		_alternateServer = alternateServer;
	}

	public STUNAlternateServerAttribute getAlternateServer()
	{
		return _alternateServer;
	}
}
