package fm.icelink;

/**
 * The class of a STUN message.
 */
public enum STUNMessageType
{
	Request,
	Indication,
	SuccessResponse,
	ErrorResponse
}
