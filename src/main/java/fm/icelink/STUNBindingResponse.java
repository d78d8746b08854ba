package fm.icelink;

/**
 * A STUN Binding success or error response (method 0x001) to the request with the same
 * transaction ID.
 */
public class STUNBindingResponse extends STUNMessage
{
	public STUNBindingResponse(byte[] transactionId, boolean success)
	{
		super(0x001, success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}

	public void setMappedAddress(STUNMappedAddressAttribute value)
	{
		setAttribute(STUNMappedAddressAttribute.class, value);
	}

	public void setXorMappedAddress(STUNXorMappedAddressAttribute value)
	{
		setAttribute(STUNXorMappedAddressAttribute.class, value);
	}
}
