package fm.icelink;

/**
 * A TURN-TCP ConnectionBind success or error response (method 0x00B).
 */
public class STUNConnectionBindResponse extends STUNMessage
{
	public STUNConnectionBindResponse(byte[] transactionId, boolean success)
	{
		super(0x00B, success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}
}
