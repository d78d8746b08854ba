package fm.icelink;

/**
 * A TURN Refresh request (method 0x004): extends an allocation by its LIFETIME, or deletes it with a lifetime of 0.
 */
public class STUNRefreshRequest extends STUNMessage
{
	public STUNRefreshRequest()
	{
		super(0x004, STUNMessageType.Request);
	}
}
