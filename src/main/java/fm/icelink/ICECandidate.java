package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.DoubleFunction;
import fm.EmptyAction;
import fm.IntegerExtensions;
import fm.NullableInteger;
import fm.SingleAction;
import fm.SingleFunction;
import fm.StringExtensions;

/**
 * An ICE candidate: a transport address of one component of a media stream, local or remote.
 * Its priority follows RFC 5245 4.1.2.1 from the type preference of its kind, a local
 * preference and the component ID, unless a priority was given (from SDP or from a check).
 * The owning component pushes credentials, role and tie-breaker into local candidates and
 * attaches the callbacks through which a candidate reports data, STUN traffic and check
 * results.
 */
abstract class ICECandidate
{
    private String _ipAddress;
    private int _port;
    private int _componentId;
    private String _sdpMediaType;
    private int _mediaStreamIndex;
    private String _foundation;
    /**
     * -1 until set; the priority is then computed.
     */
    private long _priority = -1;
    private String _cname;
    private String _username;
    private String _password;
    private ICEAgentRole _role;
    private long _tieBreaker;
    private volatile boolean _closing;
    private boolean _disableKeepAliveThread;
    private Action3<byte[], ICECandidate, TransportAddress> _onData;
    private Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> _onSTUNRequest;
    private Action3<STUNMessage, ICECandidate, TransportAddress> _onSTUNResponse;
    private SingleAction<ICESendRequestArgs> _onSendRequest;
    private SingleAction<ICESendResponseArgs> _onSendResponse;
    private SingleAction<ICECandidatePair> _onValidPairFound;
    private EmptyAction _onNominatedPairFound;
    private SingleAction<ICECandidatePair> _onRelayFailure;
    private SingleAction<ICECandidate> _onLearnedCandidate;
    private DoubleFunction<String, Integer, ICECandidate> _findMatchingLocalCandidate;
    private SingleFunction<ICECandidatePair, ICECandidatePair> _findMatchingCandidatePair;

    protected ICECandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex)
    {
        _ipAddress = ipAddress;
        _port = port;
        _componentId = componentId;
        _sdpMediaType = sdpMediaType;
        _mediaStreamIndex = mediaStreamIndex;
    }

    /**
     * The type preference of this kind of candidate (RFC 5245 4.1.2.2): 126 for host, 110 for
     * peer-reflexive, 100 for server-reflexive and 0 for relayed candidates.
     */
    abstract int getTypePreference();

    /**
     * The local preference of the interface the candidate sends from, 0 to 65535.
     */
    abstract int getLocalPreference();

    /**
     * The transport address the candidate was derived from, the candidate itself for a host.
     */
    abstract TransportAddress getBaseAddress();

    /**
     * Telling apart candidates of one kind and base: the server a reflexive or relayed candidate
     * came from. Null when there is none.
     */
    TransportAddress getServerAddressForFoundation()
    {
        return null;
    }

    /**
     * priority = 2^24 * type preference + 2^8 * local preference + (256 - component ID).
     */
    public static long calculatePriority(long typePreference, long localPreference, int componentId)
    {
        return (typePreference << 24) + (localPreference << 8) + (256 - componentId);
    }

    public String getIPAddress()
    {
        return _ipAddress;
    }

    public int getPort()
    {
        return _port;
    }

    public int getComponentId()
    {
        return _componentId;
    }

    public String getSdpMediaType()
    {
        return _sdpMediaType;
    }

    public int getMediaStreamIndex()
    {
        return _mediaStreamIndex;
    }

    public long getPriority()
    {
        return _priority >= 0 ? _priority : calculatePriority(getTypePreference(), getLocalPreference(), getComponentId());
    }

    public void setPriority(long value)
    {
        _priority = value;
    }

    /**
     * Candidates of the same kind, base IP address and server share a foundation (RFC 5245
     * 4.1.1.3). A remote candidate keeps the foundation its SDP gave.
     */
    public String getFoundation()
    {
        if (_foundation == null)
        {
            TransportAddress base = getBaseAddress();
            TransportAddress server = getServerAddressForFoundation();
            String key = StringExtensions.concat(SDPCandidateType.getCandidateTypeForCandidate(this), "|", base == null ? "" : base.getIPAddress(), "|", server == null ? "" : server.toString());
            return Long.toString(key.hashCode() & 0xFFFFFFFFL);
        }
        return _foundation;
    }

    void setFoundation(String value)
    {
        _foundation = value;
    }

    /**
     * A candidate with the same transport address and base as another adds nothing to the check
     * list (RFC 5245 4.1.3).
     */
    public String getRedundancyKey()
    {
        TransportAddress base = getBaseAddress();
        return StringExtensions.concat(_ipAddress, ":", IntegerExtensions.toString(Integer.valueOf(_port)), "/", base == null ? "" : base.toString());
    }

    public String getCname()
    {
        return _cname;
    }

    public void setCname(String value)
    {
        _cname = value;
    }

    public String getUsername()
    {
        return _username;
    }

    public void setUsername(String value)
    {
        _username = value;
    }

    public String getPassword()
    {
        return _password;
    }

    public void setPassword(String value)
    {
        _password = value;
    }

    public ICEAgentRole getRole()
    {
        return _role;
    }

    public void setRole(ICEAgentRole value)
    {
        _role = value;
    }

    public long getTieBreaker()
    {
        return _tieBreaker;
    }

    public void setTieBreaker(long value)
    {
        _tieBreaker = value;
    }

    public boolean getClosing()
    {
        return _closing;
    }

    public void setClosing(boolean value)
    {
        _closing = value;
    }

    public boolean getDisableKeepAliveThread()
    {
        return _disableKeepAliveThread;
    }

    public void setDisableKeepAliveThread(boolean value)
    {
        _disableKeepAliveThread = value;
    }

    public void setOnData(Action3<byte[], ICECandidate, TransportAddress> value)
    {
        _onData = value;
    }

    public void setOnSTUNRequest(Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> value)
    {
        _onSTUNRequest = value;
    }

    public void setOnSTUNResponse(Action3<STUNMessage, ICECandidate, TransportAddress> value)
    {
        _onSTUNResponse = value;
    }

    public void setOnSendRequest(SingleAction<ICESendRequestArgs> value)
    {
        _onSendRequest = value;
    }

    public void setOnSendResponse(SingleAction<ICESendResponseArgs> value)
    {
        _onSendResponse = value;
    }

    public SingleAction<ICECandidatePair> getOnValidPairFound()
    {
        return _onValidPairFound;
    }

    public void setOnValidPairFound(SingleAction<ICECandidatePair> value)
    {
        _onValidPairFound = value;
    }

    public EmptyAction getOnNominatedPairFound()
    {
        return _onNominatedPairFound;
    }

    public void setOnNominatedPairFound(EmptyAction value)
    {
        _onNominatedPairFound = value;
    }

    public SingleAction<ICECandidatePair> getOnRelayFailure()
    {
        return _onRelayFailure;
    }

    public void setOnRelayFailure(SingleAction<ICECandidatePair> value)
    {
        _onRelayFailure = value;
    }

    public void setOnLearnedCandidate(SingleAction<ICECandidate> value)
    {
        _onLearnedCandidate = value;
    }

    public DoubleFunction<String, Integer, ICECandidate> getFindMatchingLocalCandidate()
    {
        return _findMatchingLocalCandidate;
    }

    public void setFindMatchingLocalCandidate(DoubleFunction<String, Integer, ICECandidate> value)
    {
        _findMatchingLocalCandidate = value;
    }

    public SingleFunction<ICECandidatePair, ICECandidatePair> getFindMatchingCandidatePair()
    {
        return _findMatchingCandidatePair;
    }

    public void setFindMatchingCandidatePair(SingleFunction<ICECandidatePair, ICECandidatePair> value)
    {
        _findMatchingCandidatePair = value;
    }

    /**
     * Data that arrived on this candidate from a remote address.
     */
    void raiseData(byte[] data, TransportAddress remoteAddress)
    {
        Action3<byte[], ICECandidate, TransportAddress> onData = _onData;
        if (onData != null)
        {
            onData.invoke(data, this, remoteAddress);
        }
    }

    /**
     * A binding request that arrived on this candidate; relayed when it came through the TURN
     * server.
     */
    void raiseSTUNRequest(STUNMessage request, TransportAddress remoteAddress, boolean relayed)
    {
        Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> onSTUNRequest = _onSTUNRequest;
        if (onSTUNRequest != null)
        {
            onSTUNRequest.invoke(request, this, remoteAddress, relayed);
        }
    }

    void raiseSTUNResponse(STUNMessage response, TransportAddress remoteAddress)
    {
        Action3<STUNMessage, ICECandidate, TransportAddress> onSTUNResponse = _onSTUNResponse;
        if (onSTUNResponse != null)
        {
            onSTUNResponse.invoke(response, this, remoteAddress);
        }
    }

    void raiseSendRequest(ICESendRequestArgs sendRequestArgs)
    {
        SingleAction<ICESendRequestArgs> onSendRequest = _onSendRequest;
        if (onSendRequest != null)
        {
            onSendRequest.invoke(sendRequestArgs);
        }
    }

    void raiseSendResponse(ICESendResponseArgs sendResponseArgs)
    {
        SingleAction<ICESendResponseArgs> onSendResponse = _onSendResponse;
        if (onSendResponse != null)
        {
            onSendResponse.invoke(sendResponseArgs);
        }
    }

    /**
     * A peer-reflexive candidate that a check found on this candidate's base.
     */
    public void raiseLearnedCandidate(ICEUdpPeerReflexiveCandidate candidate)
    {
        SingleAction<ICECandidate> onLearnedCandidate = _onLearnedCandidate;
        if (onLearnedCandidate != null)
        {
            onLearnedCandidate.invoke(candidate);
        }
    }

    /**
     * The a=candidate attribute of this candidate, with the related address of a reflexive or
     * relayed candidate.
     */
    public SDPCandidateAttribute toSDPCandidateAttribute()
    {
        SDPCandidateAttribute attribute = new SDPCandidateAttribute(getFoundation(), getComponentId(), "udp", getPriority(), getIPAddress(), getPort(), SDPCandidateType.getCandidateTypeForCandidate(this));
        TransportAddress related = getRelatedAddress();
        if (related != null)
        {
            attribute.setRelatedAddress(related.getIPAddress());
            attribute.setRelatedPort(related.getPort());
        }
        return attribute;
    }

    /**
     * The raddr/rport of the SDP candidate line: null for a host candidate.
     */
    TransportAddress getRelatedAddress()
    {
        return null;
    }

    /**
     * The signalling form of this candidate: its SDP attribute and the index of its m-line.
     */
    public Candidate toCandidate()
    {
        Candidate candidate = new Candidate();
        candidate.setSdpCandidateAttribute(toSDPCandidateAttribute().toString());
        candidate.setSdpMediaIndex(new NullableInteger(getMediaStreamIndex()));
        return candidate;
    }

    /**
     * A remote candidate of the component from its SDP attribute, of the kind the attribute's
     * type names, with the attribute's priority and foundation.
     */
    public static ICECandidate fromSDPCandidateAttribute(SDPCandidateAttribute attribute, ICEComponent component)
    {
        String type = attribute.getCandidateType();
        String ipAddress = attribute.getConnectionAddress();
        int port = attribute.getPort();
        TransportAddress related = attribute.getRelatedAddress() == null ? null : new TransportAddress(attribute.getRelatedAddress(), attribute.getRelatedPort() < 0 ? 0 : attribute.getRelatedPort());
        ICECandidate candidate;
        if (fm.Global.equals(type, SDPCandidateType.getServerReflexive()))
        {
            candidate = new ICEUdpServerReflexiveCandidate(ipAddress, port, attribute.getComponentId(), component.getSdpMediaType(), component.getMediaStreamIndex(), null, null);
        }
        else if (fm.Global.equals(type, SDPCandidateType.getPeerReflexive()))
        {
            candidate = new ICEUdpPeerReflexiveCandidate(ipAddress, port, attribute.getComponentId(), component.getSdpMediaType(), component.getMediaStreamIndex(), null);
        }
        else if (fm.Global.equals(type, SDPCandidateType.getRelayed()))
        {
            candidate = new ICEUdpRelayedCandidate(ipAddress, port, attribute.getComponentId(), component.getSdpMediaType(), component.getMediaStreamIndex(), null, related, null, 0, null, null, null, null);
        }
        else
        {
            candidate = new ICEUdpHostCandidate(ipAddress, port, attribute.getComponentId(), component.getSdpMediaType(), component.getMediaStreamIndex());
        }
        candidate.setPriority(attribute.getPriority());
        candidate.setFoundation(attribute.getFoundation());
        return candidate;
    }

    @Override
    public String toString()
    {
        return StringExtensions.concat(SDPCandidateType.getCandidateTypeForCandidate(this), " ", _ipAddress, ":", IntegerExtensions.toString(Integer.valueOf(_port)));
    }
}
