package fm.icelink;

/**
 * A STUN failure: 500 Server Error.
 */
public class STUNServerErrorException extends STUNException
{
	private static final long serialVersionUID = 1L;

	public STUNServerErrorException(String message)
	{
		super(message);
	}
}
