package fm.icelink;

/**
 * A TURN Send indication (method 0x006): data the client asks the server to relay to a peer.
 */
public class STUNSendIndication extends STUNMessage
{
	public STUNSendIndication()
	{
		super(0x006, STUNMessageType.Indication);
	}

	public void setXorPeerAddress(STUNXorPeerAddressAttribute value)
	{
		setAttribute(STUNXorPeerAddressAttribute.class, value);
	}
}
