package fm.icelink;

/**
 * A STUN failure: 487 Role Conflict, with the ICE role attributes of the error response (either
 * may be null).
 */
public class STUNRoleConflictException extends STUNException
{
	private static final long serialVersionUID = 1L;
	private STUNIceControlledAttribute _iceControlled;
	private STUNIceControllingAttribute _iceControlling;

	public STUNRoleConflictException(String message, STUNIceControlledAttribute iceControlled, STUNIceControllingAttribute iceControlling)
	{
		super(message);
		_iceControlled = iceControlled;
		_iceControlling = iceControlling;
	}

	public STUNIceControlledAttribute getIceControlled()
	{
		return _iceControlled;
	}

	public STUNIceControllingAttribute getIceControlling()
	{
		return _iceControlling;
	}
}
