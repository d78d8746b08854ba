package fm.icelink;

/**
 * A STUN Binding request (method 0x001), with the ICE attributes of a connectivity check.
 */
public class STUNBindingRequest extends STUNMessage
{
	public STUNBindingRequest()
	{
		super(0x001, STUNMessageType.Request);
	}

	public void setPriority(STUNPriorityAttribute value)
	{
		setAttribute(STUNPriorityAttribute.class, value);
	}

	public void setUseCandidate(STUNUseCandidateAttribute value)
	{
		setAttribute(STUNUseCandidateAttribute.class, value);
	}

	public void setIceControlled(STUNIceControlledAttribute value)
	{
		setAttribute(STUNIceControlledAttribute.class, value);
	}

	public void setIceControlling(STUNIceControllingAttribute value)
	{
		setAttribute(STUNIceControllingAttribute.class, value);
	}
}
