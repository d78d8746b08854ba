package fm.icelink;

/**
 * A TURN Allocate success or error response (method 0x003): the relayed and the client's mapped address, the lifetime and any reservation token.
 */
public class STUNAllocateResponse extends STUNMessage
{
	public STUNAllocateResponse(byte[] transactionId, boolean success)
	{
		super(0x003, success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}

	public void setXorRelayedAddress(STUNXorRelayedAddressAttribute value)
	{
		setAttribute(STUNXorRelayedAddressAttribute.class, value);
	}

	public void setXorMappedAddress(STUNXorMappedAddressAttribute value)
	{
		setAttribute(STUNXorMappedAddressAttribute.class, value);
	}

	public void setMappedAddress(STUNMappedAddressAttribute value)
	{
		setAttribute(STUNMappedAddressAttribute.class, value);
	}

	public void setReservationToken(STUNReservationTokenAttribute value)
	{
		setAttribute(STUNReservationTokenAttribute.class, value);
	}
}
