package fm.icelink;

import fm.SingleAction;

/**
 * What a TCP Connect request carries from its start to the end of the outbound connect: the
 * request, the response once known, the server event args and the callback that sends the
 * response.
 */
class TURNTcpConnectState
{
    private STUNConnectRequest _request;
    private STUNMessage _response;
    private ServerEventArgs _serverArgs;
    private SingleAction<STUNMessage> _callback;

    public STUNConnectRequest getRequest()
    {
        return _request;
    }

    public void setRequest(STUNConnectRequest value)
    {
        _request = value;
    }

    public STUNMessage getResponse()
    {
        return _response;
    }

    public void setResponse(STUNMessage value)
    {
        _response = value;
    }

    public ServerEventArgs getServerArgs()
    {
        return _serverArgs;
    }

    public void setServerArgs(ServerEventArgs value)
    {
        _serverArgs = value;
    }

    public SingleAction<STUNMessage> getCallback()
    {
        return _callback;
    }

    public void setCallback(SingleAction<STUNMessage> value)
    {
        _callback = value;
    }
}
