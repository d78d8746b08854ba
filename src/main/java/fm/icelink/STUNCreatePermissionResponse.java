package fm.icelink;

/**
 * A TURN CreatePermission success or error response (method 0x008).
 */
public class STUNCreatePermissionResponse extends STUNMessage
{
	public STUNCreatePermissionResponse(byte[] transactionId, boolean success)
	{
		super(0x008, success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}
}
