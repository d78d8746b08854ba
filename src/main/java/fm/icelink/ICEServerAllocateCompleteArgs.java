package fm.icelink;

/**
 * Arguments for the end of a TURN allocate against a list of servers.
 */
class ICEServerAllocateCompleteArgs extends ICEServerBindCompleteArgs
{
    private String _username;
    private String _realm;
    private String _password;

    public String getUsername()
    {
        return _username;
    }

    public void setUsername(String value)
    {
        _username = value;
    }

    public String getRealm()
    {
        return _realm;
    }

    public void setRealm(String value)
    {
        _realm = value;
    }

    public String getPassword()
    {
        return _password;
    }

    public void setPassword(String value)
    {
        _password = value;
    }
}
