/*
 * Builds the Allocate request a client sends to a TURN server. Each getter and setter reads or
 * replaces one attribute in STUNMessage's list, which is keyed by class, so setting again replaces
 * the earlier value and null removes it.
 */
package fm.icelink;

/**
 * A TURN Allocate request (method 0x003): asks the server for a relayed transport address.
 */
public class STUNAllocateRequest extends STUNMessage
{
	public STUNAllocateRequest()
	{
		// No transaction ID is passed, so the STUNMessage constructor draws a random 12-byte one.
		super(0x003, STUNMessageType.Request);
	}

	public STUNRequestedTransportAttribute getRequestedTransport()
	{
		return (STUNRequestedTransportAttribute)getAttribute(STUNRequestedTransportAttribute.class);
	}

	public void setRequestedTransport(STUNRequestedTransportAttribute value)
	{
		setAttribute(STUNRequestedTransportAttribute.class, value);
	}

	public STUNEvenPortAttribute getEvenPort()
	{
		return (STUNEvenPortAttribute)getAttribute(STUNEvenPortAttribute.class);
	}

	public void setEvenPort(STUNEvenPortAttribute value)
	{
		setAttribute(STUNEvenPortAttribute.class, value);
	}

	public STUNReservationTokenAttribute getReservationToken()
	{
		return (STUNReservationTokenAttribute)getAttribute(STUNReservationTokenAttribute.class);
	}

	public STUNDontFragmentAttribute getDontFragment()
	{
		return (STUNDontFragmentAttribute)getAttribute(STUNDontFragmentAttribute.class);
	}

	public void setRequestedAddressFamily(STUNRequestedAddressFamilyAttribute value)
	{
		setAttribute(STUNRequestedAddressFamilyAttribute.class, value);
	}
}
