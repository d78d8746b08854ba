package fm.icelink;

/**
 * What the relay authenticate callback of Server.enableRelay is asked about: the username and
 * realm of a TURN request and its operation.
 */
public class RelayAuthenticateArgs
{
    private String _username;
    private String _realm;
    private RelayOperation _operation;

    public RelayAuthenticateArgs(String username, String realm, RelayOperation operation)
    {
        _username = username;
        _realm = realm;
        _operation = operation;
    }

    public String getUsername()
    {
        return _username;
    }

    public String getRealm()
    {
        return _realm;
    }

    public RelayOperation getOperation()
    {
        return _operation;
    }
}
