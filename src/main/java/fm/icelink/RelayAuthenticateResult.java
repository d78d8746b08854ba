package fm.icelink;

/**
 * The answer of the relay authenticate callback: the user's password, from which the server
 * derives the long-term key, or that key itself. A null result refuses the user.
 */
public class RelayAuthenticateResult
{
    private String _password;
    private byte[] _longTermKeyBytes;

    public RelayAuthenticateResult(String password)
    {
        _password = password;
    }

    public RelayAuthenticateResult(byte[] longTermKeyBytes)
    {
        _longTermKeyBytes = longTermKeyBytes;
    }

    public String getPassword()
    {
        return _password;
    }

    public byte[] getLongTermKeyBytes()
    {
        return _longTermKeyBytes;
    }
}
