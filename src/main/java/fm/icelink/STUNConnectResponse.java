package fm.icelink;

/**
 * A TURN-TCP Connect success or error response (method 0x00A) with the CONNECTION-ID of the new peer connection.
 */
public class STUNConnectResponse extends STUNMessage
{
	public STUNConnectResponse(byte[] transactionId, boolean success)
	{
		super(0x00A, success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}

	public STUNConnectionIdAttribute getConnectionId()
	{
		return (STUNConnectionIdAttribute)getAttribute(STUNConnectionIdAttribute.class);
	}

	public void setConnectionId(STUNConnectionIdAttribute value)
	{
		setAttribute(STUNConnectionIdAttribute.class, value);
	}
}
