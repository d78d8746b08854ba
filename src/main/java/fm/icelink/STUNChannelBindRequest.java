package fm.icelink;

/**
 * A TURN ChannelBind request (method 0x009): binds a channel number (0x4000 to 0x7FFE) to a peer address.
 */
public class STUNChannelBindRequest extends STUNMessage
{
	public STUNChannelBindRequest()
	{
		super(0x009, STUNMessageType.Request);
	}

	public STUNChannelNumberAttribute getChannelNumber()
	{
		return (STUNChannelNumberAttribute)getAttribute(STUNChannelNumberAttribute.class);
	}

	public void setChannelNumber(STUNChannelNumberAttribute value)
	{
		setAttribute(STUNChannelNumberAttribute.class, value);
	}

	public void setXorPeerAddress(STUNXorPeerAddressAttribute value)
	{
		setAttribute(STUNXorPeerAddressAttribute.class, value);
	}
}
