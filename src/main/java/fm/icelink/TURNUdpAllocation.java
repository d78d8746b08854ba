package fm.icelink;

import fm.Action3;
import fm.Holder;
import fm.SingleAction;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSocket;

/**
 * A UDP relay allocation: a relay socket (real or virtual) that sends data to peers for the client
 * and hands what peers send to onReceive, together with the server socket the client reaches the
 * server on, through which relayed data goes back to the client.
 */
class TURNUdpAllocation extends TURNAllocation
{
    private UdpSocket _serverSocket;
    private VirtualUdpSocket _virtualServerSocket;
    private UdpSocket _relaySocket;
    private VirtualUdpSocket _virtualRelaySocket;
    private Action3<TURNUdpAllocation, TransportAddress, byte[]> _onReceive;
    private UdpReceiveArgs _receiveArgs;

    public TURNUdpAllocation(UdpSocket serverSocket, VirtualUdpSocket virtualServerSocket, byte[] transactionId, byte[] reservation, UdpSocket relaySocket, VirtualUdpSocket virtualRelaySocket, TransportAddress clientAddress, String username, String realm, int lifetime, Action3<TURNUdpAllocation, TransportAddress, byte[]> onReceive, SingleAction<TransportAddress> onExpire) throws Exception
    {
        super(transactionId, reservation, clientAddress, username, realm, lifetime, onExpire);
        if (relaySocket == null && virtualRelaySocket == null)
        {
            throw new Exception("relaySocket cannot be null");
        }
        _serverSocket = serverSocket;
        _virtualServerSocket = virtualServerSocket;
        _relaySocket = relaySocket;
        _virtualRelaySocket = virtualRelaySocket;
        _onReceive = onReceive;

        final TURNUdpAllocation allocation = this;
        _receiveArgs = new UdpReceiveArgs(null);
        _receiveArgs.setOnSuccess(new SingleAction<UdpReceiveSuccessArgs>()
        {
            public void invoke(UdpReceiveSuccessArgs e)
            {
                allocation.receiveSuccess(e);
            }
        });
        _receiveArgs.setOnComplete(new SingleAction<UdpReceiveCompleteArgs>()
        {
            public void invoke(UdpReceiveCompleteArgs e)
            {
                allocation.doReceive();
            }
        });
    }

    public UdpSocket getServerSocket()
    {
        return _serverSocket;
    }

    public VirtualUdpSocket getVirtualServerSocket()
    {
        return _virtualServerSocket;
    }

    @Override
    public String getLocalIPAddress()
    {
        return _relaySocket != null ? _relaySocket.getLocalIPAddress() : _virtualRelaySocket.getLocalIPAddress();
    }

    @Override
    public int getLocalPort()
    {
        return _relaySocket != null ? _relaySocket.getLocalPort() : _virtualRelaySocket.getLocalPort();
    }

    private boolean getIsClosed()
    {
        return _relaySocket != null ? _relaySocket.getIsClosed() : _virtualRelaySocket.getIsClosed();
    }

    public void startReceiving()
    {
        doReceive();
    }

    /**
     * Receives until the relay socket closes; results that come back synchronously are handled in
     * the loop, the others through the args' callbacks.
     */
    private void doReceive()
    {
        try
        {
            while (!getIsClosed())
            {
                if (_relaySocket == null)
                {
                    _virtualRelaySocket.receiveAsync(_receiveArgs);
                    return;
                }
                Holder<UdpReceiveSuccessArgs> success = new Holder<UdpReceiveSuccessArgs>(null);
                Holder<UdpReceiveFailureArgs> failure = new Holder<UdpReceiveFailureArgs>(null);
                Holder<UdpReceiveCompleteArgs> complete = new Holder<UdpReceiveCompleteArgs>(null);
                if (!_relaySocket.receiveAsync(_receiveArgs, success, failure, complete))
                {
                    return;
                }
                if (success.getValue() != null)
                {
                    receiveSuccess(success.getValue());
                }
            }
        }
        catch (Exception ex)
        {
            if (fm.Log.getIsDebugEnabled())
            {
                fm.Log.debug(fm.StringExtensions.format("Could not receive on relay socket. {0}", ex.getMessage()));
            }
        }
    }

    private void receiveSuccess(UdpReceiveSuccessArgs e)
    {
        try
        {
            _onReceive.invoke(this, new TransportAddress(e.getRemoteIPAddress(), e.getRemotePort()), e.getBuffer());
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Sends data from the relay address to the peer. A failure returns false with the exception.
     */
    public boolean sendData(byte[] data, TransportAddress peerAddress, Holder<Exception> exception)
    {
        try
        {
            if (_relaySocket != null)
            {
                _relaySocket.send(data, peerAddress.getIPAddress(), peerAddress.getPort());
            }
            else
            {
                _virtualRelaySocket.send(data, peerAddress.getIPAddress(), peerAddress.getPort());
            }
            exception.setValue(null);
            return true;
        }
        catch (Exception ex)
        {
            exception.setValue(ex);
            return false;
        }
    }

    @Override
    public void close()
    {
        super.close();
        if (_relaySocket != null)
        {
            _relaySocket.close();
        }
        else
        {
            _virtualRelaySocket.close();
        }
    }
}
