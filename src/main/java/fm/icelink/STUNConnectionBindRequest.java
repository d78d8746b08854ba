package fm.icelink;

/**
 * A TURN-TCP ConnectionBind request (method 0x00B, RFC 6062): joins the connection it is sent on, as client data connection, to the peer connection with its CONNECTION-ID.
 */
public class STUNConnectionBindRequest extends STUNMessage
{
	public STUNConnectionBindRequest()
	{
		super(0x00B, STUNMessageType.Request);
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
