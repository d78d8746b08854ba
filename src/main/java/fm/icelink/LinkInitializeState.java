package fm.icelink;

/**
 * Carries one server address through its DNS lookup while a link initializes: the slot it
 * fills, the host and port, and the callback to run once all lookups are done.
 */
class LinkInitializeState
{
    private int _index;
    private String _host;
    private int _port;
    private fm.SingleAction<Link> _complete;

    public int getIndex()
    {
        return _index;
    }

    public void setIndex(int value)
    {
        _index = value;
    }

    public String getHost()
    {
        return _host;
    }

    public void setHost(String value)
    {
        _host = value;
    }

    public int getPort()
    {
        return _port;
    }

    public void setPort(int value)
    {
        _port = value;
    }

    public fm.SingleAction<Link> getComplete()
    {
        return _complete;
    }

    public void setComplete(fm.SingleAction<Link> value)
    {
        _complete = value;
    }
}
