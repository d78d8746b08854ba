package fm.icelink;

/**
 * A TURN Refresh success or error response (method 0x004) with the granted lifetime.
 */
public class STUNRefreshResponse extends STUNMessage
{
	public STUNRefreshResponse(byte[] transactionId, boolean success)
	{
		super(0x004, success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}
}
