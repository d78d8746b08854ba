package fm.icelink;

/**
 * A STUN failure: an error response that lacks what its code requires.
 */
public class STUNInvalidErrorCodeException extends STUNException
{
	private static final long serialVersionUID = 1L;

	public STUNInvalidErrorCodeException(String message)
	{
		super(message);
	}
}
