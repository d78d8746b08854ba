package fm.icelink;

import fm.ArrayExtensions;
import fm.AsyncException;
import fm.Delegate;
import fm.DoubleAction;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.IntegerMap;
import fm.LockedRandomizer;
import fm.Log;
import fm.SingleAction;
import fm.TimeoutTimer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents an RTC conference.
 */
public class Conference extends BaseConference {
    /**
     * These keys hold peer ID, peer state, the cacheLink callback and its state on a link from
     * cacheLink until onLinkInitialize reads them.
     */
    private static String _peerIdKey = "fm.icelink.conference.peerId";
    private static String _peerStateKey = "fm.icelink.conference.peerState";
    private static String _callbackKey = "fm.icelink.conference.callback";
    private static String _stateKey = "fm.icelink.conference.state";

    private SignalProvider __signalProvider;
    private int _maxLinks;
    private SingleAction<LinkCandidateArgs> _onLinkCandidate;
    private SingleAction<LinkDownArgs> _onLinkDown;
    private SingleAction<LinkInitArgs> _onLinkInit;
    private SingleAction<LinkLocalAddressesArgs> _onLinkLocalAddresses;
    private SingleAction<LinkOfferAnswerArgs> _onLinkOfferAnswer;
    private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCP;
    private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTP;
    private SingleAction<LinkReceiveSCTPArgs> _onLinkReceiveSCTP;
    private SingleAction<LinkCandidateArgs> _onLinkRemoteCandidate;
    private SingleAction<LinkOfferAnswerArgs> _onLinkRemoteOfferAnswer;
    private SingleAction<LinkSendRTCPArgs> _onLinkSendRTCP;
    private SingleAction<LinkSendRTPArgs> _onLinkSendRTP;
    private SingleAction<LinkUpArgs> _onLinkUp;
    private SingleAction<UnhandledExceptionArgs> _onUnhandledException;
    private boolean _randomizeServers;
    private int _timeout;
    private HashMap<String, Link> _links = new HashMap<String, Link>();
    private Object _linksLock = new Object();
    /**
     * Holds candidates that arrived before a link existed for their peer. The lists are keyed by
     * peer ID.
     */
    private HashMap<String, ArrayList<Candidate>> _earlyCandidates = new HashMap<String, ArrayList<Candidate>>();
    private Object _earlyCandidatesLock = new Object();
    /**
     * There is at most one timer per peer ID. It is removed by dropLink or processOnLinkUp.
     */
    private HashMap<String, TimeoutTimer> _timeoutTimers = new HashMap<String, TimeoutTimer>();
    private Object _timeoutTimersLock = new Object();
    /**
     * These are plain string prefixes matched by isPrivate. They cover IPv4 loopback, 10.x, 172.16
     * through 172.31, 192.168.x, IPv6 loopback, and addresses beginning fc or fd. Callers pass
     * lower-cased addresses.
     */
    private String[] _privatePrefixes = new String[] { "127.", "10.", "172.16.", "172.17.", "172.18.", "172.19.", "172.20.", "172.21.", "172.22.", "172.23.", "172.24.", "172.25.", "172.26.", "172.27.", "172.28.", "172.29.", "172.30.", "172.31.", "192.168.", "::1", "fc", "fd" };

    // Handlers attached to each link and to the signal provider.
    private SingleAction<LinkOfferAnswerArgs> _onLinkRemoteOfferAnswerEvent;
    private SingleAction<LinkCandidateArgs> _onLinkCandidateEvent;
    private SingleAction<LinkCandidateArgs> _onLinkRemoteCandidateEvent;
    private SingleAction<LinkLocalAddressesArgs> _onLinkLocalAddressesEvent;
    private SingleAction<LinkInitArgs> _onLinkInitEvent;
    private SingleAction<LinkUpArgs> _onLinkUpEvent;
    private SingleAction<LinkDownArgs> _onLinkDownEvent;
    private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTPEvent;
    private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCPEvent;
    private SingleAction<LinkReceiveSCTPArgs> _onLinkReceiveSCTPEvent;
    private SingleAction<LinkSendRTPArgs> _onLinkSendRTPEvent;
    private SingleAction<LinkSendRTCPArgs> _onLinkSendRTCPEvent;
    private SingleAction<ReceiveOfferAnswerArgs> _receivedOfferAnswerEvent;
    private SingleAction<ReceiveCandidateArgs> _receivedCandidateEvent;

    /**
     * Any accept failure drops the link for that peer. onSuccess may be null when no further step
     * is needed.
     */
    private void accept(Link link, final OfferAnswer offerAnswer, final SingleAction<AcceptSuccessArgs> onSuccess) throws Exception {
        AcceptArgs acceptArgs = new AcceptArgs(offerAnswer);
        acceptArgs.setOnSuccess(onSuccess);
        final Conference conference = this;
        acceptArgs.setOnFailure(new SingleAction<AcceptFailureArgs>() {
            @Override
            public void invoke(AcceptFailureArgs e) {
                try {
                    conference.onAcceptFailure(e);
                }
                catch (Exception ex) {}
            }
        });
        link.accept(acceptArgs);
    }

    /**
     * Fires when this conference attempts to send a candidate to a remote peer.
     */
    public SingleAction<LinkCandidateArgs> addOnLinkCandidate(SingleAction<LinkCandidateArgs> value) { _onLinkCandidate = Delegate.combine(_onLinkCandidate, value); return value; };

    /**
     * Fires when a link goes down.
     */
    public SingleAction<LinkDownArgs> addOnLinkDown(SingleAction<LinkDownArgs> value) { _onLinkDown = Delegate.combine(_onLinkDown, value); return value; };

    /**
     * Fires when a link has initialized and is about to be linked.
     */
    public SingleAction<LinkInitArgs> addOnLinkInit(SingleAction<LinkInitArgs> value) { _onLinkInit = Delegate.combine(_onLinkInit, value); return value; };

    /**
     * Fires when the local peer needs to receive local IP addresses.
     */
    public SingleAction<LinkLocalAddressesArgs> addOnLinkLocalAddresses(SingleAction<LinkLocalAddressesArgs> value) { _onLinkLocalAddresses = Delegate.combine(_onLinkLocalAddresses, value); return value; };

    /**
     * Fires when an internal link has an offer/answer ready to send through the signalling server in attempt to create a peer-to-peer connection between the local and remote peers.
     */
    public SingleAction<LinkOfferAnswerArgs> addOnLinkOfferAnswer(SingleAction<LinkOfferAnswerArgs> value) { _onLinkOfferAnswer = Delegate.combine(_onLinkOfferAnswer, value); return value; };

    /**
     * Fires when an internal link receives RTCP packets from a remote peer.
     */
    public SingleAction<LinkReceiveRTCPArgs> addOnLinkReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value) { _onLinkReceiveRTCP = Delegate.combine(_onLinkReceiveRTCP, value); return value; };

    /**
     * Fires when an internal link receives RTP packets from a remote peer.
     */
    public SingleAction<LinkReceiveRTPArgs> addOnLinkReceiveRTP(SingleAction<LinkReceiveRTPArgs> value) { _onLinkReceiveRTP = Delegate.combine(_onLinkReceiveRTP, value); return value; };

    /**
     * Fires when an internal link receives SCTP data from a remote peer.
     */
    public SingleAction<LinkReceiveSCTPArgs> addOnLinkReceiveSCTP(SingleAction<LinkReceiveSCTPArgs> value) { _onLinkReceiveSCTP = Delegate.combine(_onLinkReceiveSCTP, value); return value; };

    /**
     * Fires when an internal link received a remote candidate as part of the ICE negotiation.
     */
    public SingleAction<LinkCandidateArgs> addOnLinkRemoteCandidate(SingleAction<LinkCandidateArgs> value) { _onLinkRemoteCandidate = Delegate.combine(_onLinkRemoteCandidate, value); return value; };

    /**
     * Fires when an internal link has received a remote offer/answer through the signalling server.
     */
    public SingleAction<LinkOfferAnswerArgs> addOnLinkRemoteOfferAnswer(SingleAction<LinkOfferAnswerArgs> value) { _onLinkRemoteOfferAnswer = Delegate.combine(_onLinkRemoteOfferAnswer, value); return value; };

    /**
     * Fires when a local peer has encoded and sent RTCP packets to the remote peer.
     */
    public SingleAction<LinkSendRTCPArgs> addOnLinkSendRTCP(SingleAction<LinkSendRTCPArgs> value) { _onLinkSendRTCP = Delegate.combine(_onLinkSendRTCP, value); return value; };

    /**
     * Fires when a local peer has encoded and sent RTP packets to the remote peer.
     */
    public SingleAction<LinkSendRTPArgs> addOnLinkSendRTP(SingleAction<LinkSendRTPArgs> value) { _onLinkSendRTP = Delegate.combine(_onLinkSendRTP, value); return value; };

    /**
     * Fires when an internal link is peer-to-peer.
     */
    public SingleAction<LinkUpArgs> addOnLinkUp(SingleAction<LinkUpArgs> value) { _onLinkUp = Delegate.combine(_onLinkUp, value); return value; };

    /**
     * Fires when a link, channel, SCTP, RTP, or RTCP packet encounters an unhandled exception.
     */
    public SingleAction<UnhandledExceptionArgs> addOnUnhandledException(SingleAction<UnhandledExceptionArgs> value) { _onUnhandledException = Delegate.combine(_onUnhandledException, value); return value; };

    /**
     * The timer's state object is the link itself. timerTimeoutCallback casts the state back to
     * Link.
     */
    private TimeoutTimer addTimeoutTimer(Link link) throws Exception {
        final Conference conference = this;
        TimeoutTimer timer = new TimeoutTimer(new SingleAction<Object>() {
            @Override
            public void invoke(Object state) {
                try {
                    conference.timerTimeoutCallback(state);
                }
                catch (Exception ex) {}
            }
        }, link);
        // Only one timer is kept per peer. An older timer for the same peer is stopped before it
        // is replaced, so it cannot later fire and drop the new link.
        synchronized(_timeoutTimersLock) {
            if (_timeoutTimers.containsKey(link.getPeerId())) {
                ((TimeoutTimer) HashMapExtensions.getItem(_timeoutTimers).get(link.getPeerId())).stop();
                HashMapExtensions.remove(_timeoutTimers, link.getPeerId());
            }
            HashMapExtensions.getItem(_timeoutTimers).put(link.getPeerId(), timer);
        }
        return timer;
    }

    /**
     * Each handler is removed before it is added, so attaching twice never registers a handler
     * twice. This depends on the same handler instances built once in the constructor.
     */
    private void attachEvents(Link link) {
        link.removeOnRemoteOfferAnswer(_onLinkRemoteOfferAnswerEvent);
        link.removeOnCandidate(_onLinkCandidateEvent);
        link.removeOnRemoteCandidate(_onLinkRemoteCandidateEvent);
        link.removeOnLocalAddresses(_onLinkLocalAddressesEvent);
        link.removeOnInit(_onLinkInitEvent);
        link.removeOnUp(_onLinkUpEvent);
        link.removeOnReceiveRTP(_onLinkReceiveRTPEvent);
        link.removeOnReceiveSCTP(_onLinkReceiveSCTPEvent);
        link.removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
        link.removeOnSendRTP(_onLinkSendRTPEvent);
        link.removeOnSendRTCP(_onLinkSendRTCPEvent);
        link.removeOnDown(_onLinkDownEvent);
        link.addOnRemoteOfferAnswer(_onLinkRemoteOfferAnswerEvent);
        link.addOnCandidate(_onLinkCandidateEvent);
        link.addOnRemoteCandidate(_onLinkRemoteCandidateEvent);
        link.addOnLocalAddresses(_onLinkLocalAddressesEvent);
        link.addOnInit(_onLinkInitEvent);
        link.addOnUp(_onLinkUpEvent);
        link.addOnReceiveRTP(_onLinkReceiveRTPEvent);
        link.addOnReceiveSCTP(_onLinkReceiveSCTPEvent);
        link.addOnReceiveRTCP(_onLinkReceiveRTCPEvent);
        link.addOnSendRTP(_onLinkSendRTPEvent);
        link.addOnSendRTCP(_onLinkSendRTCPEvent);
        link.addOnDown(_onLinkDownEvent);
    }

    /**
     * Handlers are removed before they are added, so calling this repeatedly leaves exactly one
     * registration on the provider.
     */
    private void attachSignalEvents() {
        SignalProvider signalProvider = __signalProvider;
        if (signalProvider != null) {
            signalProvider.removeReceivedOfferAnswer(_receivedOfferAnswerEvent);
            signalProvider.removeReceivedCandidate(_receivedCandidateEvent);
            signalProvider.addReceivedOfferAnswer(_receivedOfferAnswerEvent);
            signalProvider.addReceivedCandidate(_receivedCandidateEvent);
        }
    }

    /**
     * This creates a link only while getMaxLinks() is 0 or negative, meaning unlimited, or while
     * fewer links than the maximum are registered. The callback is not invoked here on success. It
     * is stored on the link and runs from onLinkInitialize. When the cap is reached, the callback
     * runs at once with a null link.
     */
    private void cacheLink(final String peerId, final Object peerState, final DoubleAction<Link, Object> callback, final Object state) throws Exception {
        Link link = null;
        if (getMaxLinks() <= 0 || HashMapExtensions.getCount(_links) < getMaxLinks()) {
            link = new Link();
            if (peerId != null) {
                link.setDynamicValue(_peerIdKey, peerId);
            }
            if (peerState != null) {
                link.setDynamicValue(_peerStateKey, peerState);
            }
            link.setDynamicValue(_callbackKey, callback);
            if (state != null) {
                link.setDynamicValue(_stateKey, state);
            }
            String[] serverAddresses = null;
            String[] relayUsernames = null;
            String[] relayPasswords = null;
            String[] relayRealms = null;
            // Relay credentials are matched to servers by index. Missing entries become empty
            // strings. For example, servers [a, b, c] with usernames [u1] give usernames [u1, "",
            // ""]. A null server list passes four null arrays to initialize, and an empty server
            // list passes four empty arrays.
            if (super.getServerAddresses() != null) {
                serverAddresses = new String[ArrayExtensions.getLength(super.getServerAddresses())];
                relayUsernames = new String[ArrayExtensions.getLength(super.getServerAddresses())];
                relayPasswords = new String[ArrayExtensions.getLength(super.getServerAddresses())];
                relayRealms = new String[ArrayExtensions.getLength(super.getServerAddresses())];
                for (int num = 0; num < ArrayExtensions.getLength(serverAddresses); num++) {
                    serverAddresses[num] = super.getServerAddresses()[num];
                    relayUsernames[num] = super.getRelayUsernames() != null && num < ArrayExtensions.getLength(super.getRelayUsernames()) ? super.getRelayUsernames()[num] : "";
                    relayPasswords[num] = super.getRelayPasswords() != null && num < ArrayExtensions.getLength(super.getRelayPasswords()) ? super.getRelayPasswords()[num] : "";
                    relayRealms[num] = super.getRelayRealms() != null && num < ArrayExtensions.getLength(super.getRelayRealms()) ? super.getRelayRealms()[num] : "";
                }
                if (getRandomizeServers() && ArrayExtensions.getLength(serverAddresses) > 1) {
                    // Fisher-Yates shuffle, keeping the relay credentials aligned with their servers.
                    for (int num = ArrayExtensions.getLength(serverAddresses) - 1; num > 0; num--) {
                        // Each swap is applied to all four arrays at the same index, so a server
                        // keeps its own username, password and realm after shuffling.
                        int index = LockedRandomizer.next(num + 1);
                        String tempServerAddress = serverAddresses[num];
                        serverAddresses[num] = serverAddresses[index];
                        serverAddresses[index] = tempServerAddress;
                        String tempRelayUsername = relayUsernames[num];
                        relayUsernames[num] = relayUsernames[index];
                        relayUsernames[index] = tempRelayUsername;
                        String tempRelayPassword = relayPasswords[num];
                        relayPasswords[num] = relayPasswords[index];
                        relayPasswords[index] = tempRelayPassword;
                        String tempRelayRealm = relayRealms[num];
                        relayRealms[num] = relayRealms[index];
                        relayRealms[index] = tempRelayRealm;
                    }
                }
            }
            final Conference conference = this;
            link.initialize(serverAddresses, relayUsernames, relayPasswords, relayRealms, super.getStreams(), new SingleAction<Link>() {
                @Override
                public void invoke(Link link) {
                    try {
                        conference.onLinkInitialize(link);
                    }
                    catch (Exception ex) {}
                }
            });
        }
        if (link == null) {
            callback.invoke(link, state);
        }
    }

    /**
     * Initializes a new instance of the Conference class.
     * @param serverAddresses The server addresses of the STUN/TURN server. Include a port with a colon.
     * @param stream The stream to share.
     */
    public Conference(String[] serverAddresses, Stream stream) throws Exception {
        this(serverAddresses, new Stream[] { stream });
    }

    /**
     * Initializes a new instance of the Conference class.
     * @param serverAddress The server address of the STUN/TURN server.
     * @param serverPort The server port of the STUN/TURN server.
     * @param stream The stream to share.
     */
    public Conference(String serverAddress, int serverPort, Stream stream) throws Exception {
        // Server and port are joined as "host:port". For example, ("turn.local", 5000) becomes
        // "turn.local:5000".
        this(new String[] { fm.StringExtensions.format("{0}:{1}", serverAddress, IntegerExtensions.toString(Integer.valueOf(serverPort))) }, new Stream[] { stream });
    }

    /**
     * Initializes a new instance of the Conference class for peers residing on the same local network and without a need for STUN/TURN.
     * @param stream The stream to share.
     */
    public Conference(Stream stream) throws Exception {
        // An empty server list makes cacheLink pass zero-length server and credential arrays. It
        // also makes a timeout report that no STUN/TURN server was provided.
        this(new String[0], new Stream[] { stream });
    }

    /**
     * Initializes a new instance of the Conference class for peers residing on the same local network and without a need for STUN/TURN.
     * @param streams The streams to share.
     */
    public Conference(Stream[] streams) throws Exception {
        this(new String[0], streams);
    }

    /**
     * Initializes a new instance of the Conference class.
     * @param serverAddress The server address of the STUN/TURN server. Include a port with a colon.
     * @param streams The streams to share
     */
    public Conference(String serverAddress, Stream[] streams) throws Exception {
        this(new String[] { serverAddress }, streams);
    }

    /**
     * Initializes a new instance of the Conference class.
     * @param serverAddress The server address of the STUN/TURN server. Include a port with a colon.
     * @param stream The stream to share
     */
    public Conference(String serverAddress, Stream stream) throws Exception {
        this(new String[] { serverAddress }, new Stream[] { stream });
    }

    /**
     * Initializes a new instance of the Conference class.
     * @param serverAddress The server address of the STUN/TURN server.
     * @param serverPort The server port of the STUN/TURN server.
     * @param streams The streams to share
     */
    public Conference(String serverAddress, int serverPort, Stream[] streams) throws Exception {
        this(new String[] { fm.StringExtensions.format("{0}:{1}", serverAddress, IntegerExtensions.toString(Integer.valueOf(serverPort))) }, streams);
    }

    /**
     * The default timeout is 30000 ms, or 30 s. Each link and provider handler is created once
     * here. The same instances are later passed to the remove calls, which need the reference that
     * was added. Exceptions from the process methods are dropped inside each handler.
     */
    private Conference() throws Exception {
        setTimeout(30000);
        final Conference conference = this;
        _onLinkRemoteOfferAnswerEvent = new SingleAction<LinkOfferAnswerArgs>() {
            @Override
            public void invoke(LinkOfferAnswerArgs e) {
                try {
                    conference.processOnLinkRemoteOfferAnswer(e);
                }
                catch (Exception ex) {}
            }
        };
        _onLinkCandidateEvent = new SingleAction<LinkCandidateArgs>() {
            @Override
            public void invoke(LinkCandidateArgs e) {
                try {
                    conference.processOnLinkCandidate(e);
                }
                catch (Exception ex) {}
            }
        };
        _onLinkRemoteCandidateEvent = new SingleAction<LinkCandidateArgs>() {
            @Override
            public void invoke(LinkCandidateArgs e) {
                try {
                    conference.processOnLinkRemoteCandidate(e);
                }
                catch (Exception ex) {}
            }
        };
        _onLinkLocalAddressesEvent = new SingleAction<LinkLocalAddressesArgs>() {
            @Override
            public void invoke(LinkLocalAddressesArgs e) {
                try {
                    conference.processOnLinkLocalAddresses(e);
                }
                catch (Exception ex) {}
            }
        };
        _onLinkInitEvent = new SingleAction<LinkInitArgs>() {
            @Override
            public void invoke(LinkInitArgs e) {
                try {
                    conference.processOnLinkInit(e);
                }
                catch (Exception ex) {}
            }
        };
        _onLinkUpEvent = new SingleAction<LinkUpArgs>() {
            @Override
            public void invoke(LinkUpArgs e) {
                try {
                    conference.processOnLinkUp(e);
                }
                catch (Exception ex) {}
            }
        };
        _onLinkDownEvent = new SingleAction<LinkDownArgs>() {
            @Override
            public void invoke(LinkDownArgs e) {
                try {
                    conference.processOnLinkDown(e);
                }
                catch (Exception ex) {}
            }
        };
        _onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>() {
            @Override
            public void invoke(LinkReceiveRTPArgs e) {
                try {
                    conference.processOnLinkReceiveRTP(e);
                }
                catch (Exception ex) {}
            }
        };
        _onLinkReceiveRTCPEvent = new SingleAction<LinkReceiveRTCPArgs>() {
            @Override
            public void invoke(LinkReceiveRTCPArgs e) {
                try {
                    conference.processOnLinkReceiveRTCP(e);
                }
                catch (Exception ex) {}
            }
        };
        _onLinkReceiveSCTPEvent = new SingleAction<LinkReceiveSCTPArgs>() {
            @Override
            public void invoke(LinkReceiveSCTPArgs e) {
                try {
                    conference.processOnLinkReceiveSCTP(e);
                }
                catch (Exception ex) {}
            }
        };
        _onLinkSendRTPEvent = new SingleAction<LinkSendRTPArgs>() {
            @Override
            public void invoke(LinkSendRTPArgs e) {
                try {
                    conference.processOnLinkSendRTP(e);
                }
                catch (Exception ex) {}
            }
        };
        _onLinkSendRTCPEvent = new SingleAction<LinkSendRTCPArgs>() {
            @Override
            public void invoke(LinkSendRTCPArgs e) {
                try {
                    conference.processOnLinkSendRTCP(e);
                }
                catch (Exception ex) {}
            }
        };
        _receivedOfferAnswerEvent = new SingleAction<ReceiveOfferAnswerArgs>() {
            @Override
            public void invoke(ReceiveOfferAnswerArgs e) {
                try {
                    conference.processReceivedOfferAnswer(e);
                }
                catch (Exception ex) {}
            }
        };
        _receivedCandidateEvent = new SingleAction<ReceiveCandidateArgs>() {
            @Override
            public void invoke(ReceiveCandidateArgs e) {
                try {
                    conference.processReceivedCandidate(e);
                }
                catch (Exception ex) {}
            }
        };
    }

    /**
     * Initializes a new instance of the Conference class.
     * @param serverAddresses The server addresses of the STUN/TURN server. Include a port with a colon.
     * @param streams The streams to share
     */
    public Conference(String[] serverAddresses, Stream[] streams) throws Exception {
        // this() must run first so the handler fields exist before any link or provider is
        // attached.
        this();
        super.setServerAddresses(serverAddresses);
        super.setStreams(streams);
    }

    /**
     * The timer is registered and started before the offer or answer is created, so the timeout
     * covers the whole negotiation up to processOnLinkUp. A negative timeout only adds a log line
     * here and is still passed to start.
     */
    private void createAndSend(Link link, boolean initiator) throws Exception {
        TimeoutTimer timer = addTimeoutTimer(link);
        if (getTimeout() < 0) {
            Log.info("Conference timeout disabled. Link will not time out.");
        }
        timer.start(getTimeout());
        final Conference conference = this;
        CreateArgs args = new CreateArgs();
        args.setOnFailure(new SingleAction<CreateFailureArgs>() {
            @Override
            public void invoke(CreateFailureArgs e) {
                try {
                    conference.onCreateFailure(e);
                }
                catch (Exception ex) {}
            }
        });
        args.setOnSuccess(new SingleAction<CreateSuccessArgs>() {
            @Override
            public void invoke(CreateSuccessArgs e) {
                try {
                    conference.onCreateSuccess(e);
                }
                catch (Exception ex) {}
            }
        });
        CreateArgs createArgs = args;
        if (initiator) {
            link.createOffer(createArgs);
        }
        else {
            link.createAnswer(createArgs);
        }
    }

    private void createAndSendAnswer(Link link) throws Exception {
        createAndSend(link, false);
    }

    private void createAndSendOffer(Link link) throws Exception {
        createAndSend(link, true);
    }

    private void detachEvents(Link link) {
        link.removeOnRemoteOfferAnswer(_onLinkRemoteOfferAnswerEvent);
        link.removeOnCandidate(_onLinkCandidateEvent);
        link.removeOnRemoteCandidate(_onLinkRemoteCandidateEvent);
        link.removeOnLocalAddresses(_onLinkLocalAddressesEvent);
        link.removeOnInit(_onLinkInitEvent);
        link.removeOnUp(_onLinkUpEvent);
        link.removeOnReceiveRTP(_onLinkReceiveRTPEvent);
        link.removeOnReceiveSCTP(_onLinkReceiveSCTPEvent);
        link.removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
        link.removeOnSendRTP(_onLinkSendRTPEvent);
        link.removeOnSendRTCP(_onLinkSendRTCPEvent);
        link.removeOnDown(_onLinkDownEvent);
    }

    private void detachSignalEvents() {
        SignalProvider signalProvider = __signalProvider;
        if (signalProvider != null) {
            signalProvider.removeReceivedOfferAnswer(_receivedOfferAnswerEvent);
            signalProvider.removeReceivedCandidate(_receivedCandidateEvent);
        }
    }

    private boolean dropLink(String peerId, Exception exception, String reason, boolean timedOut, boolean closed, boolean switchingRoles, boolean deadStreamDetected, boolean relayFailureDetected, boolean newOfferReceived) throws Exception {
        TimeoutTimer timeoutTimer = getTimeoutTimer(peerId);
        boolean dropped;
        if (timeoutTimer != null) {
            // The timer is taken out of the map before it is stopped. A timeout callback that runs
            // at the same moment then finds no timer and drops the link itself with timedOut set.
            // When this call is not the timeout and stop() reports that the timer already fired,
            // true is returned without a second drop. When no timer is registered, as after the
            // link came up, the drop happens here directly.
            removeTimeoutTimer(peerId);
            // If the timer already fired, the timeout callback takes care of dropping the link.
            dropped = !timedOut && !timeoutTimer.stop() ? true : performDropLink(peerId, exception, reason, timedOut, closed, switchingRoles, deadStreamDetected, relayFailureDetected, newOfferReceived);
        }
        else {
            dropped = performDropLink(peerId, exception, reason, timedOut, closed, switchingRoles, deadStreamDetected, relayFailureDetected, newOfferReceived);
        }
        return dropped;
    }

    /**
     * Gets the link.
     * @param peerId The peer ID.
     * @return The link.
     */
    public Link getLink(String peerId) {
        Link link = null;
        synchronized(_linksLock) {
            Holder<Link> linkHolder = new Holder<Link>(link);
            // Returns null when the peer has no registered link, including while its link is still
            // initializing.
            boolean found = HashMapExtensions.tryGetValue(_links, peerId, linkHolder);
            link = linkHolder.getValue();
            if (!found) {
                link = null;
            }
            return link;
        }
    }

    /**
     * Gets all links.
     * @return The links.
     */
    public Link[] getLinks() {
        // The links are copied under the lock so callers, such as the send methods, can iterate
        // and call into links without holding _linksLock.
        ArrayList<Link> list = new ArrayList<Link>();
        synchronized(_linksLock) {
            for (Link link : HashMapExtensions.getValues(_links)) {
                list.add(link);
            }
        }
        return list.toArray(new Link[0]);
    }

    /**
     * Gets the maximum number of links.
     * @return The maximum number of links.
     */
    public int getMaxLinks() {
        return _maxLinks;
    }

    /**
     * Gets the peer IDs.
     * @return The peer IDs.
     */
    public String[] getPeerIds() {
        ArrayList<String> list = new ArrayList<String>();
        Link[] links = getLinks();
        for (Link link : links) {
            list.add(link.getPeerId());
        }
        return list.toArray(new String[0]);
    }

    /**
     * Gets the peer state.
     * @param peerId The peer ID.
     * @return The peer state.
     */
    public Object getPeerState(String peerId) {
        Link link = getLink(peerId);
        return link == null ? null : link.getPeerState();
    }

    /**
     * Gets the peer states.
     * @return The peer states.
     */
    public HashMap<String, Object> getPeerStates() {
        HashMap<String, Object> dictionary = new HashMap<String, Object>();
        Link[] links = getLinks();
        for (Link link : links) {
            // Peer states may be null. Keys are unique because _links is keyed by peer ID.
            HashMapExtensions.getItem(dictionary).put(link.getPeerId(), link.getPeerState());
        }
        return dictionary;
    }

    /**
     * Gets whether the servers should be randomized.
     * @return Whether the servers should be randomized.
     */
    public boolean getRandomizeServers() {
        return _randomizeServers;
    }

    /**
     * Gets a provider to handle signalling operations.
     * @return A provider to handle signalling operations.
     */
    public SignalProvider getSignalProvider() {
        return __signalProvider;
    }

    /**
     * Gets the timeout duration as the time in milliseconds to wait for the connection to be configured. After this time expires, the link will be dropped and an exception will be raised.
     * @return The timeout duration.
     */
    public int getTimeout() {
        return _timeout;
    }

    private TimeoutTimer getTimeoutTimer(String peerId) {
        TimeoutTimer timer = null;
        synchronized(_timeoutTimersLock) {
            Holder<TimeoutTimer> timerHolder = new Holder<TimeoutTimer>(timer);
            boolean found = HashMapExtensions.tryGetValue(_timeoutTimers, peerId, timerHolder);
            timer = timerHolder.getValue();
            if (!found) {
                timer = null;
            }
            return timer;
        }
    }

    /**
     * Gets whether the given peer is linked with this peer.
     * @param peerId The peer ID.
     * @return Whether the given peer is linked with this peer.
     */
    public boolean isLinked(String peerId) {
        return getLink(peerId) != null;
    }

    /**
     * This is a prefix test only, and callers pass lower-cased input.
     */
    private boolean isPrivate(String ipAddress) {
        for (String prefix : _privatePrefixes) {
            if (ipAddress.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Links with a remote peer.
     * @param peerId The peer ID.
     * @param peerState The peer state.
     * @param unlinkExisting Whether to unlink an existing peer.
     * @return Whether the link attempt was made.
     */
    public boolean link(String peerId, Object peerState, boolean unlinkExisting) throws Exception {
        // The check and the cacheLink call happen under _linksLock so that two calls for the same
        // peer see each other's effect. The method returns true once cacheLink is called,
        // including when the link cap leaves it without a link.
        final Conference conference = this;
        synchronized(_linksLock) {
            if (_links.containsKey(peerId)) {
                if (unlinkExisting) {
                    // The existing link is dropped first, so the new link registers under the same
                    // peer ID without clashing.
                    unlink(peerId, "New link requested.");
                }
                else {
                    return false;
                }
            }
            cacheLink(peerId, peerState, new DoubleAction<Link, Object>() {
                @Override
                public void invoke(Link link, Object state) {
                    try {
                        conference.linkCacheLinkCallback(link, state);
                    }
                    catch (Exception ex) {}
                }
            }, null);
            return true;
        }
    }

    /**
     * Links with a remote peer.
     * @param peerId The peer ID.
     * @param peerState The peer state.
     * @return Whether the link attempt was made.
     */
    public boolean link(String peerId, Object peerState) throws Exception {
        return link(peerId, peerState, true);
    }

    /**
     * Links with a remote peer.
     * @param peerId The peer ID.
     * @return Whether the link attempt was made.
     */
    public boolean link(String peerId) throws Exception {
        return link(peerId, null);
    }

    /**
     * A null link means the link cap was reached, so no offer is created.
     */
    private void linkCacheLinkCallback(Link link, Object state) throws Exception {
        if (link != null) {
            createAndSendOffer(link);
        }
    }

    private void onAcceptFailure(AcceptFailureArgs e) throws Exception {
        dropLink(e.getLink().getPeerId(), e.getException(), "Accept failed.", false, false, false, false, false, false);
    }

    /**
     * A failed offer or answer creation drops the link. The exception is carried into the down
     * event.
     */
    private void onCreateFailure(CreateFailureArgs e) throws Exception {
        dropLink(e.getLink().getPeerId(), e.getException(), "Create failed.", false, false, false, false, false, false);
    }

    /**
     * A created offer or answer is sent to the remote peer through the signal provider and
     * reported to handlers. Failures are logged and not rethrown.
     */
    private void onCreateSuccess(CreateSuccessArgs e) throws Exception {
        try {
            raiseLinkOfferAnswer(e.getLink(), e.getOfferAnswer());
        }
        catch (Exception exception) {
            Log.error("Could not raise created offer/answer.", exception);
        }
    }

    @SuppressWarnings("unchecked")
    private void onLinkInitialize(Link link) throws Exception {
        String peerId = Global.tryCast(link.getDynamicValue(_peerIdKey), String.class);
        Object peerState = link.getDynamicValue(_peerStateKey);
        DoubleAction<Link, Object> callback = (DoubleAction<Link, Object>)link.getDynamicValue(_callbackKey);
        link.unsetDynamicValue(_callbackKey);
        Object state = link.getDynamicValue(_stateKey);
        link.setPeerId(peerId);
        link.setPeerState(peerState);
        link.setConference(this);
        link.copyFrom(this);
        attachEvents(link);
        // The link must be in _links before the early candidates are replayed. Otherwise
        // receiveCandidate would not find it and would cache the candidates again instead of
        // passing them to the link.
        synchronized(_linksLock) {
            HashMapExtensions.getItem(_links).put(link.getPeerId(), link);
        }
        ArrayList<Candidate> list = null;
        synchronized(_earlyCandidatesLock) {
            Holder<ArrayList<Candidate>> candidatesHolder = new Holder<ArrayList<Candidate>>(list);
            boolean found = HashMapExtensions.tryGetValue(_earlyCandidates, link.getPeerId(), candidatesHolder);
            list = candidatesHolder.getValue();
            if (!found) {
                list = null;
            }
        }
        if (list != null) {
            for (Candidate candidate : list) {
                receiveCandidate(candidate, link.getPeerId());
            }
            // Cached candidates are removed only after all of them have been replayed. Any
            // candidate that arrives after the link was registered goes straight to the link.
            synchronized(_earlyCandidatesLock) {
                HashMapExtensions.remove(_earlyCandidates, link.getPeerId());
            }
        }
        // The callback runs last, after events are attached and the link is registered. This
        // ordering lets the offer or answer it creates be routed and timed out for a link the
        // conference already knows.
        callback.invoke(link, state);
    }

    /**
     * Returns false at the first candidate that is not of Private type or whose address does not
     * start with a private prefix. An empty array returns true, so callers check the length first.
     */
    private boolean onlyPrivateCandidates(Candidate[] candidates) {
        boolean result = false;
        for (Candidate candidate : candidates) {
            if (!Global.equals(candidate.getType(), CandidateType.Private)) {
                return result;
            }
            // The connection address is the fifth field after "candidate:".
            String ip = fm.StringExtensions.split(candidate.getSdpCandidateAttribute().substring(fm.StringExtensions.indexOf(candidate.getSdpCandidateAttribute(), "candidate:") + fm.StringExtensions.getLength("candidate:")), new char[] { ' ' })[4];
            if (!isPrivate(fm.StringExtensions.toLower(ip))) {
                return result;
            }
        }
        result = true;
        return result;
    }

    /**
     * An empty array returns true, so callers check the candidate count first.
     */
    private boolean onlyPrivateCandidateTypes(CandidateType[] candidateTypes) {
        for (CandidateType type : candidateTypes) {
            if (!Global.equals(type, CandidateType.Private)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false when no link is registered for the peer, so repeated drops are harmless. The
     * link leaves _links before any down event is raised. This lets handlers, and a retry from
     * processOnLinkDown, call link() for the same peer without finding the old entry.
     */
    private boolean performDropLink(String peerId, Exception exception, String reason, boolean timedOut, boolean closed, boolean switchingRoles, boolean deadStreamDetected, boolean relayFailureDetected, boolean newOfferReceived) throws Exception {
        Link link = getLink(peerId);
        boolean dropped;
        if (link == null) {
            dropped = false;
        }
        else {
            synchronized(_linksLock) {
                HashMapExtensions.remove(_links, peerId);
            }
            // closed means the drop came from the link's own down event. In that case the link has
            // already raised down and closed, so neither step is repeated.
            if (!closed) {
                link.raiseDown(exception, reason, timedOut, switchingRoles, deadStreamDetected, relayFailureDetected, newOfferReceived);
            }
            detachEvents(link);
            if (!closed) {
                link.close(new CloseArgs(reason));
            }
            dropped = true;
        }
        return dropped;
    }

    private void processOnLinkCandidate(LinkCandidateArgs e) throws Exception {
        try {
            raiseLinkCandidate(e);
        }
        catch (Exception exception) {
            Log.error("Could not raise link candidate.", exception);
        }
    }

    /**
     * The application hears about the down event before the link is removed. A retry reuses the
     * old peer state and runs only after dropLink has taken the link out of _links.
     */
    private void processOnLinkDown(LinkDownArgs e) throws Exception {
        raiseLinkDown(e);
        dropLink(e.getLink().getPeerId(), e.getException(), e.getReason(), false, true, e.getIsSwitchingRoles(), e.getDeadStreamDetected(), e.getRelayFailureDetected(), e.getNewOfferReceived());
        if (e.getRetry()) {
            link(e.getLink().getPeerId(), e.getLink().getPeerState());
        }
    }

    private void processOnLinkInit(LinkInitArgs e) throws Exception {
        raiseLinkInit(e);
    }

    private void processOnLinkLocalAddresses(LinkLocalAddressesArgs e) throws Exception {
        try {
            raiseLinkLocalAddresses(e);
        }
        catch (Exception exception) {
            Log.error("Could not raise link local addresses.", exception);
        }
    }

    private void processOnLinkReceiveRTCP(LinkReceiveRTCPArgs e) throws Exception {
        try {
            raiseLinkReceiveRTCP(e);
        }
        catch (Exception exception) {
            Log.error("Could not raise link-received RTCP packets.", exception);
        }
    }

    private void processOnLinkReceiveRTP(LinkReceiveRTPArgs e) throws Exception {
        try {
            raiseLinkReceiveRTP(e);
        }
        catch (Exception exception) {
            Log.error("Could not raise link-received RTP packets.", exception);
        }
    }

    private void processOnLinkReceiveSCTP(LinkReceiveSCTPArgs e) throws Exception {
        try {
            raiseLinkReceiveSCTP(e);
        }
        catch (Exception exception) {
            Log.error("Could not raise link-received SCTP packets.", exception);
        }
    }

    private void processOnLinkRemoteCandidate(LinkCandidateArgs e) throws Exception {
        try {
            raiseLinkRemoteCandidate(e);
        }
        catch (Exception exception) {
            Log.error("Could not raise link remote candidate.", exception);
        }
    }

    private void processOnLinkRemoteOfferAnswer(LinkOfferAnswerArgs e) throws Exception {
        try {
            raiseLinkRemoteOfferAnswer(e);
        }
        catch (Exception exception) {
            Log.error("Could not raise link remote offer/answer.", exception);
        }
    }

    private void processOnLinkSendRTCP(LinkSendRTCPArgs e) throws Exception {
        try {
            raiseLinkSendRTCP(e);
        }
        catch (Exception exception) {
            Log.error("Could not raise link-sent RTCP packets.", exception);
        }
    }

    private void processOnLinkSendRTP(LinkSendRTPArgs e) throws Exception {
        try {
            raiseLinkSendRTP(e);
        }
        catch (Exception exception) {
            Log.error("Could not raise link-sent RTP packets.", exception);
        }
    }

    private void processOnLinkUp(LinkUpArgs e) throws Exception {
        TimeoutTimer timeoutTimer = getTimeoutTimer(e.getLink().getPeerId());
        if (timeoutTimer != null) {
            removeTimeoutTimer(e.getLink().getPeerId());
            // A true result from stop() means the timeout had not fired yet, so the link is
            // reported up. A false result means the timeout callback is already dropping this
            // link, so the link is closed rather than reported up. With no timer registered, the
            // link was already removed by a drop or by an earlier up, and no up event is raised.
            if (timeoutTimer.stop()) {
                raiseLinkUp(e);
            }
            else {
                e.getLink().close();
            }
        }
    }

    private void processReceivedCandidate(ReceiveCandidateArgs e) throws Exception {
        receiveCandidate(e.getCandidate(), e.getPeerId());
    }

    private void processReceivedOfferAnswer(ReceiveOfferAnswerArgs e) throws Exception {
        receiveOfferAnswer(e.getOfferAnswer(), e.getPeerId(), e.getPeerState());
    }

    /**
     * The candidate is sent through the signal provider before the application handler runs. A
     * failure in the provider does not stop the handler from being called.
     */
    private void raiseLinkCandidate(final LinkCandidateArgs e) throws Exception {
        if (getSignalProvider() != null) {
            try {
                SendCandidateArgs sendCandidateArgs = new SendCandidateArgs();
                sendCandidateArgs.setCandidate(e.getCandidate());
                sendCandidateArgs.setPeerId(e.getLink().getPeerId());
                sendCandidateArgs.setPeerState(e.getLink().getPeerState());
                getSignalProvider().sendCandidate(sendCandidateArgs);
            }
            catch (Exception exception) {
                // A signal provider exception is thrown asynchronously only when no
                // unhandled-exception handler marks it as handled.
                if (!raiseUnhandledException(exception)) {
                    AsyncException.asyncThrow(exception, "SignalProvider -> SendCandidate");
                }
            }
        }
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());
        final SingleAction<LinkCandidateArgs> onLinkCandidate = _onLinkCandidate;
        if (onLinkCandidate != null) {
            try {
                onLinkCandidate.invoke(e);
            }
            catch (Exception exception) {
                if (!raiseUnhandledException(exception)) {
                    AsyncException.asyncThrow(exception, "Conference -> OnLinkCandidate");
                }
            }
        }
    }

    private void raiseLinkDown(final LinkDownArgs e) throws Exception {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());
        final SingleAction<LinkDownArgs> onLinkDown = _onLinkDown;
        if (onLinkDown != null) {
            try {
                onLinkDown.invoke(e);
            }
            catch (Exception exception) {
                if (!raiseUnhandledException(exception)) {
                    AsyncException.asyncThrow(exception, "Conference -> OnLinkDown");
                }
            }
        }
    }

    private void raiseLinkInit(final LinkInitArgs e) throws Exception {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());
        final SingleAction<LinkInitArgs> onLinkInit = _onLinkInit;
        if (onLinkInit != null) {
            try {
                onLinkInit.invoke(e);
            }
            catch (Exception exception) {
                if (!raiseUnhandledException(exception)) {
                    AsyncException.asyncThrow(exception, "Conference -> OnLinkInit");
                }
            }
        }
    }

    private void raiseLinkLocalAddresses(final LinkLocalAddressesArgs e) throws Exception {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());
        final SingleAction<LinkLocalAddressesArgs> onLinkLocalAddresses = _onLinkLocalAddresses;
        if (onLinkLocalAddresses != null) {
            try {
                onLinkLocalAddresses.invoke(e);
            }
            catch (Exception exception) {
                if (!raiseUnhandledException(exception)) {
                    AsyncException.asyncThrow(exception, "Conference -> OnLinkLocalAddresses");
                }
            }
        }
    }

    /**
     * The offer/answer is sent through the signal provider first, then the application handler is
     * given a fresh args object for this link.
     */
    private void raiseLinkOfferAnswer(Link link, final OfferAnswer offerAnswer) throws Exception {
        if (getSignalProvider() != null) {
            try {
                SendOfferAnswerArgs sendOfferAnswerArgs = new SendOfferAnswerArgs();
                sendOfferAnswerArgs.setOfferAnswer(offerAnswer);
                sendOfferAnswerArgs.setPeerId(link.getPeerId());
                sendOfferAnswerArgs.setPeerState(link.getPeerState());
                getSignalProvider().sendOfferAnswer(sendOfferAnswerArgs);
            }
            catch (Exception exception) {
                if (!raiseUnhandledException(exception)) {
                    AsyncException.asyncThrow(exception, "SignalProvider -> SendOfferAnswer");
                }
            }
        }
        final SingleAction<LinkOfferAnswerArgs> onLinkOfferAnswer = _onLinkOfferAnswer;
        if (onLinkOfferAnswer != null) {
            try {
                LinkOfferAnswerArgs linkArgs = new LinkOfferAnswerArgs();
                linkArgs.setConference(this);
                linkArgs.setLink(link);
                linkArgs.setOfferAnswer(offerAnswer);
                linkArgs.setDynamicProperties(super.getDynamicProperties());
                onLinkOfferAnswer.invoke(linkArgs);
            }
            catch (Exception exception) {
                if (!raiseUnhandledException(exception)) {
                    AsyncException.asyncThrow(exception, "Conference -> OnLinkOfferAnswer");
                }
            }
        }
    }

    private void raiseLinkReceiveRTCP(final LinkReceiveRTCPArgs e) throws Exception {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());
        final SingleAction<LinkReceiveRTCPArgs> onLinkReceiveRTCP = _onLinkReceiveRTCP;
        if (onLinkReceiveRTCP != null) {
            try {
                onLinkReceiveRTCP.invoke(e);
            }
            catch (Exception exception) {
                if (!raiseUnhandledException(exception)) {
                    AsyncException.asyncThrow(exception, "Conference -> OnLinkReceiveRTCP");
                }
            }
        }
    }

    private void raiseLinkReceiveRTP(final LinkReceiveRTPArgs e) throws Exception {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());
        final SingleAction<LinkReceiveRTPArgs> onLinkReceiveRTP = _onLinkReceiveRTP;
        if (onLinkReceiveRTP != null) {
            try {
                onLinkReceiveRTP.invoke(e);
            }
            catch (Exception exception) {
                if (!raiseUnhandledException(exception)) {
                    AsyncException.asyncThrow(exception, "Conference -> OnLinkReceiveRTP");
                }
            }
        }
    }

    private void raiseLinkReceiveSCTP(final LinkReceiveSCTPArgs e) throws Exception {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());
        final SingleAction<LinkReceiveSCTPArgs> onLinkReceiveSCTP = _onLinkReceiveSCTP;
        if (onLinkReceiveSCTP != null) {
            try {
                onLinkReceiveSCTP.invoke(e);
            }
            catch (Exception exception) {
                if (!raiseUnhandledException(exception)) {
                    AsyncException.asyncThrow(exception, "Conference -> OnLinkReceiveSCTP");
                }
            }
        }
    }

    private void raiseLinkRemoteCandidate(final LinkCandidateArgs e) throws Exception {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());
        final SingleAction<LinkCandidateArgs> onLinkRemoteCandidate = _onLinkRemoteCandidate;
        if (onLinkRemoteCandidate != null) {
            try {
                onLinkRemoteCandidate.invoke(e);
            }
            catch (Exception exception) {
                if (!raiseUnhandledException(exception)) {
                    AsyncException.asyncThrow(exception, "Conference -> OnLinkRemoteCandidate");
                }
            }
        }
    }

    private void raiseLinkRemoteOfferAnswer(final LinkOfferAnswerArgs e) throws Exception {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());
        final SingleAction<LinkOfferAnswerArgs> onLinkRemoteOfferAnswer = _onLinkRemoteOfferAnswer;
        if (onLinkRemoteOfferAnswer != null) {
            try {
                onLinkRemoteOfferAnswer.invoke(e);
            }
            catch (Exception exception) {
                if (!raiseUnhandledException(exception)) {
                    AsyncException.asyncThrow(exception, "Conference -> OnLinkRemoteOfferAnswer");
                }
            }
        }
    }

    private void raiseLinkSendRTCP(final LinkSendRTCPArgs e) throws Exception {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());
        final SingleAction<LinkSendRTCPArgs> onLinkSendRTCP = _onLinkSendRTCP;
        if (onLinkSendRTCP != null) {
            try {
                onLinkSendRTCP.invoke(e);
            }
            catch (Exception exception) {
                if (!raiseUnhandledException(exception)) {
                    AsyncException.asyncThrow(exception, "Conference -> OnLinkSendRTCP");
                }
            }
        }
    }

    private void raiseLinkSendRTP(final LinkSendRTPArgs e) throws Exception {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());
        final SingleAction<LinkSendRTPArgs> onLinkSendRTP = _onLinkSendRTP;
        if (onLinkSendRTP != null) {
            try {
                onLinkSendRTP.invoke(e);
            }
            catch (Exception exception) {
                if (!raiseUnhandledException(exception)) {
                    AsyncException.asyncThrow(exception, "Conference -> OnLinkSendRTP");
                }
            }
        }
    }

    private void raiseLinkUp(final LinkUpArgs e) throws Exception {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());
        final SingleAction<LinkUpArgs> onLinkUp = _onLinkUp;
        if (onLinkUp != null) {
            try {
                onLinkUp.invoke(e);
            }
            catch (Exception exception) {
                if (!raiseUnhandledException(exception)) {
                    AsyncException.asyncThrow(exception, "Conference -> OnLinkUp");
                }
            }
        }
    }

    /**
     * Returns the handled flag that handlers set on the args. If the handler itself throws, that
     * exception is thrown asynchronously and the flag is still read.
     */
    private boolean raiseUnhandledException(Exception exception) throws Exception {
        SingleAction<UnhandledExceptionArgs> onUnhandledException = _onUnhandledException;
        boolean handled;
        if (onUnhandledException != null) {
            UnhandledExceptionArgs args = new UnhandledExceptionArgs();
            args.setException(exception);
            final UnhandledExceptionArgs unhandledArgs = args;
            try {
                onUnhandledException.invoke(unhandledArgs);
            }
            catch (Exception internalException) {
                AsyncException.asyncThrow(internalException, "Conference -> OnUnhandledException");
            }
            handled = unhandledArgs.getHandled();
        }
        else {
            handled = false;
        }
        return handled;
    }

    /**
     * Receives a candidate from the remote peer to help with ICE.
     * @param candidate The candidate to receive.
     * @param peerId The peer ID.
     */
    public void receiveCandidate(Candidate candidate, String peerId) throws Exception {
        // A null peer ID is rejected because both the link map and the early-candidate cache are
        // keyed by peer ID.
        if (peerId == null) {
            throw new Exception("Peer ID cannot be null.");
        }
        Link link = getLink(peerId);
        // A candidate can arrive before the offer that creates its link. It is held per peer and
        // replayed by onLinkInitialize once a link for that peer registers.
        if (link == null) {
            synchronized(_earlyCandidatesLock) {
                ArrayList<Candidate> list = null;
                Holder<ArrayList<Candidate>> candidatesHolder = new Holder<ArrayList<Candidate>>(list);
                boolean found = HashMapExtensions.tryGetValue(_earlyCandidates, peerId, candidatesHolder);
                list = candidatesHolder.getValue();
                if (!found) {
                    list = new ArrayList<Candidate>();
                    HashMapExtensions.getItem(_earlyCandidates).put(peerId, list);
                }
                list.add(candidate);
            }
            Log.debug("Candidate cached for future link that does not yet exist.");
        }
        else {
            link.addRemoteCandidate(candidate);
        }
    }

    /**
     * Receives an offer/answer from the remote peer to configure the link.
     * @param offerAnswer The offer/answer to receive.
     * @param peerId The peer ID.
     * @param peerState The peer state.
     * @return Whether the offer/answer was received.
     */
    public boolean receiveOfferAnswer(OfferAnswer offerAnswer, String peerId, Object peerState) throws Exception {
        if (peerId == null) {
            throw new Exception("Peer ID cannot be null.");
        }
        final Conference conference = this;
        // Holding _linksLock keeps the lookup, the drop and the new cacheLink call together for
        // this peer. getLink and dropLink take the same lock again on this thread, which Java's
        // reentrant monitors allow.
        synchronized(_linksLock) {
            Link link = getLink(peerId);
            // offerAnswer must be non-null here, because only peerId is checked above.
            if (offerAnswer.getIsOffer()) {
                if (link != null) {
                    // An opened link that receives a new offer is treated as a fresh negotiation.
                    // The old link is dropped with newOfferReceived set, and a new link is built
                    // below to answer.
                    if (link.getIsOpened()) {
                        String reason = "Peer is offering new link.";
                        dropLink(peerId, new Exception(reason), reason, false, false, false, false, false, true);
                    }
                    else if (offerAnswer.getTieBreaker() != null && link.getTieBreaker().compareTo(offerAnswer.getTieBreaker()) > 0) {
                        Log.debug("Competing offer detected/ignored. Other side will switch to answering role.");
                        return false;
                    }
                    else {
                        String reason = "Competing offer detected. Switching to answering role.";
                        dropLink(peerId, new Exception(reason), reason, false, false, true, false, false, false);
                    }
                }
                // The offer travels as the cacheLink state and comes back as the callback's second
                // argument. If the link cap blocks a new link, that callback runs at once with a
                // null link and the offer is discarded.
                cacheLink(peerId, peerState, new DoubleAction<Link, Object>() {
                    @Override
                    public void invoke(Link link, Object state) {
                        try {
                            conference.receiveOfferAnswerCacheLinkCallback(link, state);
                        }
                        catch (Exception ex) {}
                    }
                }, offerAnswer);
            }
            else if (link == null) {
                Log.warn("Answer received, but no link exists!");
                return false;
            }
            else {
                // For an answer to an existing link, accept needs no success step, because nothing
                // more is sent.
                accept(link, offerAnswer, null);
            }
            return true;
        }
    }

    /**
     * Receives an offer/answer from the remote peer to configure the link.
     * @param offerAnswer The offer/answer to receive.
     * @param peerId The peer ID.
     */
    public void receiveOfferAnswer(OfferAnswer offerAnswer, String peerId) throws Exception {
        receiveOfferAnswer(offerAnswer, peerId, null);
    }

    private void receiveOfferAnswerCacheLinkAcceptCallback(AcceptSuccessArgs e) throws Exception {
        createAndSendAnswer(e.getLink());
    }

    /**
     * An incoming offer is accepted first. Only after acceptance succeeds is the answer created
     * and sent.
     */
    private void receiveOfferAnswerCacheLinkCallback(Link link, Object state) throws Exception {
        if (link != null) {
            OfferAnswer offerAnswer = (OfferAnswer)state;
            final Conference conference = this;
            accept(link, offerAnswer, new SingleAction<AcceptSuccessArgs>() {
                @Override
                public void invoke(AcceptSuccessArgs e) {
                    try {
                        conference.receiveOfferAnswerCacheLinkAcceptCallback(e);
                    }
                    catch (Exception ex) {}
                }
            });
        }
    }

    /**
     * Fires when this conference attempts to send a candidate to a remote peer.
     */
    public void removeOnLinkCandidate(SingleAction<LinkCandidateArgs> value) { _onLinkCandidate = Delegate.remove(_onLinkCandidate, value); };

    /**
     * Fires when a link goes down.
     */
    public void removeOnLinkDown(SingleAction<LinkDownArgs> value) { _onLinkDown = Delegate.remove(_onLinkDown, value); };

    /**
     * Fires when a link has initialized and is about to be linked.
     */
    public void removeOnLinkInit(SingleAction<LinkInitArgs> value) { _onLinkInit = Delegate.remove(_onLinkInit, value); };

    /**
     * Fires when the local peer needs to receive local IP addresses.
     */
    public void removeOnLinkLocalAddresses(SingleAction<LinkLocalAddressesArgs> value) { _onLinkLocalAddresses = Delegate.remove(_onLinkLocalAddresses, value); };

    /**
     * Fires when an internal link has an offer/answer ready to send through the signalling server in attempt to create a peer-to-peer connection between the local and remote peers.
     */
    public void removeOnLinkOfferAnswer(SingleAction<LinkOfferAnswerArgs> value) { _onLinkOfferAnswer = Delegate.remove(_onLinkOfferAnswer, value); };

    /**
     * Fires when an internal link receives RTCP packets from a remote peer.
     */
    public void removeOnLinkReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value) { _onLinkReceiveRTCP = Delegate.remove(_onLinkReceiveRTCP, value); };

    /**
     * Fires when an internal link receives RTP packets from a remote peer.
     */
    public void removeOnLinkReceiveRTP(SingleAction<LinkReceiveRTPArgs> value) { _onLinkReceiveRTP = Delegate.remove(_onLinkReceiveRTP, value); };

    /**
     * Fires when an internal link receives SCTP data from a remote peer.
     */
    public void removeOnLinkReceiveSCTP(SingleAction<LinkReceiveSCTPArgs> value) { _onLinkReceiveSCTP = Delegate.remove(_onLinkReceiveSCTP, value); };

    /**
     * Fires when an internal link received a remote candidate as part of the ICE negotiation.
     */
    public void removeOnLinkRemoteCandidate(SingleAction<LinkCandidateArgs> value) { _onLinkRemoteCandidate = Delegate.remove(_onLinkRemoteCandidate, value); };

    /**
     * Fires when an internal link has received a remote offer/answer through the signalling server.
     */
    public void removeOnLinkRemoteOfferAnswer(SingleAction<LinkOfferAnswerArgs> value) { _onLinkRemoteOfferAnswer = Delegate.remove(_onLinkRemoteOfferAnswer, value); };

    /**
     * Fires when a local peer has encoded and sent RTCP packets to the remote peer.
     */
    public void removeOnLinkSendRTCP(SingleAction<LinkSendRTCPArgs> value) { _onLinkSendRTCP = Delegate.remove(_onLinkSendRTCP, value); };

    /**
     * Fires when a local peer has encoded and sent RTP packets to the remote peer.
     */
    public void removeOnLinkSendRTP(SingleAction<LinkSendRTPArgs> value) { _onLinkSendRTP = Delegate.remove(_onLinkSendRTP, value); };

    /**
     * Fires when an internal link is peer-to-peer.
     */
    public void removeOnLinkUp(SingleAction<LinkUpArgs> value) { _onLinkUp = Delegate.remove(_onLinkUp, value); };

    /**
     * Fires when a link, channel, SCTP, RTP, or RTCP packet encounters an unhandled exception.
     */
    public void removeOnUnhandledException(SingleAction<UnhandledExceptionArgs> value) { _onUnhandledException = Delegate.remove(_onUnhandledException, value); };

    /**
     * Returns whether a timer was registered for the peer.
     */
    private boolean removeTimeoutTimer(String peerId) {
        synchronized(_timeoutTimersLock) {
            return HashMapExtensions.remove(_timeoutTimers, peerId);
        }
    }

    /**
     * Sends RTCP packets with the given stream.
     * @param stream The stream.
     * @param packet The RTCP packet to send.
     * @param peerId The target peer ID.
     * @return The link's send result, or -1 if no link exists for the peer.
     */
    public int sendRTCP(Stream stream, RTCPPacket packet, String peerId) throws Exception {
        return sendRTCP(stream, new RTCPPacket[] { packet }, peerId);
    }

    /**
     * Sends RTCP packets with the given stream.
     * @param stream The stream.
     * @param packet The RTCP packet to send.
     * @return A map (key/value) of peer IDs and the send results.
     */
    public IntegerMap sendRTCP(Stream stream, RTCPPacket packet) throws Exception {
        return sendRTCP(stream, new RTCPPacket[] { packet });
    }

    /**
     * Sends RTCP packets with the given stream.
     * @param stream The stream.
     * @param packets The RTCP packets to send.
     * @return A map (key/value) of peer IDs and the send results.
     */
    public IntegerMap sendRTCP(Stream stream, RTCPPacket[] packets) throws Exception {
        Link[] links = getLinks();
        IntegerMap map = new IntegerMap();
        for (Link link : links) {
            // The map holds one entry per link in the snapshot taken above. With no links, the map
            // is empty.
            HashMapExtensions.getItem(map).put(link.getPeerId(), link.sendRTCP(stream, packets));
        }
        return map;
    }

    /**
     * Sends RTCP packets with the given stream.
     * @param stream The stream.
     * @param packets The RTCP packets to send.
     * @param peerId The target peer ID.
     * @return The link's send result, or -1 if no link exists for the peer.
     */
    public int sendRTCP(Stream stream, RTCPPacket[] packets, String peerId) throws Exception {
        Link link = getLink(peerId);
        // -1 is returned only when no link is registered for the peer. Otherwise the link's own
        // result is returned.
        return link != null ? link.sendRTCP(stream, packets) : -1;
    }

    /**
     * Sends RTP packets with the given stream and stream format.
     * @param stream The stream.
     * @param format The stream format.
     * @param packet The RTP packet to send.
     * @param peerId The target peer ID.
     * @return The link's send result, or -1 if no link exists for the peer.
     */
    public int sendRTP(Stream stream, StreamFormat format, RTPPacket packet, String peerId) throws Exception {
        Link link = getLink(peerId);
        return link != null ? link.sendRTP(stream, format, packet) : -1;
    }

    /**
     * Sends RTP packets with the given stream and stream format.
     * @param stream The stream.
     * @param format The stream format.
     * @param packet The RTP packet to send.
     * @return A map (key/value) of peer IDs and the send results.
     */
    public IntegerMap sendRTP(Stream stream, StreamFormat format, RTPPacket packet) throws Exception {
        Link[] links = getLinks();
        IntegerMap map = new IntegerMap();
        for (Link link : links) {
            HashMapExtensions.getItem(map).put(link.getPeerId(), link.sendRTP(stream, format, packet));
        }
        return map;
    }

    /**
     * Sends SCTP data.
     * @param sendArgs The send arguments.
     * @param peerId The target peer ID.
     * @return Whether a link existed for the peer to send the SCTP data on.
     */
    public boolean sendSCTP(SendSCTPArgs sendArgs, String peerId) throws Exception {
        Link link = getLink(peerId);
        boolean sent;
        if (link != null) {
            // true means only that a link existed. The link's own send result is not reported.
            link.sendSCTP(sendArgs);
            sent = true;
        }
        else {
            sent = false;
        }
        return sent;
    }

    /**
     * Sends SCTP data.
     * @param sendArgs The send arguments.
     */
    public void sendSCTP(SendSCTPArgs sendArgs) throws Exception {
        Link[] links = getLinks();
        for (Link link : links) {
            link.sendSCTP(sendArgs);
        }
    }

    /**
     * Sets the maximum number of links.
     * @param value The maximum number of links.
     */
    public void setMaxLinks(int value) {
        // A value of 0 or below means no limit in cacheLink.
        _maxLinks = value;
    }

    /**
     * Sets whether the servers should be randomized.
     * @param value Whether the servers should be randomized.
     */
    public void setRandomizeServers(boolean value) {
        _randomizeServers = value;
    }

    /**
     * Sets a provider to handle signalling operations.
     * @param value A provider to handle signalling operations.
     */
    public void setSignalProvider(SignalProvider value) {
        // The handlers are detached from the old provider before the field changes. Otherwise the
        // old provider would keep delivering offers and candidates to this conference.
        detachSignalEvents();
        __signalProvider = value;
        attachSignalEvents();
    }

    /**
     * Sets the timeout duration as the time in milliseconds to wait for the connection to be configured. After this time expires, the link will be dropped and an exception will be raised.
     * @param value The timeout duration.
     */
    public void setTimeout(int value) {
        _timeout = value;
    }

    /**
     * Runs when a link's timer fires. It logs every likely cause it can detect and appends the
     * reachability details to the exception message. It then drops the link with timedOut set,
     * which makes dropLink skip the stop() check.
     */
    private void timerTimeoutCallback(Object state) throws Exception {
        Link link = (Link)state;
        String message = "Link timed out before a connection could be made.";
        // Distinguishes a server that never answered from no server being configured. The
        // single-stream constructors that take no server address leave this false.
        boolean hasServers = super.getServerAddresses() != null && ArrayExtensions.getLength(super.getServerAddresses()) > 0;
        if (!link.getReachedPeer()) {
            String detail = "No SDP messages were received from the signalling server (the peer could not be reached).";
            Log.warn(detail);
            message = fm.StringExtensions.format("{0} {1}", message, detail);
        }
        if (!link.getReachedServer()) {
            if (hasServers) {
                String detail = "No responses were received from the STUN/TURN server (the server could not be reached).";
                Log.warn(detail);
                message = fm.StringExtensions.format("{0} {1}", message, detail);
            }
            else {
                String detail = "A STUN/TURN server was not provided - make sure this device has a publicly-accessible IP address.";
                Log.warn(detail);
                message = fm.StringExtensions.format("{0} {1}", message, detail);
            }
        }
        if (link.getLocalOfferAnswer() == null) {
            Log.error("A local offer/answer was not created!");
        }
        if (link.getRemoteOfferAnswer() == null) {
            Log.error("A remote offer/answer was not received!");
        }
        // A private candidate type whose addresses are nevertheless public is logged only as a
        // warning. The error is reserved for addresses that are all in private ranges.
        if (ArrayExtensions.getLength(link.getAllLocalCandidates()) == 0) {
            Log.error("No local candidates were created!");
        }
        else if (onlyPrivateCandidateTypes(link.getAllLocalCandidateTypes())) {
            if (onlyPrivateCandidates(link.getAllLocalCandidates())) {
                Log.error("All local candidates were in the private IP range.");
            }
            else {
                Log.warn("All local candidates were private.");
            }
        }
        if (ArrayExtensions.getLength(link.getAllRemoteCandidates()) == 0) {
            Log.error("No remote candidates were received!");
        }
        else if (onlyPrivateCandidateTypes(link.getAllRemoteCandidateTypes())) {
            if (onlyPrivateCandidates(link.getAllRemoteCandidates())) {
                Log.error("All remote candidates were in the private IP range.");
            }
            else {
                Log.warn("All remote candidates were private.");
            }
        }
        dropLink(link.getPeerId(), new Exception(message), "Link timed out.", true, false, false, false, false, false);
    }

    /**
     * Unlinks from a peer.
     * @param peerId The peer ID.
     * @param reason The reason.
     * @return Whether the unlink worked.
     */
    public boolean unlink(String peerId, String reason) throws Exception {
        String message = "Unlink invoked.";
        // A null or empty reason becomes "Unlink invoked.". Otherwise the reason is appended to
        // the message. For example, "bye" gives "Unlink invoked. (bye)".
        if (fm.StringExtensions.isNullOrEmpty(reason)) {
            reason = "Unlink invoked.";
        }
        else {
            message = fm.StringExtensions.concat(message, " (", reason, ")");
        }
        return dropLink(peerId, new Exception(message), reason, false, false, false, false, false, false);
    }

    /**
     * Unlinks from a peer.
     * @param peerId The peer ID.
     * @return Whether the unlink worked.
     */
    public boolean unlink(String peerId) throws Exception {
        return unlink(peerId, null);
    }

    /**
     * Unlinks from all peers.
     * @param reason The reason.
     */
    public void unlinkAll(String reason) throws Exception {
        // The peer IDs are copied under the lock and then unlinked outside it, because each unlink
        // removes entries from _links and raises down events.
        ArrayList<String> list = new ArrayList<String>();
        synchronized(_linksLock) {
            for (String linkId : HashMapExtensions.getKeys(_links)) {
                list.add(linkId);
            }
        }
        for (String linkId : list) {
            unlink(linkId, reason);
        }
    }

    /**
     * Unlinks from all peers.
     */
    public void unlinkAll() throws Exception {
        unlinkAll(null);
    }

}
