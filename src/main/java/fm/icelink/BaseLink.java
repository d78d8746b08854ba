/*
 * Implements the shared lifecycle of a link to one peer and leaves the transport work to
 * subclasses through the abstract methods whose names end in Internal. A link must be initialized
 * first; only then will createOffer or createAnswer and accept run, and close ends it. Each
 * Internal method reports back asynchronously through actions that route into private success,
 * failure and complete handlers. Those handlers update the lifecycle flags under _stateLock and
 * then raise the callbacks on the caller's args objects. Remote candidates are held back until
 * both the local create and the remote accept have succeeded. Package-private raise methods let
 * streams and subclasses fire link events, and handler exceptions are sent through
 * raiseUnhandledException.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.AsyncException;
import fm.Delegate;
import fm.EmptyAction;
import fm.Global;
import fm.Guid;
import fm.IntegerExtensions;
import fm.Log;
import fm.LongExtensions;
import fm.SingleAction;
import fm.StringExtensions;

import java.util.ArrayList;

/**
 * Represents a base link for communicating with a peer.
 */
public abstract class BaseLink extends BaseConference {
	/**
	 * The owning conference, set through the package-private setConference and copied into every
	 * event args object this class builds; it stays null when no conference assigned it.
	 */
	private Conference _conference;
	/**
	 * Each handler field holds a combined delegate chain. The raise methods copy the field into a
	 * local before the null check and the invoke, so a concurrent add or remove cannot change the
	 * chain between those two steps.
	 */
	private SingleAction<LinkCandidateArgs> _onCandidate;
	private SingleAction<LinkDownArgs> _onDown;
	private SingleAction<LinkInitArgs> _onInit;
	private SingleAction<LinkLocalAddressesArgs> _onLocalAddresses;
	private SingleAction<LinkOfferAnswerArgs> _onOfferAnswer;
	private SingleAction<LinkReceiveRTCPArgs> _onReceiveRTCP;
	private SingleAction<LinkReceiveRTPArgs> _onReceiveRTP;
	private SingleAction<LinkReceiveSCTPArgs> _onReceiveSCTP;
	private SingleAction<LinkCandidateArgs> _onRemoteCandidate;
	private SingleAction<LinkOfferAnswerArgs> _onRemoteOfferAnswer;
	private SingleAction<LinkSendRTCPArgs> _onSendRTCP;
	private SingleAction<LinkSendRTPArgs> _onSendRTP;
	private SingleAction<UnhandledExceptionArgs> _onUnhandledException;
	private SingleAction<LinkUpArgs> _onUp;
	private String _peerId;
	private Object _peerState;
	/**
	 * The double-underscore flags below are the lifecycle state. The creating, accepting, closing
	 * and opening flags are written under _stateLock so each is/has pair changes together, while
	 * the public getters read them without taking the lock.
	 */
	private boolean __controlling;
	private boolean __hasAccepted;
	private boolean __hasClosed;
	private boolean __hasCreated;
	private boolean __hasOpened;
	private boolean __isAccepting;
	private boolean __isClosing;
	private boolean __isCreating;
	private boolean __isOpened;
	private boolean __isOpening;
	private OfferAnswer __localOfferAnswer;
	/**
	 * Set to true at the start of accept, before acceptInternal runs, so it stays true even when
	 * that accept later fails.
	 */
	private boolean __reachedPeer;
	/**
	 * Only ever moves from false to true: raiseCandidate and raiseOfferAnswer OR new evidence into
	 * it and never clear it.
	 */
	private boolean __reachedServer;
	private OfferAnswer __remoteOfferAnswer;
	/**
	 * A fresh GUID string assigned once in the constructor and copied onto every locally created
	 * offer/answer in onCreateSuccess.
	 */
	private String __tieBreaker;
	/**
	 * Set in raiseUp and never cleared in this class, so it stays true after a later down event,
	 * unlike IsOpened.
	 */
	private boolean __wasUp;
	
	/**
	 * Gets the controlling flag.
	 */
	public boolean getControlling() {
		return __controlling;
	}
	
	/**
	 * Gets the state of the offer/answer exchange. When true, any early candidates should be added to the remote candidate list.
	 */
	public boolean getHasAccepted() {
		return __hasAccepted;
	}
	
	/**
	 * Gets the state of the link. This flag should be set after the Close operation has completed. Operations will no longer succeed after this flag has been set.
	 */
	public boolean getHasClosed() {
		return __hasClosed;
	}
	
	/**
	 * Gets the state of the offer/answer creation exchange. When true, any early remote candidates should be added to the remote candidate list.
	 */
	public boolean getHasCreated() {
		return __hasCreated;
	}
	
	/**
	 * Gets whether the link has ever been opened.
	 */
	public boolean getHasOpened() {
		return __hasOpened;
	}
	
	/**
	 * Gets the state of the link negotiation. This flag is set to true when accept has been called, and set back to false once accept succeeds or fails.
	 */
	public boolean getIsAccepting() {
		return __isAccepting;
	}
	
	/**
	 * Gets the state of the link closing. This flag is set to true when close has been called, and set back to false once close completes.
	 */
	public boolean getIsClosing() {
		return __isClosing;
	}
	
	/**
	 * Gets the state of the link negotiation. This flag is set to true when create has been called, and set back to false once create succeeds or fails.
	 */
	public boolean getIsCreating() {
		return __isCreating;
	}
	
	/**
	 * Gets the state of the opened ceremony. This flag should be set to true after all underlying streams have gone up.
	 */
	public boolean getIsOpened() {
		return __isOpened;
	}
	
	/**
	 * Gets the state of the opened ceremony. This flag should be set to true after all underlying streams have initialized.
	 */
	public boolean getIsOpening() {
		return __isOpening;
	}
	
	/**
	 * Gets the local offer/answer.
	 */
	public OfferAnswer getLocalOfferAnswer() {
		return __localOfferAnswer;
	}
	
	/**
	 * Package-private and left null by this class until code in the package assigns it. sendRTP
	 * indexes it by a stream's position in getStreams(), so its order must match that array.
	 */
	Stream[] __negotiatedStreams;
	/**
	 * Gets the negotiated streams.
	 */
	public Stream[] getNegotiatedStreams() {
		return __negotiatedStreams;
	}
	
	/**
	 * Gets or sets a custom peer ID.
	 */
	public String getPeerId() {
		return _peerId;
	}
	/**
	 * Gets or sets a custom peer ID.
	 */
	public void setPeerId(String value) {
		_peerId = value;
	}
	
	/**
	 * Gets or sets custom state. The meaning of this property is determined by your application.
	 */
	public Object getPeerState() {
		return _peerState;
	}
	/**
	 * Gets or sets custom state. The meaning of this property is determined by your application.
	 */
	public void setPeerState(Object value) {
		_peerState = value;
	}
	
	/**
	 * Gets the reached peer flag. This will be set to true as soon as a remote offer/answer is accepted.
	 */
	public boolean getReachedPeer() {
		return __reachedPeer;
	}
	
	/**
	 * Gets the reached server flag. This will be set to true as soon as a local public or relay candidate is detected.
	 */
	public boolean getReachedServer() {
		return __reachedServer;
	}
	
	/**
	 * Gets the remote offer/answer.
	 */
	public OfferAnswer getRemoteOfferAnswer() {
		return __remoteOfferAnswer;
	}
	
	/**
	 * Gets the tie breaker.
	 */
	public String getTieBreaker() {
		return __tieBreaker;
	}
	
	/**
	 * Gets the was up flag.
	 */
	public boolean getWasUp() {
		return __wasUp;
	}
	
	/**
	 * Gets all local candidates.
	 */
	public Candidate[] getAllLocalCandidates() {
		synchronized (__allLocalCandidatesLock) {
			// Copies the list to an array inside the lock, so callers can iterate the snapshot
			// while other threads keep caching candidates.
			return __allLocalCandidates.toArray(new Candidate[0]);
		}
	}
	
	/**
	 * Gets all local candidate types.
	 */
	public CandidateType[] getAllLocalCandidateTypes() {
		// The types come out in snapshot order and duplicates are kept, so two private candidates
		// yield Private twice.
		ArrayList<CandidateType> localTypesList = new ArrayList<CandidateType>();
		
		for (Candidate candidate : getAllLocalCandidates()) {
			localTypesList.add(candidate.getType());
		}
		
		return localTypesList.toArray(new CandidateType[0]);
	}
	
	/**
	 * Gets all remote candidates.
	 */
	public Candidate[] getAllRemoteCandidates() {
		synchronized (__allRemoteCandidatesLock) {
			return __allRemoteCandidates.toArray(new Candidate[0]);
		}
	}
	
	/**
	 * Gets all remote candidate types.
	 */
	public CandidateType[] getAllRemoteCandidateTypes() {
		// Mirrors getAllLocalCandidateTypes over the remote snapshot, again keeping order and
		// duplicates.
		ArrayList<CandidateType> remoteTypesList = new ArrayList<CandidateType>();
		
		for (Candidate candidate : getAllRemoteCandidates()) {
			remoteTypesList.add(candidate.getType());
		}
		
		return remoteTypesList.toArray(new CandidateType[0]);
	}
	
	/**
	 * Fires when the underlying connection has made a connection attempt to the peer and/or server.
	 */
	public SingleAction<LinkInitArgs> addOnInit(SingleAction<LinkInitArgs> value) {
		// Delegate.combine appends the handler to the existing chain. Returning the same handler
		// lets the caller keep a reference to pass to the matching remove method later.
		_onInit = Delegate.combine(_onInit, value);
		return value;
	}
	/**
	 * Fires when the underlying connection has made a connection attempt to the peer and/or server.
	 */
	public void removeOnInit(SingleAction<LinkInitArgs> value) {
		// Delegate.remove takes the given handler back off the chain; the same pattern repeats for
		// every event below.
		_onInit = Delegate.remove(_onInit, value);
	}
	
	/**
	 * Fires when the underlying connection has successfully connected to the peer.
	 */
	public SingleAction<LinkUpArgs> addOnUp(SingleAction<LinkUpArgs> value) {
		_onUp = Delegate.combine(_onUp, value);
		return value;
	}
	/**
	 * Fires when the underlying connection has successfully connected to the peer.
	 */
	public void removeOnUp(SingleAction<LinkUpArgs> value) {
		_onUp = Delegate.remove(_onUp, value);
	}
	
	/**
	 * Fires when the underlying connection has gone down due to an error or due to disconnection.
	 */
	public SingleAction<LinkDownArgs> addOnDown(SingleAction<LinkDownArgs> value) {
		_onDown = Delegate.combine(_onDown, value);
		return value;
	}
	/**
	 * Fires when the underlying connection has gone down due to an error or due to disconnection.
	 */
	public void removeOnDown(SingleAction<LinkDownArgs> value) {
		_onDown = Delegate.remove(_onDown, value);
	}
	
	/**
	 * Fires when a stream gathers a local candidate.
	 */
	public SingleAction<LinkCandidateArgs> addOnCandidate(SingleAction<LinkCandidateArgs> value) {
		_onCandidate = Delegate.combine(_onCandidate, value);
		return value;
	}
	/**
	 * Fires when a stream gathers a local candidate.
	 */
	public void removeOnCandidate(SingleAction<LinkCandidateArgs> value) {
		_onCandidate = Delegate.remove(_onCandidate, value);
	}
	
	/**
	 * Fires when the local addresses are gathered, allowing them to be changed.
	 */
	public SingleAction<LinkLocalAddressesArgs> addOnLocalAddresses(SingleAction<LinkLocalAddressesArgs> value) {
		_onLocalAddresses = Delegate.combine(_onLocalAddresses, value);
		return value;
	}
	/**
	 * Fires when the local addresses are gathered, allowing them to be changed.
	 */
	public void removeOnLocalAddresses(SingleAction<LinkLocalAddressesArgs> value) {
		_onLocalAddresses = Delegate.remove(_onLocalAddresses, value);
	}
	
	/**
	 * Fires when a local offer or answer has been generated.
	 */
	public SingleAction<LinkOfferAnswerArgs> addOnOfferAnswer(SingleAction<LinkOfferAnswerArgs> value) {
		_onOfferAnswer = Delegate.combine(_onOfferAnswer, value);
		return value;
	}
	/**
	 * Fires when a local offer or answer has been generated.
	 */
	public void removeOnOfferAnswer(SingleAction<LinkOfferAnswerArgs> value) {
		_onOfferAnswer = Delegate.remove(_onOfferAnswer, value);
	}
	
	/**
	 * Fires when RTCP is received from a potentially common stream.
	 */
	public SingleAction<LinkReceiveRTCPArgs> addOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value) {
		_onReceiveRTCP = Delegate.combine(_onReceiveRTCP, value);
		return value;
	}
	/**
	 * Fires when RTCP is received from a potentially common stream.
	 */
	public void removeOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value) {
		_onReceiveRTCP = Delegate.remove(_onReceiveRTCP, value);
	}
	
	/**
	 * Fires when RTP is received from a potentially common stream.
	 */
	public SingleAction<LinkReceiveRTPArgs> addOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value) {
		_onReceiveRTP = Delegate.combine(_onReceiveRTP, value);
		return value;
	}
	/**
	 * Fires when RTP is received from a potentially common stream.
	 */
	public void removeOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value) {
		_onReceiveRTP = Delegate.remove(_onReceiveRTP, value);
	}
	
	/**
	 * Fires when SCTP is received from a potentially common stream.
	 */
	public SingleAction<LinkReceiveSCTPArgs> addOnReceiveSCTP(SingleAction<LinkReceiveSCTPArgs> value) {
		_onReceiveSCTP = Delegate.combine(_onReceiveSCTP, value);
		return value;
	}
	/**
	 * Fires when SCTP is received from a potentially common stream.
	 */
	public void removeOnReceiveSCTP(SingleAction<LinkReceiveSCTPArgs> value) {
		_onReceiveSCTP = Delegate.remove(_onReceiveSCTP, value);
	}
	
	/**
	 * Fires when a stream receives a remote candidate.
	 */
	public SingleAction<LinkCandidateArgs> addOnRemoteCandidate(SingleAction<LinkCandidateArgs> value) {
		_onRemoteCandidate = Delegate.combine(_onRemoteCandidate, value);
		return value;
	}
	/**
	 * Fires when a stream receives a remote candidate.
	 */
	public void removeOnRemoteCandidate(SingleAction<LinkCandidateArgs> value) {
		_onRemoteCandidate = Delegate.remove(_onRemoteCandidate, value);
	}
	
	/**
	 * Fires when a remote offer or answer has been received.
	 */
	public SingleAction<LinkOfferAnswerArgs> addOnRemoteOfferAnswer(SingleAction<LinkOfferAnswerArgs> value) {
		_onRemoteOfferAnswer = Delegate.combine(_onRemoteOfferAnswer, value);
		return value;
	}
	/**
	 * Fires when a remote offer or answer has been received.
	 */
	public void removeOnRemoteOfferAnswer(SingleAction<LinkOfferAnswerArgs> value) {
		_onRemoteOfferAnswer = Delegate.remove(_onRemoteOfferAnswer, value);
	}
	
	/**
	 * Fires when a stream is about to send RTCP.
	 */
	public SingleAction<LinkSendRTCPArgs> addOnSendRTCP(SingleAction<LinkSendRTCPArgs> value) {
		_onSendRTCP = Delegate.combine(_onSendRTCP, value);
		return value;
	}
	/**
	 * Fires when a stream is about to send RTCP.
	 */
	public void removeOnSendRTCP(SingleAction<LinkSendRTCPArgs> value) {
		_onSendRTCP = Delegate.remove(_onSendRTCP, value);
	}
	
	/**
	 * Fires when a stream is about to send RTP.
	 */
	public SingleAction<LinkSendRTPArgs> addOnSendRTP(SingleAction<LinkSendRTPArgs> value) {
		_onSendRTP = Delegate.combine(_onSendRTP, value);
		return value;
	}
	/**
	 * Fires when a stream is about to send RTP.
	 */
	public void removeOnSendRTP(SingleAction<LinkSendRTPArgs> value) {
		_onSendRTP = Delegate.remove(_onSendRTP, value);
	}
	
	/**
	 * Fires when an unhandled exception occurs from internal code.
	 */
	public SingleAction<UnhandledExceptionArgs> addOnUnhandledException(SingleAction<UnhandledExceptionArgs> value) {
		_onUnhandledException = Delegate.combine(_onUnhandledException, value);
		return value;
	}
	/**
	 * Fires when an unhandled exception occurs from internal code.
	 */
	public void removeOnUnhandledException(SingleAction<UnhandledExceptionArgs> value) {
		_onUnhandledException = Delegate.remove(_onUnhandledException, value);
	}
	
	/**
	 * The candidate caches have their own locks, separate from _stateLock, so reading them never
	 * waits on negotiation state changes.
	 */
	private ArrayList<Candidate> __allLocalCandidates = new ArrayList<Candidate>();
	private Object __allLocalCandidatesLock = new Object();
	private ArrayList<Candidate> __allRemoteCandidates = new ArrayList<Candidate>();
	private Object __allRemoteCandidatesLock = new Object();
	/**
	 * Set only by initializeComplete. create and accept throw until it is true.
	 */
	private boolean _initialized = false;
	/**
	 * The args of the current create, accept and close calls. The asynchronous completion handlers
	 * read them to raise the caller's callbacks, and a null value skips those callbacks.
	 */
	private CreateArgs _createArgs = null;
	private AcceptArgs _acceptArgs = null;
	private CloseArgs _closeArgs = null;
	/**
	 * Remote candidates that arrived before both create and accept had succeeded. Whichever of
	 * onCreateSuccess or onAcceptSuccess finishes second replays them to
	 * addRemoteCandidateInternal.
	 */
	private ArrayList<Candidate> _earlyCandidates = new ArrayList<Candidate>();
	/**
	 * Guards the lifecycle flags and _earlyCandidates, so a flag check and a list append or replay
	 * cannot interleave.
	 */
	private Object _stateLock = new Object();
	/**
	 * The completion callback passed to initialize, kept until initializeInternal reports back.
	 */
	private SingleAction<Link> _initializeCallback = null;
	private void cacheLocalCandidate(final Candidate candidate) {
		synchronized (__allLocalCandidatesLock) {
			__allLocalCandidates.add(candidate);
		}
	}
	private void cacheRemoteCandidate(final Candidate candidate) {
		synchronized (__allRemoteCandidatesLock) {
			__allRemoteCandidates.add(candidate);
		}
	}
	private void onSendSCTPFailure(final SendSCTPFailureArgs e) {
		// Recovers the caller's own SendSCTPArgs, which sendSCTP stored under this dynamic key on
		// the wrapper args. It then raises that object's failure callback with this link's
		// conference and the exception from the wrapper.
		Global.<SendSCTPArgs>tryCast(e.getDynamicValue("fm.icelink.baselink.sendSCTPArgs"), SendSCTPArgs.class).raiseFailure(getConference(), (Link) this, e.getException());
	}
	private void onSendSCTPSuccess(final SendSCTPSuccessArgs e) {
		// The success counterpart: it uses the same key to reach the caller's args and raise their
		// success callback.
		Global.<SendSCTPArgs>tryCast(e.getDynamicValue("fm.icelink.baselink.sendSCTPArgs"), SendSCTPArgs.class).raiseSuccess(getConference(), (Link) this);
	}
	protected BaseLink() {
		// Every instance gets its own GUID, so two links never share a tie breaker value.
		__tieBreaker = Guid.newGuid().toString();
		__isCreating = false;
		__hasCreated = false;
		__isAccepting = false;
		__hasAccepted = false;
		__isClosing = false;
		__hasClosed = false;
		__isOpening = false;
		__hasOpened = false;
		__isOpened = false;
		__negotiatedStreams = null;
	}
	/**
	 * Accepts a remote offer or an answer from the peer.
	 */
	public void accept(final AcceptArgs acceptArgs) throws Exception {
		// The argument, port range and initialization checks throw straight to the caller before
		// any state changes. For example, an RTP port minimum of 5000 with a maximum of 4000
		// throws here and leaves the link untouched.
		if (acceptArgs == null) {
			throw new Exception("acceptArgs cannot be null.");
		}
		
		if (getRtpPortMin() > getRtpPortMax()) {
			throw new Exception("RTPPortMin cannot be greater than RTPPortMax.");
		}
		
		if (getSctpPortMin() > getSctpPortMax()) {
			throw new Exception("SCTPPortMin cannot be greater than SCTPPortMax.");
		}
		
		if (!_initialized) {
			throw new Exception("Link must be initialized before an offer/answer can be accepted.");
		}
		
		OfferAnswer offerAnswer = acceptArgs.getOfferAnswer();
		
		if (offerAnswer == null) {
			throw new Exception("An offer/answer must be present.");
		}
		
		try {
			// The check and the set happen in one locked block, so accept runs once at a time. A
			// second call while accepting, or after success, only logs a warning and returns, and
			// no callback fires for it, not even complete.
			synchronized (_stateLock) {
				if (getIsAccepting() || getHasAccepted()) {
					Log.warn("Accept can only be invoked once.");
					return;
				}
				
				_acceptArgs = acceptArgs;
				__isAccepting = true;
				__hasAccepted = false;
				__reachedPeer = true;
			}
			
			final BaseLink link = this;
			
			// Raise remote offer/answer.
			LinkOfferAnswerArgs eventArgs = new LinkOfferAnswerArgs();
			eventArgs.setLink((Link) this);
			eventArgs.setConference(getConference());
			eventArgs.setOfferAnswer(offerAnswer);
			eventArgs.setDynamicProperties(getDynamicProperties());
			
			SingleAction<LinkOfferAnswerArgs> onRemoteOfferAnswer = _onRemoteOfferAnswer;
			if (onRemoteOfferAnswer != null) {
				try {
					onRemoteOfferAnswer.invoke(eventArgs);
				}
				catch (Exception exception) {
					// If a registered unhandled-exception handler sets Handled, processing
					// continues here. Otherwise the exception is rethrown asynchronously under
					// this label, so a failing handler never stops the accept itself.
					if(!raiseUnhandledException(exception)) {
						AsyncException.asyncThrow(exception, "Link -> OnRemoteOfferAnswer");
					}
				}
			}
			
			// Stored after the remote handler has run. During the handler, getRemoteOfferAnswer
			// still returns the value from any earlier failed attempt, or null.
			__remoteOfferAnswer = offerAnswer;
			
			if (Log.getIsDebugEnabled()) {
				logOfferAnswer(offerAnswer, false);
			}
			
			// acceptInternal reports through these two actions, which route into onAcceptSuccess
			// or onAcceptFailure. Any exception those throw is caught and dropped here, so it
			// never reaches the code that invoked the action.
			acceptInternal(acceptArgs, new EmptyAction() { public void invoke() {
				try {
					link.onAcceptSuccess();
				}
				catch (Exception exception) {
				}
			}}, new SingleAction<Exception>() { public void invoke(Exception exception) {
				try {
					link.onAcceptFailure(exception);
				}
				catch (Exception exception2) {
				}
			}});
		}
		catch (Exception exception) {
			// Reached when something after the checks throws synchronously, for example
			// acceptInternal itself. The caller then gets failure followed by complete, the same
			// order as an asynchronous failure.
			Log.error("Could not accept offer/answer.", exception);
			raiseAcceptFailure(acceptArgs, exception);
			raiseAcceptComplete(acceptArgs);
		}
	}
	abstract void acceptInternal(final AcceptArgs acceptArgs, EmptyAction success, SingleAction<Exception> failure) throws Exception;
	/**
	 * Adds a remote candidate received from the peer.
	 */
	public void addRemoteCandidate(final Candidate candidate) throws Exception {
		if (candidate == null) {
			throw new Exception("candidate cannot be null.");
		}
		
		LinkCandidateArgs eventArgs = new LinkCandidateArgs();
		eventArgs.setLink((Link) this);
		eventArgs.setConference(getConference());
		eventArgs.setCandidate(candidate);
		eventArgs.setDynamicProperties(getDynamicProperties());
		
		// The candidate is cached and logged only inside this branch, so getAllRemoteCandidates
		// holds only candidates that arrived while a remote-candidate handler was registered.
		SingleAction<LinkCandidateArgs> onRemoteCandidate = _onRemoteCandidate;
		if (onRemoteCandidate != null) {
			cacheRemoteCandidate(candidate);
			
			try {
				onRemoteCandidate.invoke(eventArgs);
			}
			catch (Exception exception) {
				if(!raiseUnhandledException(exception)) {
					AsyncException.asyncThrow(exception, "Link -> OnRemoteCandidate");
				}
			}
			
			if (Log.getIsDebugEnabled()) {
				logCandidate(candidate, false);
			}
		}
		
		// Hold the candidate until both create and accept have succeeded.
		synchronized (_stateLock) {
			// Checked under the lock so it cannot interleave with a success handler setting its
			// flag and draining the list. For example, a candidate that arrives after create
			// succeeded but while accept is still running is queued here and replayed when accept
			// succeeds.
			if (!getHasCreated() || !getHasAccepted()) {
				_earlyCandidates.add(candidate);
				return;
			}
		}
		
		// Called outside the lock, and only once both exchanges have already succeeded.
		addRemoteCandidateInternal(candidate);
	}
	abstract void addRemoteCandidateInternal(Candidate remoteCandidate) throws Exception;
	/**
	 * Closes the Link.
	 */
	public void close(final CloseArgs closeArgs) throws Exception {
		if (closeArgs == null) {
			throw new Exception("closeArgs cannot be null.");
		}
		
		try {
			// Gives the close a default reason when none was given, so the complete callback
			// always carries a non-empty reason.
			if (StringExtensions.isNullOrEmpty(closeArgs.getReason())) {
				closeArgs.setReason("Close invoked.");
			}
			
			synchronized (_stateLock) {
				// Unlike create and accept, a repeated close throws. The catch below turns that
				// exception into a complete callback, so the caller's complete handler still fires
				// once for each call.
				if (getIsClosing() || getHasClosed()) {
					throw new Exception("Close can only be invoked once.");
				}
				
				_closeArgs = closeArgs;
				__isClosing = true;
			}
			
			final BaseLink link = this;
			// closeInternal has a single completion action. The exception it passes, possibly
			// null, goes unchanged to onCloseComplete, which marks the link closed either way.
			closeInternal(closeArgs, new SingleAction<Exception>() { public void invoke(Exception exception) {
				try {
					link.onCloseComplete(exception);
				}
				catch (Exception exception2) {
				}
			}});
		}
		catch (Exception exception) {
			// Any synchronous exception, including the repeat-close exception above, is reported
			// only through complete. close has no separate failure callback.
			raiseCloseComplete(closeArgs, exception);
		}
	}
	/**
	 * Closes the Link.
	 */
	public void close() throws Exception {
		close(new CloseArgs());
	}
	abstract void closeInternal(final CloseArgs closeArgs, SingleAction<Exception> complete) throws Exception;
	/**
	 * Shared body of createOffer and createAnswer. The controlling value records which of the two
	 * was called, and onCreateSuccess later uses it to set IsOffer on the result.
	 */
	private void create(final CreateArgs createArgs, boolean controlling) throws Exception {
		if (createArgs == null) {
			throw new Exception("createArgs cannot be null.");
		}
		
		if (getRtpPortMin() > getRtpPortMax()) {
			throw new Exception("RTPPortMin cannot be greater than RTPPortMax.");
		}
		
		if (getSctpPortMin() > getSctpPortMax()) {
			throw new Exception("SCTPPortMin cannot be greater than SCTPPortMax.");
		}
		
		if (!_initialized) {
			throw new Exception("Link must be initialized before an offer/answer can be created.");
		}
		
		try {
			synchronized (_stateLock) {
				// As with accept, a repeated create logs a warning and returns without raising any
				// callback.
				if (getIsCreating() || getHasCreated()) {
					Log.warn("Create can only be invoked once.");
					return;
				}
				
				__controlling = controlling;
				_createArgs = createArgs;
				__isCreating = true;
				__hasCreated = false;
			}
		
			
			final BaseLink link = this;
			// createInternal reports through these actions into onCreateSuccess or
			// onCreateFailure. Exceptions from those handlers are caught and dropped here.
			createInternal(createArgs, new SingleAction<OfferAnswer>() { public void invoke(OfferAnswer offerAnswer) {
				try {
					link.onCreateSuccess(offerAnswer);
				}
				catch (Exception exception) {
				}
			}}, new SingleAction<Exception>() { public void invoke(Exception exception) {
				try {
					link.onCreateFailure(exception);
				}
				catch (Exception exception2) {
				}
			}});
			
		}
		catch (Exception exception) {
			// A synchronous failure after the checks gives the caller failure and then complete,
			// matching the asynchronous path.
			Log.error("Could not create offer/answer.", exception);
			raiseCreateFailure(createArgs, exception);
			raiseCreateComplete(createArgs);
		}
	}
	/**
	 * Creates an answer (to an offer from the peer).
	 */
	public void createAnswer(final CreateArgs createArgs) throws Exception {
		// Passing false makes this link non-controlling, so its generated offer/answer is marked
		// as an answer.
		create(createArgs, false);
	}
	/**
	 * Creates an offer (to send to the peer).
	 */
	public void createOffer(final CreateArgs createArgs) throws Exception {
		// Passing true makes this link controlling, so its generated offer/answer is marked as an
		// offer.
		create(createArgs, true);
	}
	abstract void createInternal(final CreateArgs createArgs, SingleAction<OfferAnswer> success, SingleAction<Exception> failure) throws Exception;
	/**
	 * Gets the conference instance that created this instance, if one exists.
	 */
	public Conference getConference() {
		return _conference;
	}
	void setConference(final Conference value) {
		_conference = value;
	}
	private void initializeComplete(final Link link) {
		// The callback is read before _initialized is set, and the flag is set before the callback
		// runs. This lets the callback call createOffer or accept right away without failing the
		// initialization check.
		SingleAction<Link> initializeCallback = _initializeCallback;
		
		_initialized = true;
		
		if (initializeCallback != null) {
			initializeCallback.invoke(link);
		}
	}
	abstract void initializeInternal(SingleAction<Link> complete);
	/**
	 * Initializes the Link.
	 */
	public void initialize(String[] serverAddresses, String[] relayUsernames, String[] relayPasswords, String[] relayRealms, Stream[] streams, SingleAction<Link> complete) throws Exception {
		// The configuration is stored before initializeInternal runs, so the subclass already sees
		// the servers, relay credentials and streams when it starts.
		setServerAddresses(serverAddresses);
		setRelayUsernames(relayUsernames);
		setRelayPasswords(relayPasswords);
		setRelayRealms(relayRealms);
		setStreams(streams);
		
		_initializeCallback = complete;
		final BaseLink link = this;
		// initializeInternal reports through this action. Exceptions thrown by initializeComplete,
		// including any from the user's callback, are caught and dropped.
		initializeInternal(new SingleAction<Link>() { public void invoke(Link link2) {
			try {
				link.initializeComplete(link2);
			}
			catch (Exception exception) {
			}
		}});
	}
	private void logCandidate(final Candidate candidate, boolean local) {
		String typeText = "";
		
		// Any type other than Private or Relay is labelled public.
		if (Global.equals(candidate.getType(), CandidateType.Private)) {
			typeText = " (private)";
		}
		else if (Global.equals(candidate.getType(), CandidateType.Relay)) {
			typeText = " (relay)";
		}
		else {
			typeText = " (public)";
		}
		
		String sdpMediaIndexText = "";
		
		// The media index is appended only when the candidate carries one; an index of 1 gives "
		// 1", so the text reads "for stream 1".
		if (candidate.getSdpMediaIndex().getHasValue()) {
			sdpMediaIndexText = StringExtensions.concat(" ", IntegerExtensions.toString(candidate.getSdpMediaIndex().getValue()));
		}
		
		String sdpCandidateAttribute = candidate.getSdpCandidateAttribute();
		
		// Trailing newlines are removed one at a time so the log line does not end in blank lines.
		// Only newline characters are removed, so a carriage return before them stays.
		while (sdpCandidateAttribute.endsWith("\n")) {
			sdpCandidateAttribute = StringExtensions.substring(sdpCandidateAttribute, 0, StringExtensions.getLength(sdpCandidateAttribute) - 1);
		}
		
		Log.debugFormat("{0} SDP candidate{1} for stream{2}: {3}", new String[] {local ? "Local" : "Remote", typeText, sdpMediaIndexText, sdpCandidateAttribute});
	}
	private void logOfferAnswer(final OfferAnswer offerAnswer, boolean local) {
		String sdpMessage = offerAnswer.getSdpMessage();
		
		while (sdpMessage.endsWith("\n")) {
			sdpMessage = StringExtensions.substring(sdpMessage, 0, StringExtensions.getLength(sdpMessage) - 1);
		}
		
		// Produces output such as "Remote SDP offer:", a newline and then the trimmed SDP.
		Log.debugFormat("{0} SDP {1}:{2}{3}", new String[] {local ? "Local" : "Remote", offerAnswer.getIsOffer() ? "offer" : "answer", "\n", sdpMessage});
	}
	private void onAcceptFailure(final Exception exception) {
		// The args are read before taking the lock. The callbacks raised below run outside it, so
		// a handler that calls back into the link cannot block on _stateLock.
		AcceptArgs acceptArgs = _acceptArgs;
		
		synchronized (_stateLock) {
			// Both flags are cleared on failure, so the guard in accept lets the caller try again.
			__isAccepting = false;
			__hasAccepted = false;
		}
		
		if (acceptArgs != null) {
			raiseAcceptFailure(acceptArgs, exception);
			raiseAcceptComplete(acceptArgs);
		}
	}
	private void onAcceptSuccess() {
		AcceptArgs acceptArgs = _acceptArgs;
		
		synchronized (_stateLock) {
			__isAccepting = false;
			__hasAccepted = true;
			
			// Raise any early candidates if create success has already happened.
			if (getHasCreated()) {
				for (Candidate earlyCandidate : _earlyCandidates) {
					try {
						addRemoteCandidateInternal(earlyCandidate);
					}
					catch (Exception ex) {
						Log.error("Could not add early remote candidate.", ex);
					}
				}
			}
		}
		
		if (acceptArgs != null) {
			raiseAcceptSuccess(acceptArgs);
			raiseAcceptComplete(acceptArgs);
		}
	}
	private void onCloseComplete(final Exception exception) {
		CloseArgs closeArgs = _closeArgs;
		
		synchronized (_stateLock) {
			__isClosing = false;
			// HasClosed becomes true even when closeInternal reported an exception. From then on,
			// the send methods refuse to work.
			__hasClosed = true;
		}
		
		if (closeArgs != null) {
			raiseCloseComplete(closeArgs, exception);
		}
	}
	private void onCreateFailure(final Exception exception) {
		CreateArgs createArgs = _createArgs;
		
		synchronized (_stateLock) {
			__isCreating = false;
			// Both flags are cleared, so a later createOffer or createAnswer is not blocked by the
			// one-shot guard.
			__hasCreated = false;
		}
		
		if (createArgs != null) {
			raiseCreateFailure(createArgs, exception);
			raiseCreateComplete(createArgs);
		}
	}
	private void onCreateSuccess(final OfferAnswer offerAnswer) throws Exception {
		CreateArgs createArgs = _createArgs;
		
		synchronized (_stateLock) {
			__isCreating = false;
			__hasCreated = true;
			
			// Raise any early candidates if accept success has already happened.
			if (getHasAccepted()) {
				for (Candidate earlyCandidate : _earlyCandidates) {
					try {
						addRemoteCandidateInternal(earlyCandidate);
					}
					catch (Exception ex) {
						Log.error("Could not add early remote candidate.", ex);
					}
				}
			}
		}
		
		// Determine if we are offering or answering.
		offerAnswer.setIsOffer(getControlling());
		offerAnswer.setTieBreaker(getTieBreaker());
		// raiseOfferAnswer may rewrite the SDP of this same object, so the create success callback
		// below receives the filtered SDP.
		raiseOfferAnswer(offerAnswer);
		
		if (createArgs != null) {
			raiseCreateSuccess(createArgs, offerAnswer);
			raiseCreateComplete(createArgs);
		}
	}
	private void raiseAcceptComplete(final AcceptArgs acceptArgs) {
		// The complete callback is raised only when the caller set one. The same null check guards
		// every raise helper below.
		if (acceptArgs.getOnComplete() != null) {
			AcceptCompleteArgs onCompleteArgs = new AcceptCompleteArgs();
			onCompleteArgs.setLink((Link) this);
			onCompleteArgs.setOfferAnswer(acceptArgs.getOfferAnswer());
			onCompleteArgs.setDynamicProperties(acceptArgs.getDynamicProperties());
			acceptArgs.getOnComplete().invoke(onCompleteArgs);
		}
	}
	private void raiseAcceptFailure(final AcceptArgs acceptArgs, final Exception exception) {
		if (acceptArgs.getOnFailure() != null) {
			AcceptFailureArgs eventArgs = new AcceptFailureArgs();
			eventArgs.setLink((Link) this);
			eventArgs.setOfferAnswer(acceptArgs.getOfferAnswer());
			eventArgs.setDynamicProperties(acceptArgs.getDynamicProperties());
			eventArgs.setException(exception);
			acceptArgs.getOnFailure().invoke(eventArgs);
		}
	}
	private void raiseAcceptSuccess(final AcceptArgs acceptArgs) {
		if (acceptArgs.getOnSuccess() != null) {
			AcceptSuccessArgs eventArgs = new AcceptSuccessArgs();
			eventArgs.setLink((Link) this);
			eventArgs.setOfferAnswer(acceptArgs.getOfferAnswer());
			eventArgs.setDynamicProperties(acceptArgs.getDynamicProperties());
			acceptArgs.getOnSuccess().invoke(eventArgs);
		}
	}
	/**
	 * Called for each gathered local candidate; the suppression flags decide whether it is exposed
	 * at all.
	 */
	void raiseCandidate(final Candidate candidate) throws Exception {
		CandidateType candidateType = candidate.getType();
		boolean isPrivate = Global.equals(candidateType, CandidateType.Private);
		boolean isPublic = Global.equals(candidateType, CandidateType.Public);
		boolean isRelay = Global.equals(candidateType, CandidateType.Relay);
		
		// ReachedServer is updated before the suppression check, so a suppressed relay or public
		// candidate still marks the server as reached.
		__reachedServer = __reachedServer || isPublic || isRelay;
		
		// For example, with SuppressPublicCandidates true, a Public candidate is never cached,
		// raised or logged, while Private and Relay candidates still go through.
		if ((isPrivate && !getSuppressPrivateCandidates()) || (isPublic && !getSuppressPublicCandidates()) || (isRelay && !getSuppressRelayCandidates())) {
			// Raise event if we have handlers.
			LinkCandidateArgs eventArgs = new LinkCandidateArgs();
			eventArgs.setLink((Link) this);
			eventArgs.setConference(getConference());
			eventArgs.setCandidate(candidate);
			eventArgs.setDynamicProperties(getDynamicProperties());
			
			SingleAction<LinkCandidateArgs> onCandidate = _onCandidate;
			if (onCandidate != null) {
				// Caching happens only when an OnCandidate handler is registered, so
				// getAllLocalCandidates holds only the candidates raised to a handler.
				cacheLocalCandidate(candidate);
				
				try {
					onCandidate.invoke(eventArgs);
				}
				catch (Exception exception) {
					if(!raiseUnhandledException(exception)) {
						AsyncException.asyncThrow(exception, "Link -> OnCandidate");
					}
				}
				
				if (Log.getIsDebugEnabled()) {
					logCandidate(candidate, true);
				}
			}
		}
	}
	private void raiseCloseComplete(final CloseArgs closeArgs, final Exception exception) {
		if (closeArgs.getOnComplete() != null) {
			CloseCompleteArgs onCompleteArgs = new CloseCompleteArgs();
			onCompleteArgs.setLink((Link) this);
			onCompleteArgs.setDynamicProperties(closeArgs.getDynamicProperties());
			onCompleteArgs.setReason(closeArgs.getReason());
			onCompleteArgs.setException(exception);
			closeArgs.getOnComplete().invoke(onCompleteArgs);
		}
	}
	private void raiseCreateComplete(final CreateArgs createArgs) {
		if (createArgs.getOnComplete() != null) {
			CreateCompleteArgs onCompleteArgs = new CreateCompleteArgs();
			onCompleteArgs.setLink((Link) this);
			onCompleteArgs.setDynamicProperties(createArgs.getDynamicProperties());
			createArgs.getOnComplete().invoke(onCompleteArgs);
		}
	}
	private void raiseCreateFailure(final CreateArgs createArgs, final Exception exception) {
		if (createArgs.getOnFailure() != null) {
			CreateFailureArgs eventArgs = new CreateFailureArgs();
			eventArgs.setLink((Link) this);
			eventArgs.setDynamicProperties(createArgs.getDynamicProperties());
			eventArgs.setException(exception);
			createArgs.getOnFailure().invoke(eventArgs);
		}
	}
	private void raiseCreateSuccess(final CreateArgs createArgs, final OfferAnswer offerAnswer) {
		if (createArgs.getOnSuccess() != null) {
			CreateSuccessArgs onSuccessArgs = new CreateSuccessArgs();
			onSuccessArgs.setLink((Link) this);
			onSuccessArgs.setDynamicProperties(createArgs.getDynamicProperties());
			onSuccessArgs.setOfferAnswer(offerAnswer);
			createArgs.getOnSuccess().invoke(onSuccessArgs);
		}
	}
	boolean raiseDown(final Exception exception, final String reason, boolean timedOut, boolean switchingRoles, boolean deadStreamDetected, boolean relayFailureDetected, boolean newOfferReceived) throws Exception {
		synchronized (_raisedLock) {
			// The first call marks down and later calls return false. If init was never raised,
			// down is still marked, so a later raiseInit is suppressed too, and no down event
			// fires for this call.
			if (_raisedDown) {
				return false;
			}
			else {
				_raisedDown = true;
				
				if (!_raisedInit) {
					return false;
				}
			}
		}
		
		boolean raised = true;
		
		synchronized (_stateLock) {
			// Clears the opening and opened flags, so sendRTP, sendRTCP and sendSCTP stop working
			// from here on.
			__isOpening = false;
			__isOpened = false;
		}
		
		LinkDownArgs eventArgs = new LinkDownArgs();
		eventArgs.setLink((Link) this);
		eventArgs.setConference(getConference());
		eventArgs.setException(exception);
		eventArgs.setReason(reason);
		eventArgs.setTimedOut(timedOut);
		eventArgs.setIsSwitchingRoles(switchingRoles);
		eventArgs.setDeadStreamDetected(deadStreamDetected);
		eventArgs.setRelayFailureDetected(relayFailureDetected);
		eventArgs.setNewOfferReceived(newOfferReceived);
		eventArgs.setDynamicProperties(getDynamicProperties());
		
		// The per-type counters give each stream its position among streams of the same type,
		// while absoluteIndex counts every stream. For [Audio, Video, Audio] this gives (0,0),
		// (0,1) and (1,2). A stream of any other type gets index 0 but still advances
		// absoluteIndex.
		int audioIndex = 0;
		int videoIndex = 0;
		int textIndex = 0;
		int applicationIndex = 0;
		int messageIndex = 0;
		int absoluteIndex = 0;
		
		for (Stream stream : getStreams()) {
			int index = 0;
			StreamType streamType = stream.getType();
			
			if (streamType == StreamType.Audio) {
				index = audioIndex++;
			}
			else if (streamType == StreamType.Video) {
				index = videoIndex++;
			}
			else if (streamType == StreamType.Text) {
				index = textIndex++;
			}
			else if (streamType == StreamType.Application) {
				index = applicationIndex++;
			}
			else if (streamType == StreamType.Message) {
				index = messageIndex++;
			}
			
			// Every stream is notified before the link-level OnDown handlers run.
			stream.raiseDown(eventArgs, index, absoluteIndex++);
		}
		
		SingleAction<LinkDownArgs> onDown = _onDown;
		if (onDown != null) {
			try {
				onDown.invoke(eventArgs);
			}
			catch (Exception exception2) {
				if(!raiseUnhandledException(exception2)) {
					AsyncException.asyncThrow(exception2, "Link -> OnDown");
				}
			}
		}
		
		// true whenever the gate above let the event through; every false return happens in the
		// locked block.
		return raised;
	}
	/**
	 * The once-only gates for init, up and down share their own lock, separate from _stateLock.
	 * raiseInit and raiseDown check each other's flag so down-before-init suppresses init.
	 */
	private Object _raisedLock = new Object();
	private boolean _raisedInit = false;
	private boolean _raisedUp = false;
	private boolean _raisedDown = false;
	boolean raiseInit(boolean initiator) throws Exception {
		synchronized (_raisedLock) {
			if (_raisedInit) {
				return false;
			}
			else {
				_raisedInit = true;
				
				// If down was raised first, init is marked but not delivered, so no link or stream
				// init event follows a down.
				if (_raisedDown) {
					return false;
				}
			}
		}
		
		boolean raised = true;
		
		synchronized (_stateLock) {
			__isOpening = true;
		}
		
		LinkInitArgs eventArgs = new LinkInitArgs();
		eventArgs.setLink((Link) this);
		eventArgs.setConference(getConference());
		eventArgs.setInitiator(initiator);
		eventArgs.setDynamicProperties(getDynamicProperties());
		
		int audioIndex = 0;
		int videoIndex = 0;
		int textIndex = 0;
		int applicationIndex = 0;
		int messageIndex = 0;
		int absoluteIndex = 0;
		
		for (Stream stream : getStreams()) {
			int index = 0;
			StreamType streamType = stream.getType();
			
			if (streamType == StreamType.Audio) {
				index = audioIndex++;
			}
			else if (streamType == StreamType.Video) {
				index = videoIndex++;
			}
			else if (streamType == StreamType.Text) {
				index = textIndex++;
			}
			else if (streamType == StreamType.Application) {
				index = applicationIndex++;
			}
			else if (streamType == StreamType.Message) {
				index = messageIndex++;
			}
			
			// Uses the same per-type indexing as raiseDown, so a stream receives matching index
			// pairs for its init, up and down events.
			stream.raiseInit(eventArgs, index, absoluteIndex++);
		}
		
		SingleAction<LinkInitArgs> onInit = _onInit;
		if (onInit != null) {
			try {
				onInit.invoke(eventArgs);
			}
			catch (Exception exception) {
				if(!raiseUnhandledException(exception)) {
					AsyncException.asyncThrow(exception, "Link -> OnInit");
				}
			}
		}
		
		return raised;
	}
	String[] raiseLocalAddresses(final String[] localAddresses) throws Exception {
		// Handlers may change the addresses held by the args. The method returns whatever the args
		// hold after the handlers ran, which is what the caller then uses.
		LinkLocalAddressesArgs eventArgs = new LinkLocalAddressesArgs(localAddresses);
		eventArgs.setLink((Link) this);
		eventArgs.setConference(getConference());
		eventArgs.setDynamicProperties(getDynamicProperties());
		
		SingleAction<LinkLocalAddressesArgs> onLocalAddresses = _onLocalAddresses;
		if (onLocalAddresses != null) {
			try {
				onLocalAddresses.invoke(eventArgs);
			}
			catch (Exception exception) {
				if(!raiseUnhandledException(exception)) {
					AsyncException.asyncThrow(exception, "Link -> OnLocalAddresses");
				}
			}
		}
		
		return eventArgs.getLocalAddresses();
	}
	void raiseOfferAnswer(final OfferAnswer offerAnswer) throws Exception {
		// Stored before filtering. Because the same object is rewritten below, getLocalOfferAnswer
		// returns the filtered SDP.
		__localOfferAnswer = offerAnswer;
		
		// See if we are reaching public or relay servers.
		boolean publicReached = Global.equals(StringExtensions.indexOf(offerAnswer.getSdpMessage(), "typ srflx"), -1) ? false : true;
		boolean relayReached = Global.equals(StringExtensions.indexOf(offerAnswer.getSdpMessage(), "typ relay"), -1) ? false : true;
		__reachedServer = __reachedServer || publicReached || relayReached;
		
		// Filtering runs only when at least one suppression flag is set. Otherwise the SDP is
		// passed through unchanged.
		if (getSuppressPrivateCandidates() || getSuppressPublicCandidates() || getSuppressRelayCandidates()) {
			String[] sdpMessageLines = StringExtensions.split(offerAnswer.getSdpMessage(), new char[] {'\n'});
			ArrayList<String> filteredSdpMessageLines = new ArrayList<String>();
			
			for (String sdpMessageLine : sdpMessageLines) {
				// Only lines starting with a=candidate are filtered; every other line is kept
				// verbatim. With private suppression on, a line containing "typ host" is dropped,
				// while a "typ srflx" line is kept. A candidate line matching none of the three
				// types is dropped whenever filtering runs.
				if (sdpMessageLine.startsWith("a=candidate")) {
					boolean isPrivateCandidate = Global.equals(StringExtensions.indexOf(sdpMessageLine, "typ host"), -1) ? false : true;
					boolean isPublicCandidate = Global.equals(StringExtensions.indexOf(sdpMessageLine, "typ srflx"), -1) ? false : true;
					boolean isRelayCandidate = Global.equals(StringExtensions.indexOf(sdpMessageLine, "typ relay"), -1) ? false : true;
					
					if ((isPrivateCandidate && !getSuppressPrivateCandidates()) || (isPublicCandidate && !getSuppressPublicCandidates()) || (isRelayCandidate && !getSuppressRelayCandidates())) {
						filteredSdpMessageLines.add(sdpMessageLine);
					}
				}
				else {
					filteredSdpMessageLines.add(sdpMessageLine);
				}
			}
			
			// The kept lines are rejoined with newline only, the character they were split on. A
			// carriage return at the end of a line stays inside that line.
			offerAnswer.setSdpMessage(StringExtensions.join("\n", filteredSdpMessageLines.toArray(new String[0])));
		}
		
		// Raise internal event if we have handlers.
		LinkOfferAnswerArgs eventArgs = new LinkOfferAnswerArgs();
		eventArgs.setLink((Link) this);
		eventArgs.setConference(getConference());
		eventArgs.setOfferAnswer(offerAnswer);
		eventArgs.setDynamicProperties(getDynamicProperties());
		
		SingleAction<LinkOfferAnswerArgs> onOfferAnswer = _onOfferAnswer;
		if (onOfferAnswer != null) {
			try {
				onOfferAnswer.invoke(eventArgs);
			}
			catch (Exception exception) {
				if(!raiseUnhandledException(exception)) {
					AsyncException.asyncThrow(exception, "Link -> OnOfferAnswer");
				}
			}
		}
		
		if (Log.getIsDebugEnabled()) {
			logOfferAnswer(offerAnswer, true);
		}
	}
	/**
	 * The indexes and negotiated stream come from the caller unchanged; unlike raiseSendRTP,
	 * nothing is derived here.
	 */
	void raiseReceiveRTCP(final RTCPPacket[] packets, final Stream stream, int streamIndex, int mediaIndex, final Stream negotiatedStream) throws Exception {
		LinkReceiveRTCPArgs eventArgs = new LinkReceiveRTCPArgs();
		eventArgs.setLink((Link) this);
		eventArgs.setConference(getConference());
		eventArgs.setPackets(packets);
		eventArgs.setStream(stream);
		eventArgs.setStreamIndex(streamIndex);
		eventArgs.setMediaIndex(mediaIndex);
		eventArgs.setNegotiatedStream(negotiatedStream);
		eventArgs.setDynamicProperties(getDynamicProperties());
		
		SingleAction<LinkReceiveRTCPArgs> onReceiveRTCP = _onReceiveRTCP;
		if (onReceiveRTCP != null) {
			try {
				onReceiveRTCP.invoke(eventArgs);
			}
			catch (Exception exception) {
				if(!raiseUnhandledException(exception)) {
					AsyncException.asyncThrow(exception, "Link -> OnReceiveRTCP");
				}
			}
		}
	}
	void raiseReceiveRTP(final RTPPacket packet, final Stream stream, int streamIndex, int mediaIndex, final Stream negotiatedStream, final StreamFormat streamFormat) throws Exception {
		LinkReceiveRTPArgs eventArgs = new LinkReceiveRTPArgs();
		eventArgs.setLink((Link) this);
		eventArgs.setConference(getConference());
		eventArgs.setPacket(packet);
		eventArgs.setStream(stream);
		eventArgs.setStreamIndex(streamIndex);
		eventArgs.setMediaIndex(mediaIndex);
		eventArgs.setNegotiatedStream(negotiatedStream);
		eventArgs.setStreamFormat(streamFormat);
		eventArgs.setDynamicProperties(getDynamicProperties());
		
		SingleAction<LinkReceiveRTPArgs> onReceiveRTP = _onReceiveRTP;
		if (onReceiveRTP != null) {
			try {
				onReceiveRTP.invoke(eventArgs);
			}
			catch (Exception exception) {
				if(!raiseUnhandledException(exception)) {
					AsyncException.asyncThrow(exception, "Link -> OnReceiveRTP");
				}
			}
		}
	}
	void raiseReceiveSCTP(SCTPMessage message, int channelIndex, final Stream stream, int streamIndex, int mediaIndex, final Stream negotiatedStream) throws Exception {
		LinkReceiveSCTPArgs eventArgs = new LinkReceiveSCTPArgs();
		eventArgs.setLink((Link) this);
		eventArgs.setConference(getConference());
		eventArgs.setMessage(message);
		eventArgs.setChannelIndex(channelIndex);
		eventArgs.setStream(stream);
		eventArgs.setStreamIndex(streamIndex);
		eventArgs.setMediaIndex(mediaIndex);
		eventArgs.setNegotiatedStream(negotiatedStream);
		eventArgs.setDynamicProperties(getDynamicProperties());
		
		SingleAction<LinkReceiveSCTPArgs> onReceiveSCTP = _onReceiveSCTP;
		if (onReceiveSCTP != null) {
			try {
				onReceiveSCTP.invoke(eventArgs);
			}
			catch (Exception exception) {
				if(!raiseUnhandledException(exception)) {
					AsyncException.asyncThrow(exception, "Link -> OnReceiveSCTP");
				}
			}
		}
	}
	void raiseSendRTCP(final RTCPPacket[] packets, final Stream stream, int streamIndex, int mediaIndex, final Stream negotiatedStream) throws Exception {
		LinkSendRTCPArgs eventArgs = new LinkSendRTCPArgs();
		eventArgs.setLink((Link) this);
		eventArgs.setConference(getConference());
		eventArgs.setPackets(packets);
		eventArgs.setStream(stream);
		eventArgs.setStreamIndex(streamIndex);
		eventArgs.setMediaIndex(mediaIndex);
		eventArgs.setNegotiatedStream(negotiatedStream);
		eventArgs.setDynamicProperties(getDynamicProperties());
		
		SingleAction<LinkSendRTCPArgs> onSendRTCP = _onSendRTCP;
		if (onSendRTCP != null) {
			try {
				onSendRTCP.invoke(eventArgs);
			}
			catch (Exception exception) {
				if(!raiseUnhandledException(exception)) {
					AsyncException.asyncThrow(exception, "Link -> OnSendRTCP");
				}
			}
		}
	}
	void raiseSendRTP(final RTPPacket packet, final Stream stream, int mediaIndex, final Stream negotiatedStream, final StreamFormat streamFormat) throws Exception {
		// All work, including the index derivation, is skipped when no OnSendRTP handler is
		// registered, so sending costs nothing extra without listeners.
		SingleAction<LinkSendRTPArgs> onSendRTP = _onSendRTP;
		if (onSendRTP != null) {
			// Derives the per-type stream index by starting at the absolute media index and
			// subtracting one for each earlier stream of a different type. For streams [Audio,
			// Video, Audio] and mediaIndex 2, the Video at index 1 is subtracted once, giving
			// streamIndex 1.
			int streamIndex = mediaIndex;
			
			for (int i = 0, ln2 = mediaIndex; i < ln2; i++) {
				if (!Global.equals(getStreams()[i].getType(), stream.getType())) {
					streamIndex--;
				}
			}
			
			LinkSendRTPArgs eventArgs = new LinkSendRTPArgs();
			eventArgs.setLink((Link) this);
			eventArgs.setConference(getConference());
			eventArgs.setPacket(packet);
			eventArgs.setStream(stream);
			eventArgs.setStreamIndex(streamIndex);
			eventArgs.setMediaIndex(mediaIndex);
			eventArgs.setNegotiatedStream(negotiatedStream);
			eventArgs.setStreamFormat(streamFormat);
			eventArgs.setDynamicProperties(getDynamicProperties());
			
			try {
				onSendRTP.invoke(eventArgs);
			}
			catch (Exception exception) {
				if(!raiseUnhandledException(exception)) {
					AsyncException.asyncThrow(exception, "Link -> OnSendRTP");
				}
			}
		}
	}
	/**
	 * Returns the Handled flag the handler left on the args. With no handler registered it returns
	 * false, and callers then rethrow the original exception asynchronously.
	 */
	boolean raiseUnhandledException(final Exception exception) throws Exception {
		boolean handled = false;
		SingleAction<UnhandledExceptionArgs> onUnhandledException = _onUnhandledException;
		
		if (onUnhandledException != null) {
			UnhandledExceptionArgs eventArgs = new UnhandledExceptionArgs();
			eventArgs.setException(exception);
			
			try {
				onUnhandledException.invoke(eventArgs);
			}
			catch (Exception exception2) {
				// If the handler itself throws, that exception is rethrown asynchronously. Handled
				// is still read afterwards, so a handler that set it before throwing still counts.
				AsyncException.asyncThrow(exception2, "Link -> OnUnhandledException");
			}
			
			handled = eventArgs.getHandled();
		}
		
		return handled;
	}
	boolean raiseUp() throws Exception {
		// Guards only against a repeated up. Unlike raiseInit and raiseDown, it does not consult
		// _raisedInit or _raisedDown.
		synchronized (_raisedLock) {
			if (_raisedUp) {
				return false;
			}
			else {
				_raisedUp = true;
			}
		}
		
		boolean raised = true;
		
		synchronized (_stateLock) {
			__isOpening = false;
			// IsOpened is the gate the send methods check, and HasOpened stays true once set.
			__isOpened = true;
			__hasOpened = true;
		}
		
		LinkUpArgs eventArgs = new LinkUpArgs();
		eventArgs.setLink((Link) this);
		eventArgs.setConference(getConference());
		// The handlers receive the negotiated streams array as it stands when up is raised, which
		// may be null if nothing assigned it.
		eventArgs.setNegotiatedStreams(getNegotiatedStreams());
		eventArgs.setDynamicProperties(getDynamicProperties());
		
		__wasUp = true;
		
		int audioIndex = 0;
		int videoIndex = 0;
		int textIndex = 0;
		int applicationIndex = 0;
		int messageIndex = 0;
		int absoluteIndex = 0;
		
		for (Stream stream : getStreams()) {
			int index = 0;
			StreamType streamType = stream.getType();
			
			if (streamType == StreamType.Audio) {
				index = audioIndex++;
			}
			else if (streamType == StreamType.Video) {
				index = videoIndex++;
			}
			else if (streamType == StreamType.Text) {
				index = textIndex++;
			}
			else if (streamType == StreamType.Application) {
				index = applicationIndex++;
			}
			else if (streamType == StreamType.Message) {
				index = messageIndex++;
			}
			
			stream.raiseUp(eventArgs, index, absoluteIndex++);
		}
		
		SingleAction<LinkUpArgs> onUp = _onUp;
		if (onUp != null) {
			try {
				onUp.invoke(eventArgs);
			}
			catch (Exception exception) {
				if(!raiseUnhandledException(exception)) {
					AsyncException.asyncThrow(exception, "Link -> OnUp");
				}
			}
		}
		
		return raised;
	}
	/**
	 * Sends an RTCP message to a given stream.
	 * @param stream The stream to send the RTCP to.
	 * @param packets The packets to send to the stream.
	 */
	public int sendRTCP(Stream stream, RTCPPacket[] packets) throws Exception {
		// The result stays -1 when the link is not open, the stream is null or unrecognized;
		// otherwise it is whatever sendRTCPInternal returns.
		int result = -1;
		
		// The null-packets check sits inside this condition, so null packets throw only on an open
		// link and otherwise just return -1.
		if (getIsOpened() && !getIsClosing() && !getHasClosed()) {
			if (packets == null) {
				throw new Exception("Packets cannot be null.");
			}
			
			if (stream != null) {
				int mediaIndex = 0;
				// The media index is the stream's position in getStreams(), matched with
				// Global.equals. Reaching the array length means the stream is not part of this
				// link; for streams [Audio, Video], sending on the Video stream gives 1.
				for (Stream stream2 : getStreams()) {
					if (Global.equals(stream2, stream)) {
						break;
					}
					
					mediaIndex++;
				}
				
				if (mediaIndex == ArrayExtensions.getLength(getStreams())) {
					Log.warn("Could not send RTCP. Unrecognized stream.");
					return result;
				}
				
				result = sendRTCPInternal(packets, mediaIndex);
			}
		}
		
		return result;
	}
	/**
	 * Sends an RTCP packet to a given stream.
	 * @param stream The stream to send the RTCP to.
	 * @param packet The RTCP packet to send to the stream.
	 */
	public int sendRTCP(Stream stream, final RTCPPacket packet) throws Exception {
		// Wraps the single packet in a one-element array and uses the array overload, so the
		// checks and return value are the same.
		return sendRTCP(stream, new RTCPPacket[] { packet });
	}
	abstract int sendRTCPInternal(final RTCPPacket[] packets, int mediaIndex) throws Exception;
	/**
	 * Sends an RTP packet to a given stream.
	 * @param stream The stream to send the RTP to.
	 * @param streamFormat The stream format to send the RTP with.
	 * @param packet The RTP packet to send to the stream.
	 */
	public int sendRTP(Stream stream, StreamFormat streamFormat, final RTPPacket packet) throws Exception {
		if (getIsOpened() && !getIsClosing() && !getHasClosed()) {
			if (packet == null) {
				throw new Exception("Packet cannot be null.");
			}
			
			if (stream != null) {
				int mediaIndex = 0;
				for (Stream stream2 : getStreams()) {
					if (Global.equals(stream2, stream)) {
						break;
					}
					
					mediaIndex++;
				}
				
				if (mediaIndex == ArrayExtensions.getLength(getStreams())) {
					Log.warn("Could not send RTP. Unrecognized stream.");
					return -1;
				}
				
				Stream[] negotiatedStreams = getNegotiatedStreams();
				// Before a negotiated stream exists at this index, the packet is not sent and -1
				// is returned with no warning.
				if (negotiatedStreams != null && mediaIndex < ArrayExtensions.getLength(negotiatedStreams)) {
					Stream negotiatedStream = negotiatedStreams[mediaIndex];
					
					if (negotiatedStream != null && streamFormat != null) {
						// The caller's format is mapped to the matching negotiated format. That
						// format's payload type is the one actually sent, not the caller's own.
						StreamFormat negotiatedStreamFormat = streamFormat.getMatchingNegotiatedFormat(negotiatedStream.getFormats());
						
						if (negotiatedStreamFormat != null) {
							int payloadType = negotiatedStreamFormat.getPayloadType();
							
							// RTP carries the payload type in seven bits, so 0 to 127 is the valid
							// range. The 72 to 76 band is also refused, as the message below
							// explains.
							if (payloadType > 127) {
								throw new Exception("Payload types greater than 127 are not allowed.");
							}
							else if (payloadType < 0) {
								throw new Exception("Payload types less than 0 are not allowed.");
							}
							else if (payloadType >= 72 && payloadType <= 76) {
								throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");
							}
							
							// The OnSendRTP handlers run before the actual send and receive the
							// caller's format rather than the negotiated one.
							raiseSendRTP(packet, stream, mediaIndex, negotiatedStream, streamFormat);
							return sendRTPInternal(packet, payloadType, mediaIndex);
						}
					}
				}
			}
		}
		
		// Every path that does not send returns -1, including a closed link and a format with no
		// negotiated match.
		return -1;
	}
	abstract int sendRTPInternal(final RTPPacket packet, int payloadType, int mediaIndex) throws Exception;
	/**
	 * Sends an SCTP message to a given stream.
	 */
	public void sendSCTP(final SendSCTPArgs sendArgs) throws Exception {

		// Everything inside the try reports errors to the caller's failure callback instead of
		// throwing, including a closed link or a missing message or stream.
		try {
			if (!getIsOpened() || getIsClosing() || getHasClosed()) {
				throw new Exception("Link is not open.");
			}
			
			if (sendArgs.getMessage() == null) {
				throw new Exception("Message cannot be null.");
			}
			
			if (sendArgs.getStream() == null) {
				throw new Exception("Stream cannot be null.");
			}
			
			int mediaIndex = 0;
			for (Stream stream2 : getStreams()) {
				if (Global.equals(stream2, sendArgs.getStream())) {
					break;
				}
				
				mediaIndex++;
			}
			
			// An unrecognized stream only logs a warning and returns; neither the failure nor the
			// success callback fires.
			if (mediaIndex == ArrayExtensions.getLength(getStreams())) {
				Log.warn("Could not send SCTP. Unrecognized stream.");
				return;
			}
			
			// 4294967295 is the largest unsigned 32-bit value, so the payload type must fit in 32
			// bits without a sign.
			if (sendArgs.getMessage().getPayloadType() > 4294967295L) {
				long maxPayloadType = 4294967295L;
				throw new Exception(StringExtensions.format("Payload types greater than {0} are not allowed.", LongExtensions.toString(maxPayloadType)));
			}
			else if (sendArgs.getMessage().getPayloadType() < 0L) {
				throw new Exception("Payload types less than 0 are not allowed.");
			}
			
			// Lightly wrap existing send args for success and fail handlers.
			final BaseLink link = this;
			// The wrapper carries only the channel index and message. Its success and failure
			// actions route back through onSendSCTPSuccess and onSendSCTPFailure, which raise the
			// caller's own callbacks with this link and conference.
			SendSCTPArgs internalSendSCTPArgs = new SendSCTPArgs(null, sendArgs.getChannelIndex(), sendArgs.getMessage());
			internalSendSCTPArgs.setOnSuccess(new SingleAction<SendSCTPSuccessArgs>() { public void invoke(SendSCTPSuccessArgs e) {
				try {
					link.onSendSCTPSuccess(e);
				}
				catch(Exception ex) {}
			}});
			internalSendSCTPArgs.setOnFailure(new SingleAction<SendSCTPFailureArgs>() { public void invoke(SendSCTPFailureArgs e) {
				try {
					link.onSendSCTPFailure(e);
				}
				catch(Exception ex) {}
			}});
			// Stores the caller's args under the same key that onSendSCTPSuccess and
			// onSendSCTPFailure read, so the result reaches the caller's callbacks.
			internalSendSCTPArgs.setDynamicValue("fm.icelink.baselink.sendSCTPArgs", sendArgs);
			
			// The media index found above tells the subclass which stream the message belongs to.
			sendSCTPInternal(internalSendSCTPArgs, mediaIndex);
			return;
		}
		catch (Exception ex) {
			// A synchronous exception, including one thrown by sendSCTPInternal, is reported
			// through the caller's failure callback with this link and its conference.
			sendArgs.raiseFailure(getConference(), (Link) this, ex);
		}
	}
	abstract void sendSCTPInternal(final SendSCTPArgs sendArgs, int mediaIndex) throws Exception;
}
