package fm.icelink;

import fm.Action4;
import fm.SingleAction;
import fm.UdpSocket;

import java.util.ArrayList;

/**
 * A host candidate: a UDP socket bound to a local address (or a virtual socket on a virtual
 * adapter), or the host address a peer signalled. A local host candidate owns the message
 * broker of its socket and hands what the broker receives to the candidate it arrived on:
 * datagrams that came through a TURN server go to the relayed candidate allocated from this
 * socket, everything else to the host candidate itself.
 */
class ICEUdpHostCandidate extends ICEUdpCandidate
{
    private UdpSocket _socket;
    private VirtualUdpSocket _virtualSocket;
    private ICEUdpMessageBroker _messageBroker;
    private long _adapterSpeed;
    private String _mask;
    private ArrayList<ICEUdpRelayedCandidate> _relayedCandidates = new ArrayList<ICEUdpRelayedCandidate>();
    private Object _relayedCandidatesLock = new Object();

    /**
     * A local host candidate on a bound socket. Its broker joins the shared transaction thread
     * at once; listening starts with startListening on the broker.
     */
    public ICEUdpHostCandidate(UdpSocket socket, VirtualUdpSocket virtualSocket, int componentId, String sdpMediaType, int mediaStreamIndex, long adapterSpeed, String mask, StreamProtocol protocol) throws Exception
    {
        super(socket != null ? socket.getLocalIPAddress() : virtualSocket.getLocalIPAddress(), socket != null ? socket.getLocalPort() : virtualSocket.getLocalPort(), componentId, sdpMediaType, mediaStreamIndex);
        _socket = socket;
        _virtualSocket = virtualSocket;
        _adapterSpeed = adapterSpeed;
        _mask = mask;
        _messageBroker = new ICEUdpMessageBroker(socket, virtualSocket, protocol);
        final ICEUdpHostCandidate candidate = this;
        _messageBroker.setOnData(new Action4<byte[], TransportAddress, Boolean, Integer>() { public void invoke(byte[] data, TransportAddress remoteAddress, Boolean relayed, Integer discardedPacketCount) {
            candidate.receivingCandidate(relayed).raiseData(data, remoteAddress);
        } });
        _messageBroker.setOnSTUNRequest(new Action4<STUNMessage, TransportAddress, Boolean, Integer>() { public void invoke(STUNMessage request, TransportAddress remoteAddress, Boolean relayed, Integer discardedPacketCount) {
            candidate.receivingCandidate(relayed).raiseSTUNRequest(request, remoteAddress, relayed);
        } });
        _messageBroker.setOnSTUNResponse(new Action4<STUNMessage, TransportAddress, Boolean, Integer>() { public void invoke(STUNMessage response, TransportAddress remoteAddress, Boolean relayed, Integer discardedPacketCount) {
            candidate.receivingCandidate(relayed).raiseSTUNResponse(response, remoteAddress);
        } });
        _messageBroker.setOnSendRequest(new SingleAction<ICESendRequestArgs>() { public void invoke(ICESendRequestArgs sendRequestArgs) {
            candidate.raiseSendRequest(sendRequestArgs);
        } });
        _messageBroker.setOnSendResponse(new SingleAction<ICESendResponseArgs>() { public void invoke(ICESendResponseArgs sendResponseArgs) {
            candidate.raiseSendResponse(sendResponseArgs);
        } });
        _messageBroker.start();
    }

    /**
     * A remote host candidate.
     */
    public ICEUdpHostCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex)
    {
        super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex);
    }

    int getTypePreference()
    {
        return 126;
    }

    TransportAddress getBaseAddress()
    {
        return new TransportAddress(getIPAddress(), getPort());
    }

    public ICEMessageBroker getMessageBroker()
    {
        return _messageBroker;
    }

    public long getAdapterSpeed()
    {
        return _adapterSpeed;
    }

    public String getMask()
    {
        return _mask;
    }

    public int getLocalPreference()
    {
        return super.getLocalPreference();
    }

    /**
     * Also the local preference of every candidate that sends through this socket.
     */
    public void setLocalPreference(int value)
    {
        if (_messageBroker != null)
        {
            _messageBroker.setLocalPreference(value);
        }
    }

    void addRelayedCandidate(ICEUdpRelayedCandidate relayedCandidate)
    {
        synchronized (_relayedCandidatesLock)
        {
            _relayedCandidates.add(relayedCandidate);
        }
    }

    void removeRelayedCandidate(ICEUdpRelayedCandidate relayedCandidate)
    {
        synchronized (_relayedCandidatesLock)
        {
            _relayedCandidates.remove(relayedCandidate);
        }
    }

    private ICECandidate receivingCandidate(boolean relayed)
    {
        if (relayed)
        {
            synchronized (_relayedCandidatesLock)
            {
                if (_relayedCandidates.size() > 0)
                {
                    return _relayedCandidates.get(0);
                }
            }
        }
        return this;
    }

    /**
     * Leaves the broker's transaction thread and closes the socket, which ends listening.
     */
    public void close()
    {
        if (_messageBroker != null)
        {
            _messageBroker.stop();
        }
        if (_socket != null)
        {
            _socket.close();
        }
        if (_virtualSocket != null)
        {
            _virtualSocket.close();
        }
    }
}
