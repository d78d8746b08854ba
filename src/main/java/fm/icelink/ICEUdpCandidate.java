package fm.icelink;

/**
 * A candidate reached over UDP. A local UDP candidate sends through the message broker of the
 * host candidate whose socket it rests on; a remote one has no broker.
 */
abstract class ICEUdpCandidate extends ICECandidate
{
    protected ICEUdpCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex)
    {
        super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex);
    }

    public abstract ICEMessageBroker getMessageBroker();

    /**
     * The local preference of the socket's host candidate, or the highest one for a remote
     * candidate.
     */
    int getLocalPreference()
    {
        ICEMessageBroker broker = getMessageBroker();
        return broker == null ? 65535 : broker.getLocalPreference();
    }
}
