/*
 * A plain holder: each getter returns what its setter last stored, with no checks, so a null
 * address or credential comes back as null. Every field starts at its Java default, so the port
 * and timeout read 0 until set, unlike CheckServerArgs, whose timeout starts at 5000.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * The settings of a server check, echoed into its outcome: the base of CheckServerSuccessArgs
 * and CheckServerFailureArgs.
 */
public abstract class CheckServerOutputArgs extends Dynamic
{
    private String _serverIPAddress;
    private int _serverPort;
    private String _relayUsername;
    private String _relayPassword;
    private String _relayRealm;
    /**
     * Milliseconds, as in CheckServerArgs. It is 0 here until something copies the check's value
     * in.
     */
    private int _timeout;

    public String getServerIPAddress()
    {
        return _serverIPAddress;
    }

    public void setServerIPAddress(String value)
    {
        _serverIPAddress = value;
    }

    public int getServerPort()
    {
        return _serverPort;
    }

    public void setServerPort(int value)
    {
        _serverPort = value;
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
}
