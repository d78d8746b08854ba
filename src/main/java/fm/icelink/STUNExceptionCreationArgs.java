package fm.icelink;

/**
 * The error response an exception factory reads.
 */
public class STUNExceptionCreationArgs
{
	private STUNMessage _response;

	public STUNExceptionCreationArgs(STUNMessage response)
	{
		_response = response;
	}

	public STUNMessage getResponse()
	{
		return _response;
	}
}
