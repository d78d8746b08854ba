package fm.icelink;

/**
 * A server check that got an answer: the public (mapped) address the server saw the check come
 * from.
 */
public class CheckServerSuccessArgs extends CheckServerOutputArgs
{
    private String _publicIPAddress;
    private int _publicPort;

    public String getPublicIPAddress()
    {
        return _publicIPAddress;
    }

    public void setPublicIPAddress(String value)
    {
        _publicIPAddress = value;
    }

    public int getPublicPort()
    {
        return _publicPort;
    }

    public void setPublicPort(int value)
    {
        _publicPort = value;
    }
}
