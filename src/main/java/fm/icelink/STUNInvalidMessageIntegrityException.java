package fm.icelink;

/**
 * A STUN failure: a MESSAGE-INTEGRITY that is missing or wrong.
 */
public class STUNInvalidMessageIntegrityException extends STUNException
{
	private static final long serialVersionUID = 1L;

	public STUNInvalidMessageIntegrityException(String message)
	{
		super(message);
	}
}
