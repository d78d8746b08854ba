package fm.icelink;

/**
 * A TURN CreatePermission request (method 0x008): lets the peer IP addresses of its XOR-PEER-ADDRESS attributes send to the relayed address.
 */
public class STUNCreatePermissionRequest extends STUNMessage
{
	public STUNCreatePermissionRequest()
	{
		super(0x008, STUNMessageType.Request);
	}

	public void setXorPeerAddress(STUNXorPeerAddressAttribute value)
	{
		setAttribute(STUNXorPeerAddressAttribute.class, value);
	}
}
