/*
 * Exception for the 442 failure that adds no data to STUNException; one constructor supplies a
 * fixed message and the other takes the caller's.
 */
package fm.icelink;

/**
 * A STUN failure: 442 Unsupported Transport Protocol.
 */
public class STUNUnsupportedTransportProtocolException extends STUNException
{
	private static final long serialVersionUID = 1L;

	public STUNUnsupportedTransportProtocolException()
	{
		super("Unsupported Transport Protocol.");
	}

	public STUNUnsupportedTransportProtocolException(String message)
	{
		super(message);
	}
}
