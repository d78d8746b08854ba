/*
 * Either constructor passes a message to STUNException; the no-argument one uses a fixed reason
 * text.
 */
package fm.icelink;

/**
 * A STUN failure: 446 Connection Already Exists.
 */
public class STUNConnectionAlreadyExistsException extends STUNException
{
	private static final long serialVersionUID = 1L;

	public STUNConnectionAlreadyExistsException()
	{
		super("Connection Already Exists.");
	}

	public STUNConnectionAlreadyExistsException(String message)
	{
		super(message);
	}
}
