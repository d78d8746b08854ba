/*
 * Has one constructor, which passes the caller's message to STUNException.
 */
package fm.icelink;

/**
 * A STUN failure: 403 Forbidden.
 */
public class STUNForbiddenException extends STUNException
{
	private static final long serialVersionUID = 1L;

	public STUNForbiddenException(String message)
	{
		super(message);
	}
}
