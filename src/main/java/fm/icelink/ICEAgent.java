/*
 * Negotiates and runs ICE connectivity for a set of media streams: create builds the local SDP
 * offer or answer, accept parses the peer's SDP, and doICE starts once both have run, in either
 * order. Local candidates are gathered, connectivity checks run on an ICECheckThread that pulls
 * waiting candidate pairs from this agent, and concludeProcessing raises Up once every running
 * component has a nominated pair and any DTLS handshake and SCTP setup has finished. _state,
 * guarded by _stateLock, moves from Inactive to Running, then Completing and Completed, or to
 * Failed. Inbound RTP, RTCP, SCTP and peer-close events that arrive before Completing are queued
 * and replayed right after Up, and disconnect closes every stream and reports completion once the
 * last close finishes.
 */
package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.Action5;
import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.CallbackState;
import fm.Delegate;
import fm.DoubleAction;
import fm.Dynamic;
import fm.EmptyAction;
import fm.EmptyFunction;
import fm.Global;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TimeoutTimer;

import java.util.ArrayList;

/**
 * Every callback the agent hands to timers, the check thread, media streams or disconnect args
 * holds a final local reference to this agent and swallows any exception from the agent method it
 * wraps. Failures on those paths therefore surface only through logging or through raised events,
 * never to the thread that fired the callback.
 */
class ICEAgent extends Dynamic
{
	
	/* Fields */
	private ICEAgentRole __role;
	/**
	 * Never null after construction, because the constructor replaces a null argument with an
	 * empty array. The loops in gatherCandidates therefore run zero times instead of failing.
	 */
	private TransportAddress[] _serverAddresses;
	/**
	 * Built from eight random bytes read as a network-order long, and copied into every media
	 * stream by updateMediaStreamProps.
	 */
	private long __tieBreaker;
	/**
	 * Given to the check thread, to every stream and to each candidate pair that
	 * updateCandidatePair creates.
	 */
	private int __keepAliveInterval;
	private int __deadStreamTimeout;
	private String __generatedUsername;
	private String __generatedPassword;
	private String __generatedCname;
	/**
	 * Set once, under _stateLock, by accept. A non-null value marks that the peer's SDP has
	 * arrived, and finishCreate uses it to decide whether to start ICE.
	 */
	private ICEAcceptArgs _acceptArgs;
	/**
	 * Set once, under _stateLock, by create. A non-null value tells accept that this side offered
	 * first, so the incoming SDP is an answer to reconcile.
	 */
	private ICECreateArgs _createArgs;
	private String[] _publicIPAddresses;
	private String[] _privateIPAddresses;
	/**
	 * When true, local candidates are collected into _earlyCandidateResults and written into the
	 * SDP when the timer fires, instead of being raised one by one as Candidate events.
	 */
	private boolean _earlyCandidates;
	/**
	 * Passed unchanged to TimeoutTimer.start in gatherCandidatesEarly. It bounds how long
	 * gathering may run before the SDP is finished.
	 */
	private int _earlyCandidatesTimeout;
	private TimeoutTimer _earlyCandidatesTimer = null;
	/**
	 * Written by processCandidate and read by gatherCandidatesEarlyTimeout. Both hold
	 * _earlyCandidateResultsLock because gathering and the timer run on different threads.
	 */
	private ArrayList<ICECandidate> _earlyCandidateResults = new ArrayList<ICECandidate>();
	private Object _earlyCandidateResultsLock = new Object();
	/**
	 * Active streams in SDP order. A stream's position in this list is the media index used by
	 * remote candidates, by getMediaStreams and by the send methods.
	 */
	private ArrayList<ICEMediaStream> __mediaStreams = new ArrayList<ICEMediaStream>();
	private Object _stateLock = new Object();
	private DoubleAction<ICECandidate[], SDPMessage> _gatherCandidatesEarlyCallback;
	/**
	 * Set to true in doICE once the check thread has started. Until then raiseLocalCandidate
	 * queues local candidates in _candidateArgsQueue.
	 */
	private boolean _peerReady = false;
	private Object _peerReadyLock = new Object();
	private ArrayList<ICELocalCandidateArgs> _candidateArgsQueue = new ArrayList<ICELocalCandidateArgs>();
	/**
	 * Together with the three queues below, holds inbound traffic and peer-close requests that
	 * arrive while _state is not yet Completing. concludeProcessing replays and clears them right
	 * after raising Up.
	 */
	private ArrayList<ICEPeerSCTPMessageArgs> _peerSCTPMessageArgsQueue = new ArrayList<ICEPeerSCTPMessageArgs>();
	private ArrayList<ICEPeerRTPPacketArgs> _peerRTPPacketArgsQueue = new ArrayList<ICEPeerRTPPacketArgs>();
	private ArrayList<ICEPeerRTCPPacketsArgs> _peerRTCPPacketsArgsQueue = new ArrayList<ICEPeerRTCPPacketsArgs>();
	private ArrayList<ICEPeerCloseArgs> _peerCloseArgsQueue = new ArrayList<ICEPeerCloseArgs>();
	/**
	 * Becomes true only after processEarlyRemoteCandidates has added the candidates found in the
	 * SDP. Trickled candidates that addRemoteCandidate receives before then wait in
	 * _remoteCandidateQueue.
	 */
	private boolean _readyForRemoteCandidates = false;
	private ArrayList<Candidate> _remoteCandidateQueue = new ArrayList<Candidate>();
	private Object _remoteCandidateQueueLock = new Object();
	/**
	 * The peer's SDP as parsed by accept. create, doICE and processEarlyRemoteCandidates all read
	 * it, so accept must have run before any of those code paths touch it.
	 */
	private SDPMessage _acceptMessage;
	/**
	 * Counts the media stream closes that have not yet called back. disconnect sets it and
	 * disconnectComplete decrements it under _disconnectLock.
	 */
	private int _disconnectsRemaining = 0;
	private Object _disconnectLock = new Object();
	/**
	 * The pending disconnect request. While it is non-null a second disconnect is refused, and
	 * disconnectComplete clears it when the last stream has closed.
	 */
	private ICEDisconnectArgs _disconnectArgs;
	private boolean __initiator;
	private boolean __suppressPrivateCandidates;
	private boolean __suppressPublicCandidates;
	private boolean __suppressRelayCandidates;
	private boolean __disableAutomaticReports;
	/**
	 * Local stream templates from the constructor. They are offered unchanged when this side
	 * creates first, and they are matched against the remote streams when answering an offer.
	 */
	private ICEMediaStream[] _desiredMediaStreams;
	/**
	 * The three TURN credential arrays default to a single StringExtensions.empty element, so
	 * discoverCandidates always receives at least one entry.
	 */
	private String[] _turnUsernames;
	private String[] _turnRealms;
	private String[] _turnPasswords;
	private Certificate _dtlsCertificate;
	private CipherSuite[] _dtlsCipherSuites;
	private ProtocolVersion _dtlsServerMinVersion;
	private ProtocolVersion _dtlsServerMaxVersion;
	private ProtocolVersion _dtlsClientVersion;
	/**
	 * Guarded by _stateLock for every transition. sendRTP and sendRTCP also read it without the
	 * lock to decide whether sending is allowed.
	 */
	private ICEAgentState _state;
	private ICECheckThread _checkThread;
	private VirtualAdapter[] __virtualAdapters;
	/**
	 * Each handler field holds a delegate chain built by Delegate.combine. Every raise method
	 * copies the field to a local variable before the null check, so a concurrent remove cannot
	 * null it between the check and the call.
	 */
	private SingleAction<ICEAgentCandidateArgs> _onCandidate;
	private SingleAction<ICEAgentDownArgs> _onDown;
	private SingleAction<ICEAgentInitArgs> _onInit;
	private SingleAction<byte[]> _onRemoteCertificate;
	private SingleAction<ICEAgentLocalAddressesArgs> _onLocalAddresses;
	private SingleAction<ICEAgentReceiveRTCPArgs> _onReceiveRTCP;
	private SingleAction<ICEAgentReceiveRTPArgs> _onReceiveRTP;
	private SingleAction<ICEAgentReceiveSCTPArgs> _onReceiveSCTP;
	private SingleAction<ICEAgentSendRTCPArgs> _onSendRTCP;
	private SingleAction<ICEAgentUpArgs> _onUp;
	
	/* Events */
	public SingleAction<ICEAgentCandidateArgs> addOnCandidate(SingleAction<ICEAgentCandidateArgs> value)
	{
		// Every add method follows this pattern: the handler is chained onto the existing
		// delegate, and the same handler is returned so the caller can later pass it to the
		// matching remove method.
		_onCandidate = Delegate.combine(_onCandidate, value);
		return value;
	}
	
	public SingleAction<ICEAgentDownArgs> addOnDown(SingleAction<ICEAgentDownArgs> value)
	{
		_onDown = Delegate.combine(_onDown, value);
		return value;
	}
	
	public SingleAction<ICEAgentInitArgs> addOnInit(SingleAction<ICEAgentInitArgs> value)
	{
		_onInit = Delegate.combine(_onInit, value);
		return value;
	}
	
	public SingleAction<ICEAgentLocalAddressesArgs> addOnLocalAddresses(SingleAction<ICEAgentLocalAddressesArgs> value)
	{
		_onLocalAddresses = Delegate.combine(_onLocalAddresses, value);
		return value;
	}
	
	public SingleAction<ICEAgentReceiveRTCPArgs> addOnReceiveRTCP(SingleAction<ICEAgentReceiveRTCPArgs> value)
	{
		_onReceiveRTCP = Delegate.combine(_onReceiveRTCP, value);
		return value;
	}
	
	public SingleAction<ICEAgentReceiveRTPArgs> addOnReceiveRTP(SingleAction<ICEAgentReceiveRTPArgs> value)
	{
		_onReceiveRTP = Delegate.combine(_onReceiveRTP, value);
		return value;
	}
	
	public SingleAction<ICEAgentReceiveSCTPArgs> addOnReceiveSCTP(SingleAction<ICEAgentReceiveSCTPArgs> value)
	{
		_onReceiveSCTP = Delegate.combine(_onReceiveSCTP, value);
		return value;
	}
	
	public SingleAction<byte[]> addOnRemoteCertificate(SingleAction<byte[]> value)
	{
		_onRemoteCertificate = Delegate.combine(_onRemoteCertificate, value);
		return value;
	}
	
	public SingleAction<ICEAgentSendRTCPArgs> addOnSendRTCP(SingleAction<ICEAgentSendRTCPArgs> value)
	{
		_onSendRTCP = Delegate.combine(_onSendRTCP, value);
		return value;
	}
	
	public SingleAction<ICEAgentUpArgs> addOnUp(SingleAction<ICEAgentUpArgs> value)
	{
		_onUp = Delegate.combine(_onUp, value);
		return value;
	}
	
	/**
	 * Every remove method follows this pattern: Delegate.remove takes that handler out of the
	 * chain and stores the remaining chain back in the field.
	 */
	public void removeOnCandidate(SingleAction<ICEAgentCandidateArgs> value)
	{
		_onCandidate = Delegate.remove(_onCandidate, value);
	}
	
	public void removeOnDown(SingleAction<ICEAgentDownArgs> value)
	{
		_onDown = Delegate.remove(_onDown, value);
	}
	
	public void removeOnInit(SingleAction<ICEAgentInitArgs> value)
	{
		_onInit = Delegate.remove(_onInit, value);
	}
	
	public void removeOnLocalAddresses(SingleAction<ICEAgentLocalAddressesArgs> value)
	{
		_onLocalAddresses = Delegate.remove(_onLocalAddresses, value);
	}
	
	public void removeOnReceiveRTCP(SingleAction<ICEAgentReceiveRTCPArgs> value)
	{
		_onReceiveRTCP = Delegate.remove(_onReceiveRTCP, value);
	}
	
	public void removeOnReceiveRTP(SingleAction<ICEAgentReceiveRTPArgs> value)
	{
		_onReceiveRTP = Delegate.remove(_onReceiveRTP, value);
	}
	
	public void removeOnReceiveSCTP(SingleAction<ICEAgentReceiveSCTPArgs> value)
	{
		_onReceiveSCTP = Delegate.remove(_onReceiveSCTP, value);
	}
	
	public void removeOnRemoteCertificate(SingleAction<byte[]> value)
	{
		_onRemoteCertificate = Delegate.remove(_onRemoteCertificate, value);
	}
	
	public void removeOnSendRTCP(SingleAction<ICEAgentSendRTCPArgs> value)
	{
		_onSendRTCP = Delegate.remove(_onSendRTCP, value);
	}
	
	public void removeOnUp(SingleAction<ICEAgentUpArgs> value)
	{
		_onUp = Delegate.remove(_onUp, value);
	}
	
	/* Constructor */
	public ICEAgent(boolean initiator, ICEAgentRole role, TransportAddress[] serverAddresses, ICEMediaStream[] mediaStreams, String[] turnUsernames, String[] turnRealms, String[] turnPasswords, Certificate dtlsCertificate, CipherSuite[] dtlsCipherSuites, ProtocolVersion dtlsServerMinVersion, ProtocolVersion dtlsServerMaxVersion, ProtocolVersion dtlsClientVersion, String[] publicIPAddresses, String[] privateIPAddresses, String iceUsernameFragment, String icePassword, String cname, boolean earlyCandidates, int earlyCandidatesTimeout, VirtualAdapter[] virtualAdapters, boolean suppressPrivateCandidates, boolean suppressPublicCandidates, boolean suppressRelayCandidates, boolean disableAutomaticReports, int keepAliveInterval, int deadStreamTimeout) throws Exception
	{
		this.setInitiator(initiator);
		// Most setters here call updateMediaStreamProps. At this point __mediaStreams is empty and
		// _desiredMediaStreams is still null, which the array overload skips, so nothing is pushed
		// until the stream array is assigned below.
		this.setRole(role);
		this.setServerAddresses((serverAddresses == null) ? (new TransportAddress[] { }) : serverAddresses);
		// Must be non-null, because the configuration loop below iterates it directly.
		_desiredMediaStreams = mediaStreams;
		_turnUsernames = (turnUsernames == null) ? (new String[] { StringExtensions.empty }) : turnUsernames;
		_turnRealms = (turnRealms == null) ? (new String[] { StringExtensions.empty }) : turnRealms;
		_turnPasswords = (turnPasswords == null) ? (new String[] { StringExtensions.empty }) : turnPasswords;
		_dtlsCertificate = dtlsCertificate;
		_dtlsCipherSuites = dtlsCipherSuites;
		_dtlsServerMinVersion = dtlsServerMinVersion;
		_dtlsServerMaxVersion = dtlsServerMaxVersion;
		_dtlsClientVersion = dtlsClientVersion;
		// Either address array may be null. gatherCandidates falls back to system or virtual
		// adapters when no private addresses are given, and the public list is handed to every
		// stream as is.
		_publicIPAddresses = publicIPAddresses;
		_privateIPAddresses = privateIPAddresses;
		_earlyCandidates = earlyCandidates;
		_earlyCandidatesTimeout = earlyCandidatesTimeout;
		// From here on each setter also pushes the agent-wide values into the desired streams,
		// because _desiredMediaStreams is now assigned.
		this.setVirtualAdapters(virtualAdapters);
		this.setSuppressPrivateCandidates(suppressPrivateCandidates);
		this.setSuppressPublicCandidates(suppressPublicCandidates);
		this.setSuppressRelayCandidates(suppressRelayCandidates);
		this.setDisableAutomaticReports(disableAutomaticReports);
		this.setKeepAliveInterval(keepAliveInterval);
		this.setDeadStreamTimeout(deadStreamTimeout);
		
		// A missing cname is filled from the same random ufrag generator used for the ICE
		// username.
		this.setGeneratedCname((cname == null) ? (SDPIceUfragAttribute.generateUfrag()) : cname);

		this.setGeneratedUsername((iceUsernameFragment == null) ? (SDPIceUfragAttribute.generateUfrag()) : iceUsernameFragment);

		// This must follow the username assignment, because a generated password is derived from
		// the username that is already set.
		this.setGeneratedPassword((icePassword == null) ? (SDPIcePasswordAttribute.generatePassword(this.getGeneratedUsername())) : icePassword);

		byte[] buffer = new byte[8];
		LockedRandomizer.nextBytes(buffer);
		// The eight random bytes are read as a big-endian long. The setter then copies the
		// tie-breaker into every desired stream.
		this.setTieBreaker(BitAssistant.toLongNetwork(buffer, 0));
			
		// configure media stream properties.
		for (ICEMediaStream mediaStream : _desiredMediaStreams)
		{
			// Re-applies every agent-wide setting to this stream and then wires its events back to
			// this agent, so that candidates, packets and DTLS completion reach the agent's
			// handlers.
			this.updateMediaStreamProps(mediaStream);
			this.setMediaStreamCallbacks(mediaStream);

			if (mediaStream.getOfferDtls())
			{
				// A single certificate is shared by every stream that offers DTLS. It is generated
				// when the first such stream is configured, and it is regenerated only when it is
				// both expiring and marked for automatic regeneration.
				if (_dtlsCertificate == null)
				{
					Log.info("Generating DTLS certificate.");
					_dtlsCertificate = Certificate.generateCertificate();
					Log.info("DTLS certificate has been generated.");
				}
				else if (_dtlsCertificate.getIsExpiring() && _dtlsCertificate.getAutoRegenerate())
				{
					_dtlsCertificate.regenerate();
				}
					
				mediaStream.setDtlsCertificate(_dtlsCertificate);
				mediaStream.setDtlsCipherSuites(_dtlsCipherSuites);
				mediaStream.setDtlsServerMinVersion(_dtlsServerMinVersion);
				mediaStream.setDtlsServerMaxVersion(_dtlsServerMaxVersion);
				mediaStream.setDtlsClientVersion(_dtlsClientVersion);
			}

			// Runs for every stream, with the offer-DTLS flag choosing how encryption is set up.
			mediaStream.initializeEncryption(mediaStream.getOfferDtls());
		}
		
		// doICE only proceeds from Inactive, so this starting state is what allows ICE to run
		// once.
		_state = ICEAgentState.Inactive;

		final ICEAgent agent = this;
		// The check thread calls the first callback to fetch the next pair to check; null means
		// none is ready, and it also means a lookup exception occurred. The second callback lets
		// the thread ask the agent to try to conclude. Both wrappers swallow exceptions.
		_checkThread = new ICECheckThread(this.getRole(), this.getKeepAliveInterval(), new EmptyFunction<ICECandidatePair>() { public ICECandidatePair invoke() { ICECandidatePair toReturn = null; try { toReturn = agent.getWaitingCandidatePair(); } catch (Exception ex) {} return toReturn; } }, new EmptyAction() { public void invoke() { try { agent.concludeProcessing(); } catch (Exception ex) {} } });
	}
	
	/* Properties */
	public int getDeadStreamTimeout()
	{
		return __deadStreamTimeout;
	}
	/**
	 * Each private setter in this section stores the value and then re-pushes every agent-wide
	 * setting into both the active and the desired streams, so a change is never left only in the
	 * agent.
	 */
	private void setDeadStreamTimeout(int value)
	{
		__deadStreamTimeout = value;
		this.updateMediaStreamProps();
	}
	
	public boolean getDisableAutomaticReports()
	{
		return __disableAutomaticReports;
	}
	private void setDisableAutomaticReports(boolean value)
	{
		__disableAutomaticReports = value;
		this.updateMediaStreamProps();
	}
	
	public String getGeneratedCname()
	{
		return __generatedCname;
	}
	private void setGeneratedCname(String value)
	{
		__generatedCname = value;
		this.updateMediaStreamProps();
	}
	
	public String getGeneratedPassword()
	{
		return __generatedPassword;
	}
	private void setGeneratedPassword(String value)
	{
		__generatedPassword = value;
		this.updateMediaStreamProps();
	}
	
	public String getGeneratedUsername()
	{
		return __generatedUsername;
	}
	private void setGeneratedUsername(String value)
	{
		__generatedUsername = value;
		this.updateMediaStreamProps();
	}
	
	public boolean getInitiator()
	{
		return __initiator;
	}
	/**
	 * Public and, unlike the other setters, not pushed to streams. Its value only travels in the
	 * Init and Up event args.
	 */
	public void setInitiator(boolean value)
	{
		__initiator = value;
	}
	
	public int getKeepAliveInterval()
	{
		return __keepAliveInterval;
	}
	private void setKeepAliveInterval(int value)
	{
		__keepAliveInterval = value;
		this.updateMediaStreamProps();
	}
	
	public ICEMediaStream[] getMediaStreams()
	{
		// Returns a new array each call, with indexes matching __mediaStreams. Changing the array
		// does not change the agent's list.
		return __mediaStreams.toArray(new ICEMediaStream[0]);
	}
	
	public ICEAgentRole getRole()
	{
		return __role;
	}
	private void setRole(ICEAgentRole value)
	{
		__role = value;
		this.updateMediaStreamProps();
	}
	
	public TransportAddress[] getServerAddresses()
	{
		return _serverAddresses;
	}
	/**
	 * Not propagated to streams. Streams receive server addresses only when they are constructed.
	 */
	private void setServerAddresses(TransportAddress[] value)
	{
		_serverAddresses = value;
	}
	
	public boolean getSuppressPrivateCandidates()
	{
		return __suppressPrivateCandidates;
	}
	private void setSuppressPrivateCandidates(boolean value)
	{
		__suppressPrivateCandidates = value;
		this.updateMediaStreamProps();
	}
	
	public boolean getSuppressPublicCandidates()
	{
		return __suppressPublicCandidates;
	}
	private void setSuppressPublicCandidates(boolean value)
	{
		__suppressPublicCandidates = value;
		this.updateMediaStreamProps();
	}
	
	public boolean getSuppressRelayCandidates()
	{
		return __suppressRelayCandidates;
	}
	private void setSuppressRelayCandidates(boolean value)
	{
		__suppressRelayCandidates = value;
		this.updateMediaStreamProps();
	}
	
	public long getTieBreaker()
	{
		return __tieBreaker;
	}
	private void setTieBreaker(long value)
	{
		__tieBreaker = value;
		this.updateMediaStreamProps();
	}
	
	public VirtualAdapter[] getVirtualAdapters()
	{
		return __virtualAdapters;
	}
	private void setVirtualAdapters(VirtualAdapter[] value)
	{
		__virtualAdapters = value;
		this.updateMediaStreamProps();
	}
	

	/* Public Methods */
	public void accept(ICEAcceptArgs acceptArgs) throws Exception
	{
		// LOCK: stateLock
		synchronized (_stateLock)
		{
			// A second accept throws here, before the stored args or any callback are touched.
			if (_acceptArgs != null)
			{
				throw new Exception("Accept has already been invoked.");
			}

			_acceptArgs = acceptArgs;
		}
			
		// Parsing runs outside the try below, so a malformed SDP throws straight out of accept
		// without raising any accept callback, while _acceptArgs has already been stored.
		_acceptMessage = SDPMessage.parse(acceptArgs.getOfferAnswer().getSdpMessage());

		try
		{
			// If create already ran, this SDP is the answer to our offer: the active streams are
			// reconciled with it and its candidates are added. Otherwise it is an offer, Init is
			// raised, and stream setup waits for create.
			if (_createArgs != null)
			{
				processAnsweredMediaStreams(ICEMediaStream.fromSDPMediaDescriptions(_acceptMessage.getMediaDescriptions(), _acceptMessage, this.getServerAddresses()));
				processEarlyRemoteCandidates(_acceptMessage);
			}
			else
			{
				this.raiseInit();
			}
		}
		catch (Exception ex)
		{	
			// On failure only Failure and Complete fire. Success is skipped and ICE is not
			// started.
			this.raiseAcceptFailure(ex);
			this.raiseAcceptComplete();
			return;
		}

		this.raiseAcceptSuccess();
		this.raiseAcceptComplete();

		// do ICE.
		if (_createArgs != null)
		{
			// Only the offering side starts ICE here. On the answering side finishCreate starts it
			// once the answer is built.
			doICE();
		}
	}

	public boolean addRemoteCandidate(Candidate candidate) throws Exception
	{	
		// A candidate without a media index cannot be matched to a stream, so it is rejected with
		// false.
		if (!candidate.getSdpMediaIndex().getHasValue())
		{
			Log.error("Candidate received without media index.");
			return false;
		}

		// enqueue the candidate if ready for remote candidates is not set.
		if (!_readyForRemoteCandidates)
		{
			// LOCK: remoteCandidateQueueLock
			synchronized (_remoteCandidateQueueLock)
			{
				// The check is repeated under the lock because processEarlyRemoteCandidates drains
				// the queue and sets the flag under the same lock. Without it a candidate could be
				// queued after the drain and then never added. A false return here means queued,
				// not rejected.
				if (!_readyForRemoteCandidates)
				{
					_remoteCandidateQueue.add(candidate);
					return false;
				}
			}
		}

		// The candidate string is parsed as an SDP attribute and cast, so it must be a candidate
		// attribute line.
		return this.performAddRemoteCandidate(candidate.getSdpMediaIndex().getValue(), (SDPCandidateAttribute)SDPAttribute.parse(candidate.getSdpCandidateAttribute()));
	}

	void concludeProcessing() throws Exception
	{	
		// Three gates must all pass before anything is concluded. A gate fails if some running
		// check list has no nominated valid pair, if some DTLS stream still has a handshake
		// running, or if some SCTP stream is still initializing. A failed gate returns quietly,
		// and the check thread, DTLS or SCTP completion, or a nomination calls this method again
		// later.
		for (ICEMediaStream mediaStream : __mediaStreams)
		{
			for (ICEComponent component : mediaStream.getComponents())
			{
				if (Global.equals(component.getCheckList().getState(), ICECheckListState.Running) && !component.getValidList().getHasNominated())
				{
					return;
				}
			}	
		}

		for (ICEMediaStream mediaStream : __mediaStreams)
		{
			if (mediaStream.getUseDtls())
			{
				for (ICEComponent component : mediaStream.getComponents())
				{
					if (Global.equals(component.getDtlsState(), ICEDtlsHandshakeState.Running))
					{
						return;
					}
				}	
			}
		}

		for (ICEMediaStream mediaStream : __mediaStreams)
		{
			if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Sctp))
			{
				for (ICEComponent component : mediaStream.getComponents())
				{
					if (Global.equals(component.getSctpState(), ICESctpInitializationState.Running))
					{
						return;
					}
				}	
			}
		}

		// LOCK: stateLock
		synchronized (_stateLock)
		{
			// Check failure conditions.
			for (ICEMediaStream mediaStream : __mediaStreams)
			{
				// Failure categories are checked in order: connectivity, then DTLS, then SCTP. The
				// first category containing a failed component decides the reason passed to Down.
				for (ICEComponent component : mediaStream.getComponents())
				{
					if (Global.equals(component.getCheckList().getState(), ICECheckListState.Failed))
					{
						_state = ICEAgentState.Failed;
					}
				}
			}

			if (Global.equals(_state, ICEAgentState.Failed))
			{
				this.raiseDown("One or more media streams failed to initialize.", false, false);
				return;
			}

			for (ICEMediaStream mediaStream : __mediaStreams)
			{
				if (mediaStream.getUseDtls())
				{
					for (ICEComponent component : mediaStream.getComponents())
					{
						if (Global.equals(component.getDtlsState(), ICEDtlsHandshakeState.Failed))
						{
							_state = ICEAgentState.Failed;
						}
					}
				}
			}

			if (Global.equals(_state, ICEAgentState.Failed))
			{
				this.raiseDown("One or more media streams failed to complete DTLS handshake.", false, false);
				return;
			}

			for (ICEMediaStream mediaStream : __mediaStreams)
			{
				if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Sctp))
				{
					for (ICEComponent component : mediaStream.getComponents())
					{
						if (Global.equals(component.getSctpState(), ICESctpInitializationState.Failed))
						{
							_state = ICEAgentState.Failed;
						}
					}
				}
			}
				
			if (Global.equals(_state, ICEAgentState.Failed))
			{
				this.raiseDown("One or more media streams failed to complete SCTP initialization.", false, false);
				return;
			}

			// Returns when conclusion has already happened, so Up is raised at most once per
			// agent.
			if (Global.equals(_state, ICEAgentState.Completing) || Global.equals(_state, ICEAgentState.Completed))
			{
				return;
			}

			Log.debug("Concluding ICE processing...");

			try
			{
				// The state moves to Completing before Up so that handlers reacting to Up can
				// already send. The queues are drained while _stateLock is still held. The
				// raisePeer methods take the same lock, so a new packet waits, then sees
				// Completing and is delivered after the queued backlog, keeping arrival order.
				_state = ICEAgentState.Completing;
				this.raiseUp();
								
				// now the UP event has been raised, process any peer 
				// SCTP / RTP / RTCP packets that we have received.
				for (ICEPeerRTPPacketArgs ipp : _peerRTPPacketArgsQueue)
				{
					processPeerRTPPacket(ipp.getPacket(), ipp.getLocalCandidate(), ipp.getRemoteAddress(), ipp.getMediaFormat(), ipp.getMediaStream());
				}
				
				_peerRTPPacketArgsQueue.clear();
				
				for (ICEPeerRTCPPacketsArgs ipp : _peerRTCPPacketsArgsQueue)
				{
					processPeerRTCPPackets(ipp.getPackets(), ipp.getLocalCandidate(), ipp.getRemoteAddress(), ipp.getMediaStream());
				}			
				
				_peerRTCPPacketsArgsQueue.clear();
				
				for (ICEPeerSCTPMessageArgs ipp : _peerSCTPMessageArgsQueue)
				{
					processPeerSCTPMessage(ipp.getMessage(), ipp.getChannelIndex(), ipp.getMediaStream());
				}
				
				_peerSCTPMessageArgsQueue.clear();
				
				// Queued peer-close requests are replayed last, so media that arrived before the
				// close is delivered first. Replaying one runs disconnect, which sets the state
				// back to Inactive.
				for (ICEPeerCloseArgs ipp : _peerCloseArgsQueue)
				{
					processPeerCloseArgs(ipp.getReason());
				}
				
				_peerCloseArgsQueue.clear();

				final ICEAgent agent = this;	
				Log.debug("Setting timeout for final processing...");
				// finalProcessing runs on a timer after the delay passed to start. Until then the
				// state stays Completing, and sends are already allowed.
				new TimeoutTimer(new SingleAction<Object>() { public void invoke(Object state) { try { agent.finalProcessing(state); } catch (Exception ex) {} } }, null) .start(500);
			}
			catch (Exception ex)
			{
				// If conclusion throws, the exception is only logged. The state stays Completing,
				// so later calls return early at the Completing check.
				Log.fatal("Could not conclude ICE processing.", ex);
			}
		}
	}

	public void create(ICECreateArgs createArgs) throws Exception
	{	
		// LOCK: stateLock
		synchronized (_stateLock)
		{
			// A second create throws here, before any stream or callback is touched.
			if (_createArgs != null)
			{
				throw new Exception("Create has already been invoked.");
			}

			_createArgs = createArgs;
		}
			
		ICEMediaStream[] baseStreams = null;
		SDPMessage sdpMessage;

		try
		{
			// process any media streams.
			if (_acceptArgs != null)
			{
				// Offer has been received and accepted.
				baseStreams = ICEMediaStream.fromSDPMediaDescriptions(_acceptMessage.getMediaDescriptions(), _acceptMessage, this.getServerAddresses());
				// Answering side: the remote offer's descriptions are turned into streams, each
				// one is matched against the desired templates, and the candidates in the offer
				// are added to the matched streams.
				ArrayListExtensions.addRange(__mediaStreams, processOfferedMediaStreams(baseStreams));
				processEarlyRemoteCandidates(_acceptMessage);
			}
			else
			{
				// Local offer is being crafted.
				this.raiseInit();	
				// Offering side: the desired streams become the active streams unchanged and in
				// the same order.
				baseStreams = _desiredMediaStreams;	

				ArrayListExtensions.addRange(__mediaStreams, baseStreams);
			}

			// The origin starts with a fixed address. When early candidates are used,
			// gatheredCandidatesEarly overwrites it with a gathered candidate's address.
			sdpMessage = new SDPMessage(new SDPOrigin("127.0.0.1"), "IceLink");
		}
		catch (Exception ex)
		{
			this.raiseCreateFailure(ex);
			this.raiseCreateComplete();
			return;
		}

		try
		{
			// Generate SDP for all gathered streams.
			for (ICEMediaStream mediaStream : __mediaStreams)
			{
				// One media description is added per active stream, in list order. SDP media index
				// i therefore refers to __mediaStreams index i.
				sdpMessage.addMediaDescription(mediaStream.toSDPMediaDescription());
			}
		}
		catch (Exception ex)
		{
			this.raiseCreateFailure(ex);
			this.raiseCreateComplete();
			return;
		}

		// gather candidates.
		if (_earlyCandidates)
		{
			final ICEAgent agent = this;	
			// With early candidates, the SDP is finished only after the timeout fires, with the
			// gathered candidates embedded in it. Otherwise the SDP is sent without candidates,
			// and candidates follow as Candidate events once doICE runs.
			gatherCandidatesEarly(new DoubleAction<ICECandidate[], SDPMessage>() { public void invoke(ICECandidate[] candidates, SDPMessage sdpMessage) { try { agent.gatheredCandidatesEarly(candidates, sdpMessage); } catch (Exception ex) {} } }, sdpMessage);
		}
		else
		{
			finishCreate(sdpMessage);
		}
	}

	public void disconnect(ICEDisconnectArgs disconnectArgs) throws Exception
	{
		// Treats the request as a plain local disconnect: no dead stream, no relay failure, not
		// closed by the peer.
		this.disconnect(disconnectArgs, false, false, false);
	}
	public void disconnect(ICEDisconnectArgs disconnectArgs, boolean deadStreamDetected, boolean relayFailureDetected, boolean peerClosed) throws Exception
	{	
		try
		{
			// LOCK: stateLock
			synchronized (_stateLock)
			{
				// Only one disconnect may be pending at a time. This check and the inactive check
				// below both end in the catch, which reports the exception to the completion
				// callback. Down is raised there only when no other disconnect is pending.
				if (_disconnectArgs != null)
				{
					throw new Exception("Disconnect operation is currently running.");
				}

				_disconnectArgs = disconnectArgs;

				if (Global.equals(_state, ICEAgentState.Inactive))
				{
					throw new Exception("Agent is inactive.");
				}

				Log.debugFormat("Disconnect requested. {0}", new String[] { disconnectArgs.getReason() != null ? disconnectArgs.getReason() : "" });

				// Marking the agent Inactive first makes sendRTP and sendRTCP return -1, and makes
				// sendSCTP throw, while the streams are closing.
				_state = ICEAgentState.Inactive;
			}
			
			_checkThread.stop();
			// The count is set before any close starts, so each callback's decrement starts from
			// the full number of streams.
			_disconnectsRemaining = ArrayListExtensions.getCount(__mediaStreams);

			// close each media stream asynchronously, and call
			// DisconnectComplete when all complete.
			for (ICEMediaStream mediaStream : __mediaStreams)
			{	
				final ICEAgent agent = this;
				// Every stream gets its own CallbackState, which routes the close completion to
				// disconnectComplete and carries the reason as its state.
				final CallbackState cs = new CallbackState(new SingleAction<Object>() { public void invoke(Object state) { try { agent.disconnectComplete(state); } catch (Exception ex) {} }  }, disconnectArgs.getReason());
				mediaStream.close(disconnectArgs.getReason(), peerClosed, cs);
			}
			
			// Down is raised right after the closes are requested. It does not wait for them to
			// finish, which DisconnectComplete reports later.
			this.raiseDown(disconnectArgs.getReason(), deadStreamDetected, relayFailureDetected);
		}
		catch (Exception ex)
		{
			// The reference comparison tells whether this call stored its own args. If another
			// disconnect was already pending, _disconnectArgs belongs to that call and is left for
			// its disconnectComplete to clear.
			boolean ownsPending = (_disconnectArgs == disconnectArgs);
			if (ownsPending)
			{
				this.raiseDown(disconnectArgs.getReason(), deadStreamDetected, relayFailureDetected);
			}
			this.raiseDisconnectComplete(disconnectArgs, ex);
			if (ownsPending)
			{
				_disconnectArgs = null;
			}
		}
	}

	private void disconnectComplete(Object state)
	{
		// LOCK: disconnectLock
		synchronized (_disconnectLock)
		{
			// Only the call that brings the count to zero goes on. For example, with three streams
			// the first two closes leave 2 and then 1 and return, and the third leaves 0 and
			// reports completion.
			_disconnectsRemaining--;

            if (_disconnectsRemaining > 0)
            {
                return;
            }
		}

		// Reports with the stored args, not the callback state, and then clears them so a later
		// disconnect is accepted.
		this.raiseDisconnectComplete(_disconnectArgs, null);	
		_disconnectArgs = null;
	}

	private void doICE() throws Exception
	{
		// set to running unless we are already inactive.
		// LOCK: stateLock
		synchronized (_stateLock)
		{
			// Runs at most once in normal flow: only the move from Inactive to Running continues.
			// It is called by accept on the offering side and by finishCreate on the answering
			// side, whichever of create and accept runs second.
			if (!Global.equals(_state, ICEAgentState.Inactive))			
			{
				return;
			}

			_state = ICEAgentState.Running;
		}
			
		if (!_earlyCandidates)
		{
			// With early candidates, gathering already ran during create, so it is not repeated
			// here.
			gatherCandidates();	
		}

		try
		{
			// gather remote details.
			for (SDPAttribute attr : _acceptMessage.getSessionAttributes())
			{
				if (attr instanceof SDPSsrcAttribute)
				{
					SDPSsrcAttribute ssrcAttr = (SDPSsrcAttribute)attr;

					if (Global.equals(ssrcAttr.getAttributeName(), "cname"))
					{
						String cname = ssrcAttr.getAttributeValue();

						for (ICEMediaStream mediaStream : __mediaStreams)
						{
							mediaStream.setPeerCname(cname);
						}
					}
				}
				else if (attr instanceof SDPIceUfragAttribute)
				{
					String username = ((SDPIceUfragAttribute)attr).getUfrag();

					for (ICEMediaStream mediaStream : __mediaStreams)
					{
						mediaStream.setPeerUsername(username);
					}
				}
				else if (attr instanceof SDPIcePasswordAttribute)
				{
					String password = ((SDPIcePasswordAttribute)attr).getPassword();

					for (ICEMediaStream mediaStream : __mediaStreams)
					{
						mediaStream.setPeerPassword(password);
					}
				}
			}
			
			// parse remote media streams.
			ArrayList<ICEMediaStream> baseRemoteMediaStreams = new ArrayList<ICEMediaStream>();
			int index = 0;
			for (SDPMediaDescription desc : _acceptMessage.getMediaDescriptions())
			{
				// Each description gets its position as its index, so the remote streams line up
				// with the local list.
				baseRemoteMediaStreams.add(ICEMediaStream.fromSDPMediaDescription(desc, _acceptMessage, this.getServerAddresses(), index++, 0));
			}

			if (ArrayListExtensions.getCount(__mediaStreams) != ArrayListExtensions.getCount(baseRemoteMediaStreams))
			{
				// Streams are paired by position, so differing counts cannot be matched. The throw
				// is caught below and turns into a Down event.
				throw new Exception("Remote answer had an incompatible number of stream descriptions.");
			}
					
			for (int i = 0; i < ArrayListExtensions.getCount(__mediaStreams); i++)
			{
				ArrayListExtensions.getItem(__mediaStreams).get(i).initialize(ArrayListExtensions.getItem(baseRemoteMediaStreams).get(i));
			}
			
			// start all check lists.
			for (ICEMediaStream mediaStream : __mediaStreams)
			{
				for (ICEComponent component : mediaStream.getComponents())
				{
					// Every check list must be Running before the thread starts, because
					// getWaitingCandidatePair only takes pairs from Running lists.
					component.getCheckList().setState(ICECheckListState.Running);
				}
			}
				
			_checkThread.start();

			// Process queued candidates and flag as ready.
			// LOCK: peerReadyLock
			synchronized (_peerReadyLock)
			{
				// The flag is set and the queue drained under _peerReadyLock. That pairs with the
				// recheck in raiseLocalCandidate, so no candidate can land in the queue after it
				// has been drained.
				_peerReady = true;

				for (ICELocalCandidateArgs ica : _candidateArgsQueue)
				{	
					this.processCandidate(ica.getCandidate());
				}
				
				_candidateArgsQueue.clear();
			}
		}
		catch (Exception ex)
		{
			// A failure here raises Down but leaves _state at Running.
			this.raiseDown(StringExtensions.concat("ICE processing failed. ", ex.getMessage()), false, false);
		}
	}

	private void finalProcessing(Object state) throws Exception
	{	
		// LOCK: stateLock
		synchronized (_stateLock)
		{
			Log.debug("Stopping threads...");
			// Completed stops the check thread. Each component's check list is marked complete,
			// its active pair is locked, and keep-alives start on that pair, so every component
			// must already have an active pair.
			_state = ICEAgentState.Completed;
			_checkThread.stop();

			Log.debug("Locking active candidate pairs...");

			for (ICEMediaStream mediaStream : __mediaStreams)
			{
				for (ICEComponent component : mediaStream.getComponents())
				{
					component.getCheckList().setState(ICECheckListState.Completed);
					component.lockActiveCandidatePair();
					component.getActiveCandidatePair().startKeepAlive();
				}
			}
		}
	}

	private void finishCreate(SDPMessage sdpMessage) throws Exception
	{
		OfferAnswer offerAnswer = new OfferAnswer();
		// The SDP is serialized once here. Success and Complete fire before ICE starts, so the
		// caller already holds the SDP when doICE runs.
		offerAnswer.setSdpMessage(sdpMessage.toString());
	
		this.raiseCreateSuccess(offerAnswer);
		this.raiseCreateComplete();
	
		// Only the answering side has _acceptArgs set at this point, so only it starts ICE from
		// here.
		if (_acceptArgs != null)
		{
			// do ICE.
			doICE();
		}
	}

	private void gatherCandidates() throws Exception
	{	
		try
		{
			ICELocalAddress[] localAddresses;

			// discover local addresses.
			if (_privateIPAddresses != null && ArrayExtensions.getLength(_privateIPAddresses) != 0)
			{
				localAddresses = new ICELocalAddress[ArrayExtensions.getLength(_privateIPAddresses)];

				for (int i = 0; i < ArrayExtensions.getLength(_privateIPAddresses); i++)
				{
					// Configured private addresses get a null mask and zero as the third value.
					localAddresses[i] = new ICELocalAddress(_privateIPAddresses[i], null, 0);
				}
			}
			else if (this.getVirtualAdapters() == null)
			{	
				ICELocalAddress[] ipv6 = LocalNetwork.getLocalAddresses(AddressType.IPv6);
				ICELocalAddress[] ipv4 = LocalNetwork.getLocalAddresses(AddressType.IPv4);

				// Sized for both families, with IPv6 addresses placed first and IPv4 after them.
				localAddresses = new ICELocalAddress[ArrayExtensions.getLength(ipv6) + ArrayExtensions.getLength(ipv4)];

				int index = 0;
				for (ICELocalAddress localAddress : ipv6)
				{
					localAddresses[index++] = localAddress;
				}
				for (ICELocalAddress localAddress : ipv4)
				{
					localAddresses[index++] = localAddress;
				}

				// check if local addresses appear on same network as server addresses.
				for (ICELocalAddress localAddress : localAddresses)
				{
					for (TransportAddress serverAddress : this.getServerAddresses())
					{
						// A local address that lies on a server's subnet without being that server
						// is only logged. Gathering still goes ahead with it.
						if (localAddress.isLocalAddress(serverAddress.getIPAddress()) && !Global.equals(localAddress.getIPAddress(), serverAddress.getIPAddress()))
						{
							Log.errorFormat("Local address {0} and server address {1} appear to be on the same local network. STUN (and TURN) servers should reside on public networks separate from peer networks.", new String[] { localAddress.getIPAddress(), serverAddress.getIPAddress() });
						}
					}	
				}
			}
			else
			{	
				localAddresses = new ICELocalAddress[ArrayExtensions.getLength(this.getVirtualAdapters())];

				for (int i = 0; i < ArrayExtensions.getLength(this.getVirtualAdapters()); i++)
				{
					// Every virtual adapter gets the same fixed mask and value, whatever its
					// address.
					localAddresses[i] = new ICELocalAddress(this.getVirtualAdapters()[i].getIPAddress(), "255.255.255.0", 1000000000);
				}
			}

			// An OnLocalAddresses handler may replace the array through its args, for example to
			// drop interfaces, and the returned array is what gets used from here on.
			localAddresses = this.raiseLocalAddresses(localAddresses);

			if (Log.getIsDebugEnabled())
			{
				for (ICELocalAddress localAddress : localAddresses)
				{
					Log.debugFormat("Discovered local address {0}.", new String[] { localAddress.toString() });
				}
			}

			for (ICEMediaStream mediaStream : __mediaStreams)
			{
				// Disabled streams gather no candidates.
				if (!mediaStream.getDisabled())
				{
					mediaStream.discoverCandidates(localAddresses, _turnUsernames, _turnRealms, _turnPasswords);
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure is logged and swallowed. With early candidates the timer still fires
			// later and finishes the SDP with whatever was collected.
			Log.error("Could not discover candidates.", ex);
		}
	}
	
	private void gatherCandidatesEarly(DoubleAction<ICECandidate[], SDPMessage> callback, SDPMessage sdpMessage) throws Exception
	{	
		// The callback is stored before the timer starts, because the timeout handler invokes it.
		// The timer starts before gathering, so the timeout bounds the whole gathering step.
		_gatherCandidatesEarlyCallback = callback;
		final ICEAgent agent = this;
		_earlyCandidatesTimer = new TimeoutTimer(new SingleAction<Object>() { public void invoke(Object state) { try { agent.gatherCandidatesEarlyTimeout(state); } catch (Exception ex) {} } }, sdpMessage);
		_earlyCandidatesTimer.start(_earlyCandidatesTimeout);

		gatherCandidates();
	}

	private void gatherCandidatesEarlyTimeout(Object state)	
	{
		SDPMessage sdpMessage = (SDPMessage)state;

		ICECandidate[] candidates;	

		// LOCK: earlyCandidateResultsLock
		synchronized (_earlyCandidateResultsLock)
		{
			// Takes a snapshot under the lock, because gathering threads may still be adding
			// candidates when the timer fires.
			candidates = _earlyCandidateResults.toArray(new ICECandidate[0]);	
		}

		_gatherCandidatesEarlyCallback.invoke(candidates, sdpMessage);
	}
	
	private void gatheredCandidatesEarly(ICECandidate[] candidates, SDPMessage sdpMessage) throws Exception
	{	
		for (ICECandidate candidate : candidates)
		{
			// Each candidate is appended to the media description at its stream index, which
			// relies on SDP order matching the order of __mediaStreams.
			sdpMessage.getMediaDescriptions()[candidate.getMediaStreamIndex()].addMediaAttribute(candidate.toSDPCandidateAttribute());
		}
				
		for (SDPMediaDescription mediaDesc : sdpMessage.getMediaDescriptions())
		{
			SDPCandidateAttribute candidate1 = null;
			SDPCandidateAttribute candidate2 = null;

			// The last candidate seen for component 1 and for component 2 wins, because later
			// attributes overwrite earlier ones during the scan.
			for (SDPAttribute mediaAttribute : mediaDesc.getMediaAttributes())
			{
				if (mediaAttribute instanceof SDPCandidateAttribute)
				{
					SDPCandidateAttribute candidate = (SDPCandidateAttribute)mediaAttribute;
					
					if (candidate.getComponentId() == 1)
					{
						candidate1 = candidate;
					}
					else if (candidate.getComponentId() == 2)
					{
						candidate2 = candidate;
					}
				}
			}

			// Without a component-2 candidate, the RTCP address and port are taken from the
			// component-1 candidate.
			if (candidate1 != null && candidate2 == null)
			{
				candidate2 = candidate1;
			}

			if (candidate1 != null)
			{	
				// Each description with a candidate updates the session origin, so the last such
				// description decides the final origin address.
				sdpMessage.getOrigin().update(candidate1.getConnectionAddress());
				
				if (mediaDesc.getMedia() != null)
				{
					mediaDesc.getMedia().setTransportPort(candidate1.getPort());
				}
				
				if (mediaDesc.getConnectionData() != null)
				{
					mediaDesc.getConnectionData().update(candidate1.getConnectionAddress());
				}
			}
				
			if (candidate2 != null)
			{
				for (SDPAttribute attribute : mediaDesc.getMediaAttributes())
				{
					// The rtcp attribute is rewritten with component 2's port and address.
					if (attribute instanceof SDPRtcpAttribute)
					{
						((SDPRtcpAttribute)attribute).update(candidate2.getPort(), candidate2.getConnectionAddress());
					}
				}
			}
		}

		// Continues the create flow exactly as the non-early path would.
		this.finishCreate(sdpMessage);
	}
		
	ICECandidatePair getWaitingCandidatePair()
	{
		// Scans streams and components in list order and returns the first Waiting pair in a
		// Running check list once the peer credentials have been copied onto its remote candidate.
		// Pairs still missing a username or password are skipped and stay Waiting, to be retried
		// on the next call. Returns null when nothing is ready.
		for (ICEMediaStream mediaStream : __mediaStreams)
		{
			for (ICEComponent component : mediaStream.getComponents())
			{
				if (Global.equals(component.getCheckList().getState(), ICECheckListState.Running))
				{
					for (ICECandidatePair pair : component.getCheckList().getCandidatePairs())
					{		
						if (Global.equals(pair.getState(), ICECandidatePairState.Waiting))
						{
							pair.getRemoteCandidate().setCname(mediaStream.getPeerCname());
							pair.getRemoteCandidate().setUsername(mediaStream.getPeerUsername());
							pair.getRemoteCandidate().setPassword(mediaStream.getPeerPassword());

							if (pair.getRemoteCandidate().getUsername() != null && pair.getRemoteCandidate().getPassword() != null)
							{
								return pair;
							}
						}
					}
				}
			}
		}
		
		return null;
	}

	private String getWideRemoteIPAddress()
	{	
		for (ICEMediaStream mediaStream : __mediaStreams)
		{
			for (ICEComponent component : mediaStream.getComponents())
			{
				ICECandidatePair candidatePair = component.getActiveCandidatePair();
				ICECandidate localCandidate = candidatePair.getLocalCandidate();
				ICECandidate remoteCandidate = candidatePair.getRemoteCandidate();

				// Returns the remote address of the first active pair in which either end is
				// server-reflexive or relayed over UDP or TCP. Returns null when every pair joins
				// host or peer-reflexive candidates only.
				if (localCandidate instanceof ICEUdpServerReflexiveCandidate || localCandidate instanceof ICEUdpRelayedCandidate || localCandidate instanceof ICETcpRelayedCandidate || remoteCandidate instanceof ICEUdpServerReflexiveCandidate || remoteCandidate instanceof ICEUdpRelayedCandidate || remoteCandidate instanceof ICETcpRelayedCandidate)
				{
					return remoteCandidate.getIPAddress();
				}
			}	
		}
		
		return null;
	}

	public void keepAlive() throws Exception
	{	
		for (ICEMediaStream mediaStream : __mediaStreams)
		{
			// Sends keep-alives on every stream, whatever the current state.
			mediaStream.keepAlive();
		}
	}

	private boolean performAddRemoteCandidate(int mediaIndex, SDPCandidateAttribute candidate) throws Exception
	{
		// An index at or beyond the number of active streams is rejected with false. Only the
		// upper bound is checked.
		if (mediaIndex >= ArrayListExtensions.getCount(__mediaStreams))
		{	
			Log.error("Candidate received with invalid media index.");
			return false;
		}

		ICEMediaStream mediaStream = ArrayListExtensions.getItem(__mediaStreams).get(mediaIndex);	
		
		// The protocol is compared case-insensitively. Any candidate that is not UDP is rejected
		// with false.
		if (!Global.equals(StringExtensions.toLower(candidate.getProtocol()), "udp"))
		{
			if (Log.getIsDebugEnabled())
			{
				Log.debugFormat("Could not add SDP candidate '{0}' for {1} stream. Non-UDP candidates are not supported.", new String[] { candidate.toString(), mediaStream.getSdpMediaType() });
			}

			return false;
		}
		else if (candidate.getComponentId() > ArrayExtensions.getLength(mediaStream.getComponents()))
		{
			if (Log.getIsDebugEnabled())
			{
				Log.debugFormat("Could not add SDP candidate '{0}' for {1} stream. Component with index {2} does not exist.", new String[] { candidate.toString(), mediaStream.getSdpMediaType(), IntegerExtensions.toString(candidate.getComponentId()) });
			}

			return false;
		}

		// Component ids are 1-based. For example, with two components, id 2 maps to index 1, and
		// id 3 was already rejected above.
		ICEComponent component = mediaStream.getComponents()[candidate.getComponentId() - 1];
		ICECandidate c = ICECandidate.fromSDPCandidateAttribute(candidate, component);
		// The peer credentials are copied when the candidate is added. Values that change later
		// reach it only through getWaitingCandidatePair.
		c.setCname(mediaStream.getPeerCname());
		c.setUsername(mediaStream.getPeerUsername());
		c.setPassword(mediaStream.getPeerPassword());

		component.addRemoteCandidate(c);

		return true;
	}

	private void processAnsweredMediaStreams(ICEMediaStream[] answeredMediaStreams) throws Exception
	{
		// The answer is matched to our offer by position, so a count mismatch throws, and accept
		// turns that into an accept failure.
		if (ArrayListExtensions.getCount(__mediaStreams) != ArrayExtensions.getLength(answeredMediaStreams))
		{
			throw new Exception("Answer contained an unexpected number of media streams.");
		}
		
		for (int i = 0; i < ArrayExtensions.getLength(answeredMediaStreams); i++)
		{
			ICEMediaStream answeredMediaStream = answeredMediaStreams[i];
			ICEMediaStream baseMediaStream = ArrayListExtensions.getItem(__mediaStreams).get(i);
				
			// Takes the disabled flag, the DTLS fingerprint and the peer's cname and ICE
			// credentials from the answer.
			baseMediaStream.setDisabled(answeredMediaStream.getDisabled());
			baseMediaStream.setRemoteFingerprintAttribute(answeredMediaStream.getFingerprintAttribute());
			baseMediaStream.setPeerCname(answeredMediaStream.getCname());
			baseMediaStream.setPeerUsername(answeredMediaStream.getUsername());
			baseMediaStream.setPeerPassword(answeredMediaStream.getPassword());

			if (baseMediaStream.getDisabled())
			{
				Log.warnFormat("Remote answer contained a disabled {0} stream.", new String[] { baseMediaStream.getSdpMediaType() });
			}
			
			// Keeps only the encryption modes that the answer also lists.
			for (EncryptionMode encryptionMode : baseMediaStream.getEncryptionModes())
			{
				boolean found = false;
				
				for (EncryptionMode remoteEncryptionMode : answeredMediaStream.getEncryptionModes())
				{
					if (Global.equals(encryptionMode, remoteEncryptionMode))
					{
						found = true;
						break;
					}
				}

				if (!found)
				{
					baseMediaStream.removeEncryptionMode(encryptionMode);
				}
			}

			for (ICEMediaFormat mediaFormat : baseMediaStream.getMediaFormats())
			{
				boolean found = false;
				
				for (ICEMediaFormat remoteMediaFormat : answeredMediaStream.getMediaFormats())
				{
					// A format is kept only when name (case-insensitive), clock rate, encoding
					// parameters and RTP payload type all match. This is stricter than offer
					// matching, which ignores payload type.
					if (Global.equals(StringExtensions.toLower(mediaFormat.getEncodingName()), StringExtensions.toLower(remoteMediaFormat.getEncodingName())) && mediaFormat.getClockRate() == remoteMediaFormat.getClockRate() && Global.equals(mediaFormat.getEncodingParameters(), remoteMediaFormat.getEncodingParameters()) && mediaFormat.getRtpPayloadType() == remoteMediaFormat.getRtpPayloadType())
					{
						found = true;
						break;
					}	
				}

				if (!found)
				{
					baseMediaStream.removeMediaFormat(mediaFormat);
				}
			}
			
			// Only a Default encryption role is resolved from the answer. A Passive remote role
			// selects updateEncryption(false), and any other role selects updateEncryption(true).
			if (Global.equals(baseMediaStream.getEncryptionRole(), EncryptionRole.Default))
			{
				if (Global.equals(answeredMediaStream.getEncryptionRole(), EncryptionRole.Passive))
				{
					baseMediaStream.updateEncryption(false);
				}
				else
				{
					baseMediaStream.updateEncryption(true);
				}
			}
		}
	}

	private void processCandidate(ICECandidate candidate) throws Exception
	{
		// With early candidates the candidate is only collected for the SDP. Otherwise it is
		// converted and raised at once as a Candidate event.
		if (_earlyCandidates)
		{
			// LOCK: earlyCandidateResultsLock
			synchronized (_earlyCandidateResultsLock)
			{
				_earlyCandidateResults.add(candidate);
			}
		}
		else
		{
			this.raiseCandidate(candidate.toCandidate());	
		}
	}
	
	private void processDeadStream(ICEMediaStream mediaStream) throws Exception
	{	
		this.raiseDeadStream(mediaStream);
	}

	/**
	 * DTLS completion may be the last gate that concludeProcessing waits for, so it is checked
	 * again here.
	 */
	private void processDTLSFinished() throws Exception
	{	
		this.concludeProcessing();
	}

	private void processDTLSRemoteCertificate(byte[] remoteCertificate)
	{	
		this.raiseRemoteCertificate(remoteCertificate);
	}
	
	private void processEarlyRemoteCandidates(SDPMessage message) throws Exception
	{
		// The session-level connection address is the default. A media description's own
		// connection data overrides it for that stream only.
		String connectionAddress = null;
	
		if (message.getConnectionData() != null)
		{
			connectionAddress = message.getConnectionData().getConnectionAddress();
		}

		for (int index = 0; index < ArrayExtensions.getLength(message.getMediaDescriptions()); index++)
		{
			SDPMediaDescription mediaDescription = message.getMediaDescriptions()[index];
			String mediaConnectionAddress = connectionAddress;
			int component = 1;

			if (mediaDescription.getConnectionData() != null)
			{
				mediaConnectionAddress = mediaDescription.getConnectionData().getConnectionAddress();
			}

			// The m-line port becomes a component-1 host candidate. For example, m=audio on port
			// 5000 with a connection address yields a UDP host candidate at that address and port
			// for media index 0.
			int port = mediaDescription.getMedia().getTransportPort();

			// Ports 0 and 9 produce no candidate, for both the m-line and the rtcp attribute.
			if (port != 0 && port != 9)
			{
				this.performAddRemoteCandidate(index, new ICEUdpHostCandidate(mediaConnectionAddress, port, component, mediaDescription.getMedia().getMediaType(), index).toSDPCandidateAttribute());
			}

			for (SDPAttribute attribute : mediaDescription.getMediaAttributes())
			{
				if (attribute instanceof SDPCandidateAttribute)
				{
					this.performAddRemoteCandidate(index, (SDPCandidateAttribute)attribute);
				}
				else if (attribute instanceof SDPRtcpAttribute)
				{
					SDPRtcpAttribute rtcpAttribute = (SDPRtcpAttribute)attribute;

					String rtcpConnectionAddress = rtcpAttribute.getConnectionAddress();
					int rtcpPort = rtcpAttribute.getPort();

					if (rtcpPort != 0 && rtcpPort != 9)
					{
						// The rtcp attribute yields a component-2 host candidate at its own
						// address and port.
						this.performAddRemoteCandidate(index, new ICEUdpHostCandidate(rtcpConnectionAddress, rtcpPort, component = 2, mediaDescription.getMedia().getMediaType(), index).toSDPCandidateAttribute());
					}
				}
			}	
		}

		if (!_readyForRemoteCandidates)
		{
			// LOCK: remoteCandidateQueueLock
			synchronized (_remoteCandidateQueueLock)
			{
				// After the SDP candidates, the trickled candidates that arrived early are added
				// in arrival order and the flag is set under the lock, so addRemoteCandidate stops
				// queuing from here on.
				if (!_readyForRemoteCandidates)
				{
					for (Candidate candidate : _remoteCandidateQueue)
					{
						this.performAddRemoteCandidate(candidate.getSdpMediaIndex().getValue(), (SDPCandidateAttribute)SDPAttribute.parse(candidate.getSdpCandidateAttribute()));
					}
					
					_remoteCandidateQueue.clear();
					_readyForRemoteCandidates = true;
				}
			}
		}
		
	}

	private void processLocalCandidate(ICECandidate candidate) throws Exception	
	{
		this.raiseLocalCandidate(candidate);
	}
	
	private ICEMediaStream[] processOfferedMediaStreams(ICEMediaStream[] answeredMediaStreams) throws Exception
	{
		ArrayList<ICEMediaStream> offeredMediaStreams = new ArrayList<ICEMediaStream>();

		// Every remote stream yields exactly one local stream in the same order. It is either
		// built from the first desired template that matches and passes validation, or it is a
		// disabled, inactive mirror of the remote stream.
		for (ICEMediaStream answeredMediaStream : answeredMediaStreams)
		{
			boolean usedtls = false;
			ICEMediaStream offeredMediaStream = null;
				
			for (ICEMediaStream desiredMediaStream : _desiredMediaStreams)
			{
				boolean multiplexRTPRTCP;
				
				if ((Global.equals(desiredMediaStream.getSdpMediaType(), answeredMediaStream.getSdpMediaType())) && (Global.equals(desiredMediaStream.getProtocol(), answeredMediaStream.getProtocol())))
				{
					// DTLS is used only when both the template and the remote stream offer it, and
					// the same rule applies to RTP/RTCP multiplexing.
					if (desiredMediaStream.getOfferDtls() && answeredMediaStream.getOfferDtls())
					{
						usedtls = true;
					}
					else
					{
						usedtls = false;
					}

					if (desiredMediaStream.getMultiplexRtpRtcp() && answeredMediaStream.getMultiplexRtpRtcp())
					{
						multiplexRTPRTCP = true;
					}
					else
					{
						multiplexRTPRTCP = false;
					}
					
					// A template can only match when the remote stream lists encryption modes or
					// DTLS is in use. Otherwise the next template is tried.
					if ((ArrayExtensions.getLength(answeredMediaStream.getEncryptionModes()) > 0) || usedtls)
					{
						ArrayList<ICEMediaFormat> appliedMediaFormats = new ArrayList<ICEMediaFormat>();
						
						for (ICEMediaFormat localMediaFormat : answeredMediaStream.getMediaFormats())
						{
							for (ICEMediaFormat availableMediaFormat : desiredMediaStream.getMediaFormats())
							{
								// Formats are kept in the remote offer's order and with its
								// payload types. A format counts as matching when its name
								// (case-insensitive), clock rate and encoding parameters equal
								// those of some template format.
								if (Global.equals(StringExtensions.toLower(availableMediaFormat.getEncodingName()), StringExtensions.toLower(localMediaFormat.getEncodingName())) && (availableMediaFormat.getClockRate() == localMediaFormat.getClockRate()) && Global.equals(availableMediaFormat.getEncodingParameters(), localMediaFormat.getEncodingParameters()))
								{
									appliedMediaFormats.add(localMediaFormat);
									break;
								}
							}
						}
						
						ArrayList<EncryptionMode> appliedEncryptionModes = new ArrayList<EncryptionMode>();

						for (EncryptionMode localEncryptionMode : answeredMediaStream.getEncryptionModes())
						{
							for (EncryptionMode availableEncryptionMode : desiredMediaStream.getEncryptionModes())
							{
								if (Global.equals(localEncryptionMode, availableEncryptionMode))
								{
									appliedEncryptionModes.add(localEncryptionMode);
									break;
								}
							}
						}

						boolean isValid = true;
								
						// An SCTP stream needs the same SCTP protocol on both sides and DTLS in
						// use. An RTP stream needs at least one common format, plus either DTLS or
						// a common encryption mode.
						if (Global.equals(desiredMediaStream.getProtocol(), StreamProtocol.Sctp))
						{
							if (!Global.equals(desiredMediaStream.getSctpProtocol(), answeredMediaStream.getSctpProtocol()))
							{
								isValid = false;
							}
							
							if (!usedtls)
							{
								isValid = false;
							}
						}
						else
						{
							if (ArrayListExtensions.getCount(appliedMediaFormats) == 0)
							{
								isValid = false;
							}
							
							if (!usedtls && ArrayListExtensions.getCount(appliedEncryptionModes) == 0)
							{
								isValid = false;
							}
						}
						
						if (isValid)
						{						
							EncryptionMode[] encryptionModes = null;
							
							// With DTLS no SRTP mode is set. Without it, the first common mode in
							// the remote stream's order is the one used.
							if (usedtls)
							{
								encryptionModes = new EncryptionMode[0];
							}
							else
							{
								encryptionModes = new EncryptionMode[] { ArrayListExtensions.getItem(appliedEncryptionModes).get(0) };
							}
							
							Direction direction = desiredMediaStream.getDirection();
							// Only a SendReceive template adapts to the remote direction. For
							// example, if the remote is ReceiveOnly the answer becomes SendOnly,
							// and the reverse also holds. Any other template direction is kept as
							// it is.
							if (Global.equals(direction, Direction.SendReceive))
							{
								if (Global.equals(answeredMediaStream.getDirection(), Direction.ReceiveOnly))
								{
									direction = Direction.SendOnly;
								}
								else if (Global.equals(answeredMediaStream.getDirection(), Direction.SendOnly))
								{
									direction = Direction.ReceiveOnly;
								}
							}
							
							EncryptionRole encryptionRole = desiredMediaStream.getEncryptionRole();
							// A Default role takes the opposite of the remote role: Passive when
							// the remote is Active, and Active in every other case.
							if (Global.equals(encryptionRole, EncryptionRole.Default))
							{
								if (Global.equals(answeredMediaStream.getEncryptionRole(), EncryptionRole.Active))
								{	
									encryptionRole = EncryptionRole.Passive;
								}
								else
								{
									encryptionRole = EncryptionRole.Active;
								}
							}

							offeredMediaStream = new ICEMediaStream(this.getServerAddresses(), appliedMediaFormats.toArray(new ICEMediaFormat[0]), desiredMediaStream.getSdpMediaType(), desiredMediaStream.getProtocol(), desiredMediaStream.getRtpMode(), direction, encryptionModes, encryptionRole, usedtls, multiplexRTPRTCP, desiredMediaStream.getSctpProtocol(), desiredMediaStream.getSctpChannelCount(), desiredMediaStream.getSctpPort(), desiredMediaStream.getSctpMaxMessageSize(), desiredMediaStream.getSynchronizationSource(), answeredMediaStream.getIndex(), desiredMediaStream.getSendNackBufferLength());
							// The port range and queue limit are copied straight from the
							// template's fields, since they are not constructor arguments.
							offeredMediaStream._portMin = desiredMediaStream._portMin;
							offeredMediaStream._portMax = desiredMediaStream._portMax;
							offeredMediaStream._maxQueuedPackets = desiredMediaStream._maxQueuedPackets;
							offeredMediaStream.setDisableKeepAliveThread(desiredMediaStream.getDisableKeepAliveThread());
							offeredMediaStream.setDynamicProperties(desiredMediaStream.getDynamicProperties());

							if (usedtls)
							{
								offeredMediaStream.setRemoteFingerprintAttribute(answeredMediaStream.getFingerprintAttribute());
							}

							break;
						}
					}
				}
			}
			
			if (offeredMediaStream == null)
			{
				// The fallback stream mirrors the remote stream's settings but is Inactive and
				// disabled, so its SDP line is still answered and the stream positions stay
				// aligned.
				offeredMediaStream = new ICEMediaStream(this.getServerAddresses(), answeredMediaStream.getMediaFormats(), answeredMediaStream.getSdpMediaType(), answeredMediaStream.getProtocol(), answeredMediaStream.getRtpMode(), Direction.Inactive, answeredMediaStream.getEncryptionModes(), answeredMediaStream.getEncryptionRole(), answeredMediaStream.getOfferDtls(), answeredMediaStream.getMultiplexRtpRtcp(), answeredMediaStream.getSctpProtocol(), answeredMediaStream.getSctpChannelCount(), answeredMediaStream.getSctpPort(), answeredMediaStream.getSctpMaxMessageSize(), answeredMediaStream.getSynchronizationSource(), answeredMediaStream.getIndex(), answeredMediaStream.getSendNackBufferLength());
				offeredMediaStream.setDisabled(true);

				Log.warnFormat("Remote offer contained an unexpected {0} stream.", new String[] { offeredMediaStream.getSdpMediaType() });
			}
				
			offeredMediaStream.setPeerCname(answeredMediaStream.getCname());
			offeredMediaStream.setPeerUsername(answeredMediaStream.getUsername());
			offeredMediaStream.setPeerPassword(answeredMediaStream.getPassword());

			updateMediaStreamProps(offeredMediaStream);
			this.setMediaStreamCallbacks(offeredMediaStream);

			// The DTLS certificate is handled as in the constructor: one shared certificate,
			// generated when first needed and regenerated when it is expiring and
			// auto-regeneration is set.
			if (offeredMediaStream.getOfferDtls())
			{
				if (_dtlsCertificate == null)
				{
					Log.info("Generating DTLS certificate...");
					_dtlsCertificate = Certificate.generateCertificate();
					Log.info("DTLS certificate has been generated.");
				}
				else if (_dtlsCertificate.getIsExpiring() && _dtlsCertificate.getAutoRegenerate())
				{
					_dtlsCertificate.regenerate();
				}

				offeredMediaStream.setDtlsCertificate(_dtlsCertificate);
				offeredMediaStream.setDtlsCipherSuites(_dtlsCipherSuites);
				offeredMediaStream.setDtlsServerMinVersion(_dtlsServerMinVersion);
				offeredMediaStream.setDtlsServerMaxVersion(_dtlsServerMaxVersion);
				offeredMediaStream.setDtlsClientVersion(_dtlsClientVersion);
			}
					
			offeredMediaStream.initializeEncryption(usedtls);
				
			// For every crypto suite present on both sides, the local crypto attribute takes the
			// remote tag, so each answered crypto line reuses the tag from the offer.
			if (answeredMediaStream.getCryptoAttributes() != null && offeredMediaStream.getCryptoAttributes() != null)
			{
				for (SDPCryptoAttribute answeredCryptoAttribute : answeredMediaStream.getCryptoAttributes())
				{	
					for (SDPCryptoAttribute crytoAttribute : offeredMediaStream.getCryptoAttributes())
					{
						if (Global.equals(answeredCryptoAttribute.getCryptoSuite(), crytoAttribute.getCryptoSuite()))
						{
							crytoAttribute.setTag(answeredCryptoAttribute.getTag());
						}
					}
				}
			}
			
			offeredMediaStreams.add(offeredMediaStream);
		}

		return offeredMediaStreams.toArray(new ICEMediaStream[0]);
	}
		
	private void processPeerClose(String reason) throws Exception
	{	
		this.raisePeerClose(reason);
	}
	
	private void processPeerCloseArgs(String reason) throws Exception
	{
		// A null or empty reason is replaced with a default message before the disconnect is made.
		if (StringExtensions.isNullOrEmpty(reason))
		{
			reason = "Peer closed link.";
		}

		// send down event.
		final ICEAgent agent = this;
				
		ICEDisconnectArgs disArgs = new ICEDisconnectArgs(reason);
		disArgs.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>() { public void invoke(ICEDisconnectCompleteArgs e) { try { agent.processPeerCloseArgsComplete(e); } catch (Exception ex) {} } });
		// The disconnect is flagged as peer-closed, and its completion handler raises Down with
		// the reason if the close succeeded.
		this.disconnect(disArgs, false, false, true);
	}

	private void processPeerCloseArgsComplete(ICEDisconnectCompleteArgs e)
	{
		if (e.getException() == null)
		{
			this.raiseDown(e.getReason(), false, false);
		}
	}

	private void processPeerRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream)
	{
		if (packets != null)
		{
			this.raiseReceiveRTCP(mediaStream, packets);
		}
	}

	private void processPeerRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaFormat mediaFormat, ICEMediaStream mediaStream)
	{
		if (packet != null)
		{
			this.raiseReceiveRTP(mediaStream, mediaFormat, packet);	
		}
	}

	private void processPeerSCTPMessage(SCTPMessage message, int channelIndex, ICEMediaStream mediaStream)
	{
		if (message != null)
		{
			this.raiseReceiveSCTP(mediaStream, message, channelIndex);
		}
	}
	
	private void processRelayFailure(ICEMediaStream mediaStream) throws Exception
	{	
		this.raiseRelayFailure(mediaStream);
	}

	/**
	 * The process methods for stream events pass inbound RTP, RTCP and SCTP to the raisePeer
	 * methods, which either queue the data or deliver it depending on _state.
	 */
	private void processRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream)
	{
		this.raisePeerRTCPPackets(packets, localCandidate, remoteAddress, mediaStream);
	}

	private void processRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaFormat mediaFormat, ICEMediaStream mediaStream)
	{
		this.raisePeerRTPPacket(packet, localCandidate, remoteAddress, mediaFormat, mediaStream);
	}

	private void processSCTPFinished() throws Exception
	{	
		this.concludeProcessing();
	}

	private void processSCTPMessage(SCTPMessage message, int channelIndex, ICEMediaStream mediaStream)
	{
		this.raisePeerSCTPMessage(message, channelIndex, mediaStream);
	}
		
	private void processSendRTCPPackets(RTCPPacket[] packets, ICEMediaStream mediaStream)
	{
		this.raiseSendRTCP(mediaStream, packets);	
	}

	/**
	 * An incoming STUN check request may create or update a candidate pair and may nominate it.
	 */
	private void processSTUNRequest(STUNMessage request, ICECandidate localCandidate, TransportAddress remoteAddress, boolean relayed) throws Exception
	{	
		this.updateCandidatePair(request, localCandidate, remoteAddress, relayed);
	}
	
	private void raiseAcceptComplete()
	{
		// Each accept and create raise method fires the matching callback from the stored args
		// only when that callback is set, and copies the offer/answer and dynamic properties into
		// the event args.
		if (_acceptArgs.getOnComplete() != null)
		{
			ICEAcceptCompleteArgs e = new ICEAcceptCompleteArgs();
			e.setOfferAnswer(_acceptArgs.getOfferAnswer());
			e.setDynamicProperties(_acceptArgs.getDynamicProperties());
			_acceptArgs.getOnComplete().invoke(e);
		}
	}

	private void raiseAcceptFailure(Exception ex)
	{
		if (_acceptArgs.getOnFailure() != null)
		{
			ICEAcceptFailureArgs e = new ICEAcceptFailureArgs();
			e.setOfferAnswer(_acceptArgs.getOfferAnswer());
			e.setDynamicProperties(_acceptArgs.getDynamicProperties());
			e.setException(ex);
			_acceptArgs.getOnFailure().invoke(e);
		}
	}

	private void raiseAcceptSuccess()
	{
		if (_acceptArgs.getOnSuccess() != null)
		{
			ICEAcceptSuccessArgs e = new ICEAcceptSuccessArgs();
			e.setOfferAnswer(_acceptArgs.getOfferAnswer());
			e.setDynamicProperties(_acceptArgs.getDynamicProperties());
			e.setMediaStreams(__mediaStreams.toArray(new ICEMediaStream[0]));
			_acceptArgs.getOnSuccess().invoke(e);
		}
	}

	private void raiseCandidate(Candidate candidate)
	{
		SingleAction<ICEAgentCandidateArgs> handler = _onCandidate;
		if (handler != null)
		{
			ICEAgentCandidateArgs e = new ICEAgentCandidateArgs();
			e.setCandidate(candidate);
			e.setDynamicProperties(this.getDynamicProperties());
			handler.invoke(e);
		}
	}
		
	private void raiseCreateComplete()
	{
		if (_createArgs.getOnComplete() != null)
		{
			ICECreateCompleteArgs e = new ICECreateCompleteArgs();
			e.setDynamicProperties(_createArgs.getDynamicProperties());
			_createArgs.getOnComplete().invoke(e);
		}
	}

	private void raiseCreateFailure(Exception ex)
	{	
		if (_createArgs.getOnFailure() != null)
		{
			ICECreateFailureArgs e = new ICECreateFailureArgs();
			e.setDynamicProperties(_createArgs.getDynamicProperties());
			e.setException(ex);
			_createArgs.getOnFailure().invoke(e);
		}
	}

	private void raiseCreateSuccess(OfferAnswer offerAnswer)
	{
		if (_createArgs.getOnSuccess() != null)
		{
			ICECreateSuccessArgs e = new ICECreateSuccessArgs();
			e.setDynamicProperties(_createArgs.getDynamicProperties());
			e.setOfferAnswer(offerAnswer);
			_createArgs.getOnSuccess().invoke(e);
		}
	}
	
	void raiseDeadStream(ICEMediaStream mediaStream) throws Exception
	{
		final ICEAgent agent = this;
		// A dead stream becomes a disconnect flagged as a dead stream. Its completion handler
		// raises Down again with the same flag if the close succeeded.
		ICEDisconnectArgs disArgs = new ICEDisconnectArgs(StringExtensions.format("Dead stream detected ({0}).", mediaStream.getSdpMediaType()));
		disArgs.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>() { public void invoke(ICEDisconnectCompleteArgs e) { try { agent.raiseDeadStreamComplete(e); } catch (Exception ex) {} } });
		this.disconnect(disArgs, true, false, false);
	}
	
	private void raiseDeadStreamComplete(ICEDisconnectCompleteArgs e)
	{
		if (e.getException() == null)
		{
			this.raiseDown(e.getReason(), true, false);
		}
	}

	private void raiseDisconnectComplete(ICEDisconnectArgs disconnectArgs, Exception ex)
	{
		// Does nothing when no args or no completion callback is present, so it is safe to call
		// with a null pending disconnect.
		if (disconnectArgs != null && disconnectArgs.getOnComplete() != null)
		{
			ICEDisconnectCompleteArgs e = new ICEDisconnectCompleteArgs();
			e.setDynamicProperties(disconnectArgs.getDynamicProperties());
			e.setReason(disconnectArgs.getReason());
			e.setException(ex);
			disconnectArgs.getOnComplete().invoke(e);
		}
	}

	private void raiseDown(String reason, boolean deadStreamDetected, boolean relayFailureDetected)
	{	
		// Every stream is marked completed before the Down handler runs.
		for (ICEMediaStream mediaStream : __mediaStreams)
		{
			mediaStream.setCompleted();
		}
		
		SingleAction<ICEAgentDownArgs> handler = _onDown;
		if (handler != null)
		{
			ICEAgentDownArgs e = new ICEAgentDownArgs();
			e.setReason(reason);
			e.setDynamicProperties(this.getDynamicProperties());
			e.setDeadStreamDetected(deadStreamDetected);
			e.setRelayFailureDetected(relayFailureDetected);
			handler.invoke(e);
		}
	}

	private void raiseInit()
	{
		SingleAction<ICEAgentInitArgs> handler = _onInit;
		if (handler != null)
		{
			ICEAgentInitArgs e = new ICEAgentInitArgs();
			e.setInitiator(this.getInitiator());
			e.setDynamicProperties(this.getDynamicProperties());
			handler.invoke(e);
		}
	}

	private ICELocalAddress[] raiseLocalAddresses(ICELocalAddress[] localAddresses)
	{
		SingleAction<ICEAgentLocalAddressesArgs> handler = _onLocalAddresses;
		if (handler != null)
		{
			ICEAgentLocalAddressesArgs e = new ICEAgentLocalAddressesArgs();
			e.setLocalAddresses(localAddresses);
			e.setDynamicProperties(this.getDynamicProperties());
			handler.invoke(e);
			// The handler may swap the array in its args, and the caller receives whatever the
			// args hold after the call.
			localAddresses = e.getLocalAddresses();
		}
		return localAddresses;
	}
	
	void raiseLocalCandidate(ICECandidate candidate) throws Exception
	{
		// process or queue candidate depending
		// on if local end is ready to process.
		if (!_peerReady && !_earlyCandidates)
		{
			// LOCK: peerReadyLock
			synchronized (_peerReadyLock)
			{
				// Repeats the check under _peerReadyLock, which doICE also holds while draining,
				// so a candidate is never queued after the drain. Early candidates skip the queue
				// because they only go to the results list.
				if (!_peerReady)
				{
					ICELocalCandidateArgs ica = new ICELocalCandidateArgs();
					ica.setCandidate(candidate);
					_candidateArgsQueue.add(ica);
					return;
				}
			}
		}

		this.processCandidate(candidate);
	}
		
	void raisePeerClose(String reason) throws Exception
	{
		// LOCK: stateLock
		synchronized (_stateLock)
		{
			// queue close request
			if (Global.equals(_state, ICEAgentState.Completing) || Global.equals(_state, ICEAgentState.Completed))
			{
				// process
			}
			else
			{	
				// Peer closes arriving before conclusion are queued, and concludeProcessing
				// replays them after Up. In Completing or Completed the close is handled right
				// away, outside the lock.
				ICEPeerCloseArgs ipca = new ICEPeerCloseArgs();
				ipca.setReason(reason);
				_peerCloseArgsQueue.add(ipca);
				return;
			}
		}

		this.processPeerCloseArgs(reason);	
	}

	void raisePeerRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream)
	{
		// queue packets if ready is not set.
		// LOCK: stateLock
		synchronized (_stateLock)
		{
			if (Global.equals(_state, ICEAgentState.Completing) || Global.equals(_state, ICEAgentState.Completed))
			{
				// process
			}
			else
			{
				// Packets are queued with their candidate, address and stream until the state
				// reaches Completing. In Completing or Completed they are delivered directly,
				// outside the lock.
				ICEPeerRTCPPacketsArgs ippa = new ICEPeerRTCPPacketsArgs();
				ippa.setPackets(packets);
				ippa.setLocalCandidate(localCandidate);
				ippa.setRemoteAddress(remoteAddress);
				ippa.setMediaStream(mediaStream);
				_peerRTCPPacketsArgsQueue.add(ippa);
				return;
			}
		}

		this.processPeerRTCPPackets(packets, localCandidate, remoteAddress, mediaStream);
	}

	void raisePeerRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaFormat mediaFormat, ICEMediaStream mediaStream)
	{
		// queue packet if ready is not set.
		// LOCK: stateLock
		synchronized (_stateLock)
		{
			// queue RTP packet
			if (Global.equals(_state, ICEAgentState.Completing) || Global.equals(_state, ICEAgentState.Completed))
			{
				// process
			}
			else
			{
				// The same queue-or-deliver rule applies to RTP packets, which also keep their
				// media format.
				ICEPeerRTPPacketArgs ippa = new ICEPeerRTPPacketArgs();
				ippa.setPacket(packet);
				ippa.setLocalCandidate(localCandidate); 
				ippa.setRemoteAddress(remoteAddress);
				ippa.setMediaStream(mediaStream);
				ippa.setMediaFormat(mediaFormat);
				_peerRTPPacketArgsQueue.add(ippa);
				return;
			}
		}

		this.processPeerRTPPacket(packet, localCandidate, remoteAddress, mediaFormat, mediaStream);
	}
		
	void raisePeerSCTPMessage(SCTPMessage message, int channelIndex, ICEMediaStream mediaStream)
	{
		// process or queue message depending
		// on if local end is ready to process.
		// LOCK: stateLock
		synchronized (_stateLock)
		{
			if (Global.equals(_state, ICEAgentState.Completing) || Global.equals(_state, ICEAgentState.Completed))
			{
				// process
			}
			else
			{
				// SCTP messages keep their channel index while queued.
				ICEPeerSCTPMessageArgs ipma = new ICEPeerSCTPMessageArgs();
				ipma.setMessage(message);
				ipma.setChannelIndex(channelIndex);
				ipma.setMediaStream(mediaStream);
				_peerSCTPMessageArgsQueue.add(ipma);
				return;
			}
		}

		this.processPeerSCTPMessage(message, channelIndex, mediaStream);
	}

	private void raiseReceiveRTCP(ICEMediaStream mediaStream, RTCPPacket[] packets)
	{
		// mediaIndex is the stream's position among all streams, and streamIndex is its position
		// among streams of the same media type. For example, with streams audio, video, audio, the
		// third stream has mediaIndex 2 and streamIndex 1, because one earlier stream is video.
		// This assumes getIndex matches list position.
		int mediaIndex = mediaStream.getIndex();
		int streamIndex = mediaStream.getIndex();
		ICEMediaStream[] mediaStreams = this.getMediaStreams();
		int count = streamIndex;

		for (int i = 0; i < count; i++)
		{
			if (!Global.equals(mediaStreams[i].getSdpMediaType(), mediaStream.getSdpMediaType()))
			{
				streamIndex--;
			}
		}

		SingleAction<ICEAgentReceiveRTCPArgs> handler = _onReceiveRTCP;
		if (handler != null)
		{
			ICEAgentReceiveRTCPArgs e = new ICEAgentReceiveRTCPArgs();
			e.setMediaStream(mediaStream);
			e.setPackets(packets);
			e.setStreamIndex(streamIndex);
			e.setMediaIndex(mediaIndex);
			e.setDynamicProperties(this.getDynamicProperties());
			handler.invoke(e);
		}
	}

	private void raiseReceiveRTP(ICEMediaStream mediaStream, ICEMediaFormat mediaFormat, RTPPacket packet)
	{
		int mediaIndex = mediaStream.getIndex();
		int streamIndex = mediaStream.getIndex();
		ICEMediaStream[] mediaStreams = this.getMediaStreams();
		int count = streamIndex;

		for (int i = 0; i < count; i++)
		{
			if (!Global.equals(mediaStreams[i].getSdpMediaType(), mediaStream.getSdpMediaType()))
			{
				streamIndex--;
			}
		}

		SingleAction<ICEAgentReceiveRTPArgs> handler = _onReceiveRTP;
		if (handler != null)
		{
			ICEAgentReceiveRTPArgs e = new ICEAgentReceiveRTPArgs();
			e.setMediaStream(mediaStream);
			e.setMediaFormat(mediaFormat);
			e.setPacket(packet);
			e.setStreamIndex(streamIndex);
			e.setMediaIndex(mediaIndex);
			e.setDynamicProperties(this.getDynamicProperties());
			handler.invoke(e);
		}
	}

	private void raiseReceiveSCTP(ICEMediaStream mediaStream, SCTPMessage message, int channelIndex)
	{
		int mediaIndex = mediaStream.getIndex();
		int streamIndex = mediaStream.getIndex();
		ICEMediaStream[] mediaStreams = this.getMediaStreams();
		int count = streamIndex;

		for (int i = 0; i < count; i++)
		{
			if (!Global.equals(mediaStreams[i].getSdpMediaType(), mediaStream.getSdpMediaType()))
			{
				streamIndex--;
			}
		}

		SingleAction<ICEAgentReceiveSCTPArgs> handler = _onReceiveSCTP;
		if (handler != null)
		{
			ICEAgentReceiveSCTPArgs e = new ICEAgentReceiveSCTPArgs();
			e.setMediaStream(mediaStream);
			e.setMessage(message);
			e.setChannelIndex(channelIndex);
			e.setStreamIndex(streamIndex);
			e.setMediaIndex(mediaIndex);
			e.setDynamicProperties(this.getDynamicProperties());
			handler.invoke(e);
		}
	}
		
	void raiseRelayFailure(ICEMediaStream mediaStream) throws Exception
	{	
		final ICEAgent agent = this;
		ICEDisconnectArgs disArgs = new ICEDisconnectArgs(StringExtensions.format("Relay failure detected ({0}).", mediaStream.getSdpMediaType()));
		disArgs.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>() { public void invoke(ICEDisconnectCompleteArgs e) { try { agent.raiseRelayFailureComplete(e); } catch (Exception ex) {} } });
		// A relay failure becomes a disconnect flagged as a relay failure. Its completion handler
		// raises Down again with that flag if the close succeeded.
		this.disconnect(disArgs, false, true, false);
	}
		
	private void raiseRelayFailureComplete(ICEDisconnectCompleteArgs e)
	{
		if (e.getException() == null)
		{
			this.raiseDown(e.getReason(), false, true);
		}
	}

	void raiseRemoteCertificate(byte[] remoteCertificate)	
	{
		SingleAction<byte[]> handler = _onRemoteCertificate;
		if (handler != null)
		{
			handler.invoke(remoteCertificate);
		}
	}
		
	private void raiseSendRTCP(ICEMediaStream mediaStream, RTCPPacket[] packets)
	{
		// The indexes are worked out as in raiseReceiveRTCP: mediaIndex counts all streams, and
		// streamIndex counts only streams of the same media type.
		int mediaIndex = mediaStream.getIndex();
		int streamIndex = mediaStream.getIndex();
		ICEMediaStream[] mediaStreams = this.getMediaStreams();
		int count = streamIndex;

		for (int i = 0; i < count; i++)
		{
			if (!Global.equals(mediaStreams[i].getSdpMediaType(), mediaStream.getSdpMediaType()))
			{
				streamIndex--;
			}
		}

		SingleAction<ICEAgentSendRTCPArgs> handler = _onSendRTCP;
		if (handler != null)
		{
			ICEAgentSendRTCPArgs e = new ICEAgentSendRTCPArgs();
			e.setMediaStream(mediaStream);
			e.setPackets(packets);
			e.setStreamIndex(streamIndex);
			e.setMediaIndex(mediaIndex);
			e.setDynamicProperties(this.getDynamicProperties());
			handler.invoke(e);
		}
	}
		
	private void raiseUp()
	{
		// Every stream is marked completed before the Up handler receives the stream snapshot.
		for (ICEMediaStream mediaStream : __mediaStreams)
		{
			mediaStream.setCompleted();
		}

		SingleAction<ICEAgentUpArgs> handler = _onUp;
		if (handler != null)
		{
			ICEAgentUpArgs e = new ICEAgentUpArgs();
			e.setInitiator(this.getInitiator());
			e.setMediaStreams(this.getMediaStreams());
			e.setDynamicProperties(this.getDynamicProperties());
			handler.invoke(e);
		}
	}
	
	public int sendRTCP(RTCPPacket[] packets, int mediaIndex) throws Exception
	{	
		// Sending is allowed only in Completing or Completed. In any other state the method
		// returns -1 without touching a stream.
		if (Global.equals(_state, ICEAgentState.Completing) || Global.equals(_state, ICEAgentState.Completed))
		{	
			try
			{	
				// An out-of-range index or a disabled stream throws inside the outer try, which
				// swallows it, so the caller just gets -1.
				ICEMediaStream mediaStream = this.getMediaStreams()[mediaIndex];

				if (mediaStream != null)
				{	
					if (mediaStream.getDisabled())
					{
						throw new Exception("Cannot send. Media stream is unsupported by peer.");
					}
					
					try
					{
						int result = mediaStream.sendRTCP(packets);
								
						// The socket-closed sentinel disconnects the agent, and the sentinel is
						// turned into -1 for the caller.
						if (result == ICEMediaStream.getSocketClosed())
						{
							this.disconnect(new ICEDisconnectArgs("Could not send RTCP. Socket closed."));
							result = -1;
						}

						return result;
					}
					catch (Exception ex)
					{
						// A send exception disconnects the agent with the error message and then
						// falls through to return -1.
						this.disconnect(new ICEDisconnectArgs(StringExtensions.format("Could not send RTCP. {0}", ex.getMessage())));
					}
				}
			}
			catch (Exception ex)
			{
			}
		}

		return -1;
	}
	
	public int sendRTP(RTPPacket packet, byte payloadType, int mediaIndex) throws Exception
	{	
		if (Global.equals(_state, ICEAgentState.Completing) || Global.equals(_state, ICEAgentState.Completed))
		{
			try
			{	
				ICEMediaStream mediaStream = this.getMediaStreams()[mediaIndex];

				if (mediaStream != null)
				{
					if (mediaStream.getDisabled())
					{
						throw new Exception("Cannot send. Media stream is unsupported by peer.");
					}
				
					// The payload type is written into the caller's packet before sending, so the
					// packet object is changed.
					packet.setPayloadType(payloadType);

					try
					{
						int result = mediaStream.sendRTP(packet);

						if (result == ICEMediaStream.getSocketClosed())
						{
							this.disconnect(new ICEDisconnectArgs("Could not send RTP. Socket closed."));
							result = -1;
						}

						return result;
					}
					catch (Exception ex)
					{
						this.disconnect(new ICEDisconnectArgs(StringExtensions.format("Could not send RTP. {0}", ex.getMessage())));
					}
				}
			}
			catch (Exception ex)
			{	
			}
		}

		return -1;
	}

	public void sendSCTP(SendSCTPArgs sendArgs, int mediaIndex) throws Exception
	{
		// Any failure throws from here. Once the agent is ready, a send failure also
		// disconnects it before the exception is rethrown.
		if (Global.equals(_state, ICEAgentState.Completing) || Global.equals(_state, ICEAgentState.Completed))
		{
			try
			{
				// Unlike the RTP and RTCP sends, an out-of-range index or a disabled stream throws
				// out to the caller.
				ICEMediaStream mediaStream = this.getMediaStreams()[mediaIndex];

				if (mediaStream.getDisabled())
				{
					throw new Exception("Media stream is unsupported by peer.");
				}
				
				try
				{
					mediaStream.sendSCTP(sendArgs);
				}
				catch (Exception ex)
				{
					this.disconnect(new ICEDisconnectArgs(StringExtensions.format("Could not send SCTP. {0}", ex.getMessage())));
					throw ex;
				}
			}
			catch (Exception ex)
			{
				throw ex;
			}
		}
		else
		{
			throw new Exception("Media stream is not ready.");
		}
	}
		
		
	private void setMediaStreamCallbacks(ICEMediaStream mediaStream) throws Exception
	{
		final ICEAgent agent = this;
		// Each stream event is routed to the matching process method on this agent. Exceptions
		// from those methods are swallowed inside the wrappers.
		mediaStream.setOnDeadStream(new SingleAction<ICEMediaStream>() { public void invoke(ICEMediaStream ms) { try { agent.processDeadStream(ms); } catch (Exception ex) {} } });
		mediaStream.setOnRelayFailure(new SingleAction<ICEMediaStream>() { public void invoke(ICEMediaStream ms) { try { agent.processRelayFailure(ms); } catch (Exception ex) {} } });
		mediaStream.setOnSTUNRequest(new Action4<STUNMessage, ICECandidate, TransportAddress, Boolean>() { public void invoke(STUNMessage request, ICECandidate localCandidate, TransportAddress remoteAddress, Boolean relayed) { try { agent.processSTUNRequest(request, localCandidate, remoteAddress, relayed); } catch (Exception ex) {} } });
		mediaStream.setOnRTPPacket(new Action5<RTPPacket, ICECandidate, TransportAddress, ICEMediaFormat, ICEMediaStream>() { public void invoke(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaFormat mediaFormat, ICEMediaStream ms) { try { agent.processRTPPacket(packet, localCandidate, remoteAddress, mediaFormat, ms); } catch (Exception ex) {} } });
		mediaStream.setOnRTCPPackets(new Action4<RTCPPacket[], ICECandidate, TransportAddress, ICEMediaStream>() { public void invoke(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream ms) { try { agent.processRTCPPackets(packets, localCandidate, remoteAddress, ms); } catch (Exception ex) {} } });
		mediaStream.setOnSCTPMessage(new Action3<SCTPMessage, Integer, ICEMediaStream>() { public void invoke(SCTPMessage message, Integer channelIndex, ICEMediaStream ms) { try { agent.processSCTPMessage(message, channelIndex, ms); } catch (Exception ex) {} } });
		mediaStream.setOnLocalCandidate(new SingleAction<ICECandidate>() { public void invoke(ICECandidate candidate) { try { agent.processLocalCandidate(candidate); } catch (Exception ex) {} } });
		mediaStream.setOnPeerClose(new SingleAction<String>() { public void invoke(String reason) { try { agent.processPeerClose(reason); } catch (Exception ex) {} } });
		mediaStream.setOnDTLSFinished(new EmptyAction() { public void invoke() { try { agent.processDTLSFinished(); } catch (Exception ex) {} } });
		mediaStream.setOnSCTPFinished(new EmptyAction() { public void invoke() { try { agent.processSCTPFinished(); } catch (Exception ex) {} } });
		mediaStream.setOnDTLSRemoteCertificate(new SingleAction<byte[]>() { public void invoke(byte[] remoteCertificate) { try { agent.processDTLSRemoteCertificate(remoteCertificate); } catch (Exception ex) {} } });
		mediaStream.setOnSendRTCPPackets(new DoubleAction<RTCPPacket[], ICEMediaStream>() { public void invoke(RTCPPacket[] packets, ICEMediaStream ms) { try { agent.processSendRTCPPackets(packets, ms); } catch (Exception ex) {} } });

		// Called after all stream-level handlers are set.
		mediaStream.setComponentCallbacks();
	}
			
	void updateCandidatePair(STUNMessage request, ICECandidate localCandidate, TransportAddress remoteAddress, boolean relayed) throws Exception
	{	
		// The stream and component come from the local candidate's media stream index and 1-based
		// component id.
		ICEMediaStream mediaStream = this.getMediaStreams()[localCandidate.getMediaStreamIndex()];
		ICEComponent component = mediaStream.getComponents()[localCandidate.getComponentId() - 1];
		ICECandidate remoteCandidate = component.getCheckList().findMatchingRemoteCandidate(remoteAddress.getIPAddress(), remoteAddress.getPort()); // check if we have received check requests from this address before.
		
		// for new remote addresses, add new peer-reflexive candidate.
		if (remoteCandidate == null)
		{	
			// do not add cands with private ip to list if request is relayed.
			if (TransportAddress.isPrivate(remoteAddress.getIPAddress()) && relayed)
			{
				// When a relayed request comes from a private address that matches no known remote
				// candidate, it is dropped before any pair is created.
				if (Log.getIsWarnEnabled())
				{
					Log.warnFormat("Check request discarded from {0} to {1} for {2} stream. Potential peer-reflexive candidate had a private IP address. (Is the TURN server on the same network as the local client?)", new String[] { remoteAddress.toString(), localCandidate.toString(), localCandidate.getSdpMediaType() });
				}

				return;
			}

			// An unknown source address becomes a new peer-reflexive remote candidate. Its
			// priority comes from the request's PRIORITY attribute, and it gets the current peer
			// credentials. It is used only in the new pair and is not added to the component's
			// remote candidate list here.
			ICEUdpPeerReflexiveCandidate c = new ICEUdpPeerReflexiveCandidate(remoteAddress.getIPAddress(), remoteAddress.getPort(), component.getId(), component.getSdpMediaType(), component.getMediaStreamIndex(), (ICEUdpCandidate)localCandidate);
			c.setPriority(request.getPriority().getPriority());
			c.setCname(mediaStream.getPeerCname());
			c.setUsername(mediaStream.getPeerUsername());
			c.setPassword(mediaStream.getPeerPassword());
				
			if (Log.getIsDebugEnabled())
			{
				Log.debugFormat("Learned new remote peer reflexive candidate {0} for {1} stream.", new String[] { c.toString(), component.getSdpMediaType() });
			}

			remoteCandidate = c;
		}
		
		// create new candpair with local candidate (on which the request was received) and remote candidate.
		ICECandidatePair newCandidatePair = new ICECandidatePair(localCandidate, remoteCandidate);
		newCandidatePair.setKeepAliveInterval(this.getKeepAliveInterval());
		// The pair's priority depends on this agent's role, so it must be assigned before matching
		// against the check list.
		newCandidatePair.assignPriority(this.getRole());
		
		// match
		ICECandidatePair candidatePair = component.getCheckList().findMatchingCandidatePair(newCandidatePair);
		if (candidatePair != null)
		{
			// An existing matching pair is reused, so its state and valid pair are kept.
			newCandidatePair = candidatePair;
		}
		else
		{
			// no match, add to the check list as waiting.
			newCandidatePair.setState(ICECandidatePairState.Waiting);
			// An unmatched pair joins the check list as Waiting, so getWaitingCandidatePair can
			// hand it to the check thread.
			component.getCheckList().addCandidatePair(newCandidatePair);
		}

		// set use-candidate based on request and role.
		if (Global.equals(this.getRole(), ICEAgentRole.Controlled) && request.getUseCandidate() != null)
		{
			// USE-CANDIDATE is honored only in the controlled role. A pair that has already
			// succeeded nominates its valid pair at once, fires the local candidate's nominated
			// callback and tries to conclude. Any other pair only records that the request
			// arrived.
			if (Global.equals(newCandidatePair.getState(), ICECandidatePairState.Succeeded))
			{
				newCandidatePair.getValidPair().setNominated(true);
				newCandidatePair.getValidPair().getLocalCandidate().getOnNominatedPairFound().invoke();
				this.concludeProcessing();
			}
			else
			{
				newCandidatePair.setUseCandidateReceived(true);
			}
		}
	}

	private void updateMediaStreamProps()
	{
		// Both the active and the desired streams are updated. The desired array may still be null
		// during construction, which the array overload skips.
		this.updateMediaStreamProps(this.getMediaStreams());
		this.updateMediaStreamProps(_desiredMediaStreams);
	}
		
	private void updateMediaStreamProps(ICEMediaStream[] mediaStreams)
	{
		if (mediaStreams != null)
		{
			for (ICEMediaStream mediaStream : mediaStreams)
			{
				this.updateMediaStreamProps(mediaStream);
			}
		}
	}
		
	private void updateMediaStreamProps(ICEMediaStream mediaStream)
	{
		// Copies every agent-wide setting into the stream, then calls updateComponentProps last so
		// that it runs after the stream-level values are set.
		mediaStream.setRole(this.getRole());
		mediaStream.setSuppressPrivateCandidates(this.getSuppressPrivateCandidates());
		mediaStream.setSuppressPublicCandidates(this.getSuppressPublicCandidates());
		mediaStream.setSuppressRelayCandidates(this.getSuppressRelayCandidates());
		mediaStream.setKeepAliveInterval(this.getKeepAliveInterval());
		mediaStream.setDeadStreamTimeout(this.getDeadStreamTimeout());
		mediaStream.setCname(this.getGeneratedCname());
		mediaStream.setUsername(this.getGeneratedUsername());
		mediaStream.setPassword(this.getGeneratedPassword());
		mediaStream.setTieBreaker(this.getTieBreaker());
		mediaStream.setDisableAutomaticReports(this.getDisableAutomaticReports());
		mediaStream.setPublicIPAddresses(_publicIPAddresses);
		mediaStream.setVirtualAdapters(this.getVirtualAdapters());

		mediaStream.updateComponentProps();
	}

}
