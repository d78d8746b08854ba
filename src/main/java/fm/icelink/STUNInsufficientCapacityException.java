/*
 * Only a message constructor exists, so callers always supply the reason text themselves.
 */
package fm.icelink;

/**
 * A STUN failure: 508 Insufficient Capacity.
 */
public class STUNInsufficientCapacityException extends STUNException
{
	private static final long serialVersionUID = 1L;

	public STUNInsufficientCapacityException(String message)
	{
		super(message);
	}
}
