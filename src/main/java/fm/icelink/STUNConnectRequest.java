package fm.icelink;

/**
 * A TURN-TCP Connect request (method 0x00A, RFC 6062): asks the server to open a TCP connection to a peer.
 */
public class STUNConnectRequest extends STUNMessage
{
	public STUNConnectRequest()
	{
		super(0x00A, STUNMessageType.Request);
	}

	public void setXorPeerAddress(STUNXorPeerAddressAttribute value)
	{
		setAttribute(STUNXorPeerAddressAttribute.class, value);
	}
}
