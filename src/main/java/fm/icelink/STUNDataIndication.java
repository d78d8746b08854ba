package fm.icelink;

/**
 * A TURN Data indication (method 0x007): data a peer sent to the relayed address, passed on to the client.
 */
public class STUNDataIndication extends STUNMessage
{
	public STUNDataIndication()
	{
		super(0x007, STUNMessageType.Indication);
	}

	public void setXorPeerAddress(STUNXorPeerAddressAttribute value)
	{
		setAttribute(STUNXorPeerAddressAttribute.class, value);
	}
}
