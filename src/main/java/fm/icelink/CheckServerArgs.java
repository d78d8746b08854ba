package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * What ServerCheck checks: the server address and port, optional relay credentials (with both
 * username and password set, an Allocate is sent instead of a Binding request), the timeout in
 * milliseconds, the address family to send from, and the callbacks for the outcome.
 */
public class CheckServerArgs extends Dynamic
{
    private String _serverIPAddress;
    private int _serverPort;
    private String _relayUsername;
    private String _relayPassword;
    private String _relayRealm;
    private int _timeout = 5000;
    private boolean _ipv6;
    private SingleAction<CheckServerSuccessArgs> _onSuccess;
    private SingleAction<CheckServerFailureArgs> _onFailure;

    public CheckServerArgs(String serverIPAddress, int serverPort)
    {
        _serverIPAddress = serverIPAddress;
        _serverPort = serverPort;
    }

    public String getServerIPAddress()
    {
        return _serverIPAddress;
    }

    public int getServerPort()
    {
        return _serverPort;
    }

    public String getRelayUsername()
    {
        return _relayUsername;
    }

    public void setRelayUsername(String value)
    {
        _relayUsername = value;
    }

    public String getRelayPassword()
    {
        return _relayPassword;
    }

    public void setRelayPassword(String value)
    {
        _relayPassword = value;
    }

    public String getRelayRealm()
    {
        return _relayRealm;
    }

    public void setRelayRealm(String value)
    {
        _relayRealm = value;
    }

    public int getTimeout()
    {
        return _timeout;
    }

    public void setTimeout(int value)
    {
        _timeout = value;
    }

    public boolean getIpv6()
    {
        return _ipv6;
    }

    public void setIpv6(boolean value)
    {
        _ipv6 = value;
    }

    public SingleAction<CheckServerSuccessArgs> getOnSuccess()
    {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<CheckServerSuccessArgs> value)
    {
        _onSuccess = value;
    }

    public SingleAction<CheckServerFailureArgs> getOnFailure()
    {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<CheckServerFailureArgs> value)
    {
        _onFailure = value;
    }
}
