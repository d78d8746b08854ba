/*
 * Drives one peer connection through an ICE agent on behalf of the shared link logic in BaseLink.
 * initializeInternal trims the configured server addresses and resolves each one by DNS into
 * _resolvedServerAddresses, then reports completion. createInternal or acceptInternal then builds
 * the agent once from those addresses and the base settings, attaches its events, and runs offer
 * or answer handling with the caller's callbacks carried on the argument objects. Agent events
 * come back as candidates, up and down notices, certificates and packets, which are passed on to
 * per-stream handlers and to the link's own events. The statistics getters read one value per
 * agent media stream.
 */
package fm.icelink;

public class Link extends BaseLink
{
    
    /**
     * Certificates from the agent's remote-certificate event, kept in arrival order. The list is
     * read and written only inside remoteDtlsCertificatesLock.
     */
    private java.util.ArrayList<byte[]> remoteDtlsCertificates = new java.util.ArrayList<byte[]>();
    private Object remoteDtlsCertificatesLock = new Object();
    /**
     * Key under which setStream stores the owning Stream on each ICE media stream, and under which
     * getStream reads it back.
     */
    private static String _streamKey = "fm.icelink.stream";
    /**
     * Built by the first createInternal or acceptInternal and reused after that. It is null until
     * then, which the RTP and RTCP senders and the statistics getters check for.
     */
    private fm.icelink.ICEAgent _agent = null;
    /**
     * One slot per configured server address, filled by index as DNS answers arrive. The agent and
     * each media stream receive this array when they are built.
     */
    private fm.icelink.TransportAddress[] _resolvedServerAddresses;
    /**
     * Number of DNS lookups still outstanding. It is guarded by _resolvesRemainingLock and counted
     * down in dnsResolveCallback, which invokes the completion callback once it reaches zero.
     */
    private int _resolvesRemaining = 0;
    private Object _resolvesRemainingLock = new Object();
    
    // internal methods
    
    @Override
    void acceptInternal(fm.icelink.AcceptArgs acceptArgs, fm.EmptyAction success, fm.SingleAction<Exception> failure) throws Exception
    {
        // The agent is built only on the first call; later calls reuse it along with the handlers
        // already attached.
        if (_agent == null)
        {
        	// The answering side defaults to the controlled role. It takes the controlling role
        	// when the offer's SDP contains the a=ice-lite attribute, because an ICE lite peer is
        	// always controlled.
        	fm.icelink.ICEAgentRole role = fm.icelink.ICEAgentRole.Controlled;
        	if (fm.StringExtensions.indexOf(acceptArgs.getOfferAnswer().getSdpMessage(), "a=ice-lite") > -1)
        	{
        		role = fm.icelink.ICEAgentRole.Controlling;
        	}
            // false marks this side as not the initiator. onAcceptInternalFailure later reads that
            // flag to choose its error message.
            _agent = createAgent(false, role);
            attachEvents();
        }
        
        // The agent reports the outcome through these two handlers. Each handler catches and drops
        // any exception, so nothing thrown by the link's methods propagates into the agent.
        final Link link = this;
        final fm.icelink.ICEAcceptArgs iceArgs = new fm.icelink.ICEAcceptArgs(acceptArgs.getOfferAnswer());
        iceArgs.setOnFailure(new fm.SingleAction<fm.icelink.ICEAcceptFailureArgs>()
        {
            public void invoke(fm.icelink.ICEAcceptFailureArgs e)
            {
                try {link.onAcceptInternalFailure(e);} catch (Exception ex) {}
            }
        });
        iceArgs.setOnSuccess(new fm.SingleAction<fm.icelink.ICEAcceptSuccessArgs>()
        {
            public void invoke(fm.icelink.ICEAcceptSuccessArgs e)
            {
                try {link.onAcceptInternalSuccess(e);} catch (Exception ex) {}
            }
        });
        
        final fm.icelink.ICEAcceptArgs args = iceArgs;
        // The caller's callbacks ride on the argument object under the keys success and failure.
        // onAcceptInternalSuccess or onAcceptInternalFailure reads them back and unsets both keys
        // before invoking one of them.
        args.setDynamicValue("success", success);
        args.setDynamicValue("failure", failure);
        
        _agent.accept(args);
    }
    
    @Override
    void addRemoteCandidateInternal(Candidate candidate) throws Exception
    {
        // Forwards straight to the agent, so an earlier createInternal or acceptInternal must have
        // built it.
        _agent.addRemoteCandidate(candidate);
    }
    
    @Override
    void closeInternal(fm.icelink.CloseArgs closeArgs, fm.SingleAction<Exception> complete) throws Exception
    {
        // With no agent there is nothing to tear down, so completion is reported at once with a
        // null exception.
        if (_agent == null)
        {
            complete.invoke(null);
        }
        else
        {
            final Link link = this;
            final fm.icelink.ICEDisconnectArgs iceArgs = new fm.icelink.ICEDisconnectArgs(closeArgs.getReason());
            iceArgs.setOnComplete(new fm.SingleAction<fm.icelink.ICEDisconnectCompleteArgs>()
            {
                public void invoke(fm.icelink.ICEDisconnectCompleteArgs e)
                {
                    try {link.onDisconnectComplete(e);} catch (Exception ex) {}
                }
            });
            
            final fm.icelink.ICEDisconnectArgs disconnectArgs = iceArgs;
            // The completion callback is stored on the args and recovered by onDisconnectComplete
            // when the agent finishes disconnecting.
            disconnectArgs.setDynamicValue("complete", complete);
            
            _agent.disconnect(disconnectArgs);
        }
    }
    
    @Override
    void createInternal(fm.icelink.CreateArgs createArgs, fm.SingleAction<fm.icelink.OfferAnswer> success, fm.SingleAction<Exception> failure) throws Exception
    {
        // When this call builds the agent, it is marked as initiator in the controlling role. An
        // agent already built by acceptInternal keeps the role it was given there.
        if (_agent == null)
        {
            _agent = createAgent(true, fm.icelink.ICEAgentRole.Controlling);
            attachEvents();
        }
        
        final Link link = this;
        final fm.icelink.ICECreateArgs iceArgs = new fm.icelink.ICECreateArgs();
        iceArgs.setOnFailure(new fm.SingleAction<fm.icelink.ICECreateFailureArgs>()
        {
            public void invoke(fm.icelink.ICECreateFailureArgs e)
            {
                try {link.onCreateInternalFailure(e);} catch (Exception ex) {}
            }
        });
        iceArgs.setOnSuccess(new fm.SingleAction<fm.icelink.ICECreateSuccessArgs>()
        {
            public void invoke(fm.icelink.ICECreateSuccessArgs e)
            {
                try {link.onCreateInternalSuccess(e);} catch (Exception ex) {}
            }
        });
        
        final fm.icelink.ICECreateArgs args = iceArgs;
        // As in acceptInternal, the callbacks travel on the args. onCreateInternalSuccess later
        // hands the produced offer or answer to success.
        args.setDynamicValue("success", success);
        args.setDynamicValue("failure", failure);
        
        _agent.create(args);
    }
    
    @Override
    void initializeInternal(fm.SingleAction<Link> complete)
    {
        fm.Log.info("Link initializing with LAN/WAN support.");
        
        // clean server addresses
        
        String[] serverAddresses = this.getServerAddresses();
        if (serverAddresses != null)
        {
            // Everything from the first '?' onward is cut off and written back into the same array
            // element, so 'host:3478?transport=udp' becomes 'host:3478'. Entries without a '?'
            // stay as they are.
            for (int a = 0; a < fm.ArrayExtensions.getLength(serverAddresses); a++)
            {
                String serverAddress = serverAddresses[a];
                int queryIndex = fm.StringExtensions.indexOf(serverAddress, "?");
                if (queryIndex > -1)
                {
                    serverAddress = fm.StringExtensions.substring(serverAddress, 0, queryIndex);
                    serverAddresses[a] = serverAddress;
                }
            }
        }
        
        // resolve server addresses
        
        if (serverAddresses == null || fm.ArrayExtensions.getLength(serverAddresses) == 0)
        {
            // With no servers there is nothing to resolve. The address array is set to empty
            // rather than null, and completion is reported synchronously, before this method
            // returns.
            _resolvesRemaining = 0;
            _resolvedServerAddresses = new fm.icelink.TransportAddress[0];
            
            if (complete != null)
            {
                complete.invoke(this);
            }
        }
        else
        {
            // The counter is set to the full count before any lookup starts. This keeps an early
            // callback from driving it to zero while later lookups are still being launched.
            _resolvesRemaining = fm.ArrayExtensions.getLength(serverAddresses);
            _resolvedServerAddresses = new fm.icelink.TransportAddress[fm.ArrayExtensions.getLength(serverAddresses)];
            
            for (int z = 0; z < fm.ArrayExtensions.getLength(serverAddresses); z++)
            {
                String serverAddress = serverAddresses[z];
                
                String host = null;
                int port = 0;
                fm.Holder<String> hostHolder = new fm.Holder<String>(host);
                fm.IntegerHolder portHolder = new fm.IntegerHolder(port);
                // A parse failure is logged but still leads to a lookup, with a null host and port
                // 0 in that lookup's state.
                boolean success = BaseConference.parseAddress(serverAddress, hostHolder, portHolder);
                host = hostHolder.getValue();
                port = portHolder.getValue();
                if (!success)
                {
                    host = null;
                    port = 0;
                    
                    fm.Log.errorFormat("Could not parse server address '{0}'.", new String[] { serverAddress });
                }
                
                // The state carries the host, port, slot index and completion callback into
                // dnsResolveCallback, so each answer is written to the slot of the address it came
                // from.
                LinkInitializeState state = new LinkInitializeState();
                state.setComplete(complete);
                state.setHost(host);
                state.setPort(port);
                state.setIndex(z);
                
                final Link link = this;
                // Answers are matched back by the index stored in state, not by the order in which
                // they arrive. The callback drops any exception thrown by dnsResolveCallback.
                fm.Dns.resolve(host, new fm.DoubleAction<String[], Object>()
                {
                    public void invoke(String[] serverIPAddresses, Object stateObj)
                    {
                        try {link.dnsResolveCallback(serverIPAddresses, stateObj);} catch (Exception ex) {}
                    }
                }, state);
            }
        }
    }
    
    @Override
    int sendRTCPInternal(fm.icelink.RTCPPacket[] packets, int mediaIndex) throws Exception
    {
    	// Returns -1 when no agent exists yet; otherwise it returns whatever the agent's sendRTCP
    	// reports.
    	return _agent == null ? -1 : _agent.sendRTCP(packets, mediaIndex);
    }
    
    @Override
    int sendRTPInternal(fm.icelink.RTPPacket packet, int payloadType, int mediaIndex) throws Exception
    {
    	// The payload type is narrowed to a byte, which keeps its low 8 bits. -1 again signals
    	// that no agent exists yet.
    	return _agent == null ? -1 : _agent.sendRTP(packet, (byte)payloadType, mediaIndex);
    }
    
    @Override
    void sendSCTPInternal(fm.icelink.SendSCTPArgs sendArgs, int mediaIndex) throws Exception
    {
        // Unlike the RTP and RTCP senders, this calls the agent directly, so the agent must
        // already exist.
        _agent.sendSCTP(sendArgs, mediaIndex);
    }
    
    // public properties
    
    public long[] getBytesReceivedRTCP()
    {
    	// Starts empty, so a link without an agent yields a zero-length array. Otherwise the
    	// result has one entry per agent media stream, in the agent's stream order, with index
    	// tracking the position.
    	long[] bytesReceivedRTCP = new long[0];
    	if (_agent != null)
    	{
    		int index = 0;
            bytesReceivedRTCP = new long[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (fm.icelink.ICEMediaStream mediaStream : _agent.getMediaStreams())
            {
                bytesReceivedRTCP[index++] = mediaStream.getBytesReceivedRTCP();
            }
    	}
        return bytesReceivedRTCP;
    }
    
    public long[] getBytesReceivedRTP()
    {
    	// Same shape as getBytesReceivedRTCP, filled from each stream's received RTP byte count.
    	long[] bytesReceivedRTP = new long[0];
        if (_agent != null)
        {
        	int index = 0;
            bytesReceivedRTP = new long[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (fm.icelink.ICEMediaStream mediaStream : _agent.getMediaStreams())
            {
                bytesReceivedRTP[index++] = mediaStream.getBytesReceivedRTP();
            }
        }
        return bytesReceivedRTP;
    }
    
    public long[] getBytesSentRTCP()
    {
    	// One sent RTCP byte count per media stream; the array is empty when there is no agent.
    	long[] bytesSentRTCP = new long[0];
    	if (_agent != null)
    	{
    		int index = 0;
            bytesSentRTCP = new long[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (fm.icelink.ICEMediaStream mediaStream : _agent.getMediaStreams())
            {
                bytesSentRTCP[index++] = mediaStream.getBytesSentRTCP();
            }
    	}
        return bytesSentRTCP;
    }
    
    public long[] getBytesSentRTP()
    {
    	// One sent RTP byte count per media stream; the array is empty when there is no agent.
    	long[] bytesSentRTP = new long[0];
        if (_agent != null)
        {
        	int index = 0;
            bytesSentRTP = new long[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (fm.icelink.ICEMediaStream mediaStream : _agent.getMediaStreams())
            {
                bytesSentRTP[index++] = mediaStream.getBytesSentRTP();
            }
        }
        return bytesSentRTP;
    }
    
    public int[] getInboundPacketsLostRTP()
    {
        // Loss counts are ints, unlike the long byte and packet counters, with one entry per media
        // stream.
        int[] lostPackets = new int[0];
        if (_agent != null)
        {
        	int index = 0;
            lostPackets = new int[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (fm.icelink.ICEMediaStream mediaStream : _agent.getMediaStreams())
            {
                lostPackets[index++] = mediaStream.getInboundPacketsLostRTP();
            }
        }
        return lostPackets;
    }
    
    public boolean getIsRelayed() throws Exception
    {
    	// True when any entry from getIsStreamRelayed is true. It is false when that method
    	// returns null or an empty array.
    	boolean isRelayed = false;
    	boolean[] streamRelayed = this.getIsStreamRelayed();
    	if (streamRelayed != null)
    	{
    		for (boolean b : streamRelayed)
    		{
    		    if (b)
    		    {
    			    isRelayed = true;
    			    break;
    		    }
    		}
    	}
    	return isRelayed;
    }
    
    public boolean[] getIsStreamRelayed() throws Exception
    {
    	fm.icelink.CandidateType[] localTypes = this.getLocalCandidateTypes();
        fm.icelink.CandidateType[] remoteTypes = this.getRemoteCandidateTypes();
        
        boolean[] relayed = null;
        // The local and remote type lists are paired by position. When their lengths differ, no
        // pairing is possible and the result is null.
        if (fm.ArrayExtensions.getLength(localTypes) != fm.ArrayExtensions.getLength(remoteTypes))
        {
        	relayed = null;
        }
        else
        {
        	relayed = new boolean[fm.ArrayExtensions.getLength(localTypes)];
        	for (int i = 0; i < fm.ArrayExtensions.getLength(relayed); i++)
        	{
        		// An entry is true if either side of the pair is a relay candidate. For example,
        		// local Private with remote Relay gives true, and Public with Public gives false.
        		relayed[i] = fm.Global.equals(localTypes[i], fm.icelink.CandidateType.Relay) || 
        			fm.Global.equals(remoteTypes[i], fm.icelink.CandidateType.Relay);
        	}
        }
        return relayed;
    }
    
    public Candidate[] getLocalCandidates() throws Exception
    {
    	java.util.ArrayList<Candidate> candidates = new java.util.ArrayList<Candidate>();
    	// Walks every component of every media stream and keeps the local side of each active
    	// pair. Components with no active pair, or with a null local candidate, add nothing, so
    	// the result can be shorter than the component count.
    	if (_agent != null && _agent.getMediaStreams() != null)
        {
    		for (fm.icelink.ICEMediaStream mediaStream : _agent.getMediaStreams())
    		{
    			for (fm.icelink.ICEComponent component : mediaStream.getComponents())
    			{
    				if (component.getActiveCandidatePair() != null)
    				{
    					final fm.icelink.ICECandidate candidate = component.getActiveCandidatePair().getLocalCandidate();
    					if (candidate != null)
    					{
    						candidates.add(candidate.toCandidate());
    					}
    				}
    			}
    		}
        }
        return candidates.toArray(new Candidate[0]);
    }
    
    public fm.icelink.CandidateType[] getLocalCandidateTypes() throws Exception
    {
        java.util.ArrayList<fm.icelink.CandidateType> types = new java.util.ArrayList<fm.icelink.CandidateType>();
        if (_agent != null && _agent.getMediaStreams() != null)
        {
            for (fm.icelink.ICEMediaStream mediaStream : _agent.getMediaStreams())
            {
                for (fm.icelink.ICEComponent component : mediaStream.getComponents())
                {
                    if (component.getActiveCandidatePair() != null)
                    {
                    	// The SDP type string of the pair's local candidate is mapped to Public,
                    	// Relay or Private by getCandidateTypeFromSDP. There is one entry per
                    	// component that has an active pair.
                    	final String sdpType = SDPCandidateType.getCandidateTypeForCandidate(component.getActiveCandidatePair().getLocalCandidate());
                    	final fm.icelink.CandidateType type = getCandidateTypeFromSDP(sdpType);
                        types.add(type);
                    }
                }
            }
        }
        return types.toArray(new fm.icelink.CandidateType[0]);
    }
    
    public int[] getOutboundPacketsLostRTP()
    {
        // Outbound loss per media stream, in agent stream order; the array is empty with no agent.
        int[] lostPackets = new int[0];
        if (_agent != null)
        {
            int index = 0;
            lostPackets = new int[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (fm.icelink.ICEMediaStream mediaStream : _agent.getMediaStreams())
            {
                lostPackets[index++] = mediaStream.getOutboundPacketsLostRTP();
            }
        }
        return lostPackets;
    }
    
    public long[] getPacketsReceivedRTCP()
    {
    	// One received RTCP packet count per media stream; the array is empty with no agent.
    	long[] packetsReceivedRTCP = new long[0];
    	if (_agent != null)
    	{
    		int index = 0;
            packetsReceivedRTCP = new long[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (fm.icelink.ICEMediaStream mediaStream : _agent.getMediaStreams())
            {
            	packetsReceivedRTCP[index++] = mediaStream.getPacketsReceivedRTCP();
            }
    	}
        return packetsReceivedRTCP;
    }
    
    public long[] getPacketsReceivedRTP()
    {
        // One received RTP packet count per media stream; the array is empty with no agent.
        long[] packetsReceivedRTP = new long[0];
        if (_agent != null)
        {
            int index = 0;
            packetsReceivedRTP = new long[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (fm.icelink.ICEMediaStream mediaStream : _agent.getMediaStreams())
            {
                packetsReceivedRTP[index++] = mediaStream.getPacketsReceivedRTP();
            }
        }
        return packetsReceivedRTP;
    }
    
    public long[] getPacketsSentRTCP()
    {
    	// One sent RTCP packet count per media stream; the array is empty with no agent.
    	long[] packetsSentRTCP = new long[0];
    	if (_agent != null)
    	{
    		int index = 0;
            packetsSentRTCP = new long[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (fm.icelink.ICEMediaStream mediaStream : _agent.getMediaStreams())
            {
            	packetsSentRTCP[index++] = mediaStream.getPacketsSentRTCP();
            }
    	}
        return packetsSentRTCP;
    }
    
    public long[] getPacketsSentRTP()
    {
        // One sent RTP packet count per media stream; the array is empty with no agent.
        long[] packetsSentRTP = new long[0];
        if (_agent != null)
        {
            int index = 0;
            packetsSentRTP = new long[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (fm.icelink.ICEMediaStream mediaStream : _agent.getMediaStreams())
            {
                packetsSentRTP[index++] = mediaStream.getPacketsSentRTP();
            }
        }
        return packetsSentRTP;
    }
    
    public Candidate[] getRemoteCandidates() throws Exception
    {
    	java.util.ArrayList<Candidate> candidates = new java.util.ArrayList<Candidate>();
        // Mirrors getLocalCandidates, but keeps the remote side of each active pair.
        if (_agent != null && _agent.getMediaStreams() != null)
        {
        	for (fm.icelink.ICEMediaStream mediaStream : _agent.getMediaStreams())
    		{
    			for (fm.icelink.ICEComponent component : mediaStream.getComponents())
    			{
    				if (component.getActiveCandidatePair() != null)
    				{
    					final fm.icelink.ICECandidate candidate = component.getActiveCandidatePair().getRemoteCandidate();
    					if (candidate != null)
    					{
    						candidates.add(candidate.toCandidate());
    					}
    				}
    			}
    		}
        }
        return candidates.toArray(new Candidate[0]);
    }
    
    public fm.icelink.CandidateType[] getRemoteCandidateTypes() throws Exception
    {
        java.util.ArrayList<fm.icelink.CandidateType> types = new java.util.ArrayList<fm.icelink.CandidateType>();
        if (_agent != null && _agent.getMediaStreams() != null)
        {
            for (fm.icelink.ICEMediaStream mediaStream : _agent.getMediaStreams())
            {
                for (fm.icelink.ICEComponent component : mediaStream.getComponents())
                {
                    if (component.getActiveCandidatePair() != null)
                    {
                    	// Uses the remote candidate of the pair, so its entries line up by
                    	// position with getLocalCandidateTypes for the same components.
                    	final String sdpType = SDPCandidateType.getCandidateTypeForCandidate(component.getActiveCandidatePair().getRemoteCandidate());
                    	final fm.icelink.CandidateType type = getCandidateTypeFromSDP(sdpType);
                        types.add(type);
                    }
                }
            }
        }
        return types.toArray(new fm.icelink.CandidateType[0]);
    }
    
    public byte[] getRemoteDtlsCertificate()
    {
    	byte[][] remoteCerts = this.getRemoteDtlsCertificates();
    	// Returns the first certificate received, or null when none has arrived.
    	return remoteCerts == null || fm.ArrayExtensions.getLength(remoteCerts) == 0 ? null : remoteCerts[0];
    }
    
    public byte[][] getRemoteDtlsCertificates()
    {
    	synchronized (remoteDtlsCertificatesLock)
		{
    		// Copies the list into a new array while holding the lock, so certificates added later
    		// do not appear in the returned array.
    		return remoteDtlsCertificates.toArray(new byte[0][]);
        }
    }
    
    public double[] getRoundTripTime()
    {
        // Round-trip time per media stream, in agent stream order; the array is empty when no
        // agent exists.
        double[] roundTripTime = new double[0];
        if (_agent != null)
        {
            int index = 0;
            roundTripTime = new double[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (fm.icelink.ICEMediaStream mediaStream : _agent.getMediaStreams())
            {
                roundTripTime[index++] = mediaStream.getRoundTripTime();
            }
        }
        return roundTripTime;
    }
    
    // public methods
    
    public void keepAlive() throws Exception
    {
    	// Calls the agent directly, so create or accept must already have built it.
    	_agent.keepAlive();
    }
    
    // private methods
    
    private fm.icelink.ICEAgent createAgent(boolean initiator, fm.icelink.ICEAgentRole role) throws Exception
    {
        // Passes the resolved server addresses and freshly built media streams, together with the
        // relay, DTLS, address, ICE credential and timing settings from BaseLink. The candidate
        // mode is reduced to a flag that is true only for CandidateMode.Early.
        return new fm.icelink.ICEAgent(
            initiator,
            role,
            _resolvedServerAddresses,
            this.getMediaStreams(),
            super.getRelayUsernames(),
            super.getRelayRealms(),
            super.getRelayPasswords(),
            super.getDtlsCertificate(),
            super.getDtlsCipherSuites(),
            super.getDtlsServerMinVersion(),
            super.getDtlsServerMaxVersion(),
            super.getDtlsClientVersion(),
            super.getPublicIPAddresses(),
            super.getPrivateIPAddresses(),
            super.getIceUsernameFragment(),
            super.getIcePassword(),
            super.getCname(),
            fm.Global.equals(super.getCandidateMode(), CandidateMode.Early), 
            super.getEarlyCandidatesTimeout(),
            super.getVirtualAdapters(),
            super.getSuppressPrivateCandidates(),
            super.getSuppressPublicCandidates(),
            super.getSuppressRelayCandidates(),
            super.getDisableAutomaticReports(),
            super.getKeepAliveInterval(),
            super.getDeadStreamTimeout()
        );
    }
    
    private void dnsResolveCallback(String[] serverIPAddresses, Object stateObj)
    {
        // The state is the LinkInitializeState that initializeInternal attached to this lookup.
        LinkInitializeState state = (LinkInitializeState)stateObj;
        
        // fall back to the host itself if it is already an IP address
        if (serverIPAddresses == null || fm.ArrayExtensions.getLength(serverIPAddresses) == 0)
        {
            if (TransportAddress.isIPAddress(state.getHost()))
            {
                serverIPAddresses = new String[] { state.getHost() };
            }
            else
            {
                // When the host is neither resolvable nor a literal IP, only an error is logged.
                // serverIPAddresses stays null, so the countdown below is not reached for this
                // lookup.
                fm.Log.errorFormat("Server address '{0}' could not be resolved.", new String[] { state.getHost() });
            }
        }
        
        if (serverIPAddresses != null)
        {
            for (String ipAddress : serverIPAddresses)
            {
                // Every address is paired with the parsed port, and all of them are written to the
                // same slot. When a host resolves to several addresses, the last one is the one
                // that remains.
                fm.icelink.TransportAddress resolvedAddress = new fm.icelink.TransportAddress(ipAddress, state.getPort());
                // The info line is skipped when the resolved address prints the same as the
                // original host text.
                if (!fm.Global.equals(state.getHost(), resolvedAddress.toString()))
                {
                    fm.Log.infoFormat("Server address '{0}' resolved to {1}.", new String[] { state.getHost(), resolvedAddress.toString() });
                }
                synchronized (_resolvesRemainingLock)
                {
                    _resolvedServerAddresses[state.getIndex()] = resolvedAddress;
                }
            }
            
            synchronized (_resolvesRemainingLock)
            {
                // The decrement and the test happen under one lock, so only the callback that
                // brings the count to zero goes on to invoke completion, and it does so outside
                // the lock.
                if(--_resolvesRemaining > 0)
                {
                    return;
                }
            }
            
            if (state.getComplete() != null)
            {
                state.getComplete().invoke(this);
            }
        }
    }
    
    private void onAgentCandidate(fm.icelink.ICEAgentCandidateArgs e) throws Exception
    {
        // Passes each candidate the agent reports straight to the base class's raiseCandidate.
        super.raiseCandidate(e.getCandidate());
    }
    
    private void onAgentDown(fm.icelink.ICEAgentDownArgs e) throws Exception
    {
        // A non-empty reason is appended in parentheses: the reason 'timeout' gives 'Link closed.
        // (timeout)'. The dead-stream and relay-failure flags come from the agent, and the
        // remaining flags are fixed at false.
        String error = "Link closed.";
        if (!fm.StringExtensions.isNullOrEmpty(e.getReason()))
        {
            error = fm.StringExtensions.concat(error, " (", e.getReason() , ")");
        }
        super.raiseDown(new Exception(error), e.getReason(), false, false, e.getDeadStreamDetected(), e.getRelayFailureDetected(), false);
    }
    
    private void onAgentInit(ICEAgentInitArgs e) throws Exception
    {
        // Forwards whether the agent was built as initiator to the base class's init event.
        super.raiseInit(e.getInitiator());
    }
    
    private void onAgentLocalAddresses(fm.icelink.ICEAgentLocalAddressesArgs e) throws Exception
    {
        // let handlers filter the local addresses, then keep only the matching ones
    	java.util.ArrayList<fm.icelink.ICELocalAddress> localAddressList = new java.util.ArrayList<fm.icelink.ICELocalAddress>();
        // The agent's addresses are copied into a list so their IP strings can be passed to the
        // base class, whose returned strings decide which addresses are kept.
        fm.ArrayListExtensions.addRange(localAddressList, e.getLocalAddresses());
        
        String[] addresses = new String[fm.ArrayListExtensions.getCount(localAddressList)];
        for (int a = 0; a < fm.ArrayExtensions.getLength(addresses); a++)
        {
            addresses[a] = fm.ArrayListExtensions.getItem(localAddressList).get(a).getIPAddress();
        }
        
        addresses = super.raiseLocalAddresses(addresses);
        
        // The result follows the order of the returned strings. Each slot takes the agent address
        // with a matching IP, or the last such address if several match, and stays null if none
        // matches. For example, returning [B] from agent addresses A and B keeps only B's entry.
        fm.icelink.ICELocalAddress[] localAddresses = new fm.icelink.ICELocalAddress[fm.ArrayExtensions.getLength(addresses)];
        for (int z = 0; z < fm.ArrayExtensions.getLength(addresses); z++)
        {
            for (fm.icelink.ICELocalAddress localAddress : localAddressList)
            {
                if (fm.Global.equals(addresses[z], localAddress.getIPAddress()))
                {
                    localAddresses[z] = localAddress;
                }
            }
        }
        
        e.setLocalAddresses(localAddresses);
    }
    
    private void onAgentReceiveRTCP(fm.icelink.ICEAgentReceiveRTCPArgs e) throws Exception
    {
    	// Received RTCP is routed through doRaiseReceiveRTCP with the agent's stream and media
    	// indexes.
    	this.doRaiseReceiveRTCP(e.getPackets(), e.getMediaStream(), e.getStreamIndex(), e.getMediaIndex());
    }
    
    private void onAgentReceiveRTP(fm.icelink.ICEAgentReceiveRTPArgs e) throws Exception
    {
    	// Received RTP keeps its media format so doRaiseReceiveRTP can look up the matching
    	// StreamFormat.
    	this.doRaiseReceiveRTP(e.getPacket(), e.getMediaStream(), e.getMediaFormat(), e.getStreamIndex(), e.getMediaIndex());
    }
    
    private void onAgentReceiveSCTP(fm.icelink.ICEAgentReceiveSCTPArgs e) throws Exception
    {
        // The SCTP channel index is passed along with the message.
        this.doRaiseReceiveSCTP(e.getMessage(), e.getChannelIndex(), e.getMediaStream(), e.getStreamIndex(), e.getMediaIndex());
    }
    
    private void onAgentRemoteCertificate(byte[] remoteCertificate)
    {
    	synchronized (remoteDtlsCertificatesLock)
		{
    		// Appended under the same lock the certificate getters use.
    		remoteDtlsCertificates.add(remoteCertificate);
        }
    }
    
    private void onAgentSendRTCP(ICEAgentSendRTCPArgs e) throws Exception
    {
    	// RTCP the agent is about to send is reported through doRaiseSendRTCP.
    	this.doRaiseSendRTCP(e.getPackets(), e.getMediaStream(), e.getStreamIndex(), e.getMediaIndex());
    }
    
    private void onAgentUp(fm.icelink.ICEAgentUpArgs e) throws Exception
    {
    	java.util.ArrayList<Stream> streams = new java.util.ArrayList<Stream>();
        // Disabled media streams are left out, so the negotiated list can be shorter than the
        // agent's stream list.
        for (int a = 0; a < fm.ArrayExtensions.getLength(e.getMediaStreams()); a++)
        {
            fm.icelink.ICEMediaStream mediaStream = e.getMediaStreams()[a];
            if (!mediaStream.getDisabled())
            {
            	streams.add(Stream.fromICEMediaStream(mediaStream));
            }
        }
        // Stored before raiseUp, so handlers of the up event can already read the negotiated
        // streams.
        __negotiatedStreams = streams.toArray(new Stream[0]);
        
        super.raiseUp();
    }
    
    private void onAcceptInternalFailure(fm.icelink.ICEAcceptFailureArgs e) throws Exception
    {
        String error = null;
        // An initiator failing here was accepting the peer's answer; otherwise it was accepting an
        // offer.
        if (_agent.getInitiator())
        {
            error = "Could not accept answer.";
        }
        else
        {
            error = "Could not accept offer.";
        }
        // A failed accept disconnects the agent, with the chosen message as the reason, before the
        // caller is told.
        _agent.disconnect(new fm.icelink.ICEDisconnectArgs(error));
        
        final fm.SingleAction<Exception> failure = (fm.SingleAction<Exception>)e.getDynamicValue("failure");
        e.unsetDynamicValue("success");
        e.unsetDynamicValue("failure");
        // The caller gets the two messages joined by a space, for example 'Could not accept offer.
        // ' followed by the agent's message, with the agent's exception as the cause.
        failure.invoke(new Exception(fm.StringExtensions.format("{0} {1}", error, e.getException().getMessage()), e.getException()));
    }
    
    private void onAcceptInternalSuccess(ICEAcceptSuccessArgs e)
    {
        // Both keys are cleared before the callback runs, so the args no longer hold the caller's
        // delegates.
        final fm.EmptyAction success = (fm.EmptyAction)e.getDynamicValue("success");
        e.unsetDynamicValue("success");
        e.unsetDynamicValue("failure");
        success.invoke();
    }
    
    private void onCreateInternalFailure(fm.icelink.ICECreateFailureArgs e) throws Exception
    {
        String error = null;
        // An initiator failing here was creating the offer; otherwise it was creating an answer.
        if (_agent.getInitiator())
        {
            error = "Could not create offer.";
        }
        else
        {
            error = "Could not create answer.";
        }
        // As with accept, the agent is disconnected before the failure callback runs.
        _agent.disconnect(new fm.icelink.ICEDisconnectArgs(error));
        
        final fm.SingleAction<Exception> failure = (fm.SingleAction<Exception>)e.getDynamicValue("failure");
        e.unsetDynamicValue("success");
        e.unsetDynamicValue("failure");
        failure.invoke(new Exception(fm.StringExtensions.format("{0} {1}", error, e.getException().getMessage()), e.getException()));
    }
    
    private void onCreateInternalSuccess(ICECreateSuccessArgs e)
    {
        final fm.SingleAction<fm.icelink.OfferAnswer> success = (fm.SingleAction<fm.icelink.OfferAnswer>)e.getDynamicValue("success");
        e.unsetDynamicValue("success");
        e.unsetDynamicValue("failure");
        // Hands the offer or answer produced by the agent to the caller.
        success.invoke(e.getOfferAnswer());
    }
    
    private void onDisconnectComplete(final ICEDisconnectCompleteArgs e)
    {
        final fm.SingleAction<Exception> complete = (fm.SingleAction<Exception>)e.getDynamicValue("complete");
        e.unsetDynamicValue("complete");
        // The exception the agent reported for the disconnect becomes the outcome passed to the
        // caller.
        complete.invoke(e.getException());
    }
    
    private void attachEvents() throws Exception
    {
        // Each of the ten agent events is first removed and then added, with a handler that
        // forwards to the matching on method of this link. Every handler catches and drops
        // exceptions, so none reaches the agent.
        final Link link = this;
        
        // remove events
        
        _agent.removeOnInit(new fm.SingleAction<fm.icelink.ICEAgentInitArgs>() {
            public void invoke(fm.icelink.ICEAgentInitArgs e) { try {link.onAgentInit(e);} catch (Exception ex) {} }
        });
        _agent.removeOnUp(new fm.SingleAction<fm.icelink.ICEAgentUpArgs>() {
            public void invoke(fm.icelink.ICEAgentUpArgs e) { try {link.onAgentUp(e);} catch (Exception ex) {} }
        });
        _agent.removeOnCandidate(new fm.SingleAction<fm.icelink.ICEAgentCandidateArgs>() {
            public void invoke(fm.icelink.ICEAgentCandidateArgs e) { try {link.onAgentCandidate(e);} catch (Exception ex) {} }
        });
        _agent.removeOnLocalAddresses(new fm.SingleAction<fm.icelink.ICEAgentLocalAddressesArgs>() {
            public void invoke(fm.icelink.ICEAgentLocalAddressesArgs e) { try {link.onAgentLocalAddresses(e);} catch (Exception ex) {} }
        });
        _agent.removeOnReceiveRTP(new fm.SingleAction<fm.icelink.ICEAgentReceiveRTPArgs>() {
            public void invoke(fm.icelink.ICEAgentReceiveRTPArgs e) { try {link.onAgentReceiveRTP(e);} catch (Exception ex) {} }
        });
        _agent.removeOnReceiveRTCP(new fm.SingleAction<fm.icelink.ICEAgentReceiveRTCPArgs>() {
            public void invoke(fm.icelink.ICEAgentReceiveRTCPArgs e) { try {link.onAgentReceiveRTCP(e);} catch (Exception ex) {} }
        });
        _agent.removeOnReceiveSCTP(new fm.SingleAction<fm.icelink.ICEAgentReceiveSCTPArgs>() {
            public void invoke(fm.icelink.ICEAgentReceiveSCTPArgs e) { try {link.onAgentReceiveSCTP(e);} catch (Exception ex) {} }
        });
        _agent.removeOnSendRTCP(new fm.SingleAction<fm.icelink.ICEAgentSendRTCPArgs>() {
            public void invoke(fm.icelink.ICEAgentSendRTCPArgs e) { try {link.onAgentSendRTCP(e);} catch (Exception ex) {} }
        });
        _agent.removeOnDown(new fm.SingleAction<fm.icelink.ICEAgentDownArgs>() {
            public void invoke(fm.icelink.ICEAgentDownArgs e) { try {link.onAgentDown(e);} catch (Exception ex) {} }
        });
        _agent.removeOnRemoteCertificate(new fm.SingleAction<byte[]>() {
        	public void invoke(byte[] remoteCertificate) { try {link.onAgentRemoteCertificate(remoteCertificate);} catch (Exception ex) {} }
        });
        
        // add events
        
        _agent.addOnInit(new fm.SingleAction<ICEAgentInitArgs>() {
            public void invoke(ICEAgentInitArgs e) { try {link.onAgentInit(e);} catch (Exception ex) {} }
        });
        _agent.addOnUp(new fm.SingleAction<ICEAgentUpArgs>() {
            public void invoke(ICEAgentUpArgs e) { try {link.onAgentUp(e);} catch (Exception ex) {} }
        });
        _agent.addOnCandidate(new fm.SingleAction<ICEAgentCandidateArgs>() {
            public void invoke(ICEAgentCandidateArgs e) { try {link.onAgentCandidate(e);} catch (Exception ex) {} }
        });
        _agent.addOnLocalAddresses(new fm.SingleAction<ICEAgentLocalAddressesArgs>() {
            public void invoke(ICEAgentLocalAddressesArgs e) { try {link.onAgentLocalAddresses(e);} catch (Exception ex) {} }
        });
        _agent.addOnReceiveRTP(new fm.SingleAction<ICEAgentReceiveRTPArgs>() {
            public void invoke(ICEAgentReceiveRTPArgs e) { try {link.onAgentReceiveRTP(e);} catch (Exception ex) {} }
        });
        _agent.addOnReceiveRTCP(new fm.SingleAction<ICEAgentReceiveRTCPArgs>() {
            public void invoke(ICEAgentReceiveRTCPArgs e) { try {link.onAgentReceiveRTCP(e);} catch (Exception ex) {} }
        });
        _agent.addOnReceiveSCTP(new fm.SingleAction<ICEAgentReceiveSCTPArgs>() {
            public void invoke(ICEAgentReceiveSCTPArgs e) { try {link.onAgentReceiveSCTP(e);} catch (Exception ex) {} }
        });
        _agent.addOnSendRTCP(new fm.SingleAction<fm.icelink.ICEAgentSendRTCPArgs>() {
            public void invoke(fm.icelink.ICEAgentSendRTCPArgs e) { try {link.onAgentSendRTCP(e);} catch (Exception ex) {} }
        });
        _agent.addOnDown(new fm.SingleAction<ICEAgentDownArgs>() {
            public void invoke(ICEAgentDownArgs e) { try {link.onAgentDown(e);} catch (Exception ex) {} }
        });
        _agent.addOnRemoteCertificate(new fm.SingleAction<byte[]>() {
        	public void invoke(byte[] remoteCertificate) { try {link.onAgentRemoteCertificate(remoteCertificate);} catch (Exception ex) {} }
        });
    }
    
    private fm.icelink.ICEMediaStream[] getMediaStreams() throws Exception
    {
        // Dynamic RTP payload types start at 96, the bottom of the dynamic range. Whatever value
        // toICEMediaStream leaves in the holder becomes the starting value for the next stream.
        int dynamicPayloadType = 96;
        java.util.ArrayList<fm.icelink.ICEMediaStream> mediaStreams = new java.util.ArrayList<fm.icelink.ICEMediaStream>();
        int streamIndex = 0;
        for (Stream stream : super.getStreams())
        {
        	fm.IntegerHolder dynamicPayloadTypeHolder = new fm.IntegerHolder(0);
            // streamIndex numbers the streams 0, 1, 2 and so on, in the order BaseLink returns
            // them.
            mediaStreams.add(Stream.toICEMediaStream(stream, dynamicPayloadType, dynamicPayloadTypeHolder, _resolvedServerAddresses, streamIndex++));
            dynamicPayloadType = dynamicPayloadTypeHolder.getValue();
            
            final fm.icelink.ICEMediaStream mediaStream = mediaStreams.get(mediaStreams.size() - 1);
            
            // SCTP streams take the SCTP port range; all other streams take the RTP range.
            if (fm.Global.equals(mediaStream.getProtocol(), fm.icelink.StreamProtocol.Sctp))
            {
                mediaStream._portMin = super.getSctpPortMin();
                mediaStream._portMax = super.getSctpPortMax();
            }
            else
            {
                mediaStream._portMin = super.getRtpPortMin();
                mediaStream._portMax = super.getRtpPortMax();
            }
            
            // The queue limit and the keep-alive thread setting are copied from the Stream to its
            // ICE counterpart.
            mediaStream._maxQueuedPackets = stream.getMaxQueuedPackets();
            mediaStream.setDisableKeepAliveThread(stream.getDisableKeepAliveThread());
            
            // The Stream is attached to its ICE media stream so that getStream can find the
            // per-stream handlers when the agent raises its events.
            setStream(mediaStream, stream);
        }
        
        return mediaStreams.toArray(new fm.icelink.ICEMediaStream[0]);
    }
    
    private void doRaiseReceiveRTCP(fm.icelink.RTCPPacket[] packets, fm.icelink.ICEMediaStream iceMediaStream, int streamIndex, int mediaIndex) throws Exception
    {
    	final Stream stream = Stream.fromICEMediaStream(iceMediaStream);
    	final Stream[] streams = this.getNegotiatedStreams();
    	// The negotiated stream is the entry at mediaIndex in the list built by onAgentUp. It is
    	// null when no list exists yet or the index is past its end.
    	final Stream negotiatedStream = streams != null && mediaIndex < fm.ArrayExtensions.getLength(streams) ? streams[mediaIndex] : null;
    	// The per-stream handler runs first, then the link-wide event.
    	this.getStream(iceMediaStream).doRaiseReceiveRTCP(this, packets, streamIndex, mediaIndex, negotiatedStream);
    	this.raiseReceiveRTCP(packets, stream, streamIndex, mediaIndex, negotiatedStream);
    }
    
    private void doRaiseReceiveRTP(fm.icelink.RTPPacket packet, fm.icelink.ICEMediaStream iceMediaStream, fm.icelink.ICEMediaFormat mediaFormat, int streamIndex, int mediaIndex) throws Exception
    {
    	final Stream stream = Stream.fromICEMediaStream(iceMediaStream);
    	// The packet's RTP payload type selects the StreamFormat with the same number, or null
    	// when none matches.
    	final fm.icelink.StreamFormat streamFormat = this.getMatchingStreamFormat(stream, mediaFormat);
    	final Stream[] streams = this.getNegotiatedStreams();
    	final Stream negotiatedStream = streams != null && mediaIndex < fm.ArrayExtensions.getLength(streams) ? streams[mediaIndex] : null;
    	this.getStream(iceMediaStream).doRaiseReceiveRTP(this, packet, streamIndex, mediaIndex, negotiatedStream, streamFormat);
    	this.raiseReceiveRTP(packet, stream, streamIndex, mediaIndex, negotiatedStream, streamFormat);
    }
    
    private void doRaiseReceiveSCTP(fm.icelink.SCTPMessage message, int channelIndex, fm.icelink.ICEMediaStream iceMediaStream, int streamIndex, int mediaIndex) throws Exception
    {
        final Stream stream = Stream.fromICEMediaStream(iceMediaStream);
        final Stream[] streams = this.getNegotiatedStreams();
        // The same negotiated-stream lookup as for RTP and RTCP, bounded by the list length.
        final Stream negotiatedStream = streams != null && mediaIndex < fm.ArrayExtensions.getLength(streams) ? streams[mediaIndex] : null;
        this.getStream(iceMediaStream).doRaiseReceiveSCTP(this, message, channelIndex, streamIndex, mediaIndex, negotiatedStream);
        this.raiseReceiveSCTP(message, channelIndex, stream, streamIndex, mediaIndex, negotiatedStream);
    }
    
    private void doRaiseSendRTCP(fm.icelink.RTCPPacket[] packets, fm.icelink.ICEMediaStream iceMediaStream, int streamIndex, int mediaIndex) throws Exception
    {
    	final Stream stream = Stream.fromICEMediaStream(iceMediaStream);
    	final Stream[] streams = this.getNegotiatedStreams();
    	// Outgoing RTCP follows the same order: per-stream handler first, then the link event.
    	final Stream negotiatedStream = streams != null && mediaIndex < fm.ArrayExtensions.getLength(streams) ? streams[mediaIndex] : null;
    	this.getStream(iceMediaStream).doRaiseSendRTCP(this, packets, streamIndex, mediaIndex, negotiatedStream);
    	this.raiseSendRTCP(packets, stream, streamIndex, mediaIndex, negotiatedStream);
    }
    
    private StreamFormat getMatchingStreamFormat(Stream stream, fm.icelink.ICEMediaFormat iceMediaFormat)
    {
    	StreamFormat matchingFormat = null;
    	// Returns the first format whose payload type matches. For example, payload 111 among
    	// formats 0, 8 and 111 returns the third, and no match returns null.
    	for (StreamFormat eachFormat : stream.getFormats())
    	{
    		if (eachFormat.getPayloadType() == iceMediaFormat.getRtpPayloadType())
    		{
    			matchingFormat = eachFormat;
    			break;
    		}
    	}
    	return matchingFormat;
    }
    
    private CandidateType getCandidateTypeFromSDP(String type)
    {
    	// Server-reflexive and peer-reflexive both map to Public, relayed maps to Relay, and any
    	// other string, host or null included, maps to Private.
    	return fm.Global.equals(type, SDPCandidateType.getServerReflexive()) ? CandidateType.Public : 
            fm.Global.equals(type, SDPCandidateType.getPeerReflexive()) ? CandidateType.Public : 
            fm.Global.equals(type, SDPCandidateType.getRelayed()) ? CandidateType.Relay : CandidateType.Private;
    }
    
    private Stream getStream(fm.icelink.ICEMediaStream mediaStream)
    {
        // Reads back the Stream that setStream attached in getMediaStreams.
        return fm.Global.tryCast(mediaStream.getDynamicValue(_streamKey), Stream.class);
    }
    
    private void setStream(fm.icelink.ICEMediaStream mediaStream, Stream stream)
    {
        mediaStream.setDynamicValue(_streamKey, stream);
    }
    
}
