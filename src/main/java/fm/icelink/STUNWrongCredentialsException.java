/*
 * Exception for the 441 failure that adds no data to STUNException; one constructor gives a fixed
 * message and the other takes the caller's.
 */
package fm.icelink;

/**
 * A STUN failure: 441 Wrong Credentials.
 */
public class STUNWrongCredentialsException extends STUNException
{
	private static final long serialVersionUID = 1L;

	public STUNWrongCredentialsException()
	{
		super("Wrong Credentials.");
	}

	public STUNWrongCredentialsException(String message)
	{
		super(message);
	}
}
