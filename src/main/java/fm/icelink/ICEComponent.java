/*
 * Runs one ICE component: it keeps local and remote candidates by kind, pairs them into a check
 * list, and routes each candidate's events back here through the callbacks set in
 * setCandidateCallbacks. Inbound bytes from a candidate go through processData either to the DTLS
 * endpoint or to SRTP and SRTCP decryption, and the results reach the registered RTP, RTCP, STUN
 * and SCTP callbacks. Outbound bytes leave through sendRaw over the highest-priority nominated
 * pair, which lockActiveCandidatePair can freeze. Once a nominated pair exists and DTLS is on,
 * startDtls runs the handshake on a background thread and then derives SRTP keys or opens an SCTP
 * association. close sets a closing flag, waits for work in flight, then stops keep-alives, relays
 * and host candidates in that order before running the caller's callback.
 */
package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.ByteInputStream;
import fm.CallbackState;
import fm.DateExtensions;
import fm.DoubleAction;
import fm.DoubleFunction;
import fm.EmptyAction;
import fm.Global;
import fm.IntegerExtensions;
import fm.IntegerHolder;
import fm.Log;
import fm.LongExtensions;
import fm.ManagedThread;
import fm.NetworkBuffer;
import fm.SingleAction;
import fm.SingleFunction;

import java.util.ArrayList;

/**
 * Shared state is split across separate locks: _candidatesLock guards the local lists,
 * _remoteCandidatesLock the remote lists, _activeCandidateLock the pair selection, _closeLock the
 * close counters, and two further locks guard the DTLS and SCTP states.
 */
class ICEComponent
{

    /**
     * While false, getActiveCandidatePair picks a pair again on each call. Once true, it returns
     * __activeCandidatePair, and checkForLiveness starts acting.
     */
    private boolean _activeCandidateLocked;
    private Object _activeCandidateLock = new Object();
    private ICECandidatePair __activeCandidatePair;
    /**
     * Remembers the last selection only so that selectActiveCandidatePair logs a message when the
     * chosen pair changes.
     */
    private ICECandidatePair __lastActiveCandidatePair;

    private Object _lastReceivedTicksLock = new Object();
    /**
     * Time of the latest inbound STUN, data or SCTP traffic, in DateExtensions ticks.
     * checkForLiveness compares it with the current time, and its log divides the gap by 10000 to
     * get milliseconds.
     */
    private long _lastReceivedTicks;

    /**
     * Keeps checkForLiveness from starting a second check while one is already in progress.
     */
    private volatile boolean _checkingForLiveness;
    /**
     * These four flags mark work in flight. close sets the closing flag and then waits on them, so
     * each handler raises its flag before checking the closing flag a second time.
     */
    private volatile boolean _processingSTUNRequest = false;
    private volatile boolean _processingSTUNResponse = false;
    private volatile boolean _processingData = false;
    private volatile boolean _sendingRaw = false;

    /**
     * Once true, checkForLiveness skips every later check; nothing shown here sets it back to
     * false.
     */
    private volatile boolean _deadStream;
    /**
     * Dead-stream threshold in ticks. It is computed from _deadStreamTimeout on first use and then
     * kept for as long as it is nonzero.
     */
    private long _maxTickDifference;
    private int _deadStreamTimeout;

    private String __cname;
    private String __username;
    private String __password;
    private long __tieBreaker;
    private boolean __disableKeepAliveThread;

    private ICEAgentRole __role;

    private ICECheckList _checkList;
    private ICEValidList _validList;

    private ArrayList<ICEUdpHostCandidate> __hostCandidates;
    private ArrayList<ICEUdpServerReflexiveCandidate> __serverReflexiveCandidates;
    private ArrayList<ICEUdpPeerReflexiveCandidate> __peerReflexiveCandidates;
    private ArrayList<ICEUdpRelayedCandidate> __relayedCandidates;

    private ArrayList<ICEUdpHostCandidate> __suppressedHostCandidates;
    private ArrayList<ICEUdpServerReflexiveCandidate> __suppressedServerReflexiveCandidates;
    private ArrayList<ICEUdpRelayedCandidate> __suppressedRelayedCandidates;
    
    private ArrayList<ICEUdpHostCandidate> __remoteHostCandidates;
    private ArrayList<ICEUdpServerReflexiveCandidate> __remoteServerReflexiveCandidates;
    private ArrayList<ICEUdpPeerReflexiveCandidate> __remotePeerReflexiveCandidates;
    private ArrayList<ICEUdpRelayedCandidate> __remoteRelayedCandidates;

    private int _id;
    private int _mediaStreamIndex;

    private Object _candidatesLock = new Object();
    private Object _remoteCandidatesLock = new Object();

    private ICEMediaFormat[] _mediaFormats;

    private StreamProtocol _protocol;
    private String _sdpMediaType;

    /**
     * Counters for the asynchronous close chain: one per nominated pair still stopping its
     * keep-alive, and one per relayed candidate still deallocating. Both are decremented under
     * _closeLock.
     */
    private int _candidatePairCloseRemaining;
    private int _relayCandidatesCloseRemaining;

    private volatile boolean __closing;
    private Object _closeLock = new Object();
    private boolean __completed;

    //SCTP
    ICESctpManager __sctpManager;

    //DTLS
    private ICEDtlsHandshakeState __dtlsState;
    /**
     * Both states start Inactive. startDtls and doDtls move them on only from Inactive under a
     * lock, so the shown paths start the handshake and the association at most once each.
     */
    private ICESctpInitializationState __sctpState;
    private EncryptionMode[] __encryptionModes;
    private Object __dtlsStateLock;
    private Object __sctpStateLock;
    /**
     * Set by initializeDtls or updateDtls: true for the Passive role, where this side runs the
     * DTLS server. doDtls copies it into the SCTP server flag.
     */
    private boolean __dtlsIsServer;
    private boolean __sctpIsServer;
    private DTLSClient __dtlsClient;
    private DTLSServer __dtlsServer;
    private Certificate __localCertificate;
    private ProtocolVersion __clientVersion;
    private CipherSuite[] __cipherSuites;
    private ProtocolVersion __serverMaxVersion;
    private ProtocolVersion __serverMinVersion;

    /**
     * Receive statistics that processRTPData keeps modulo 2^32.
     */
    private long _packetsReceivedRTP;
    private long _packetsReceivedRTCP;
    private long _bytesReceivedRTP;
    private long _bytesReceivedRTCP;

    private ManagedThread __dtlsThread;
    /**
     * State used to resend the server's final flight. sendDTLS stores an outgoing Change Cipher
     * Spec together with the handshake record after it, and processDTLSData sends both again when
     * the peer's Change Cipher Spec arrives.
     */
    private boolean _nextMessageDtlsFinished;
    private byte[] _lastDtlsFinishedFlight;
    private byte[] _lastDtlsChangeCipherSpec;

    private boolean _useDtls;
    private String _dtlsLocalFingerprint;
    private String _dtlsLocalFingerprintAlgorithm;
    private String _dtlsRemoteFingerprint;
    private String _dtlsRemoteFingerprintAlgorithm;
    /**
     * When set, addCandidate files host, server reflexive or relayed candidates into the
     * suppressed lists, which getCandidates leaves out.
     */
    private boolean _suppressPrivateCandidates;
    private boolean _suppressPublicCandidates;
    private boolean _suppressRelayCandidates;
    private Encryptor _encryptor;

    private SingleAction<byte[]> _onDTLSRemoteCertificate;
    private Action3<RTCPPacket[], ICECandidate, TransportAddress> _onRTCPPackets;
    private Action3<RTPPacket, ICECandidate, TransportAddress> _onRTPPacket;
    private Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> _onSTUNRequest;
    private DoubleAction<SCTPMessage, Integer> _onSCTPMessage;
    private int _sctpPort;
    private String _sctpProtocol;
    private int _sctpChannelCount;
    private long _sctpMaxMessageSize;
    private SingleAction<EncryptionMode> _onDTLSEncryptionMode;
    private EmptyAction _onDTLSFinished;
    private EmptyAction _onSCTPFinished;

    /**
     * Copied onto every new candidate pair in addCandidate and addRemoteCandidate.
     */
    private int _keepAliveInterval;
    private EmptyAction _onDeadComponent;
    private EmptyAction _onRelayFailure;

    /**
     * Files a local candidate by its concrete type after pushing the shared settings and wiring
     * callbacks. It then pairs the candidate with each known remote candidate of the same address
     * type, as a Waiting pair prioritised for the given role. It returns false only for an unknown
     * candidate type, and in that case props and callbacks have already been applied.
     */
    public boolean addCandidate(ICECandidate candidate, ICEAgentRole role) throws Exception
    {
        //add candidate
        synchronized (_candidatesLock)
        {
            // Props and callbacks are applied before the candidate is stored under the lock, so no
            // candidate appears in a list without them.
            updateCandidateProps(candidate);

            setCandidateCallbacks(candidate);

            if (candidate instanceof ICEUdpHostCandidate)
            {
                if (getSuppressPrivateCandidates())
                {
                    __suppressedHostCandidates.add((ICEUdpHostCandidate)candidate);
                }
                else
                {
                    __hostCandidates.add((ICEUdpHostCandidate)candidate);
                }
            }
            else if (candidate instanceof ICEUdpServerReflexiveCandidate)
            {
                if (getSuppressPublicCandidates())
                {
                    __suppressedServerReflexiveCandidates.add((ICEUdpServerReflexiveCandidate)candidate);
                }
                else
                {
                    __serverReflexiveCandidates.add((ICEUdpServerReflexiveCandidate)candidate);
                }
            }
            else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
            {
                // Peer reflexive candidates have no suppress setting and always go to the active
                // list.
                __peerReflexiveCandidates.add((ICEUdpPeerReflexiveCandidate)candidate);
            }
            else if (candidate instanceof ICEUdpRelayedCandidate)
            {
                if (getSuppressRelayCandidates())
                {
                    __suppressedRelayedCandidates.add((ICEUdpRelayedCandidate)candidate);
                }
                else
                {
                    __relayedCandidates.add((ICEUdpRelayedCandidate)candidate);
                }
            }
            else
            {
                return false;
            }
        }

        // Peer reflexive candidates are stored but never paired here; processLearnedCandidate also
        // ends up at this check. The pairing loop does run for candidates just placed in a
        // suppressed list.
        if (!(candidate instanceof ICEUdpPeerReflexiveCandidate))
        {
            //find remotecandidates that match add
            for (ICECandidate remoteCandidate : getRemoteCandidates())
            {
                // A pair forms only when LocalNetwork.getAddressType gives equal results for both
                // IP addresses. A remote candidate of another type gets no pair with this
                // candidate.
                if (Global.equals(LocalNetwork.getAddressType(candidate.getIPAddress()), LocalNetwork.getAddressType(remoteCandidate.getIPAddress())))
                {
                    // Each new pair gets the component keep-alive interval and a priority computed
                    // for the role before it is queued in the check list as Waiting.
                    ICECandidatePair candidatePair = new ICECandidatePair(candidate, remoteCandidate);
                    candidatePair.setKeepAliveInterval(getKeepAliveInterval());
                    candidatePair.assignPriority(role);
                    candidatePair.setState(ICECandidatePairState.Waiting);
                    getCheckList().addCandidatePair(candidatePair);
                }
            }
        }

        return true;
    }

    /**
     * Mirrors addCandidate for the peer's candidates, but takes the priority role from getRole. It
     * pairs only with getCandidates, so local candidates in the suppressed lists get no pair from
     * this path. It returns false for an unknown candidate type.
     */
    public boolean addRemoteCandidate(ICECandidate remoteCandidate)
    {
        //add candidate
        synchronized (_remoteCandidatesLock)
        {
            if (remoteCandidate instanceof ICEUdpHostCandidate)
            {
				__remoteHostCandidates.add((ICEUdpHostCandidate)remoteCandidate);
            }
            else if (remoteCandidate instanceof ICEUdpServerReflexiveCandidate)
            {
				__remoteServerReflexiveCandidates.add((ICEUdpServerReflexiveCandidate)remoteCandidate);
            }
            else if (remoteCandidate instanceof ICEUdpPeerReflexiveCandidate)
            {
				__remotePeerReflexiveCandidates.add((ICEUdpPeerReflexiveCandidate)remoteCandidate);
            }
            else if (remoteCandidate instanceof ICEUdpRelayedCandidate)
            {
				__remoteRelayedCandidates.add((ICEUdpRelayedCandidate)remoteCandidate);
            }
            else
            {
                return false;
            }
        }

        if (!(remoteCandidate instanceof ICEUdpPeerReflexiveCandidate))
        {
            //find candidates that match add remotecandidate
            for (ICECandidate candidate : getCandidates())
            {
                if (Global.equals(LocalNetwork.getAddressType(candidate.getIPAddress()), LocalNetwork.getAddressType(remoteCandidate.getIPAddress())))
                {
                    ICECandidatePair candidatePair = new ICECandidatePair(candidate, remoteCandidate);
                    candidatePair.setKeepAliveInterval(getKeepAliveInterval());
                    candidatePair.assignPriority(getRole());
                    candidatePair.setState(ICECandidatePairState.Waiting);
                    getCheckList().addCandidatePair(candidatePair);
                }
            }
        }

        return true;
    }

    /**
     * Runs on each outgoing send through sendingSomething, so a dead stream is only noticed while
     * this side keeps sending. It acts only after lockActiveCandidatePair, and it fires
     * getOnDeadComponent when the gap since the last received traffic exceeds the timeout.
     */
    private void checkForLiveness()
    {
        try
        {
            if (_maxTickDifference == 0)
            {
                // The timeout is in milliseconds and there are 10000 ticks per millisecond, so a
                // 30000 ms timeout gives 300,000,000 ticks. A zero timeout leaves the field at 0,
                // and it is computed again on the next call.
                _maxTickDifference = getDeadStreamTimeout() * 10000L;
            }

            // The guard drops checks that overlap with one from a concurrent sender, and the
            // finally block clears it however the check ends.
            if (!_checkingForLiveness && !_deadStream)
            {

                _checkingForLiveness = true;

                if (_activeCandidateLocked)
                {
                    long lastReceivedTicks;
                    synchronized (_lastReceivedTicksLock)
                    {
                        lastReceivedTicks = _lastReceivedTicks;
                    }

                    // Example: a last receive at tick 1,000,000,000 and a current time of
                    // 1,350,000,000 give a gap of 350,000,000. That is above a 300,000,000 limit,
                    // so the stream is marked dead and the log reports 35000ms.
                    long tickDifference = DateExtensions.getTicks(DateExtensions.getUtcNow()) - lastReceivedTicks;
                    if (tickDifference > _maxTickDifference)
                    {
                        _deadStream = true;

                        if (Log.getIsDebugEnabled())
                        {
                            Log.debug(fm.StringExtensions.format("Dead stream detected. {0}ms elapsed since last received packet.", LongExtensions.toString(Long.valueOf(tickDifference / 10000L))));
                        }

                        // The callback runs while _checkingForLiveness is still true, so a send
                        // made from inside it skips its own liveness check.
                        getOnDeadComponent().invoke();
                    }
                }
            }
        }
        finally
        {
            _checkingForLiveness = false;
        }
    }

    /**
     * Shuts the component down in stages. Setting the closing flag first makes processData, the
     * STUN handlers and sendRaw refuse new work, and the loops below then wait for calls already
     * past that check. The DTLS endpoints and the SCTP manager close synchronously. Keep-alives,
     * relay deallocation and host sockets close through a chain of callbacks that ends by
     * executing callbackState.
     */
    public void close(String reason, boolean peerClosed, CallbackState callbackState) throws Exception
    {
        // setClosing also pushes the flag to every non-suppressed candidate through
        // updateCandidateProps.
        setClosing(true);

        boolean sleepForever = true;
        // Polls once per millisecond until no STUN request, STUN response or raw send is in
        // progress. There is no timeout, so a handler that never returns keeps close waiting.
        while(sleepForever)
        {
            if (!_processingSTUNRequest && !_processingSTUNResponse && !_sendingRaw)
            {
                sleepForever = false;
            }
            else
            {
                ManagedThread.sleep(1);
            }
        }

        // The wait for in-flight data happens only when peerClosed is false. With peerClosed true,
        // close goes on while a packet may still be in processing.
        if (!peerClosed)
        {
            while (_processingData)
            {
                ManagedThread.sleep(1);
            }
        }

        // A close failure is logged and the reference is cleared either way, so
        // encryptAndSendWithDTLS and processDTLSData find no endpoint afterwards.
        if (__dtlsClient != null)
        {
            try
            {
                __dtlsClient.close();
            }
            catch (Exception ex)
            {
                Log.warn("Could not close DTLS client.", ex);
            }

            __dtlsClient = null;
        }

        if (__dtlsServer != null)
        {
            try
            {
                __dtlsServer.close();
            }
            catch (Exception ex)
            {
                Log.warn("Could not close DTLS server.", ex);
            }

            __dtlsServer = null;
        }

        if (__sctpManager != null)
        {
            try
            {
                __sctpManager.close();
            }
            catch (Exception ex)
            {
                Log.warn("Could not close SCTP association.", ex);
            }

            __sctpManager = null;
        }


        // Both counters are set before any asynchronous step starts, so completions that arrive
        // early still count down from the full totals. Example: two nominated pairs and one
        // relayed candidate give 2 and 1. The second keep-alive completion starts relay
        // deallocation, and that completion closes the host candidates.
        ICECandidatePair[] nominatedCandidatePairs = getNominatedCandidatePairs();
        _candidatePairCloseRemaining = ArrayExtensions.getLength(nominatedCandidatePairs);
        _relayCandidatesCloseRemaining = ArrayListExtensions.getCount(__relayedCandidates) + ArrayListExtensions.getCount(__suppressedRelayedCandidates);

        // Only the first non-empty stage starts here; each later stage is started by the
        // completion handler of the stage before it.
        if (_candidatePairCloseRemaining > 0)
        {
            final ICEComponent component = this;
            for (ICECandidatePair candidatePair : nominatedCandidatePairs)
            {
                // Each pair gets a callback that carries the caller's callbackState as its state
                // object, and closeStopKeepAliveComplete casts that object back.
                candidatePair.stopKeepAlive(new CallbackState(new SingleAction<Object>()
                {
                    public void invoke(Object callbackDataAsObject)
                    {
                        try
                        {
                            component.closeStopKeepAliveComplete(callbackDataAsObject);
                        }
                        catch(Exception ex) {}
                    }
                }, callbackState));
            }
        }
        else if (_relayCandidatesCloseRemaining > 0)
        {
            final ICEComponent component = this;
            stopRelayCandidates(new CallbackState(new SingleAction<Object>()
            {
                public void invoke(Object callbackDataAsObject)
                {
                    try
                    {
                        component.closeStopRelayCandidatesComplete(callbackDataAsObject);
                    }
                    catch(Exception ex) {}
                }
            }, callbackState));
        }
        else
        {
            // With no nominated pairs and no relays, the host candidates close and callbackState
            // executes before close returns.
            closeHostCandidates(callbackState);
        }

        // The encryptor is cleared right after the asynchronous stages are started, not after they
        // finish.
        if (getEncryptor() != null)
        {
            try
            {
                getEncryptor().clear();
            }
            catch (Exception ex)
            {
                Log.warn("Could not clear the encryptor", ex);
            }
            setEncryptor(null);
        }
    }

    /**
     * Final close stage. It closes both active and suppressed host candidates and ignores each
     * failure so that one socket cannot stop the rest. It then executes the caller's callback when
     * one was given.
     */
    private void closeHostCandidates(CallbackState callbackState)
    {
        for (ICEUdpHostCandidate hostCandidate : getHostCandidates())
        {
            try
            {
                hostCandidate.close();
            }
            catch(Exception ex) {}
        }

        for (ICEUdpHostCandidate hostCandidate : getSuppressedHostCandidates())
        {
            try
            {
                hostCandidate.close();
            }
            catch(Exception ex) {}
        }

        if (callbackState != null)
        {
            callbackState.execute();
        }
    }

    /**
     * Completion handler for each keep-alive stop. Only the call that brings the counter to zero
     * moves on: it starts relay deallocation when relays exist and closes the host candidates
     * otherwise, passing along the caller's CallbackState from callbackDataAsObject.
     */
    private void closeStopKeepAliveComplete(Object callbackDataAsObject) throws Exception
    {
        synchronized (_closeLock)
        {
            // The decrement and the test happen together under the lock. With a count of 2, one
            // completion reaches 1 and returns, and the other reaches 0 and runs the next stage
            // exactly once.
            _candidatePairCloseRemaining--;
            if (_candidatePairCloseRemaining > 0)
            {
                return;
            }
        }

        if (_relayCandidatesCloseRemaining > 0)
        {
            final ICEComponent component = this;
            stopRelayCandidates(new CallbackState(new SingleAction<Object>()
            {
                public void invoke(Object callbackDataAsObject)
                {
                    try
                    {
                        component.closeStopRelayCandidatesComplete(callbackDataAsObject);
                    }
                    catch(Exception ex) {}
                }
            }, (CallbackState)callbackDataAsObject));
        }
        else
        {
            closeHostCandidates((CallbackState)callbackDataAsObject);
        }
    }

    /**
     * Completion handler for each relayed candidate's deallocation; only the last one to finish
     * closes the host candidates.
     */
    private void closeStopRelayCandidatesComplete(Object callbackDataAsObject)
    {
        synchronized (_closeLock)
        {
            _relayCandidatesCloseRemaining--;
            if (_relayCandidatesCloseRemaining > 0)
            {
                return;
            }
        }

        closeHostCandidates((CallbackState)callbackDataAsObject);
    }

    /**
     * Body of the thread that startDtls starts. It builds the DTLS client or server, and for SCTP
     * also creates and opens the SCTP manager. It then runs the blocking open handshake, with
     * outgoing records routed through sendDTLS, and for RTP derives the SRTP keys into a new
     * Encryptor. Any exception marks both the DTLS and SCTP states Failed, and getOnDTLSFinished
     * runs after either outcome.
     */
    private void doDtls(ManagedThread dtlsThread) throws Exception
    {
        dtlsThread.loopBegin();
        try
        {
            // Each allowed encryption mode becomes an SRTP protection profile id, and a mode with
            // no matching profile maps to 0.
            int[] srtpProtectionProfiles = new int[ArrayExtensions.getLength(__encryptionModes)];
            for (int i = 0; i < ArrayExtensions.getLength(__encryptionModes); i++)
            {
                srtpProtectionProfiles[i] = getSrtpProtectionProfile(__encryptionModes[i]);
            }

            final ICEComponent component = this;
            
            // The Passive role runs the server and the Active role the client. Both are given the
            // remote fingerprint and its algorithm, and both report the peer certificate to
            // processDtlsRemoteCertificate.
            if (__dtlsIsServer)
            {
                __dtlsServer = new DTLSServer(__localCertificate, __cipherSuites, __serverMinVersion, __serverMaxVersion, getDtlsRemoteFingerprintAlgorithm(), getDtlsRemoteFingerprint(), getProtocol(),
                    new SingleAction<byte[]>()
                    {
                        public void invoke(byte[] remoteCertificate)
                        {
                            try
                            {
                                component.processDtlsRemoteCertificate(remoteCertificate);
                            }
                            catch(Exception ex) {}
                        }
                    });
                // Protection profiles are offered only for RTP streams.
                if (Global.equals(getProtocol(), StreamProtocol.Rtp))
                {
                    __dtlsServer.setSupportedSrtpProtectionProfiles(srtpProtectionProfiles);
                }
            }
            else
            {
                __dtlsClient = new DTLSClient(__localCertificate, __cipherSuites, __clientVersion, getDtlsRemoteFingerprintAlgorithm(), getDtlsRemoteFingerprint(), getProtocol(),
                    new SingleAction<byte[]>()
                    {
                        public void invoke(byte[] remoteCertificate)
                        {
                            try
                            {
                                component.processDtlsRemoteCertificate(remoteCertificate);
                            }
                            catch(Exception ex) {}
                        }
                    });
                if (Global.equals(getProtocol(), StreamProtocol.Rtp))
                {
                    __dtlsClient.setSupportedSrtpProtectionProfiles(srtpProtectionProfiles);
                }
            }

            if (Global.equals(getProtocol(), StreamProtocol.Sctp))
            {
                //create sctp manager
                synchronized (__sctpStateLock)
                {
                    // Only the first caller moves the SCTP state from Inactive to Running. In any
                    // other state the method returns at once, which also skips the handshake,
                    // getOnDTLSFinished and loopEnd.
                    if (!Global.equals(__sctpState, ICESctpInitializationState.Inactive))
                    {
                        return;
                    }
                    __sctpState = ICESctpInitializationState.Running;
                }

                __sctpIsServer = __dtlsIsServer;
                // The manager receives this component, the channel count for both of its first two
                // arguments, and success and failure callbacks that set __sctpState and then fire
                // getOnSCTPFinished.
                __sctpManager = new ICESctpManager(this, getSctpChannelCount(), getSctpChannelCount(), 1024 * 128,
                    new EmptyAction()
                    {
                        public void invoke()
                        {
                            try
                            {
                                component.sctpInitializationSuccess();
                            }
                            catch(Exception ex) {}
                        }
                    },
                    new EmptyAction()
                    {
                        public void invoke()
                        {
                            try
                            {
                                component.sctpInitializationFailure();
                            }
                            catch(Exception ex) {}
                        }
                    });
                // The server flag is written straight into the manager's field after construction
                // and before open.
                __sctpManager._sctpIsServer = __sctpIsServer;
                __sctpManager.setOnSCTPMessage(new DoubleAction<SCTPMessage, Integer>()
                {
                    public void invoke(SCTPMessage sctpMessage, Integer channelIndex)
                    {
                        try
                        {
                            component.processSCTPMessage(sctpMessage, channelIndex);
                        }
                        catch(Exception ex) {}
                    }
                });
                __sctpManager.open();
            }

            Log.debug("Starting DTLS key exchange.");

            int srtpProtectionProfile = 0;
            byte[] keyingMaterial = null;

            if (__dtlsIsServer)
            {
                Log.debug("Accepting DTLS client connection.");

                if (Global.equals(getProtocol(), StreamProtocol.Sctp))
                {
                    // For SCTP, the decrypted bytes from the endpoint go to processSCTPPacket,
                    // which also refreshes the liveness time.
                    __dtlsServer.setSctpReceiveCallback(new DoubleAction<byte[], IntegerHolder>()
                    {
                        public void invoke(byte[] decryptedBytes, IntegerHolder len)
                        {
                            try
                            {
                                component.processSCTPPacket(decryptedBytes, len);
                            }
                            catch(Exception ex) {}
                        }
                    });
                }

                // open reports failure by returning false. That is turned into an exception so
                // that the catch block marks both states Failed. The handshake records produced
                // during open leave through sendDTLS.
                if (!__dtlsServer.open(new SingleAction<byte[]>()
                {
                    public void invoke(byte[] rawBytes)
                    {
                        try
                        {
                            component.sendDTLS(rawBytes);
                        }
                        catch(Exception ex) {}
                    }
                }))
                {
                    throw new Exception("Could not accept DTLS client connection.");
                }

                Log.debug("Accepted DTLS client connection.");

                // Only RTP needs the negotiated protection profile and the exported keying
                // material.
                if (Global.equals(getProtocol(), StreamProtocol.Rtp))
                {
                    srtpProtectionProfile = __dtlsServer.getSelectedSrtpProtectionProfile();
                    keyingMaterial = __dtlsServer.getKeyingMaterial();
                }
            }
            else
            {
                Log.debug("Connecting to DTLS server.");

                if (Global.equals(getProtocol(), StreamProtocol.Sctp))
                {
                    __dtlsClient.setSctpReceiveCallback(new DoubleAction<byte[], IntegerHolder>()
                    {
                        public void invoke(byte[] decryptedBytes, IntegerHolder len)
                        {
                            try
                            {
                                component.processSCTPPacket(decryptedBytes, len);
                            }
                            catch(Exception ex) {}
                        }
                    });
                }

                if (!__dtlsClient.open(new SingleAction<byte[]>()
                {
                    public void invoke(byte[] rawBytes)
                    {
                        try
                        {
                            component.sendDTLS(rawBytes);
                        }
                        catch(Exception ex) {}
                    }
                }))
                {
                    throw new Exception("Could not connect to DTLS server.");
                }

                Log.debug("Connected to DTLS server.");

                if (Global.equals(getProtocol(), StreamProtocol.Rtp))
                {
                    srtpProtectionProfile = __dtlsClient.getSelectedSrtpProtectionProfile();
                    keyingMaterial = __dtlsClient.getKeyingMaterial();
                }
            }

            Log.debug("Completed DTLS key exchange.");

            if (Global.equals(getProtocol(), StreamProtocol.Rtp))
            {
                // A selected profile that is not recognised, including 0 when none was set, maps
                // to EncryptionMode.Null.
                EncryptionMode encryptionMode = getEncryptionMode(srtpProtectionProfile);
                ByteInputStream keyingMaterialStream = new ByteInputStream(keyingMaterial);
                // The keying material is read in DTLS-SRTP order: client key, server key, client
                // salt, server salt, taking 16 + 16 + 14 + 14 = 60 bytes.
                byte[] clientSrtpMasterKey = NetworkBuffer.readStream(16, keyingMaterialStream);
                byte[] serverSrtpMasterKey = NetworkBuffer.readStream(16, keyingMaterialStream);
                byte[] clientSrtpMasterSalt = NetworkBuffer.readStream(14, keyingMaterialStream);
                byte[] serverSrtpMasterSalt = NetworkBuffer.readStream(14, keyingMaterialStream);
                byte[] localSrtpMasterKey;
                byte[] localSrtpMasterSalt;
                byte[] remoteSrtpMasterKey;
                byte[] remoteSrtpMasterSalt;

                // Each side protects its own traffic with its own half. The server uses the server
                // key and salt as local and the client's as remote, and the client does the
                // reverse.
                if (__dtlsIsServer)
                {
                    localSrtpMasterKey = serverSrtpMasterKey;
                    localSrtpMasterSalt = serverSrtpMasterSalt;
                    remoteSrtpMasterKey = clientSrtpMasterKey;
                    remoteSrtpMasterSalt = clientSrtpMasterSalt;
                }
                else
                {
                    localSrtpMasterKey = clientSrtpMasterKey;
                    localSrtpMasterSalt = clientSrtpMasterSalt;
                    remoteSrtpMasterKey = serverSrtpMasterKey;
                    remoteSrtpMasterSalt = serverSrtpMasterSalt;
                }

                // The mode is reported before the encryptor exists. Until setEncryptor runs,
                // processRTPData delivers nothing.
                getOnDTLSEncryptionMode().invoke(encryptionMode);
                setEncryptor(new Encryptor(getProtocol(), encryptionMode, localSrtpMasterKey, localSrtpMasterSalt, remoteSrtpMasterKey, remoteSrtpMasterSalt));
            }

            // The state becomes Finished only after the encryptor is in place.
            synchronized (__dtlsStateLock)
            {
                __dtlsState = ICEDtlsHandshakeState.Finished;
            }

            if (Global.equals(getProtocol(), StreamProtocol.Sctp))
            {
                // Only the SCTP client side calls initiate here; the server side does not.
                if (!__sctpIsServer)
                {
                    __sctpManager.initiate();
                }
            }
        }
        catch (Exception ex)
        {
            // After setCompleted, handshake failures are no longer logged as errors, but both
            // states still become Failed.
            if (!this.getCompleted())
            {
                Log.error("DTLS key exchange failed.", ex);
            }

            synchronized (__dtlsStateLock)
            {
                __dtlsState = ICEDtlsHandshakeState.Failed;
                __sctpState = ICESctpInitializationState.Failed;
            }
        }

        // Runs after both success and failure, so listeners read getDtlsState to tell which one
        // happened.
        getOnDTLSFinished().invoke();
        dtlsThread.loopEnd();
    }

    /**
     * Sends bytes through whichever DTLS endpoint exists, preferring the server when both are set.
     * With neither endpoint it only logs an error, and null input throws.
     */
    void encryptAndSendWithDTLS(byte[] packetToFormat) throws Exception
    {
        if (packetToFormat == null)
        {
            throw new Exception("Cannot encrypt a null packet.");
        }

        if (__dtlsServer != null)
        {
            __dtlsServer.send(packetToFormat);
        }
        else if (__dtlsClient != null)
        {
            __dtlsClient.send(packetToFormat);
        }
        else
        {
            Log.error("No DTLS entity is available to send SCTP messages");
        }
    }

    /**
     * Returns the check-list pair that equals the given one by ICECandidatePair.equals, or null
     * when none matches.
     */
    private ICECandidatePair findMatchingCandidatePair(ICECandidatePair candidatePair)
    {
        for (ICECandidatePair pair : getCheckList().getCandidatePairs())
        {
            if (candidatePair.equals(pair))
            {
                return pair;
            }
        }

        return null;
    }

    private ICECandidate findMatchingLocalCandidate(String ipAddress, int port)
    {
        return getCheckList().findMatchingLocalCandidate(ipAddress, port);
    }

    /**
     * Until lockActiveCandidatePair runs, each call selects the best nominated pair again under
     * the lock, so the answer can change as nominations arrive. After that, the locked pair is
     * returned without taking the lock. The inner test repeats because another thread may lock the
     * pair while this one waits.
     */
    public ICECandidatePair getActiveCandidatePair()
    {
        if (!_activeCandidateLocked)
        {
            synchronized (_activeCandidateLock)
            {
                if (!_activeCandidateLocked)
                {
                    return selectActiveCandidatePair();
                }
            }            
        }

        return __activeCandidatePair;
    }

    long getBytesReceivedRTCP()
    {
        return _bytesReceivedRTCP;
    }

    long getBytesReceivedRTP()
    {
        return _bytesReceivedRTP;
    }

    /**
     * Returns a copied snapshot in the order host, server reflexive, relayed, peer reflexive.
     * Suppressed candidates are left out, so updateCandidateProps and addRemoteCandidate never
     * reach them through this method.
     */
    public ICECandidate[] getCandidates()
    {
        ArrayList<ICECandidate> candidates = new ArrayList<ICECandidate>();

        synchronized (_candidatesLock)
        {
            for (ICEUdpHostCandidate candidate : __hostCandidates)
            {
                candidates.add((ICEUdpHostCandidate)candidate);
            }

            for (ICEUdpServerReflexiveCandidate candidate : __serverReflexiveCandidates)
            {
                candidates.add((ICEUdpServerReflexiveCandidate)candidate);
            }

            for (ICEUdpRelayedCandidate candidate : __relayedCandidates)
            {
                candidates.add((ICEUdpRelayedCandidate)candidate);
            }

            for (ICEUdpPeerReflexiveCandidate candidate : __peerReflexiveCandidates)
            {
                candidates.add((ICEUdpPeerReflexiveCandidate)candidate);
            }
        }

        return (ICECandidate[])candidates.toArray(new ICECandidate[0]);
    }

    public ICECheckList getCheckList()
    {
        return _checkList;
    }

    public boolean getClosing()
    {
        return __closing;
    }

    String getCname()
    {
        return __cname;
    }

    public boolean getCompleted()
    {
        return __completed;
    }

    int getDeadStreamTimeout()
    {
        return _deadStreamTimeout;
    }

    boolean getDisableKeepAliveThread()
    {
        return __disableKeepAliveThread;
    }

    String getDtlsLocalFingerprint()
    {
        return _dtlsLocalFingerprint;
    }

    String getDtlsLocalFingerprintAlgorithm()
    {
        return _dtlsLocalFingerprintAlgorithm;
    }

    String getDtlsRemoteFingerprint()
    {
        return _dtlsRemoteFingerprint;
    }

    String getDtlsRemoteFingerprintAlgorithm()
    {
        return _dtlsRemoteFingerprintAlgorithm;
    }

    public ICEDtlsHandshakeState getDtlsState()
    {
        return __dtlsState;
    }

    /**
     * Inverse of getSrtpProtectionProfile for the four known profiles; any other id, including 0,
     * becomes EncryptionMode.Null. Example: the AES SHA1_32 profile maps to Aes128Weak, and
     * getSrtpProtectionProfile(Aes128Weak) gives that id back.
     */
    private static EncryptionMode getEncryptionMode(int srtpProtectionProfile)
    {
        if (srtpProtectionProfile == SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_80())
        {
            return EncryptionMode.Default;
        }
        else if (srtpProtectionProfile == SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_32())
        {
            return EncryptionMode.Aes128Weak;
        }
        else if (srtpProtectionProfile == SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_80())
        {
            return EncryptionMode.NullStrong;
        }
        else if (srtpProtectionProfile == SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_32())
        {
            return EncryptionMode.NullWeak;
        }
        else
        {
            return EncryptionMode.Null;
        }
    }

    public Encryptor getEncryptor()
    {
        return _encryptor;
    }

    /**
     * True as soon as any pair in the valid list is nominated.
     */
    public boolean getHasNominated()
    {
        for (ICECandidatePair candidatePair : getValidList().getCandidatePairs())
        {
            if (candidatePair.getNominated())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the valid list holds at least one pair, nominated or not.
     */
    public boolean getHasValid()
    {
        return ArrayExtensions.getLength(getValidList().getCandidatePairs()) > 0;
    }

    /**
     * This getter and the ones like it copy the list under its lock, so callers can iterate the
     * result while other threads add or remove candidates.
     */
    public ICEUdpHostCandidate[] getHostCandidates()
    {
        synchronized (_candidatesLock)
        {
            return ((ICEUdpHostCandidate[])__hostCandidates.toArray(new ICEUdpHostCandidate[0]));
        }
    }

    public ICEUdpHostCandidate[] getHostRemoteCandidates()
    {
        synchronized (_remoteCandidatesLock)
        {
            return ((ICEUdpHostCandidate[])__remoteHostCandidates.toArray(new ICEUdpHostCandidate[0]));
        }
    }

    public int getId()
    {
        return _id;
    }

    int getKeepAliveInterval()
    {
        return _keepAliveInterval;
    }

    ICEMediaFormat[] getMediaFormats()
    {
        return _mediaFormats;
    }

    int getMediaStreamIndex()
    {
        return _mediaStreamIndex;
    }

    /**
     * Keeps the valid-list order, and that order decides ties in selectActiveCandidatePair.
     */
    public ICECandidatePair[] getNominatedCandidatePairs()
    {
        ArrayList<ICECandidatePair> candidatePairs = new ArrayList<ICECandidatePair>();

        for (ICECandidatePair candidatePair : getValidList().getCandidatePairs())
        {
            if (candidatePair.getNominated())
            {
                candidatePairs.add((ICECandidatePair)candidatePair);
            }
        }

        return (ICECandidatePair[])candidatePairs.toArray(new ICECandidatePair[0]);
    }

    EmptyAction getOnDeadComponent()
    {
        return _onDeadComponent;
    }

    SingleAction<EncryptionMode> getOnDTLSEncryptionMode()
    {
        return _onDTLSEncryptionMode;
    }

    EmptyAction getOnDTLSFinished()
    {
        return _onDTLSFinished;
    }

    SingleAction<byte[]> getOnDTLSRemoteCertificate()
    {
        return _onDTLSRemoteCertificate;
    }

    EmptyAction getOnRelayFailure()
    {
        return _onRelayFailure;
    }

    Action3<RTCPPacket[], ICECandidate, TransportAddress> getOnRTCPPackets()
    {
        return _onRTCPPackets;
    }

    Action3<RTPPacket, ICECandidate, TransportAddress> getOnRTPPacket()
    {
        return _onRTPPacket;
    }

    EmptyAction getOnSCTPFinished()
    {
        return _onSCTPFinished;
    }

    DoubleAction<SCTPMessage, Integer> getOnSCTPMessage()
    {
        return _onSCTPMessage;
    }

    Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> getOnSTUNRequest()
    {
        return _onSTUNRequest;
    }

    long getPacketsReceivedRTCP()
    {
        return _packetsReceivedRTCP;
    }

    long getPacketsReceivedRTP()
    {
        return _packetsReceivedRTP;
    }

    String getPassword()
    {
        return __password;
    }

    public ICEUdpPeerReflexiveCandidate[] getPeerReflexiveCandidates()
    {
        synchronized (_candidatesLock)
        {
            return ((ICEUdpPeerReflexiveCandidate[])__peerReflexiveCandidates.toArray(new ICEUdpPeerReflexiveCandidate[0]));
        }
    }

    public ICEUdpPeerReflexiveCandidate[] getPeerReflexiveRemoteCandidates()
    {
        synchronized (_remoteCandidatesLock)
        {
            return ((ICEUdpPeerReflexiveCandidate[])__remotePeerReflexiveCandidates.toArray(new ICEUdpPeerReflexiveCandidate[0]));
        }
    }

    StreamProtocol getProtocol()
    {
        return _protocol;
    }

    public ICEUdpRelayedCandidate[] getRelayedCandidates()
    {
        synchronized (_candidatesLock)
        {
            return ((ICEUdpRelayedCandidate[])__relayedCandidates.toArray(new ICEUdpRelayedCandidate[0]));
        }
    }

    public ICEUdpRelayedCandidate[] getRelayedRemoteCandidates()
    {
        synchronized (_remoteCandidatesLock)
        {
            return ((ICEUdpRelayedCandidate[])__remoteRelayedCandidates.toArray(new ICEUdpRelayedCandidate[0]));
        }
    }

    public ICECandidate[] getRemoteCandidates()
    {
        ArrayList<ICECandidate> remoteCandidates = new ArrayList<ICECandidate>();

        synchronized (_remoteCandidatesLock)
        {
            for (ICEUdpHostCandidate candidate : __remoteHostCandidates)
            {
                remoteCandidates.add((ICEUdpHostCandidate)candidate);
            }

            for (ICEUdpServerReflexiveCandidate candidate : __remoteServerReflexiveCandidates)
            {
                remoteCandidates.add((ICEUdpServerReflexiveCandidate)candidate);
            }

            for (ICEUdpRelayedCandidate candidate : __remoteRelayedCandidates)
            {
                remoteCandidates.add((ICEUdpRelayedCandidate)candidate);
            }

            for (ICEUdpPeerReflexiveCandidate candidate : __remotePeerReflexiveCandidates)
            {
                remoteCandidates.add((ICEUdpPeerReflexiveCandidate)candidate);
            }
        }

        return (ICECandidate[])remoteCandidates.toArray(new ICECandidate[0]);
    }

    ICEAgentRole getRole()
    {
        return __role;
    }

    int getSctpChannelCount()
    {
        return _sctpChannelCount;
    }

    long getSctpMaxMessageSize()
    {
        return _sctpMaxMessageSize;
    }
    
    int getSctpPort()
    {
        return _sctpPort;
    }

    String getSctpProtocol()
    {
        return _sctpProtocol;
    }

    public ICESctpInitializationState getSctpState()
    {
        return __sctpState;
    }

    String getSdpMediaType()
    {
        return _sdpMediaType;
    }

    public ICEUdpServerReflexiveCandidate[] getServerReflexiveCandidates()
    {
        synchronized (_candidatesLock)
        {
            return ((ICEUdpServerReflexiveCandidate[])__serverReflexiveCandidates.toArray(new ICEUdpServerReflexiveCandidate[0]));
        }
    }

    public ICEUdpServerReflexiveCandidate[] getServerReflexiveRemoteCandidates()
    {
        synchronized (_remoteCandidatesLock)
        {
            return ((ICEUdpServerReflexiveCandidate[])__remoteServerReflexiveCandidates.toArray(new ICEUdpServerReflexiveCandidate[0]));
        }
    }

    
    /**
     * Maps an allowed mode to the profile id offered in the handshake, or 0 for a mode outside the
     * four known ones.
     */
    private static int getSrtpProtectionProfile(EncryptionMode encryptionMode)
    {
        if (Global.equals(encryptionMode, EncryptionMode.Default))
        {
            return SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_80();
        }
        else if (Global.equals(encryptionMode, EncryptionMode.Aes128Weak))
        {
            return SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_32();
        }
        else if (Global.equals(encryptionMode, EncryptionMode.NullStrong))
        {
            return SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_80();
        }
        else if (Global.equals(encryptionMode, EncryptionMode.NullWeak))
        {
            return SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_32();
        }
        else
        {
            return 0;
        }
    }

    public ICEUdpHostCandidate[] getSuppressedHostCandidates()
    {
        synchronized (_candidatesLock)
        {
            return ((ICEUdpHostCandidate[])__suppressedHostCandidates.toArray(new ICEUdpHostCandidate[0]));
        }
    }

    public ICEUdpRelayedCandidate[] getSuppressedRelayedCandidates()
    {
        synchronized (_candidatesLock)
        {
            return ((ICEUdpRelayedCandidate[])__suppressedRelayedCandidates.toArray(new ICEUdpRelayedCandidate[0]));
        }
    }

    public ICEUdpServerReflexiveCandidate[] getSuppressedServerReflexiveCandidates()
    {
        synchronized (_candidatesLock)
        {
            return ((ICEUdpServerReflexiveCandidate[])__suppressedServerReflexiveCandidates.toArray(new ICEUdpServerReflexiveCandidate[0]));
        }
    }

    boolean getSuppressPrivateCandidates()
    {
        return _suppressPrivateCandidates;
    }

    boolean getSuppressPublicCandidates()
    {
        return _suppressPublicCandidates;
    }

    boolean getSuppressRelayCandidates()
    {
        return _suppressRelayCandidates;
    }

    long getTieBreaker()
    {
        return __tieBreaker;
    }

    boolean getUseDtls()
    {
        return _useDtls;
    }

    String getUsername()
    {
        return __username;
    }

    public ICEValidList getValidList()
    {
        return _validList;
    }

    /**
     * Starts with empty candidate lists, Inactive DTLS and SCTP states, the DTLS client role, and
     * new check and valid lists. Role, credentials, protocol and callbacks stay unset until their
     * setters run.
     */
    public ICEComponent(int id)
    {
        __hostCandidates = new ArrayList<ICEUdpHostCandidate>();
        __serverReflexiveCandidates = new ArrayList<ICEUdpServerReflexiveCandidate>();
        __peerReflexiveCandidates = new ArrayList<ICEUdpPeerReflexiveCandidate>();
        __relayedCandidates = new ArrayList<ICEUdpRelayedCandidate>();

        __suppressedHostCandidates = new ArrayList<ICEUdpHostCandidate>();
        __suppressedServerReflexiveCandidates = new ArrayList<ICEUdpServerReflexiveCandidate>();
        __suppressedRelayedCandidates = new ArrayList<ICEUdpRelayedCandidate>();

        __remoteHostCandidates = new ArrayList<ICEUdpHostCandidate>();
        __remoteServerReflexiveCandidates = new ArrayList<ICEUdpServerReflexiveCandidate>();
        __remotePeerReflexiveCandidates = new ArrayList<ICEUdpPeerReflexiveCandidate>();
        __remoteRelayedCandidates = new ArrayList<ICEUdpRelayedCandidate>();

        
        __dtlsState = ICEDtlsHandshakeState.Inactive;
        __sctpState = ICESctpInitializationState.Inactive;
        
        __dtlsStateLock = new Object();
        __sctpStateLock = new Object();
        
        __dtlsThread = null;
        __dtlsIsServer = false;
        __sctpIsServer = false;
        __dtlsClient = null;
        __dtlsServer = null;

        setId(id);
        setCheckList(new ICECheckList());
        setValidList(new ICEValidList());
    }
    
    /**
     * Stores the handshake parameters for doDtls. EncryptionRole Active makes this side the DTLS
     * client and Passive makes it the server; any other value keeps the current setting.
     */
    public void initializeDtls(EncryptionRole dtlsRole, ICEAgentRole role, EncryptionMode[] allowedEncryptionModes,
    Certificate localCertificate, CipherSuite[] cipherSuites, ProtocolVersion serverMinVersion, ProtocolVersion serverMaxVersion, ProtocolVersion clientVersion)
    {
        if (Global.equals(dtlsRole, EncryptionRole.Active))
        {
            __dtlsIsServer = false;
        }
        else if (Global.equals(dtlsRole, EncryptionRole.Passive))
        {
            __dtlsIsServer = true;
        }

        __encryptionModes = allowedEncryptionModes;
        __localCertificate = localCertificate;
        __cipherSuites = cipherSuites;
        __serverMinVersion = serverMinVersion;
        __serverMaxVersion = serverMaxVersion;
        __clientVersion = clientVersion;
    }

    /**
     * Freezes the current best nominated pair as the pair that sendRaw uses. It resets the
     * last-received time so the dead-stream timeout counts from now, and it enables
     * checkForLiveness. The log line calls toString on the selected pair, so a nominated pair must
     * exist first.
     */
    public void lockActiveCandidatePair()
    {
        synchronized (_activeCandidateLock)
        {
            __activeCandidatePair = selectActiveCandidatePair();
            // Without this reset, a long quiet spell before locking would be reported as a dead
            // stream on the first send after it.
            _lastReceivedTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
            _activeCandidateLocked = true;
        }

        Log.debugFormat("Locked active candidate pair {0} for {1} stream.", new String[] { __activeCandidatePair.toString(), getSdpMediaType() });
    }

    /**
     * Entry point for inbound application bytes from a candidate. SCTP streams send everything to
     * DTLS; for other streams the first byte separates DTLS from RTP and RTCP.
     */
    private void processData(byte[] data, ICECandidate localCandidate, TransportAddress remoteAddress) throws Exception
    {
        if (!getClosing())
        {
            // The flag is raised before the second closing check. Either close sees the flag and
            // waits, or this call sees the closing flag and does nothing.
            _processingData = true;
            try
            {
                if (!getClosing())
                {
                    // Any received data refreshes the liveness time, even when it later fails to
                    // parse or decrypt.
                    receivedSomething();

                    // RTP or DTLS
                    if (Global.equals(getProtocol(), StreamProtocol.Sctp))
                    {
                        processDTLSData(data, localCandidate, remoteAddress);
                    }
                    else if (ArrayExtensions.getLength(data) > 0 && data[0] >= 20 && data[0] <= 63)
                    {
                        //if we're talking DTLS, this module handles it
                        processDTLSData(data, localCandidate, remoteAddress);
                    }
                    else
                    {
                        // Java bytes are signed, so an RTP or RTCP packet whose first byte is 0x80
                        // reads as -128, fails the 20 to 63 test, and arrives here. A DTLS
                        // handshake record starting with 22 goes to DTLS.
                        processRTPData(data, localCandidate, remoteAddress);
                    }
                }
            }
            finally
            {
                _processingData = false;
            }
        }
    }

    /**
     * Passes inbound DTLS records to the endpoint. On the server side, a Change Cipher Spec from
     * the peer first triggers a resend of the stored final flight, and only then does the server
     * see the record. Failures are logged and swallowed so that one bad record does not break the
     * receive path.
     */
    private void processDTLSData(byte[] data, ICECandidate localCandidate, TransportAddress remoteAddress) throws Exception
    {
        //DTLS
        try
        {
            if (__dtlsClient != null)
            {
                __dtlsClient.receive(data);
            }
            else if (__dtlsServer != null)
            {
                DTLSMessage[] messages = DTLSMessage.parseMultiple(data);
                for(DTLSMessage message : messages)
                {
                    // Read into a local so the null test and the send use the same buffer even if
                    // sendDTLS replaces the field on the handshake thread in the meantime.
                    byte[] lastDtlsFinishedFlight = _lastDtlsFinishedFlight;

                    if (message.getContentType() == DTLSContentType.getChangeCipherSpec() && lastDtlsFinishedFlight != null)
                    {
                        sendRaw(lastDtlsFinishedFlight);
                    }
                }

                __dtlsServer.receive(data);
            }
        }
        catch (Exception ex)
        {
            Log.warn(fm.StringExtensions.format("Could not process DTLS packet from {0}.", remoteAddress.toString()), ex);
        }
    }

    private void processDtlsRemoteCertificate(byte[] remoteCertificate)
    {
        getOnDTLSRemoteCertificate().invoke(remoteCertificate);
    }

    /**
     * A learned candidate goes through addCandidate with the current role; a peer reflexive one is
     * stored there but not paired.
     */
    private void processLearnedCandidate(ICECandidate candidate) throws Exception
    {
        addCandidate(candidate, getRole());
    }

    /**
     * Every nominated-pair event calls startDtls when DTLS is on, and startDtls ignores every call
     * after the first.
     */
    private void processNominatedPairFound() throws Exception
    {
        if (getUseDtls())
        {
            startDtls();
        }
    }

    /**
     * A relay failure is reported only when it concerns the pair currently used for sending;
     * failures on other pairs are dropped.
     */
    private void processRelayFailure(ICECandidatePair candidatePair)
    {
        if (Global.equals(candidatePair, getActiveCandidatePair()))
        {
            getOnRelayFailure().invoke();
        }
    }

    /**
     * Decrypts and dispatches SRTP or SRTCP. It returns false when a packet is filtered out or
     * cannot be decrypted or parsed, and true otherwise. Without an encryptor the packet is not
     * delivered, yet true is still returned.
     */
    private boolean processRTPData(byte[] data, ICECandidate localCandidate, TransportAddress remoteAddress) throws Exception
    {
        Encryptor encryptor = getEncryptor();
        try
        {
            if (encryptor != null)
            {
                // The payload-type filter applies only to packets at least as long as the 12-byte
                // RTP fixed header; shorter packets go straight to decryption.
                if (ArrayExtensions.getLength(data) >= 12)
                {
                    // Masking drops the marker bit of the second byte. For an RTCP sender report,
                    // type 200, the same byte gives 200 & 0x7f = 72.
                    int payloadType = ((int)data[1]) & 0x7f;

                    //values 72-85 overlap RTCP packet types, so they are not checked
                    if (!(payloadType >= 72 && payloadType <= 85))
                    {
                        boolean payloadMatch = false;
                        for (ICEMediaFormat mediaFormat : getMediaFormats())
                        {
                            if (mediaFormat.getRtpPayloadType() == payloadType)
                            {
                                payloadMatch = true;
                                break;
                            }
                        }

                        if (!payloadMatch)
                        {
                            Log.debugFormat("Ignoring RTP packet with payload type {0}, which does not match any known payload types.", new String[] { IntegerExtensions.toString(Integer.valueOf(payloadType)) });
                            return false;
                        }
                    }
                }

                // RTP decryption is tried first, and a null result makes the packet a candidate
                // for RTCP, so an RTCP packet goes through two decryption attempts.
                RTPPacket rtpPacket = getEncryptor().decryptRTP(data);
                if (rtpPacket == null)
                {
                    RTCPPacket[] packets = null;
                    packets = getEncryptor().decryptRTCP(data);
                    if (packets == null)
                    {
                        Log.warnFormat("Could not decrypt data from {0} for {1} stream.", new String[] { remoteAddress.toString(), getSdpMediaType() });
                        return false;
                    }
                    else
                    {
                        if (ArrayExtensions.getLength(packets) == 0)
                        {
                            Log.warnFormat("Could not parse RTCP packets from {0} for {1} stream.", new String[] { remoteAddress.toString(), getSdpMediaType() });
                            return false;
                        }
                        else
                        {
                            // The counters wrap at 2^32 like 32-bit fields. A byte count of
                            // 4,294,967,290 plus a 100-byte packet gives 4,294,967,390, which is
                            // stored as 94.
                            long bytesReceivedRTCP = getBytesReceivedRTCP() + ArrayExtensions.getLength(data);
                            if (bytesReceivedRTCP >= (1L << 32))
                            {
                                bytesReceivedRTCP -= (1L << 32);
                            }

                            setBytesReceivedRTCP(bytesReceivedRTCP);

                            long packetsReceivedRTCP = getPacketsReceivedRTCP() + 1;
                            if (packetsReceivedRTCP >= (1L << 32))
                            {
                                packetsReceivedRTCP -= (1L << 32);
                            }

                            setPacketsReceivedRTCP(packetsReceivedRTCP);

                            getOnRTCPPackets().invoke(packets, localCandidate, remoteAddress);
                        }
                    }
                }
                else
                {
                    // The RTP counters use the same wrap. One subtraction is enough while a single
                    // packet adds less than 2^32.
                    long bytesReceivedRTP = getBytesReceivedRTP() + ArrayExtensions.getLength(data);
                    if (bytesReceivedRTP >= (1L << 32))
                    {
                        bytesReceivedRTP -= (1L << 32);
                    }

                    setBytesReceivedRTP(bytesReceivedRTP);

                    long packetsReceivedRTP = getPacketsReceivedRTP() + 1;
                    if (packetsReceivedRTP >= (1L << 32))
                    {
                        packetsReceivedRTP -= (1L << 32);
                    }

                    setPacketsReceivedRTP(packetsReceivedRTP);

                    getOnRTPPacket().invoke(rtpPacket, localCandidate, remoteAddress);
                }
            }

            return true;
        }
        catch (Exception ex)
        {
            // Exceptions from decryption and from the RTP and RTCP callbacks all end here and are
            // logged as decryption failures.
            Log.warn(fm.StringExtensions.format("Could not decrypt data from {0} for {1} stream.", remoteAddress.toString(), getSdpMediaType()), ex);
            return false;
        }
    }

    private void processSCTPMessage(SCTPMessage sctpMessage, int channelIndex)
    {
        getOnSCTPMessage().invoke(sctpMessage, channelIndex);
    }

    /**
     * Receives decrypted SCTP bytes from the DTLS endpoint and passes len.getValue() to the
     * manager as the length. Packets that arrive after close has cleared the manager only refresh
     * the liveness time.
     */
    private void processSCTPPacket(byte[] decryptedBytes, IntegerHolder len) throws Exception
    {
        receivedSomething();
        if (__sctpManager != null)
        {
            try
            {
                __sctpManager.processIncomingSCTPPacket(decryptedBytes, len.getValue());
            }
            catch (Exception ex)
            {
                Log.error("Could not process SCTP packet.", ex);
            }
        }
    }

    /**
     * Outgoing STUN requests and responses from candidates count as sending, which runs the
     * liveness check.
     */
    private void processSendRequest(ICESendRequestArgs sendRequestArgs)
    {
        sendingSomething();
    }

    private void processSendResponse(ICESendResponseArgs sendResponseArgs)
    {
        sendingSomething();
    }

    /**
     * Forwards an inbound STUN request to the registered handler. It uses the same closing check,
     * busy flag and second check as processData, so close waits until the handler returns.
     */
    private void processSTUNRequest(STUNMessage stunRequest, ICECandidate localCandidate, TransportAddress remoteAddress, boolean relayed)
    {
        if (!getClosing())
        {
            _processingSTUNRequest = true;

            try
            {
                if (!getClosing())
                {
                    receivedSomething();

                    getOnSTUNRequest().invoke(stunRequest, localCandidate, remoteAddress, relayed);
                }
            }
            finally
            {
                _processingSTUNRequest = false;
            }
        }
    }

    /**
     * An inbound STUN response only refreshes the liveness time here, and the busy flag makes
     * close wait for that update.
     */
    private void processSTUNResponse(STUNMessage stunResponse, ICECandidate localCandidate, TransportAddress remoteAddress)
    {
        if (!getClosing())
        {
            _processingSTUNResponse = true;

            try
            {
                if (!getClosing())
                {
                    receivedSomething();
                }
            }
            finally
            {
                _processingSTUNResponse = false;
            }
        }
    }

    /**
     * Valid pairs reported by candidates go to the valid list, which feeds the nomination queries
     * and the active-pair selection.
     */
    private void processValidPairFound(ICECandidatePair candidatePair)
    {
        getValidList().addCandidatePair(candidatePair);
    }

    private void receivedSomething()
    {
        synchronized (_lastReceivedTicksLock)
        {
            _lastReceivedTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
        }
    }

    /**
     * Removes a candidate only from the active lists; suppressed lists and existing check-list
     * pairs are left as they are.
     */
    public void removeCandidate(ICECandidate candidate)
    {
        synchronized (_candidatesLock)
        {
            if (candidate instanceof ICEUdpHostCandidate)
            {
                __hostCandidates.remove((ICEUdpHostCandidate)candidate);
            }
            else if (candidate instanceof ICEUdpServerReflexiveCandidate)
            {
                __serverReflexiveCandidates.remove((ICEUdpServerReflexiveCandidate)candidate);
            }
            else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
            {
                __peerReflexiveCandidates.remove((ICEUdpPeerReflexiveCandidate)candidate);
            }
            else if (candidate instanceof ICEUdpRelayedCandidate)
            {
                __relayedCandidates.remove((ICEUdpRelayedCandidate)candidate);
            }
        }
    }

    public void removeRemoteCandidate(ICECandidate candidate)
    {
        synchronized (_remoteCandidatesLock)
        {
            if (candidate instanceof ICEUdpHostCandidate)
            {
				__remoteHostCandidates.remove((ICEUdpHostCandidate)candidate);
            }
            else if (candidate instanceof ICEUdpServerReflexiveCandidate)
            {
				__remoteServerReflexiveCandidates.remove((ICEUdpServerReflexiveCandidate)candidate);
            }
            else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
            {
				__remotePeerReflexiveCandidates.remove((ICEUdpPeerReflexiveCandidate)candidate);
            }
            else if (candidate instanceof ICEUdpRelayedCandidate)
            {
				__remoteRelayedCandidates.remove((ICEUdpRelayedCandidate)candidate);
            }
        }
    }

    
    /**
     * The SCTP manager's completion callbacks record the outcome under __sctpStateLock and then
     * fire getOnSCTPFinished in either case.
     */
    private void sctpInitializationFailure()
    {
        synchronized (__sctpStateLock)
        {
            __sctpState = ICESctpInitializationState.Failed;
        }
        getOnSCTPFinished().invoke();
    }

    private void sctpInitializationSuccess()
    {
        synchronized (__sctpStateLock)
        {
            __sctpState = ICESctpInitializationState.Finished;
        }
        getOnSCTPFinished().invoke();
    }

    
    /**
     * Picks the nominated pair with the highest priority and keeps the earliest one on ties.
     * Example: priorities 5, 9, 9 select the pair at index 1. It returns null when nothing is
     * nominated and logs only when the choice differs from the last one.
     */
    private ICECandidatePair selectActiveCandidatePair()
    {
        ICECandidatePair selectedCandidatePair = null;
        ICECandidatePair[] nominatedCandidatePairs = getNominatedCandidatePairs();
        if (ArrayExtensions.getLength(nominatedCandidatePairs) == 0)
        {
            selectedCandidatePair = null;
        }
        else
        {
            selectedCandidatePair = nominatedCandidatePairs[0];
            if (ArrayExtensions.getLength(nominatedCandidatePairs) > 1)
            {
                for (int i = 1; i < ArrayExtensions.getLength(nominatedCandidatePairs); i++)
                {
                    ICECandidatePair iceCandidatePair = nominatedCandidatePairs[i];
                    if (iceCandidatePair.getPriority() > selectedCandidatePair.getPriority())
                    {
                        selectedCandidatePair = iceCandidatePair;
                    }
                }
            }

            if (!Global.equals(selectedCandidatePair, __lastActiveCandidatePair))
            {                
                Log.debugFormat("Using active candidate pair {0} for {1} stream.", new String[] { selectedCandidatePair.toString(), getSdpMediaType() });
                __lastActiveCandidatePair = selectedCandidatePair;
            }
        }

        return selectedCandidatePair;
    }

    /**
     * Outgoing path for the DTLS endpoint's records. On the server side it stores the last Change
     * Cipher Spec and the handshake record after it before sending, so processDTLSData can replay
     * that flight; client records are sent unchanged.
     */
    private void sendDTLS(byte[] data) throws Exception
    {
        if (__dtlsServer != null)
        {
            //Remember an outgoing Change Cipher Spec together with the handshake message after it,
            //so this flight can be sent again when the peer sends its Change Cipher Spec
            DTLSMessage[] messages = DTLSMessage.parseMultiple(data);

            byte[] buffer = null;
            for (DTLSMessage message : messages)
            {
                // A handshake record that comes right after a Change Cipher Spec is joined to it.
                // A 14-byte Change Cipher Spec record followed by a 61-byte handshake record gives
                // a stored flight of 75 bytes. The flag carries over to the next call only when
                // the Change Cipher Spec was the last record in a call.
                if (_nextMessageDtlsFinished)
                {
                    buffer = null;
                    if (message.getContentType() == DTLSContentType.getHandshake())
                    {
                        buffer = message.getRaw();
                    }

                    if (buffer != null)
                    {
                        byte[] lastDtlsFinishedFlight = new byte[ArrayExtensions.getLength(_lastDtlsChangeCipherSpec) + ArrayExtensions.getLength(buffer)];
                        BitAssistant.copy(_lastDtlsChangeCipherSpec, 0, lastDtlsFinishedFlight, 0, ArrayExtensions.getLength(_lastDtlsChangeCipherSpec));
                        BitAssistant.copy(buffer, 0, lastDtlsFinishedFlight, ArrayExtensions.getLength(_lastDtlsChangeCipherSpec), ArrayExtensions.getLength(buffer));
                        _lastDtlsFinishedFlight = lastDtlsFinishedFlight;
                    }

                    _nextMessageDtlsFinished = false;
                }

                buffer = null;
                if (message.getContentType() == DTLSContentType.getChangeCipherSpec())
                {
                    buffer = message.getRaw();
                }

                if (buffer != null)
                {
                    //the next outgoing message is the Finished message
                    _nextMessageDtlsFinished = true;
                    // With more than two records only the one right after the Change Cipher Spec
                    // is kept, so the warning marks a flight that the replay will not reproduce in
                    // full.
                    if (ArrayExtensions.getLength(messages) > 2)
                    {
                        Log.warn("Outgoing DTLS flight with a Change Cipher Spec message contains more than two messages.");
                    }

                    _lastDtlsChangeCipherSpec = buffer;
                }
                else
                {
                    _nextMessageDtlsFinished = false;
                }
            }
        }

        sendRaw(data);
    }

    private void sendingSomething()
    {
        checkForLiveness();
    }

    /**
     * Sends bytes over the active pair. It returns the count from the message broker, or -1 when
     * closing or when no pair is active; a broker result of -1 is raised as an exception instead.
     */
    public int sendRaw(byte[] packet) throws Exception
    {
        if (!getClosing())            
        {
            // The liveness check runs before the busy flag goes up, so a dead-stream callback that
            // closes the component does not wait on this send.
            sendingSomething();
            _sendingRaw = true;

            try
            {
                if (!getClosing())
                {
                    ICECandidatePair activeCandidatePair = getActiveCandidatePair();
                    if (activeCandidatePair != null)
                    {
                        TransportAddress turnServer = null;
                        // A relayed local candidate sends with its server address; other
                        // candidates pass null.
                        if (activeCandidatePair.getLocalCandidate() instanceof ICEUdpRelayedCandidate)
                        {
                            turnServer = ((ICEUdpRelayedCandidate)activeCandidatePair.getLocalCandidate()).getServerAddress();
                        }
                        
                        // The pair is told about the send before sendData runs, so the notice
                        // happens even if the send throws.
                        activeCandidatePair.notifyDataSent();
                        int sent = ((ICEUdpCandidate)activeCandidatePair.getLocalCandidate()).getMessageBroker().sendData(packet, activeCandidatePair.getRemoteCandidate(), turnServer);
                        if (sent == -1)
                        {
                            throw new Exception("Socket closed.");
                        }
                        return sent;
                    }
                }

                return -1;
            }
            finally
            {
                _sendingRaw = false;
            }
        }

        return -1;
    }

    /**
     * Works only after doDtls has created the SCTP manager and before close clears it.
     */
    void sendSCTP(SendSCTPArgs e) throws Exception
    {
        __sctpManager.sendData(e);
    }

    void setBytesReceivedRTCP(long bytesReceivedRTCP)
    {
        _bytesReceivedRTCP = bytesReceivedRTCP;
    }

    void setBytesReceivedRTP(long bytesReceivedRTP)
    {
        _bytesReceivedRTP = bytesReceivedRTP;
    }

    private void setCandidateCallbacks(ICECandidate[] candidates) throws Exception
    {
        if (candidates != null)
        {
            for (ICECandidate candidate : candidates)
            {
                setCandidateCallbacks(candidate);
            }
        }
    }

    /**
     * Wires every candidate event back to this component. Each wrapper swallows exceptions, so a
     * failure in handling never reaches the candidate that raised the event. It is called from
     * addCandidate, and by setCandidateCallbacks() for every non-suppressed candidate.
     */
    private void setCandidateCallbacks(ICECandidate candidate) throws Exception
    {
        final ICEComponent component = this;
        
        // Lets a candidate map an address and port to a local candidate through the check list,
        // giving null on any failure.
        candidate.setFindMatchingLocalCandidate(new DoubleFunction<String, Integer, ICECandidate>()
        {
            public ICECandidate invoke(String ipAddress, Integer port)
            {
                ICECandidate result = null;
                try
                {
                    result = component.findMatchingLocalCandidate(ipAddress, port);
                }
                catch(Exception ex) { }
                
                return result;
            }
        });

        candidate.setFindMatchingCandidatePair(new SingleFunction<ICECandidatePair, ICECandidatePair>()
        {
            public ICECandidatePair invoke(ICECandidatePair candidatePair)
            {
                ICECandidatePair result = null;
                try
                {
                    result = component.findMatchingCandidatePair(candidatePair);
                }
                catch(Exception ex) { }
                
                return result;
            }
        });

        candidate.setOnValidPairFound(new SingleAction<ICECandidatePair>()
        {
            public void invoke(ICECandidatePair validCandidatePair)
            {        
                try
                {
                    component.processValidPairFound(validCandidatePair);
                }
                catch(Exception ex) {}
            }
        });

        candidate.setOnNominatedPairFound(new EmptyAction()
        {
            public void invoke()
            {
                try
                {
                    component.processNominatedPairFound();
                }
                catch(Exception ex) {}
            }
        });

        candidate.setOnRelayFailure(new SingleAction<ICECandidatePair>()
        {
            public void invoke(ICECandidatePair candidatePair)
            {
                try
                {
                    component.processRelayFailure(candidatePair);
                }
                catch(Exception ex) {}
            }
        });

        candidate.setOnSendRequest(new SingleAction<ICESendRequestArgs>()
        {
            public void invoke(ICESendRequestArgs sendRequestArgs)
            {
                try
                {
                    component.processSendRequest(sendRequestArgs);
                }
                catch(Exception ex) {}
            }
        });

        candidate.setOnSendResponse(new SingleAction<ICESendResponseArgs>()
        {
            public void invoke(ICESendResponseArgs sendResponseArgs)
            {
                try
                {
                    component.processSendResponse(sendResponseArgs);
                }
                catch(Exception ex) {}
            }
        });

        candidate.setOnSTUNRequest(new Action4<STUNMessage, ICECandidate, TransportAddress, Boolean>(){
            public void invoke(STUNMessage stunRequest, ICECandidate localCandidate, TransportAddress remoteAddress, Boolean relayed)
            {
                try
                {
                    component.processSTUNRequest(stunRequest, localCandidate, remoteAddress, relayed);
                }
                catch(Exception ex) {}
            }
        });

        candidate.setOnSTUNResponse(new Action3<STUNMessage, ICECandidate, TransportAddress>()
        {
            public void invoke(STUNMessage stunResponse, ICECandidate localCandidate, TransportAddress remoteAddress)
            {
                try
                {
                    component.processSTUNResponse(stunResponse, localCandidate, remoteAddress);
                }
                catch(Exception ex) {}
            }
        });

        candidate.setOnData(new Action3<byte[], ICECandidate, TransportAddress>()
        {
            public void invoke(byte[] data, ICECandidate localCandidate, TransportAddress remoteAddress)
            {
                try
                {
                    component.processData(data, localCandidate, remoteAddress);
                }
                catch(Exception ex) {}
            }
        });

        candidate.setOnLearnedCandidate(new SingleAction<ICECandidate>()
        {
            public void invoke(ICECandidate learnedCandidate)
            {
                try
                {
                    component.processLearnedCandidate(learnedCandidate);
                }
                catch(Exception ex) {}
            }
        });
    }

    public void setCandidateCallbacks() throws Exception
    {
        setCandidateCallbacks(getCandidates());
    }

    private void setCheckList(ICECheckList checkList)
    {
        _checkList = checkList;
    }

    /**
     * This setter and the others that call updateCandidateProps push the value at once to the
     * current non-suppressed candidates. Suppressed candidates receive values only when
     * addCandidate stores them.
     */
    public void setClosing(boolean closing)
    {
        __closing = closing;
        updateCandidateProps();
    }

    void setCname(String cname)
    {
        __cname = cname;
        updateCandidateProps();
    }

    /**
     * One-way switch; after it, doDtls stops logging handshake failures as errors.
     */
    public void setCompleted()
    {
        __completed = true;
    }

    void setDeadStreamTimeout(int deadStreamTimeout)
    {
        _deadStreamTimeout = deadStreamTimeout;
    }

    void setDisableKeepAliveThread(boolean disableKeepAliveThread)
    {
        __disableKeepAliveThread = disableKeepAliveThread;
        updateCandidateProps();
    }

    void setDtlsLocalFingerprint(String dtlsLocalFingerprint)
    {
        _dtlsLocalFingerprint = dtlsLocalFingerprint;
    }

    void setDtlsLocalFingerprintAlgorithm(String dtlsLocalFingerprintAlgorithm)
    {
        _dtlsLocalFingerprintAlgorithm = dtlsLocalFingerprintAlgorithm;
    }

    void setDtlsRemoteFingerprint(String dtlsRemoteFingerprint)
    {
        _dtlsRemoteFingerprint = dtlsRemoteFingerprint;
    }

    void setDtlsRemoteFingerprintAlgorithm(String dtlsRemoteFingerprintAlgorithm)
    {
        _dtlsRemoteFingerprintAlgorithm = dtlsRemoteFingerprintAlgorithm;
    }

    public void setEncryptor(Encryptor encryptor)
    {
        _encryptor = encryptor;
    }

    private void setId(int id)
    {
        _id = id;
    }

    void setKeepAliveInterval(int keepAliveInterval)
    {
        _keepAliveInterval = keepAliveInterval;
    }

    void setMediaFormats(ICEMediaFormat[] mediaFormats)
    {
        _mediaFormats = mediaFormats;
    }

    void setMediaStreamIndex(int mediaStreamIndex)
    {
        _mediaStreamIndex = mediaStreamIndex;
    }

    void setOnDeadComponent(EmptyAction onDeadComponent)
    {
        _onDeadComponent = onDeadComponent;
    }

    void setOnDTLSEncryptionMode(SingleAction<EncryptionMode> onDtlsEncryptionMode)
    {
        _onDTLSEncryptionMode = onDtlsEncryptionMode;
    }

    void setOnDTLSFinished(EmptyAction onDtlsFinished)
    {
        _onDTLSFinished = onDtlsFinished;
    }

    void setOnDTLSRemoteCertificate(SingleAction<byte[]> onDtlsRemoteCertificate)
    {
        _onDTLSRemoteCertificate = onDtlsRemoteCertificate;
    }

    void setOnRelayFailure(EmptyAction onRelayFailure)
    {
        _onRelayFailure = onRelayFailure;
    }

    void setOnRTCPPackets(Action3<RTCPPacket[], ICECandidate, TransportAddress> onRTCPPackets)
    {
        _onRTCPPackets = onRTCPPackets;
    }

    void setOnRTPPacket(Action3<RTPPacket, ICECandidate, TransportAddress> onRTPPacket)
    {
        _onRTPPacket = onRTPPacket;
    }

    void setOnSCTPFinished(EmptyAction onSCTPFinished)
    {
        _onSCTPFinished = onSCTPFinished;
    }

    void setOnSCTPMessage(DoubleAction<SCTPMessage, Integer> onSCTPMessage)
    {
        _onSCTPMessage = onSCTPMessage;
    }

    void setOnSTUNRequest(Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> onSTUNRequest)
    {
        _onSTUNRequest = onSTUNRequest;
    }

    void setPacketsReceivedRTCP(long packetsReceivedRTCP)
    {
        _packetsReceivedRTCP = packetsReceivedRTCP;
    }

    void setPacketsReceivedRTP(long packetsReceivedRTP)
    {
        _packetsReceivedRTP = packetsReceivedRTP;
    }

    void setPassword(String password)
    {
        __password = password;
        updateCandidateProps();
    }

    void setProtocol(StreamProtocol protocol)
    {
        _protocol = protocol;
    }

    void setRole(ICEAgentRole role)
    {
        __role = role;
        updateCandidateProps();
    }

    void setSctpChannelCount(int sctpChannelCount)
    {
        _sctpChannelCount = sctpChannelCount;
    }

    void setSctpMaxMessageSize(long sctpMaxMessageSize)
    {
        _sctpMaxMessageSize = sctpMaxMessageSize;
    }

    void setSctpPort(int port)
    {
        _sctpPort = port;
    }

    void setSctpProtocol(String sctpProtocol)
    {
        _sctpProtocol = sctpProtocol;
    }

    void setSdpMediaType(String sdpMediaType)
    {
        _sdpMediaType = sdpMediaType;
    }

    void setSuppressPrivateCandidates(boolean suppressPrivateCandidates)
    {
        _suppressPrivateCandidates = suppressPrivateCandidates;
    }

    void setSuppressPublicCandidates(boolean suppressPublicCandidates)
    {
        _suppressPublicCandidates = suppressPublicCandidates;
    }

    void setSuppressRelayCandidates(boolean suppressRelayCandidates)
    {
        _suppressRelayCandidates = suppressRelayCandidates;
    }

    void setTieBreaker(long tieBreaker)
    {
        __tieBreaker = tieBreaker;
        updateCandidateProps();
    }

    void setUseDtls(boolean useDtls)
    {
        _useDtls = useDtls;
    }

    void setUsername(String username)
    {
	    __username = username;
	    updateCandidateProps();
    }

    private void setValidList(ICEValidList validList)
    {
	    _validList = validList;
    }

    /**
     * Starts the handshake once: the first call moves __dtlsState from Inactive to Running under
     * the lock, and every later call returns. The work runs in doDtls on a background
     * ManagedThread, so this method returns before the handshake ends.
     */
    public void startDtls() throws Exception
    {
	    synchronized (__dtlsStateLock)
	    {
		    if (!Global.equals(__dtlsState, ICEDtlsHandshakeState.Inactive)) { return; }
		    __dtlsState = ICEDtlsHandshakeState.Running;
	    }

        final ICEComponent component = this;
		__dtlsThread = new ManagedThread(new SingleAction<ManagedThread>()
			{ 
                public void invoke(ManagedThread managedThread)
                {
                    try
                    {
                        component.doDtls(managedThread);
                    }
                    catch(Exception ex) {}
                }
            });
		__dtlsThread.setIsBackground(true);
		__dtlsThread.start();
    }

    /**
     * Each relayed candidate, active or suppressed, deallocates with the same callback.
     * closeStopRelayCandidatesComplete counts those completions down from the total that close
     * set.
     */
    private void stopRelayCandidates(CallbackState callbackState) throws Exception
    {
        for (ICEUdpRelayedCandidate candidate : __relayedCandidates)
        {
            candidate.deallocate(callbackState);
        }

        for (ICEUdpRelayedCandidate candidate : __suppressedRelayedCandidates)
        {
            candidate.deallocate(callbackState);
        }
    }

    @Override
    public String toString()
    {
        // The text form is only the component id.
        return IntegerExtensions.toString(Integer.valueOf(getId()));
    }

    private void updateCandidateProps(ICECandidate[] candidates)
    {
        if (candidates != null)
        {
            for (ICECandidate candidate : candidates)
            {
                updateCandidateProps(candidate);
            }
        }
    }

    public void updateCandidateProps()
    {
        updateCandidateProps(getCandidates());
    }

    /**
     * Copies the role, cname, credentials, tie breaker, keep-alive setting and closing flag from
     * the component onto a candidate, replacing the candidate's previous values.
     */
    private void updateCandidateProps(ICECandidate candidate)
    {
        candidate.setRole(getRole());
        candidate.setCname(getCname());
        candidate.setUsername(getUsername());
        candidate.setPassword(getPassword());
        candidate.setTieBreaker(getTieBreaker());
        candidate.setDisableKeepAliveThread(getDisableKeepAliveThread());
        candidate.setClosing(getClosing());
    }

    /**
     * Changes only the DTLS role and leaves the other handshake parameters. doDtls reads the flag
     * when it runs, so a change affects only a handshake that has not started yet.
     */
    public void updateDtls(EncryptionRole dtlsRole)
    {
        if (Global.equals(dtlsRole, EncryptionRole.Active))
        {
            __dtlsIsServer = false;
        }
        else if (Global.equals(dtlsRole, EncryptionRole.Passive))
        {
            __dtlsIsServer = true;
        }
    }
}
