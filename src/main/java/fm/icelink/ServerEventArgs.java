/*
 * Record for one server event. Server creates it with itself and the remote address, then fills it
 * through setters with the event type, the protocol and the info object for the operation.
 * Handlers read these values, and a handler of the before-processing event may set the cancel flag
 * and error text for Server to act on.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Raised by Server before a request is processed (addRequestReceived: a handler may cancel it,
 * and the client then gets an error response with the cancel error) and after (addRequestProcessed).
 * Of the *Info values, the one for the event's operation is set.
 */
public class ServerEventArgs extends Dynamic
{
    private Server _server;
    private TransportAddress _remoteAddress;
    private EventType _eventType;
    private ProtocolType _protocolType;
    /**
     * Only a handler of the before-processing event can usefully set it, although this class does
     * not stop it being set at any time.
     */
    private boolean _cancelled;
    /**
     * Error text for the client's response when the event is cancelled. Setting it alone does not
     * cancel, because the flag is kept separately.
     */
    private String _cancelledError;
    /**
     * Each of the info fields from here on starts null. Only the one matching the event's
     * operation is filled, so a handler should read that one and expect null from the others.
     */
    private AllocateInfo _allocateInfo;
    private ChannelBindInfo _channelBindInfo;
    private ConnectInfo _connectInfo;
    private ConnectionBindInfo _connectionBindInfo;
    private CreatePermissionInfo _createPermissionInfo;
    private ReceiveInfo _receiveInfo;
    private RefreshInfo _refreshInfo;
    private SendInfo _sendInfo;

    /**
     * The server and remote address are fixed here with no setters. Every other field starts at
     * its Java default, null or false, until Server sets it.
     */
    public ServerEventArgs(Server server, TransportAddress remoteAddress)
    {
        _server = server;
        _remoteAddress = remoteAddress;
    }

    public Server getServer()
    {
        return _server;
    }

    /**
     * The client's address (for a receive: the peer's).
     */
    public TransportAddress getRemoteAddress()
    {
        return _remoteAddress;
    }

    public EventType getEventType()
    {
        return _eventType;
    }

    public void setEventType(EventType value)
    {
        _eventType = value;
    }

    public ProtocolType getProtocolType()
    {
        return _protocolType;
    }

    public void setProtocolType(ProtocolType value)
    {
        _protocolType = value;
    }

    public boolean getCancelled()
    {
        return _cancelled;
    }

    /**
     * Setting false after another handler set true clears the cancellation, because the last write
     * wins.
     */
    public void setCancelled(boolean value)
    {
        _cancelled = value;
    }

    public String getCancelledError()
    {
        return _cancelledError;
    }

    public void setCancelledError(String value)
    {
        _cancelledError = value;
    }

    public AllocateInfo getAllocateInfo()
    {
        return _allocateInfo;
    }

    public void setAllocateInfo(AllocateInfo value)
    {
        _allocateInfo = value;
    }

    public ChannelBindInfo getChannelBindInfo()
    {
        return _channelBindInfo;
    }

    public void setChannelBindInfo(ChannelBindInfo value)
    {
        _channelBindInfo = value;
    }

    public ConnectInfo getConnectInfo()
    {
        return _connectInfo;
    }

    public void setConnectInfo(ConnectInfo value)
    {
        _connectInfo = value;
    }

    public ConnectionBindInfo getConnectionBindInfo()
    {
        return _connectionBindInfo;
    }

    public void setConnectionBindInfo(ConnectionBindInfo value)
    {
        _connectionBindInfo = value;
    }

    public CreatePermissionInfo getCreatePermissionInfo()
    {
        return _createPermissionInfo;
    }

    public void setCreatePermissionInfo(CreatePermissionInfo value)
    {
        _createPermissionInfo = value;
    }

    public ReceiveInfo getReceiveInfo()
    {
        return _receiveInfo;
    }

    public void setReceiveInfo(ReceiveInfo value)
    {
        _receiveInfo = value;
    }

    public RefreshInfo getRefreshInfo()
    {
        return _refreshInfo;
    }

    public void setRefreshInfo(RefreshInfo value)
    {
        _refreshInfo = value;
    }

    public SendInfo getSendInfo()
    {
        return _sendInfo;
    }

    public void setSendInfo(SendInfo value)
    {
        _sendInfo = value;
    }
}
