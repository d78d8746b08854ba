/*
 * The no-argument constructor passes the fixed reason text to STUNException; the other constructor
 * passes the caller's message instead.
 */
package fm.icelink;

/**
 * A STUN failure: 447 Connection Timeout or Failure.
 */
public class STUNConnectionTimeoutOrFailureException extends STUNException
{
	private static final long serialVersionUID = 1L;

	public STUNConnectionTimeoutOrFailureException()
	{
		super("Connection Timeout or Failure.");
	}

	public STUNConnectionTimeoutOrFailureException(String message)
	{
		super(message);
	}
}
