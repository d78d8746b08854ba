/*
 * One constructor gives the fixed reason text; the other passes the caller's message to
 * STUNException.
 */
package fm.icelink;

/**
 * A STUN failure: 437 Allocation Mismatch.
 */
public class STUNAllocationMismatchException extends STUNException
{
	private static final long serialVersionUID = 1L;

	public STUNAllocationMismatchException()
	{
		super("Allocation Mismatch.");
	}

	public STUNAllocationMismatchException(String message)
	{
		super(message);
	}
}
