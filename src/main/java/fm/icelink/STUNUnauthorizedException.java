package fm.icelink;

/**
 * A STUN failure: 401 Unauthorized. Carries the NONCE and REALM of the error response, which a client
 * needs to retry with credentials.
 */
public class STUNUnauthorizedException extends STUNException
{
	private static final long serialVersionUID = 1L;
	private STUNNonceAttribute _nonce;
	private STUNRealmAttribute _realm;

	public STUNUnauthorizedException()
	{
		super("Unauthorized.");
	}

	public STUNUnauthorizedException(String message, STUNNonceAttribute nonce, STUNRealmAttribute realm)
	{
		super(message);
		_nonce = nonce;
		_realm = realm;
	}

	public STUNNonceAttribute getNonce()
	{
		return _nonce;
	}

	public STUNRealmAttribute getRealm()
	{
		return _realm;
	}
}
