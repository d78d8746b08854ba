package fm.icelink;

/**
 * A TURN ChannelBind success or error response (method 0x009).
 */
public class STUNChannelBindResponse extends STUNMessage
{
	public STUNChannelBindResponse(byte[] transactionId, boolean success)
	{
		super(0x009, success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}
}
