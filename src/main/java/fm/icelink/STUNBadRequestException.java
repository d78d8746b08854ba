/*
 * The no-argument constructor fills in a fixed message; the other passes the caller's text
 * unchanged.
 */
package fm.icelink;

/**
 * A STUN failure: 400 Bad Request.
 */
public class STUNBadRequestException extends STUNException
{
	private static final long serialVersionUID = 1L;

	public STUNBadRequestException()
	{
		super("Bad Request.");
	}

	public STUNBadRequestException(String message)
	{
		super(message);
	}
}
