package fm.icelink;

/**
 * Sends and receives the datagrams of one local socket for ICE: STUN request transactions with
 * retransmission, STUN responses and raw media data, directly or through a TURN relay.
 */
abstract class ICEMessageBroker
{
    /**
     * The local preference of the host candidate that owns the socket (0 to 65535).
     */
    private int _localPreference = 65535;

    public int getLocalPreference()
    {
        return _localPreference;
    }

    public void setLocalPreference(int value)
    {
        _localPreference = value;
    }

    public abstract void sendRequest(ICESendRequestArgs sendRequestArgs) throws Exception;

    public abstract void sendResponse(ICESendResponseArgs sendResponseArgs) throws Exception;

    /**
     * Returns what the socket sent, or -1 when the socket is closed.
     */
    public abstract int sendData(byte[] buffer, TransportAddress address, TransportAddress relay) throws Exception;

    /**
     * Sends to the address of a remote candidate.
     */
    public int sendData(byte[] buffer, ICECandidate remoteCandidate, TransportAddress relay) throws Exception
    {
        return sendData(buffer, new TransportAddress(remoteCandidate.getIPAddress(), remoteCandidate.getPort()), relay);
    }

    public abstract void startListening();
}
