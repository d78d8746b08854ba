package fm.icelink;

/**
 * A STUN failure found by the requester: a response whose transaction ID is not the request's.
 */
public class STUNInvalidTransactionIdException extends STUNException
{
	private static final long serialVersionUID = 1L;

	public STUNInvalidTransactionIdException(String message)
	{
		super(message);
	}
}
