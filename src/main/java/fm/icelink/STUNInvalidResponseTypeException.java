package fm.icelink;

/**
 * A STUN failure found by the requester: a response of another kind than the request asks for.
 */
public class STUNInvalidResponseTypeException extends STUNException
{
	private static final long serialVersionUID = 1L;

	public STUNInvalidResponseTypeException(String message)
	{
		super(message);
	}
}
