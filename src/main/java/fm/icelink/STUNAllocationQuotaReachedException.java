package fm.icelink;

/**
 * A STUN failure: 486 Allocation Quota Reached.
 */
public class STUNAllocationQuotaReachedException extends STUNException
{
	private static final long serialVersionUID = 1L;

	public STUNAllocationQuotaReachedException(String message)
	{
		super(message);
	}
}
