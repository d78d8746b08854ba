/*
 * Runs a STUN binding service and, once a relay authentication callback is set, a TURN relay, over
 * UDP sockets bound either to real local addresses or to a virtual adapter. start binds the
 * listening sockets, starts the hourly nonce renewal and begins a receive loop per socket. Each
 * datagram goes through processBuffer, which sends STUN messages to process and channel data to
 * processChannelData; replies go back through the socket the datagram arrived on. Allocations live
 * in a map keyed by client address string under _allocationsLock, and reserved relay sockets in
 * token maps under _reservationsLock. The allocate, refresh, create-permission and channel-bind
 * handlers each call checkNonce and then authenticate before they touch allocation state.
 */
package fm.icelink;

import fm.Action3;
import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.Binary;
import fm.BitAssistant;
import fm.BooleanHolder;
import fm.Convert;
import fm.Delegate;
import fm.Dynamic;
import fm.Global;
import fm.Guid;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.LongExtensions;
import fm.MathAssistant;
import fm.SingleAction;
import fm.SingleFunction;
import fm.TcpAcceptArgs;
import fm.TcpAcceptCompleteArgs;
import fm.TcpAcceptFailureArgs;
import fm.TcpAcceptSuccessArgs;
import fm.TcpSocket;
import fm.TimeoutTimer;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSocket;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receive callbacks, relay allocation timers and the caller's start and stop all reach this
 * object's state, which is why the allocation, reservation, port and connection maps each have
 * their own lock object.
 */
public class Server extends Dynamic {

	/**
	 * Same as Server(false): builds a server that listens and relays over UDP only.
	 */
	public Server() throws Exception, fm.icelink.STUNUnauthorizedException, fm.icelink.STUNStaleNonceException, fm.icelink.STUNAllocationMismatchException, fm.icelink.STUNBadRequestException, fm.icelink.STUNUnsupportedTransportProtocolException, fm.icelink.STUNWrongCredentialsException, fm.icelink.STUNConnectionAlreadyExistsException {
		this(false);
	}

	/**
	 * Initializes a new instance of the Server class.
	 * @param tcpEnabled Whether to enable TCP relaying.
	 */
	public Server(boolean tcpEnabled) throws Exception, fm.icelink.STUNUnauthorizedException, fm.icelink.STUNStaleNonceException, fm.icelink.STUNAllocationMismatchException, fm.icelink.STUNBadRequestException, fm.icelink.STUNUnsupportedTransportProtocolException, fm.icelink.STUNWrongCredentialsException, fm.icelink.STUNConnectionAlreadyExistsException {
		// Any request for TCP fails here, so after construction __tcpEnabled is always false and
		// every branch guarded by it is skipped.
		if (tcpEnabled) {
			throw new Exception("TCP relaying is currently unavailable.");
		}

		__tcpEnabled = tcpEnabled;

		// Each instance gets its own realm: the first 16 characters of the Base64 form of a fresh
		// GUID's bytes. setRealm can replace it later; it is only sent back in 401 and 438 error
		// responses.
		setRealm(generateRealm());

		// Captured by the anonymous callbacks below so that they call back into this instance.
		final fm.icelink.Server server = this;

		//===========
		//= EVENTS =
		//===========
		_udpReceiveSuccessEvent = new SingleAction<UdpReceiveSuccessArgs>() { public void invoke(final UdpReceiveSuccessArgs p) { try { server.udpReceiveSuccess(p); } catch (Exception ex) { } } };
		// The receive and accept callbacks are built once here and reused for every receive and
		// accept; each wrapper swallows any exception so that a failing handler never propagates
		// into the socket layer that invokes it.
		_udpReceiveFailureEvent = new SingleAction<UdpReceiveFailureArgs>() { public void invoke(final UdpReceiveFailureArgs p) { try { server.udpReceiveFailure(p); } catch (Exception ex) { } } };
		_udpReceiveCompleteEvent = new SingleAction<UdpReceiveCompleteArgs>() { public void invoke(final UdpReceiveCompleteArgs p) { try { server.udpReceiveComplete(p); } catch (Exception ex) { } } };
		_tcpAcceptSuccessEvent = new SingleAction<TcpAcceptSuccessArgs>() { public void invoke(final TcpAcceptSuccessArgs p) { try { server.tcpAcceptSuccess(p); } catch (Exception ex) { } } };
		_tcpAcceptFailureEvent = new SingleAction<TcpAcceptFailureArgs>() { public void invoke(final TcpAcceptFailureArgs p) { try { server.tcpAcceptFailure(p); } catch (Exception ex) { } } };
		_tcpAcceptCompleteEvent = new SingleAction<TcpAcceptCompleteArgs>() { public void invoke(final TcpAcceptCompleteArgs p) { try { server.tcpAcceptComplete(p); } catch (Exception ex) { } } };
	}

	//================
	//= PROPERTIES =
	//================

	/** 
	 * The default allocation lifetime of the server in seconds.
	 *
	 */
	public int getDefaultAllocateLifetime() {
		return __defaultAllocateLifetime;
	}

	public void setDefaultAllocateLifetime(int value) {
		// Clamps into the range from the fixed minimum to the current maximum: with min 600 and
		// max 3600, setting 100 stores 600 and 5000 stores 3600. The clamp uses the maximum at the
		// time of the call, so lowering the maximum later does not re-clamp the stored default.
		__defaultAllocateLifetime = MathAssistant.min(this.getMaxAllocateLifetime(), MathAssistant.max(this.getMinAllocateLifetime(), value));
	}

	/**
	 * 600 seconds, the same as the fixed minimum, so the default is valid before any setter runs.
	 */
	private int __defaultAllocateLifetime = 600;

	/** 
	 * The default refresh lifetime of the server in seconds.
	 *
	 */
	public int getDefaultRefreshLifetime() {
		return __defaultRefreshLifetime;
	}

	public void setDefaultRefreshLifetime(int value) {
		// Same clamp as the allocate default, against the refresh minimum and maximum; with the
		// defaults, 30 becomes 600 and 7200 becomes 3600.
		__defaultRefreshLifetime = MathAssistant.min(this.getMaxRefreshLifetime(), MathAssistant.max(this.getMinRefreshLifetime(), value));
	}

	private int __defaultRefreshLifetime = 600;

	/** 
	 * Whether the default allocation lifetime should be forced.
	 *
	 */
	public boolean getForceDefaultAllocateLifetime() {
		return _forceDefaultAllocateLifetime;
	}

	public void setForceDefaultAllocateLifetime(boolean value) {
		// When true, processAllocateRequest ignores the client's LIFETIME attribute and always
		// grants getDefaultAllocateLifetime.
		_forceDefaultAllocateLifetime = value;
	}

	private boolean _forceDefaultAllocateLifetime;

	/** 
	 * Whether the default refresh lifetime should be forced.
	 *
	 */
	public boolean getForceDefaultRefreshLifetime() {
		return _forceDefaultRefreshLifetime;
	}

	public void setForceDefaultRefreshLifetime(boolean value) {
		// When true, processRefreshRequest ignores the client's LIFETIME attribute and always
		// applies getDefaultRefreshLifetime; a LIFETIME of 0 still deallocates.
		_forceDefaultRefreshLifetime = value;
	}

	private boolean _forceDefaultRefreshLifetime;

	/** 
	 * The first local IP address the server is listening on.
	 *
	 */
	public String getLocalIPAddress() {
		String[] localIPAddresses = this.getLocalIPAddresses();
		// Null before start or with no socket; otherwise the first address in socket order.
		return localIPAddresses == null || ArrayExtensions.getLength(localIPAddresses) == 0 ? null : localIPAddresses[0];
	}

	/** 
	 * The local IP addresses the server is listening on.
	 *
	 */
	public String[] getLocalIPAddresses() {
		// Real sockets take precedence, and the virtual ones are consulted only when _udpSockets
		// is null, which is what start leaves when a virtual adapter was set. The result is null
		// before the first start, and the arrays are not cleared by stop, so the addresses of
		// closed sockets are still reported afterwards.
		UdpSocket[] udpSockets = _udpSockets;

		String[] ipAddresses;
		if (udpSockets == null) {
			VirtualUdpSocket[] virtualUdpSockets = _virtualUdpSockets;
			if (virtualUdpSockets == null) {
				ipAddresses = null;
			}
			else {
				ipAddresses = new String[ArrayExtensions.getLength(virtualUdpSockets)];
				for (int n = 0; n < ArrayExtensions.getLength(virtualUdpSockets); n++) {
					ipAddresses[n] = virtualUdpSockets[n].getLocalIPAddress();
				}
			}
		}
		else {
			// If start could not bind any socket this is an empty array rather than null, so
			// getLocalIPAddress then returns null through its length check.
			ipAddresses = new String[ArrayExtensions.getLength(udpSockets)];
			for (int n = 0; n < ArrayExtensions.getLength(udpSockets); n++) {
				ipAddresses[n] = udpSockets[n].getLocalIPAddress();
			}
		}

		return ipAddresses;
	}

	/** 
	 * The first local port the server is listening on.
	 *
	 */
	public int getLocalPort() {
		int[] localPorts = this.getLocalPorts();
		// Returns 0 before start or with no socket.
		return localPorts != null && ArrayExtensions.getLength(localPorts) > 0 ? localPorts[0] : 0;
	}

	/** 
	 * The local ports the server is listening on.
	 *
	 */
	public int[] getLocalPorts() {
		// Follows the same choice of socket family as getLocalIPAddresses and the same order, so
		// ports[n] belongs to the address at index n there.
		UdpSocket[] udpSockets = _udpSockets;

		int[] ports;
		if (udpSockets == null) {
			VirtualUdpSocket[] virtualUdpSockets = _virtualUdpSockets;
			if (virtualUdpSockets == null) {
				ports = null;
			}
			else {
				ports = new int[ArrayExtensions.getLength(virtualUdpSockets)];
				for (int n = 0; n < ArrayExtensions.getLength(virtualUdpSockets); n++) {
					ports[n] = virtualUdpSockets[n].getLocalPort();
				}
			}
		}
		else {
			ports = new int[ArrayExtensions.getLength(udpSockets)];
			for (int n = 0; n < ArrayExtensions.getLength(udpSockets); n++) {
				ports[n] = udpSockets[n].getLocalPort();
			}
		}

		return ports;
	}

	/**
	 * start fills only one family: the real arrays when no virtual adapter is set, the virtual
	 * ones otherwise. Many methods below test _udpSockets != null to decide whether relay sockets
	 * and reservations are real or virtual.
	 */
	private UdpSocket[] _udpSockets = null;
	private TcpSocket[] _tcpSockets = null;
	private VirtualUdpSocket[] _virtualUdpSockets = null;
	private VirtualTcpSocket[] _virtualTcpSockets = null;

	/** 
	 * The maximum allocation lifetime of the server in seconds.
	 *
	 */
	public int getMaxAllocateLifetime() {
		return __maxAllocateLifetime;
	}

	public void setMaxAllocateLifetime(int value) {
		// The maximum never drops below the fixed minimum; setting 300 stores 600. The stored
		// default lifetime is not adjusted here.
		__maxAllocateLifetime = MathAssistant.max(this.getMinAllocateLifetime(), value);
	}

	private int __maxAllocateLifetime = 3600;

	/** 
	 * The maximum refresh lifetime of the server in seconds.
	 *
	 */
	public int getMaxRefreshLifetime() {
		return __maxRefreshLifetime;
	}

	public void setMaxRefreshLifetime(int value) {
		// Same floor as the allocate maximum: values under 600 are raised to 600.
		__maxRefreshLifetime = MathAssistant.max(this.getMinRefreshLifetime(), value);
	}

	private int __maxRefreshLifetime = 3600;

	/** 
	 * The minimum allocation lifetime of the server in seconds.
	 *
	 */
	public int getMinAllocateLifetime() {
		// Fixed at 600 seconds and not settable, so requested allocate lifetimes always land
		// between 600 and getMaxAllocateLifetime.
		return 600;
	}

	/** 
	 * The minimum refresh lifetime of the server in seconds.
	 *
	 */
	public int getMinRefreshLifetime() {
		return 600;
	}

	/**
	 * Written by start and stop and read by the receive and accept completion callbacks to decide
	 * whether to re-arm, hence volatile.
	 */
	private volatile boolean _running = false;

	/** 
	 * A public IP address through which the server can be accessed, if it is behind a 1:1 NAT.
	 *
	 */
	public String getPublicIPAddress() {
		return _publicIPAddress;
	}

	/**
	 * When non-empty, createAllocateResponse puts this address, not the allocation's local
	 * address, into XOR-RELAYED-ADDRESS, and start uses it to pick its log message when only
	 * private addresses are bound.
	 */
	public void setPublicIPAddress(String value) {
		_publicIPAddress = value;
	}

	/** 
	 * The STUN/TURN realm of the server.
	 *
	 */
	public String getRealm() {
		return _realm;
	}

	public void setRealm(String value) {
		// Only used when building 401 and 438 error responses; authorization compares the realm a
		// client sent at allocate time with later requests, not with this value.
		_realm = value;
	}

	private String _publicIPAddress;
	/**
	 * Replaced by processNonce at start and then every hour; requests are compared against it only
	 * when stale-nonce security is on.
	 */
	private String _nonce = null;
	private TimeoutTimer _nonceTimer;
	private boolean _staleNonceSecurity;
	private String _realm;
	private VirtualAdapter _virtualAdapter;
	private boolean __tcpEnabled;
	/**
	 * Both the switch for TURN handling (getRelayEnabled) and the source of credentials:
	 * tryAuthenticate asks it for a password or long-term key per request.
	 */
	private SingleFunction<RelayAuthenticateArgs, RelayAuthenticateResult> _relayAuthenticate = null;

	/** 
	 * Whether the server has been enabled for relaying. If disabled, allocation requests will not be processed.
	 *
	 */
	public boolean getRelayEnabled() {
		return _relayAuthenticate != null;
	}

	private int __relayPortMax = 65535;

	/** 
	 * The maximum local relay port to use.
	 *
	 */
	public int getRelayPortMax() {
		return __relayPortMax;
	}

	public void setRelayPortMax(int value) throws Exception {
		// Accepted values run from 1 to 65534. Whether min stays below max is not checked here but
		// in start, since the two may be set in either order.
		if (value <= 0 || value >= 65535) {
			throw new Exception("Value must be greater than 0 and less than 65,535.");
		}

		__relayPortMax = value;
	}

	private int __relayPortMin = 49152;

	/** 
	 * The minimum local relay port to use.
	 *
	 */
	public int getRelayPortMin() {
		return __relayPortMin;
	}

	public void setRelayPortMin(int value) throws Exception {
		// Same accepted range as setRelayPortMax; the counters in tryAllocateUdpSocket and
		// tryAllocateTcpSocket start from this value.
		if (value <= 0 || value >= 65535) {
			throw new Exception("Value must be greater than 0 and less than 65,535.");
		}

		__relayPortMin = value;
	}

	/** 
	 * Whether to require authentication of TURN requests based on the existence and validity of nonces.
	 *
	 */
	public boolean getStaleNonceSecurity() {
		return _staleNonceSecurity;
	}

	public void setStaleNonceSecurity(boolean value) {
		// When enabled, the allocate, refresh, create-permission and channel-bind requests must
		// carry the current nonce; a missing nonce yields 401 and a different one 438 (see
		// checkNonce).
		_staleNonceSecurity = value;
	}

	/** 
	 * Whether to enable TCP relaying.
	 *
	 */
	public boolean getTcpEnabled() {
		return __tcpEnabled;
	}

	public VirtualAdapter getVirtualAdapter() {
		return _virtualAdapter;
	}

	public void setVirtualAdapter(VirtualAdapter value) {
		// Read by start, so it must be set before starting; when non-null, listening and relay
		// sockets are all virtual sockets bound to the adapter's address.
		_virtualAdapter = value;
	}

	private SingleAction<ServerEventArgs> _requestProcessed;

	/** 
	 * Occurs after a request has been processed.
	 *
	 */
	public SingleAction<ServerEventArgs> addRequestProcessed(SingleAction<ServerEventArgs> value) {
		// The handler list is combined through Delegate.combine, and the same handler is returned
		// so the caller can later pass it to removeRequestProcessed. raiseAfterEvent invokes it
		// only for requests that were not cancelled.
		_requestProcessed = Delegate.combine(_requestProcessed, value);
		return value;
	}

	/** 
	 * Occurs after a request has been processed.
	 *
	 */
	public void removeRequestProcessed(SingleAction<ServerEventArgs> value) {
		_requestProcessed = Delegate.remove(_requestProcessed, value);
	}

	private SingleAction<ServerEventArgs> _requestReceived;

	/** 
	 * Occurs before a request has been processed.
	 *
	 */
	public SingleAction<ServerEventArgs> addRequestReceived(SingleAction<ServerEventArgs> value) {
		// raiseBeforeEvent invokes these handlers before a request is handled; if any sets the
		// args cancelled, the request is skipped and an error response built from
		// getCancelledError is sent instead.
		_requestReceived = Delegate.combine(_requestReceived, value);
		return value;
	}

	/** 
	 * Occurs before a request has been processed.
	 *
	 */
	public void removeRequestReceived(SingleAction<ServerEventArgs> value) {
		_requestReceived = Delegate.remove(_requestReceived, value);
	}

	//===========
	//= METHODS =
	//===========

	/** 
	 * Enables relaying by allowing any request to allocate a relay socket if valid authentication credentials are provided. If relaying is enabled, TURN allocate requests will be allowed.
	 *
	 */
	public void enableRelay(SingleFunction<RelayAuthenticateArgs,RelayAuthenticateResult> dlg) {
		// Takes effect from the next request, because tryAuthenticate reads the field once per
		// call. Setting it also turns on handling of every STUN message other than binding in
		// process.
		_relayAuthenticate = dlg;

		if (Log.getIsInfoEnabled()) {
			Log.infoFormat("IceLink relaying is enabled.", new String[0]);
		}
	}

	/** 
	 * Disables relaying. If relaying is disabled, TURN allocate requests will not be allowed.
	 *
	 */
	public void disableRelay() {
		// Existing allocations stay open: peer data still reaches clients and channel data from
		// clients is still handled by processChannelData, since neither path checks
		// getRelayEnabled. Only new TURN messages stop being answered.
		_relayAuthenticate = null;

		if (Log.getIsInfoEnabled()) {
			Log.infoFormat("IceLink relaying is disabled.", new String[0]);
		}
	}

	public void start() throws Exception {
		// Listens on port 3478 on every address LocalNetwork reports.
		this.start(3478);
	}

	public void start(String stunAddress) throws Exception {
		this.start(new String[] { stunAddress });
	}

	public void start(int stunPort) throws Exception {
		String[] stunAddresses = LocalNetwork.getIPAddresses(false, true);
		// An empty address list would start no sockets at all, so it is refused here instead.
		if (stunAddresses == null || ArrayExtensions.getLength(stunAddresses) == 0) {
			throw new Exception("Local IP address could not be determined.");
		}
		this.start(stunAddresses, stunPort);
	}

	public void start(String[] stunAddresses) throws Exception {
		this.start(stunAddresses, 3478);
	}

	public void start(String stunAddress, int stunPort) throws Exception {
		this.start(new String[] { stunAddress }, stunPort);
	}

	/** 
	 * Starts the STUN and TURN (if relaying is enabled) server.
	 * @param stunAddresses The IP addresses to listen on for STUN and TURN.
	 * @param stunPort The port to listen on for STUN and TURN.
	 */
	public void start(String[] stunAddresses, int stunPort) throws Exception {
		// A second start only logs; sockets are not rebound, so settings changed since the first
		// start do not apply until stop and start again.
		if (_running) {
			Log.info("IceLink server is already started.");
		}
		else {
			// Checked here rather than in the setters because the two bounds may be set in either
			// order; e.g. min 50000 with max 49999 fails here.
			if (this.getRelayPortMin() > this.getRelayPortMax()) {
				throw new Exception("RelayPortMin cannot be greater than RelayPortMax.");
			}

			// Set before any receive is started so that completion callbacks, which check this
			// flag, keep re-arming.
			_running = true;

			// Ends true only if every address is private; once an address is not private the flag
			// stays false. An empty array also leaves it true.
			boolean allPrivate = true;
			for (String stunAddress : stunAddresses) {
				if (allPrivate && TransportAddress.isPrivate(stunAddress)) {
					allPrivate = true;
				}
				else {
					allPrivate = false;
				}
			}
			if (allPrivate) {
				if (fm.StringExtensions.isNullOrEmpty(this.getPublicIPAddress())) {
					Log.warn("IceLink server is starting, but only private IP addresses were found for listening. STUN (and TURN) may not function as expected.");
				}
				else {
					Log.info("IceLink server is starting, and only private IP addresses were found for listening, but a public IP address was specified. A 1:1 NAT must be in place for STUN (and TURN) to function.");
				}
			}

			// One real socket per address. A bind failure is logged and that address skipped, so
			// start still completes after logging the fatal message when no socket at all could be
			// bound.
			if (this.getVirtualAdapter() == null) {
				ArrayList<UdpSocket> udpSockets = new ArrayList<UdpSocket>();
				for (String stunAddress : stunAddresses) {
					try {
						udpSockets.add(this.createUdpSocket(stunAddress, stunPort));
					}
					catch (Exception ex) {
						Log.error(fm.StringExtensions.format("Could not create UDP socket on {0}:{1}", stunAddress, IntegerExtensions.toString(stunPort)), ex);
					}
				}
				if (ArrayListExtensions.getCount(udpSockets) == 0) {
					Log.fatal("Could not create any UDP sockets.");
				}
				// May be empty; getLocalIPAddress and getLocalPort then report null and 0.
				_udpSockets = udpSockets.toArray(new UdpSocket[]{});

				if (__tcpEnabled) {
					ArrayList<TcpSocket> tcpSockets = new ArrayList<TcpSocket>();
					for (String stunAddress : stunAddresses) {
						try {
							tcpSockets.add(this.createTcpSocket(stunAddress, stunPort));
						}
						catch (Exception ex) {
							Log.error(fm.StringExtensions.format("Could not create TCP socket on {0}:{1}", stunAddress, IntegerExtensions.toString(stunPort)), ex);
						}
					}
					if (ArrayListExtensions.getCount(tcpSockets) == 0) {
						Log.fatal("Could not create any TCP sockets.");
					}
					_tcpSockets = tcpSockets.toArray(new TcpSocket[]{});
				}
				else {
					// With TCP off the array is empty rather than null.
					_tcpSockets = new TcpSocket[]{};
				}
			}
			else {
				// Virtual mode ignores stunAddresses: a single socket is bound to the adapter's
				// own address at stunPort.
				_virtualUdpSockets = new VirtualUdpSocket[] { this.createVirtualUdpSocket(stunPort) };

				if (__tcpEnabled) {
					_virtualTcpSockets = new VirtualTcpSocket[] { this.createVirtualTcpSocket(stunPort) };
				}
				else {
					_virtualTcpSockets = new VirtualTcpSocket[] { };
				}
			}

			// The first nonce exists before receiving starts, so the first TURN request is already
			// compared against a non-null value.
			processNonce();

			if (_udpSockets != null) {
				for (UdpSocket udpSocket : _udpSockets) {
					// Runs receives while they complete synchronously; the first one left pending
					// returns here and later completions continue through udpReceiveComplete, so
					// the log line follows once a receive is pending.
					this.doUdpReceive(udpSocket, null);
					if (Log.getIsInfoEnabled()) {
						if (TransportAddress.isAny(udpSocket.getLocalIPAddress())) {
							Log.infoFormat("IceLink server started on UDP port {0}.", new String[] { IntegerExtensions.toString(udpSocket.getLocalPort()) });
						}
						else {
							Log.infoFormat("IceLink server started on UDP address {0}:{1}.", new String[] { udpSocket.getLocalIPAddress(), IntegerExtensions.toString(udpSocket.getLocalPort()) });
						}
					}
				}
			}
			else if (_virtualUdpSockets != null) {
				for (VirtualUdpSocket virtualUdpSocket : _virtualUdpSockets) {
					this.doUdpReceive(null, virtualUdpSocket);
					if (Log.getIsInfoEnabled()) {
						if (TransportAddress.isAny(virtualUdpSocket.getLocalIPAddress())) {
							Log.infoFormat("IceLink server started on virtual UDP port {0}.", new String[] { IntegerExtensions.toString(virtualUdpSocket.getLocalPort()) });
						}
						else {
							Log.infoFormat("IceLink server started on virtual UDP address {0}:{1}.", new String[] { virtualUdpSocket.getLocalIPAddress(), IntegerExtensions.toString(virtualUdpSocket.getLocalPort()) });
						}
					}
				}
			}

			if (__tcpEnabled) {
				if (_tcpSockets != null) {
					for (TcpSocket tcpSocket : _tcpSockets) {
						// Same pattern for TCP listening sockets, continued by tcpAcceptComplete.
						this.doTcpAccept(tcpSocket, null);
						if (Log.getIsInfoEnabled()) {
							if (TransportAddress.isAny(tcpSocket.getLocalIPAddress())) {
								Log.infoFormat("IceLink server started on TCP port {0}.", new String[] { IntegerExtensions.toString(tcpSocket.getLocalPort()) });
							}
							else {
								Log.infoFormat("IceLink server started on TCP address {0}:{1}.", new String[] { tcpSocket.getLocalIPAddress(), IntegerExtensions.toString(tcpSocket.getLocalPort()) });
							}
						}
					}
				}
				else if (_virtualTcpSockets != null) {
					for (VirtualTcpSocket virtualTcpSocket : _virtualTcpSockets) {
						this.doTcpAccept(null, virtualTcpSocket);
						if (Log.getIsInfoEnabled()) {
							if (TransportAddress.isAny(virtualTcpSocket.getLocalIPAddress())) {
								Log.infoFormat("IceLink server started on virtual TCP port {0}.", new String[] { IntegerExtensions.toString(virtualTcpSocket.getLocalPort()) });
							}
							else {
								Log.infoFormat("IceLink server started on virtual TCP address {0}:{1}.", new String[] { virtualTcpSocket.getLocalIPAddress(), IntegerExtensions.toString(virtualTcpSocket.getLocalPort()) });
							}
						}
					}
				}
			}
		}
	}

	public void stop() {
		if (!_running) {
			Log.info("IceLink server is already stopped.");
		}
		else {
			_running = false;

			if (Log.getIsInfoEnabled()) {
				Log.infoFormat("IceLink server shutting down.", new String[0]);
			}

			// processNonce created this timer during start. Only the latest timer is stopped;
			// earlier ones have already fired.
			_nonceTimer.stop();

			if (_udpSockets != null) {
				for (UdpSocket udpSocket : _udpSockets) {
					// Closing the sockets ends the receive loops: doUdpReceive checks getIsClosed
					// and udpReceiveComplete checks the cleared _running flag.
					udpSocket.close();
				}
			}
			else if (_virtualUdpSockets != null) {
				for (VirtualUdpSocket virtualUdpSocket : _virtualUdpSockets) {
					virtualUdpSocket.close();
				}
			}

			if (__tcpEnabled) {
				if (_tcpSockets != null) {
					for (TcpSocket tcpSocket : _tcpSockets) {
						tcpSocket.close();
					}
				}
				else if (_virtualTcpSockets != null) {
					for (VirtualTcpSocket virtualTcpSocket : _virtualTcpSockets) {
						virtualTcpSocket.close();
					}
				}
			}

			// Reserved sockets are closed first, then every allocation is removed and closed, each
			// under its own lock.
			this.removeReservations();
			this.removeAllocations();
		}
	}

	//===============
	//= UTILITIES ==
	//===============

	/** 
	 * The current number of relay allocations.
	 *
	 */
	public int getRelayAllocationCount() {
		// Counts the map entries as they stand; entries leave the map through removeAllocation,
		// called by refresh with lifetime 0, the expiry callback, lookups that find an expired
		// entry, and stop.
		synchronized (_allocationsLock) {
			return HashMapExtensions.getCount(_allocations);
		}
	}

	//=============
	//= INTERNAL =
	//=============

	private byte _requestBitmask = BitAssistant.castByte(192);

	/**
	 * Convenience overload for callers that do not need the resulting allocation; it passes a
	 * fresh holder and discards it.
	 */
	STUNAllocateResponse processAllocateRequest(STUNAllocateRequest allocateRequest, ProtocolType protocolType, TransportAddress localAddress, UdpSocket udpServerSocket, VirtualUdpSocket virtualUdpServerSocket, TransportAddress remoteAddress, Holder<byte[]> longTermKeyBytes) throws STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, Exception, STUNBadRequestException, STUNUnsupportedTransportProtocolException {
		TURNAllocation allocation = null;
		return processAllocateRequest(allocateRequest, protocolType, localAddress, udpServerSocket, virtualUdpServerSocket, remoteAddress, longTermKeyBytes, new Holder<TURNAllocation>(allocation));
	}

	/**
	 * Checks the nonce and credentials, then, holding _allocationsLock for the whole
	 * lookup-or-create step, either answers again for an existing allocation or validates the
	 * request and creates a new one. authenticate fills longTermKeyBytes, which process uses to
	 * sign the response; the allocation holder returns what was reused or created.
	 */
	STUNAllocateResponse processAllocateRequest(STUNAllocateRequest allocateRequest, ProtocolType protocolType, TransportAddress localAddress, UdpSocket udpServerSocket, VirtualUdpSocket virtualUdpServerSocket, TransportAddress remoteAddress, Holder<byte[]> longTermKeyBytes, Holder<TURNAllocation> allocation) throws STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, Exception, STUNBadRequestException, STUNUnsupportedTransportProtocolException {
		this.checkNonce(allocateRequest, remoteAddress, RelayOperation.Allocate);
		this.authenticate(allocateRequest, remoteAddress, RelayOperation.Allocate, longTermKeyBytes);

		STUNRequestedTransportAttribute requestedTransport = allocateRequest.getRequestedTransport();
		STUNReservationTokenAttribute reservationToken = allocateRequest.getReservationToken();
		STUNEvenPortAttribute evenPort = allocateRequest.getEvenPort();
		STUNDontFragmentAttribute dontFragment = allocateRequest.getDontFragment();
		STUNLifetimeAttribute lifetime = allocateRequest.getLifetime();
		STUNUsernameAttribute username = allocateRequest.getUsername();
		STUNRealmAttribute realm = allocateRequest.getRealm();
		allocateRequest.getMessageIntegrity();

		synchronized (_allocationsLock) {
			TURNAllocation allocateAllocation = null;
			Holder<TURNAllocation> allocateAllocationHolder = new Holder<TURNAllocation>(allocateAllocation);
			boolean allocationFound = this.tryGetAllocation(remoteAddress, allocateAllocationHolder);
			allocateAllocation = allocateAllocationHolder.getValue();
			// An existing allocation with the same transaction id means the allocate was
			// retransmitted, so it gets the same answer; a different id from the same client
			// address fails with 437.
			if (allocationFound) {
				if (!BitAssistant.sequencesAreEqual(allocateAllocation.getTransactionId(), allocateRequest.getTransactionId())) {
					if (Log.getIsErrorEnabled()) {
						Log.errorFormat("Could not process allocate request for {0} - allocation already exists (mismatch).", new String[] { remoteAddress.toString() });
					}
					throw new STUNAllocationMismatchException();
				}

				int localPort = allocateAllocation.getLocalPort();
				if (Log.getIsDebugEnabled()) {
					Log.debugFormat("Socket already allocated on port {0} for {1}.", new String[] { IntegerExtensions.toString(localPort), remoteAddress.toString() });
				}

				allocation.setValue(allocateAllocation);

				return createAllocateResponse(allocateRequest, allocateAllocation, remoteAddress);
			}
			else {
				// A new allocation needs REQUESTED-TRANSPORT; without it the request fails with
				// 400.
				if (requestedTransport == null) {
					if (Log.getIsErrorEnabled()) {
						Log.errorFormat("Could not process allocate request for {0} - no requested transport.", new String[] { remoteAddress.toString() });
					}

					throw new STUNBadRequestException();
				}

				// Over a TCP control connection the client may ask for a UDP relay, which switches
				// protocolType to UDP; anything other than UDP or TCP gives 442.
				if (Global.equals(protocolType, ProtocolType.Tcp)) {
					if (requestedTransport.getProtocol() == STUNRequestedTransportAttribute.getUdpProtocol()) {
						protocolType = ProtocolType.Udp;
					}
					else if (requestedTransport.getProtocol() != STUNRequestedTransportAttribute.getTcpProtocol()) {
						if (Log.getIsErrorEnabled()) {
							Log.errorFormat("Could not process allocate request for {0} - requested transport protocol is not UDP or TCP.", new String[] { remoteAddress.toString() });
						}
						throw new STUNUnsupportedTransportProtocolException();
					}
				}

				// Over UDP only a UDP relay can be requested; a TCP protocol value also gives 442.
				if (Global.equals(protocolType, ProtocolType.Udp) && requestedTransport.getProtocol() != STUNRequestedTransportAttribute.getUdpProtocol()) {
					if (Log.getIsErrorEnabled()) {
						Log.errorFormat("Could not process allocate request for {0} - requested transport protocol is not UDP.", new String[] { remoteAddress.toString() });
					}

					throw new STUNUnsupportedTransportProtocolException();
				}

				// TCP relays reject DONT-FRAGMENT, EVEN-PORT and RESERVATION-TOKEN with 400.
				if (Global.equals(protocolType, ProtocolType.Tcp) && (dontFragment != null || evenPort != null || reservationToken != null)) {
					if (Log.getIsErrorEnabled()) {
						Log.errorFormat("Could not process allocate request for {0} - dont-fragment, even-port, and reservation-token attributes are not allowed.", new String[] { remoteAddress.toString() });
					}
					throw new STUNBadRequestException();
				}

				// A reservation token already names a socket, so combining it with EVEN-PORT gives
				// 400.
				if (Global.equals(protocolType, ProtocolType.Udp) && reservationToken != null && evenPort != null) {
					if (Log.getIsErrorEnabled()) {
						Log.errorFormat("Could not process allocate request for {0} - reservation token cannot be sent with even-port attribute.", new String[] { remoteAddress.toString() });
					}
					throw new STUNBadRequestException();
				}

				// e.g. with defaults: no LIFETIME gives 600, a request of 30 gives 600, 1800 gives
				// 1800 and 7200 gives 3600; with the force flag the default is used whatever was
				// asked.
				int relayLifetime = this.getDefaultAllocateLifetime();
				if (lifetime != null && !this.getForceDefaultAllocateLifetime()) {
					relayLifetime = MathAssistant.min(this.getMaxAllocateLifetime(), MathAssistant.max(this.getMinAllocateLifetime(), lifetime.getLifetime()));
				}

				if (Global.equals(protocolType, ProtocolType.Udp)) {
					UdpSocket relaySocket = null;
					VirtualUdpSocket virtualRelaySocket = null;
					// A token redeems the socket held back by an earlier EVEN-PORT allocation. The
					// key is the Base64 form of the token bytes, the same form
					// tryAllocateUdpSocketReservation stores. An unknown or expired token leaves
					// both sockets null, so a fresh one is allocated below.
					if (reservationToken != null) {
						String token = Convert.toBase64String(reservationToken.getToken());
						synchronized (_reservationsLock) {
							if (_udpSockets != null) {
								// tryGetValue only tests for the key here; the socket is then read
								// with get and the entry removed, so a token can be redeemed once.
								if (HashMapExtensions.tryGetValue(_reservations, token, new Holder<UdpSocket>(relaySocket))) {
									relaySocket = _reservations.get(token);
									HashMapExtensions.remove(_reservations, token);
								}
							}
							else {
								if (HashMapExtensions.tryGetValue(_virtualReservations, token, new Holder<VirtualUdpSocket>(virtualRelaySocket))) {
									virtualRelaySocket = _virtualReservations.get(token);
									HashMapExtensions.remove(_virtualReservations, token);
								}
							}
						}
					}

					// Stays null when a reserved socket was redeemed, so the response then carries
					// no new token.
					byte[] reservation = null;
					if (relaySocket == null && virtualRelaySocket == null) {
						Holder<UdpSocket> relaySocketHolder = new Holder<UdpSocket>(relaySocket);
						Holder<VirtualUdpSocket> virtualRelaySocketHolder = new Holder<VirtualUdpSocket>(virtualRelaySocket);
						Holder<byte[]> reservationHolder = new Holder<byte[]>(reservation);
						// Retries successive ports until one binds (and, with EVEN-PORT reserving,
						// until the next higher one binds too).
						this.allocateUdpSocket(localAddress, evenPort, remoteAddress, relaySocketHolder, virtualRelaySocketHolder, reservationHolder);
						relaySocket = relaySocketHolder.getValue();
						virtualRelaySocket = virtualRelaySocketHolder.getValue();
						reservation = reservationHolder.getValue();
					}

					final Server server = this;
					// username and realm are used without null checks because authenticate above
					// throws whenever either is missing. The relay callbacks forward peer data to
					// onUdpDataReceived and expiry to onAllocationExpired, swallowing exceptions.
					TURNUdpAllocation udpAllocation = new TURNUdpAllocation(udpServerSocket, virtualUdpServerSocket, allocateRequest.getTransactionId(), reservation, relaySocket, virtualRelaySocket, remoteAddress, username.getValue(), realm.getValue(), relayLifetime, new Action3<TURNUdpAllocation,TransportAddress,byte[]>() { public void invoke(TURNUdpAllocation p1, TransportAddress p2, byte[] p3) { try { server.onUdpDataReceived(p1, p2, p3); } catch (Exception ex) { } } }, new SingleAction<TransportAddress>() { public void invoke(TransportAddress p) { try { server.onAllocationExpired(p); } catch (Exception ex) { } } });
					allocation.setValue(udpAllocation);
					// Keyed by the client address string, the same key tryGetAllocation looks up.
					_allocations.put(remoteAddress.toString(), allocation.getValue());

					// Receiving on the relay socket starts only after the allocation is stored and
					// before the response is built.
					udpAllocation.startReceiving();

					return createAllocateResponse(allocateRequest, allocation.getValue(), remoteAddress);
				}
				else if (Global.equals(protocolType, ProtocolType.Tcp)) {
					TcpSocket relaySocket = null;
					VirtualTcpSocket virtualRelaySocket = null;
					// Both variables were just set to null, so this branch always runs; there is
					// no TCP reservation path.
					if (relaySocket == null && virtualRelaySocket == null) {
						Holder<TcpSocket> relaySocketHolder = new Holder<TcpSocket>(relaySocket);
						Holder<VirtualTcpSocket> virtualRelaySocketHolder = new Holder<VirtualTcpSocket>(virtualRelaySocket);
						this.allocateTcpSocket(localAddress, remoteAddress, relaySocketHolder, virtualRelaySocketHolder);
						relaySocket = relaySocketHolder.getValue();
						virtualRelaySocket = virtualRelaySocketHolder.getValue();
					}

					final Server server = this;
					// Accepted peer connections are passed to onSocketAccepted; expiry goes to
					// onAllocationExpired as for UDP.
					TURNTcpAllocation tcpAllocation = new TURNTcpAllocation(allocateRequest.getTransactionId(), relaySocket, virtualRelaySocket, remoteAddress, username.getValue(), realm.getValue(), relayLifetime, new SingleAction<TURNSocketAcceptedArgs>() { public void invoke(TURNSocketAcceptedArgs p) { try { server.onSocketAccepted(p); } catch (Exception ex) { } } }, new SingleAction<TransportAddress>() { public void invoke(TransportAddress p) { try { server.onAllocationExpired(p); } catch (Exception ex) { } } });
					allocation.setValue(tcpAllocation);
					_allocations.put(remoteAddress.toString(), allocation.getValue());

					tcpAllocation.startAccepting();

					return createAllocateResponse(allocateRequest, allocation.getValue(), remoteAddress);
				}
				else {
					throw new STUNUnsupportedTransportProtocolException();
				}
			}
		}
	}

	private STUNBindingResponse processBindingRequest(STUNBindingRequest bindingRequest, TransportAddress remoteAddress) throws Exception {
		// Needs no credentials or allocation: the answer echoes the client's source address,
		// XOR-encoded with the transaction id and also plain.
		STUNBindingResponse response = new STUNBindingResponse(bindingRequest.getTransactionId(), true);
		response.setXorMappedAddress(new STUNXorMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort(), bindingRequest.getTransactionId()));
		response.setMappedAddress(new STUNMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort()));
		return response;
	}

	STUNChannelBindResponse processChannelBindRequest(STUNChannelBindRequest channelBindRequest, TransportAddress remoteAddress, Holder<byte[]> longTermKeyBytes) throws STUNUnauthorizedException, STUNStaleNonceException, STUNBadRequestException, STUNAllocationMismatchException, STUNWrongCredentialsException, Exception {
		// Nonce and credentials are checked first, so a bad request with wrong credentials gets
		// 401 or 438 rather than 400.
		this.checkNonce(channelBindRequest, remoteAddress, RelayOperation.ChannelBind);
		this.authenticate(channelBindRequest, remoteAddress, RelayOperation.ChannelBind, longTermKeyBytes);

		STUNXorPeerAddressAttribute peerAddress = channelBindRequest.getXorPeerAddress();
		if (peerAddress == null) {
			if (Log.getIsErrorEnabled()) {
				Log.errorFormat("Could not process channel-bind request for {0} - no peer addresses.", new String[] { remoteAddress.toString() });
			}

			throw new STUNBadRequestException();
		}

		STUNChannelNumberAttribute channelNumber = channelBindRequest.getChannelNumber();
		if (channelNumber == null) {
			if (Log.getIsErrorEnabled()) {
				Log.errorFormat("Could not process channel-bind request for {0} - no channel number.", new String[] { remoteAddress.toString() });
			}
			throw new STUNBadRequestException();
		}
		// Accepts 16384 through 32766 inclusive; e.g. 16383 or 32767 fails with 400.
		if (!(channelNumber.getChannelNumber() >= 16384 && channelNumber.getChannelNumber() <= 32766)) {
			if (Log.getIsErrorEnabled()) {
				Log.errorFormat("Could not process channel-bind request for {0} - invalid channel number.", new String[] { remoteAddress.toString() });
			}

			throw new STUNBadRequestException();
		}

		synchronized (_allocationsLock) {
			TURNAllocation currentAllocation = null;
			Holder<TURNAllocation> currentAllocationHolder = new Holder<TURNAllocation>(currentAllocation);
			boolean allocationFound = this.tryGetAllocation(remoteAddress, currentAllocationHolder);
			currentAllocation = currentAllocationHolder.getValue();
			if (!allocationFound) {
				if (Log.getIsErrorEnabled()) {
					Log.errorFormat("Could not process channel-bind request for {0} - allocation does not exist (mismatch).", new String[] { remoteAddress.toString() });
				}

				throw new STUNAllocationMismatchException();
			}

			// authorize requires the username and realm to match those stored when the allocation
			// was made; a mismatch gives 441.
			if (!this.authorize(currentAllocation, channelBindRequest)) {
				if (Log.getIsErrorEnabled()) {
					Log.errorFormat("Could not process channel-bind request for {0} - authorization failed.", new String[] { remoteAddress.toString() });
				}
				throw new STUNWrongCredentialsException();
			}

			// true means a new binding, false means an existing one was extended; both succeed.
			if (currentAllocation.addChannelBinding(new TransportAddress(peerAddress.getIPAddress(), peerAddress.getPort()), channelNumber.getChannelNumber())) {
				if (Log.getIsDebugEnabled()) {
					Log.debugFormat("Adding {0}:{1} allocation channel binding for {2}.", new String[] { peerAddress.getIPAddress(), IntegerExtensions.toString(channelNumber.getChannelNumber()), remoteAddress.toString() });
				}
			}
			else {
				if (Log.getIsDebugEnabled()) {
					Log.debugFormat("Extending {0}:{1} allocation channel binding for {2}.", new String[] { peerAddress.getIPAddress(), IntegerExtensions.toString(channelNumber.getChannelNumber()), remoteAddress.toString() });
				}
			}
		}

		STUNChannelBindResponse response = new STUNChannelBindResponse(channelBindRequest.getTransactionId(), true);
		return response;
	}

	/**
	 * Handles channel data from a client: no authentication, no events and no reply. The
	 * allocation is looked up under the lock but sending happens outside it, and every failure is
	 * only logged.
	 */
	private void processChannelData(byte[] data, int dataOffset, int dataCount, int channelNumber, TransportAddress remoteAddress) throws Exception {
		TURNAllocation currentAllocation = null;
		synchronized (_allocationsLock) {
			Holder<TURNAllocation> currentAllocationHolder = new Holder<TURNAllocation>(currentAllocation);
			boolean allocationFound = this.tryGetAllocation(remoteAddress, currentAllocationHolder);
			currentAllocation = currentAllocationHolder.getValue();
			if (!allocationFound) {
				currentAllocation = null;
			}
		}

		if (currentAllocation != null) {
			// Returns the peer address bound to this channel on the allocation, or null when
			// unbound.
			TransportAddress channel = currentAllocation.hasChannelBindingNumber(channelNumber);
			if (channel != null) {
				Exception ex = null;
				Holder<Exception> exHolder = new Holder<Exception>(ex);
				// Copies dataCount bytes starting at dataOffset; e.g. offset 4 and count 100 sends
				// bytes 4 to 103 of the datagram.
				boolean success = ((fm.icelink.TURNUdpAllocation)currentAllocation).sendData(fm.BitAssistant.subArray(data, dataOffset, dataCount), channel, exHolder);
				ex = exHolder.getValue();
				if (!success && Log.getIsWarnEnabled()) {
					Log.warnFormat("Could not send channel {0} ({1}) data for {2}. {3}", new String[] { IntegerExtensions.toString(channelNumber), channel.toString(), remoteAddress.toString(), ex.getMessage() });
				}
			}
			else {
				if (Log.getIsWarnEnabled()) {
					Log.warnFormat("Could not send channel {0} data for {1} - no channel binding.", new String[] { IntegerExtensions.toString(channelNumber), remoteAddress.toString() });
				}
			}
		}
		else {
			if (Log.getIsWarnEnabled()) {
				Log.warnFormat("Could not send channel {0} data for {1} - no allocation.", new String[] { IntegerExtensions.toString(channelNumber), remoteAddress.toString() });
			}
		}
	}

	/**
	 * Nonce and credentials first, then every XOR-PEER-ADDRESS attribute is collected; at least
	 * one is required, else 400.
	 */
	STUNCreatePermissionResponse processCreatePermissionRequest(STUNCreatePermissionRequest createPermissionRequest, TransportAddress remoteAddress, Holder<byte[]> longTermKeyBytes) throws Exception {
		this.checkNonce(createPermissionRequest, remoteAddress, RelayOperation.CreatePermission);
		this.authenticate(createPermissionRequest, remoteAddress, RelayOperation.CreatePermission, longTermKeyBytes);

		ArrayList<STUNXorPeerAddressAttribute> peerAddresses = new ArrayList<STUNXorPeerAddressAttribute>();
		for (STUNAttribute attribute : createPermissionRequest.getAttributes()) {
			// Matches the exact attribute class, so subclasses of STUNXorPeerAddressAttribute
			// would not be collected.
			if (Global.equals(attribute.getClass(), STUNXorPeerAddressAttribute.class)) {
				peerAddresses.add((STUNXorPeerAddressAttribute)attribute);
			}
		}

		if (ArrayListExtensions.getCount(peerAddresses) == 0) {
			if (Log.getIsErrorEnabled()) {
				Log.errorFormat("Could not process create-permission request for {0} - no peer addresses.", new String[] { remoteAddress.toString() });
			}

			throw new STUNBadRequestException();
		}

		synchronized (_allocationsLock) {
			TURNAllocation currentAllocation = null;
			Holder<TURNAllocation> currentAllocationHolder = new Holder<TURNAllocation>(currentAllocation);
			boolean allocationFound = this.tryGetAllocation(remoteAddress, currentAllocationHolder);
			currentAllocation = currentAllocationHolder.getValue();
			if (!allocationFound) {
				if (Log.getIsErrorEnabled()) {
					Log.errorFormat("Could not process create-permission request for {0} - allocation does not exist (mismatch).", new String[] { remoteAddress.toString() });
				}

				throw new STUNAllocationMismatchException();
			}

			if (!this.authorize(currentAllocation, createPermissionRequest)) {
				if (Log.getIsErrorEnabled()) {
					Log.errorFormat("Could not process create-permission request for {0} - authorization failed.", new String[] { remoteAddress.toString() });
				}
				throw new STUNWrongCredentialsException();
			}

			for (STUNXorPeerAddressAttribute peerAddress : peerAddresses) {
				// Permissions are keyed by peer IP only; the port in the attribute is not used.
				if (currentAllocation.addPermission(peerAddress.getIPAddress())) {
					if (Log.getIsDebugEnabled()) {
						Log.debugFormat("Adding {0} allocation permission for {1}.", new String[] { peerAddress.getIPAddress(), remoteAddress.toString() });
					}
				}
				else {
					if (Log.getIsDebugEnabled()) {
						Log.debugFormat("Extending {0} allocation permission for {1}.", new String[] { peerAddress.getIPAddress(), remoteAddress.toString() });
					}
				}
			}
		}

		return new STUNCreatePermissionResponse(createPermissionRequest.getTransactionId(), true);
	}

	/**
	 * Replaces the nonce and arms a new one-hour timer whose callback calls this method again, so
	 * renewal chains for as long as the server runs. Once replaced, a client's old nonce no longer
	 * matches, and under stale-nonce security its next TURN request gets 438 with the new nonce.
	 */
	private void processNonce() {
		_nonce = generateNonce();
		if (Log.getIsInfoEnabled() && this.getStaleNonceSecurity()) {
			Log.infoFormat("Nonce updated. ({0})", new String[] { _nonce });
		}

		final fm.icelink.Server server = this;
		_nonceTimer = new TimeoutTimer(new SingleAction<Object>() { public void invoke(Object p) { try { server.nonceTimerCallback(p); } catch (Exception ex) { } } }, null);
		try
		{
			// renew the nonce every hour
			_nonceTimer.start(3600000);
		}
		catch (Exception ex)
		{
			Log.error("Could not start nonce timer.", ex);
		}
	}

	/**
	 * Runs when the hourly timer fires and arms the next renewal.
	 */
	private void nonceTimerCallback(Object state) {
		processNonce();
	}

	STUNRefreshResponse processRefreshRequest(STUNRefreshRequest refreshRequest, TransportAddress remoteAddress, Holder<byte[]> longTermKeyBytes) throws STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNWrongCredentialsException, Exception {
		this.checkNonce(refreshRequest, remoteAddress, RelayOperation.Refresh);
		this.authenticate(refreshRequest, remoteAddress, RelayOperation.Refresh, longTermKeyBytes);

		STUNLifetimeAttribute lifetime = refreshRequest.getLifetime();
		// A LIFETIME of exactly 0 asks to delete the allocation; a missing LIFETIME is treated as
		// a normal refresh.
		boolean deallocate = lifetime != null && lifetime.getLifetime() == 0;

		TURNAllocation refreshAllocation = null;
		synchronized (_allocationsLock) {
			Holder<TURNAllocation> refreshAllocationHolder = new Holder<TURNAllocation>(refreshAllocation);
			boolean allocationFound = this.tryGetAllocation(remoteAddress, refreshAllocationHolder);
			refreshAllocation = refreshAllocationHolder.getValue();
			// A deallocate for an unknown allocation still fails with 437, but is not logged as a
			// warning.
			if (!allocationFound) {
				if (!deallocate && Log.getIsWarnEnabled()) {
					Log.warnFormat("Could not process refresh request for {0} - allocation does not exist (mismatch).", new String[] { remoteAddress.toString() });
				}

				throw new STUNAllocationMismatchException();
			}

			if (!this.authorize(refreshAllocation, refreshRequest)) {
				if (Log.getIsErrorEnabled()) {
					Log.errorFormat("Could not process refresh request for {0} - authorization failed.", new String[] { remoteAddress.toString() });
				}
				throw new STUNWrongCredentialsException();
			}

			if (deallocate) {
				if (Log.getIsDebugEnabled()) {
					Log.debugFormat("Deallocating socket for {0} by request.", new String[] { remoteAddress.toString() });
				}

				// The allocation is unmapped and closed while the lock is held; the response below
				// then reports lifetime 0.
				this.removeAllocation(refreshAllocation);
			}
		}

		if (!deallocate) {
			// refreshAllocation is non-null here because a missing allocation threw above. e.g. a
			// requested 120 becomes 600 and 4000 becomes 3600 with the defaults.
			int relayLifetime = this.getDefaultRefreshLifetime();
			if (lifetime != null && !this.getForceDefaultRefreshLifetime()) {
				relayLifetime = MathAssistant.min(this.getMaxRefreshLifetime(), MathAssistant.max(this.getMinRefreshLifetime(), lifetime.getLifetime()));
			}

			if (Log.getIsDebugEnabled()) {
				Log.debugFormat("Extending allocation expiration for {0} by {1} seconds.", new String[] { remoteAddress.toString(), IntegerExtensions.toString(relayLifetime) });
			}

			refreshAllocation.refresh(relayLifetime);
		}

		STUNRefreshResponse response = new STUNRefreshResponse(refreshRequest.getTransactionId(), true);
		if (!deallocate) {
			// Reports the allocation's last lifetime, which follows the refresh just applied.
			response.setLifetime(new STUNLifetimeAttribute(refreshAllocation.getLastLifetime()));
		}
		else {
			response.setLifetime(new STUNLifetimeAttribute(0));
		}
		return response;
	}

	/**
	 * Relays a client's send indication to a peer with no authentication and no reply. Both
	 * XOR-PEER-ADDRESS and DATA are required, or the message is ignored. The allocation found, or
	 * null, is returned so process can attach it to the after-event.
	 */
	private TURNAllocation processSendIndication(STUNSendIndication sendIndication, TransportAddress remoteAddress) throws Exception {
		TURNAllocation currentAllocation = null;

		STUNXorPeerAddressAttribute peerAddress = sendIndication.getXorPeerAddress();
		STUNDataAttribute data = sendIndication.getData();

		if (peerAddress != null && data != null) {
			synchronized (_allocationsLock) {
				Holder<TURNAllocation> currentAllocationHolder = new Holder<TURNAllocation>(currentAllocation);
				boolean allocationFound = this.tryGetAllocation(remoteAddress, currentAllocationHolder);
				currentAllocation = currentAllocationHolder.getValue();
				if (!allocationFound) {
					currentAllocation = null;
				}
			}

			if (currentAllocation != null) {
				// Permission is checked by peer IP only, matching how
				// processCreatePermissionRequest stores it.
				if (currentAllocation.hasPermission(peerAddress.getIPAddress())) {
					Exception ex = null;
					Holder<Exception> exHolder = new Holder<Exception>(ex);
					boolean success = ((fm.icelink.TURNUdpAllocation)currentAllocation).sendData(data.getData(), new TransportAddress(peerAddress.getIPAddress(), peerAddress.getPort()), exHolder);
					ex = exHolder.getValue();
					if (!success && Log.getIsWarnEnabled()) {
						Log.warnFormat("Could not send {0} data for {1}. {2}", new String[] { peerAddress.toString(), remoteAddress.toString(), ex.getMessage() });
					}
				}
				else {
					if (Log.getIsWarnEnabled()) {
						Log.warnFormat("Could not send {0} data for {1} - no permission.", new String[] { peerAddress.toString(), remoteAddress.toString() });
					}
				}
			}
			else {
				if (Log.getIsWarnEnabled()) {
					Log.warnFormat("Could not send {0} data for {1} - no allocation.", new String[] { peerAddress.toString(), remoteAddress.toString() });
				}
			}
		}

		return currentAllocation;
	}

	/**
	 * Dispatches one parsed message. Binding requests are always answered; other types only when
	 * relaying is enabled, otherwise the result is null and nothing is sent. Any exception becomes
	 * an error response unless the message is an indication.
	 */
	private STUNMessage process(STUNMessage message, UdpSocket udpSocket, VirtualUdpSocket virtualUdpSocket, TransportAddress remoteAddress) throws Exception, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNBadRequestException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException {
		STUNMessage response = null;

		try
		{
			// One args object per message, shared by its before and after events; each branch
			// attaches the info for that operation before raising them.
			ServerEventArgs p = new ServerEventArgs(this, remoteAddress);

			if (message instanceof STUNBindingRequest) {
				if (Log.getIsDebugEnabled()) {
					Log.debugFormat("Processing UDP binding request from {0}.", new String[] { remoteAddress.toString() });
				}

				if (raiseBeforeEvent(EventType.BeforeBinding, ProtocolType.Udp, p)) {
					response = processBindingRequest((STUNBindingRequest)(message), remoteAddress);

					raiseAfterEvent(EventType.AfterBinding, ProtocolType.Udp, p);

					if (Log.getIsDebugEnabled()) {
						Log.debugFormat("Processed UDP binding request from {0}.", new String[] { remoteAddress.toString() });
					}
				}
				else {
					response = createErrorResponse(message, remoteAddress, p.getCancelledError());
				}	
			}
						
			else if (this.getRelayEnabled()) {
				// Filled by authenticate through the holders below; non-null only after
				// credentials were accepted with a key.
				byte[] longTermKeyBytes = null;

				// Indications never produce a response, even on success, so response stays null
				// here unless the before-event cancels.
				if (message instanceof STUNSendIndication) {
					p.setSendInfo(new SendInfo(message));

					if (raiseBeforeEvent(EventType.BeforeSend, ProtocolType.Udp, p)) {
						TURNAllocation allocation = processSendIndication((STUNSendIndication)(message), remoteAddress);

						p.setSendInfo(new SendInfo(message, allocation));

						raiseAfterEvent(EventType.AfterSend, ProtocolType.Udp, p);
					}
					else {
						response = createErrorResponse(message, remoteAddress, p.getCancelledError());
					}
				}						
				else if (message instanceof STUNAllocateRequest) {
					if (Log.getIsDebugEnabled()) {
						Log.debugFormat("Processing UDP allocate request from {0}.", new String[] { remoteAddress.toString() });
					}

					p.setAllocateInfo(new AllocateInfo(message));

					if (raiseBeforeEvent(EventType.BeforeAllocate, ProtocolType.Udp, p)) {
						// The local address of the listening socket the request arrived on; the
						// relay socket is bound to that same IP.
						TransportAddress localAddress = (udpSocket != null ? new TransportAddress(udpSocket.getLocalIPAddress(), udpSocket.getLocalPort()) : new TransportAddress(virtualUdpSocket.getLocalIPAddress(), virtualUdpSocket.getLocalPort()));

						Holder<byte[]> longTermKeyBytesHolder = new Holder<byte[]>(longTermKeyBytes);
						response = processAllocateRequest((STUNAllocateRequest)(message), ProtocolType.Udp, localAddress, udpSocket, virtualUdpSocket, remoteAddress, longTermKeyBytesHolder);
						longTermKeyBytes = longTermKeyBytesHolder.getValue();

						p.setAllocateInfo(new AllocateInfo(message, response));

						raiseAfterEvent(EventType.AfterAllocate, ProtocolType.Udp, p);

						if (Log.getIsDebugEnabled()) {
							Log.debugFormat("Processed UDP allocate request from {0}.", new String[] { remoteAddress.toString() });
						}
					}
					else {
						response = createErrorResponse(message, remoteAddress, p.getCancelledError());
					}
				}												
				else if (message instanceof STUNRefreshRequest) {
					if (Log.getIsDebugEnabled()) {
						Log.debugFormat("Processing UDP refresh request from {0}.", new String[] { remoteAddress.toString() });
					}

					p.setRefreshInfo(new RefreshInfo(message));

					if (raiseBeforeEvent(EventType.BeforeRefresh, ProtocolType.Udp, p)) {
						Holder<byte[]> longTermKeyBytesHolder = new Holder<byte[]>(longTermKeyBytes);
						response = processRefreshRequest((STUNRefreshRequest)(message), remoteAddress, longTermKeyBytesHolder);
						longTermKeyBytes = longTermKeyBytesHolder.getValue();

						p.setRefreshInfo(new RefreshInfo(message, response));

						raiseAfterEvent(EventType.AfterRefresh, ProtocolType.Udp, p);

						if (Log.getIsDebugEnabled()) {
							Log.debugFormat("Processed UDP refresh request from {0}.", new String[] { remoteAddress.toString() });
						}
					}
					else {
						response = createErrorResponse(message, remoteAddress, p.getCancelledError());
					}
				}						
				else if (message instanceof STUNCreatePermissionRequest) {
					if (Log.getIsDebugEnabled()) {
						Log.debugFormat("Processing UDP create-permission request from {0}.", new String[] { remoteAddress.toString() });
					}

					p.setCreatePermissionInfo(new CreatePermissionInfo(message));

					if (raiseBeforeEvent(EventType.BeforeCreatePermission, ProtocolType.Udp, p)) {
						Holder<byte[]> longTermKeyBytesHolder = new Holder<byte[]>(longTermKeyBytes);
						response = processCreatePermissionRequest((STUNCreatePermissionRequest)(message), remoteAddress, longTermKeyBytesHolder);
						longTermKeyBytes = longTermKeyBytesHolder.getValue();

						p.setCreatePermissionInfo(new CreatePermissionInfo(message, response));

						raiseAfterEvent(EventType.AfterCreatePermission, ProtocolType.Udp, p);

						if (Log.getIsDebugEnabled()) {
							Log.debugFormat("Processed UDP create-permission request from {0}.", new String[] { remoteAddress.toString() });
						}
					}
					else {
						response = createErrorResponse(message, remoteAddress, p.getCancelledError());
					}
				}						
				else if (message instanceof STUNChannelBindRequest) {
					if (Log.getIsDebugEnabled()) {
						Log.debugFormat("Processing UDP channel-bind request from {0}.", new String[] { remoteAddress.toString() });
					}

					p.setChannelBindInfo(new ChannelBindInfo(message));

					if (raiseBeforeEvent(EventType.BeforeChannelBind, ProtocolType.Udp, p)) {
						Holder<byte[]> longTermKeyBytesHolder = new Holder<byte[]>(longTermKeyBytes);
						response = processChannelBindRequest((STUNChannelBindRequest)(message), remoteAddress, longTermKeyBytesHolder);
						longTermKeyBytes = longTermKeyBytesHolder.getValue();

						p.setChannelBindInfo(new ChannelBindInfo(message, response));

						raiseAfterEvent(EventType.AfterChannelBind, ProtocolType.Udp, p);

						if (Log.getIsDebugEnabled()) {
							Log.debugFormat("Processed UDP channel-bind request from {0}.", new String[] { remoteAddress.toString() });
						}
					}
					else {
						response = createErrorResponse(message, remoteAddress, p.getCancelledError());
					}
				}
				
				// Only successful TURN responses are signed with MESSAGE-INTEGRITY and
				// FINGERPRINT. If a handler throws, the key never leaves its holder, so the error
				// response from the catch block goes out unsigned.
				if (longTermKeyBytes != null) {
					response.setMessageIntegrity(new STUNMessageIntegrityAttribute(longTermKeyBytes));
					response.setFingerprint(new STUNFingerprintAttribute());
				}
			}
		}
		catch (Exception ex) {
			// Errors for indications are dropped because an indication never gets a reply.
			if (!Global.equals(message.getMessageType(), STUNMessageType.Indication)) {
				response = createExceptionResponse(message, remoteAddress, ex);
			}
		}

		return response;
	}

	void raiseAfterEvent(EventType eventType, ProtocolType protocolType, ServerEventArgs p) {
		// The same args object is reused for both events, so type and protocol are overwritten
		// here before each raise.
		p.setEventType(eventType);
		p.setProtocolType(protocolType);

		// The field is copied to a local so a concurrent add or remove cannot swap it between the
		// null test and the call.
		SingleAction<ServerEventArgs> dlg = _requestProcessed;
		if (dlg != null)
		{
			dlg.invoke(p);
		}
	}

	/**
	 * Returns true unless a handler cancelled the args; with no handlers it always returns true.
	 */
	boolean raiseBeforeEvent(EventType eventType, ProtocolType protocolType, ServerEventArgs p) {
		p.setEventType(eventType);
		p.setProtocolType(protocolType);

		SingleAction<ServerEventArgs> dlg = _requestReceived;
		if (dlg != null)
		{
			dlg.invoke(p);
		}

		return !p.getCancelled();
	}

	//========================
	//= CONNECTION LIFETIME ==
	//========================

	private int _nextTcpPort = 0;
	/**
	 * One args object shared by every TCP accept, built lazily on first use.
	 */
	private TcpAcceptArgs _tcpAcceptArgs = null;
	private SingleAction<TcpAcceptSuccessArgs> _tcpAcceptSuccessEvent;
	private SingleAction<TcpAcceptFailureArgs> _tcpAcceptFailureEvent;
	private SingleAction<TcpAcceptCompleteArgs> _tcpAcceptCompleteEvent;

	/**
	 * Retries with the next port in the rotating range until tryAllocateTcpSocket reports a bound
	 * socket.
	 */
	private void allocateTcpSocket(TransportAddress localAddress, TransportAddress remoteAddress, Holder<TcpSocket> relaySocket, Holder<VirtualTcpSocket> virtualRelaySocket) throws Exception {
		boolean success = false;
		while (!success) {
			success = tryAllocateTcpSocket(localAddress, remoteAddress, relaySocket, virtualRelaySocket);
		}
	}

	/**
	 * Builds a listening socket for start; a bind error is turned into an exception that start
	 * logs per address.
	 */
	private TcpSocket createTcpSocket(String localAddress, int localPort) throws Exception {
		boolean error = false;
		TcpSocket relaySocket = null;

		boolean isIPv6 = Global.equals(LocalNetwork.getAddressType(localAddress), AddressType.IPv6);
		relaySocket = new TcpSocket(true, isIPv6, false);
		BooleanHolder errorHolder = new BooleanHolder(error);
		relaySocket.bind(localAddress, localPort, errorHolder);
		error = errorHolder.getValue();
		if (error) {
			throw new Exception("TCP address is in use.");
		}

		return relaySocket;
	}

	/**
	 * Builds a relay socket. In real mode a failed bind is logged and leaves both holders null
	 * instead of throwing, so the caller can move to another port; in virtual mode the socket is
	 * bound to the adapter's address and localAddress is not used.
	 */
	private void createTcpSocket(String localAddress, int localPort, Holder<TcpSocket> relaySocket, Holder<VirtualTcpSocket> virtualRelaySocket) throws Exception {
		if (_tcpSockets != null) {
			boolean error = false;
			boolean isIPv6 = Global.equals(LocalNetwork.getAddressType(localAddress), AddressType.IPv6);
			relaySocket.setValue(new TcpSocket(true, isIPv6, false));
			virtualRelaySocket.setValue(null);
			try
			{
				BooleanHolder errorHolder = new BooleanHolder(error);
				relaySocket.getValue().bind(localAddress, localPort, errorHolder);
				error = errorHolder.getValue();
			}
			catch (Exception ex)
			{
				Log.warn("Could not bind TCP relay socket.", ex);
				relaySocket.setValue(null);
			}
			if (error) {
				relaySocket.setValue(null);
			}
		}
		else {
			relaySocket.setValue(null);
			virtualRelaySocket.setValue(new VirtualTcpSocket(getVirtualAdapter()));
			virtualRelaySocket.getValue().bind(getVirtualAdapter().getIPAddress(), localPort);
		}
	}

	/**
	 * Virtual listening socket bound to the adapter's address at the given port.
	 */
	private VirtualTcpSocket createVirtualTcpSocket(int localPort) throws Exception {
		VirtualTcpSocket relaySocket = new VirtualTcpSocket(this.getVirtualAdapter());
		relaySocket.bind(this.getVirtualAdapter().getIPAddress(), localPort);
		return relaySocket;
	}

	/**
	 * Called by an allocation when its lifetime runs out. If the entry was already removed (by
	 * refresh with lifetime 0, a lookup or stop) nothing happens.
	 */
	private void onAllocationExpired(TransportAddress remoteAddress) {
		synchronized (_allocationsLock) {
			TURNAllocation allocation = null;
			if (HashMapExtensions.tryGetValue(_allocations, remoteAddress.toString(), new Holder<TURNAllocation>(allocation))) {
				allocation = _allocations.get(remoteAddress.toString());
				this.removeAllocation(allocation);

				if (Log.getIsDebugEnabled()) {
					Log.debugFormat("Socket allocation for {0} has expired and been removed.", new String[] { remoteAddress.toString() });
				}
			}
		}
	}

	private void onSocketAccepted(TURNSocketAcceptedArgs e) {

	}

	/**
	 * Issues one asynchronous accept with the shared args. If it throws, the listening socket is
	 * closed, which stops doTcpAccept from re-arming.
	 */
	private void tcpAccept(TcpSocket tcpSocket, VirtualTcpSocket virtualTcpSocket) {
		try
		{
			if (_tcpAcceptArgs == null) {
				TcpAcceptArgs args = new TcpAcceptArgs(null);
				args.setOnSuccess(_tcpAcceptSuccessEvent);
				args.setOnFailure(_tcpAcceptFailureEvent);
				args.setOnComplete(_tcpAcceptCompleteEvent);
				_tcpAcceptArgs = args;
			}

			if (tcpSocket != null) {
				tcpSocket.acceptAsync(_tcpAcceptArgs);
			}
			else {
				virtualTcpSocket.acceptAsync(_tcpAcceptArgs);
			}
		}
		catch (Exception ex)
		{
			if (Log.getIsDebugEnabled()) {
				Log.debug(fm.StringExtensions.format("Could not accept on server TCP socket. {0}", ex.getMessage()));
			}
			if (tcpSocket != null) {
				tcpSocket.close();
			}
			else {
				virtualTcpSocket.close();
			}
		}
	}

	/**
	 * Re-arms only while the given socket is open; the null checks let one call take either a real
	 * or a virtual socket.
	 */
	private void doTcpAccept(TcpSocket tcpSocket, VirtualTcpSocket virtualTcpSocket) {
		if (
			(tcpSocket == null || !tcpSocket.getIsClosed()) &&
			(virtualTcpSocket == null || !virtualTcpSocket.getIsClosed())
		) {
			this.tcpAccept(tcpSocket, virtualTcpSocket);
		}
	}

	private void tcpAcceptSuccess(TcpAcceptSuccessArgs e) throws Exception, fm.icelink.STUNBadRequestException, fm.icelink.STUNUnauthorizedException, fm.icelink.STUNStaleNonceException, fm.icelink.STUNAllocationMismatchException, fm.icelink.STUNUnsupportedTransportProtocolException, fm.icelink.STUNWrongCredentialsException, fm.icelink.STUNConnectionAlreadyExistsException {
		try
		{
			// The connection registers itself through addTcpConnection once a Connect gives it an id.
			new TURNTcpConnection(this, e.getAcceptSocket(), TcpAcceptSuccessArgsExtensions.getVirtualAcceptSocket(e)).startListening();
		}
		catch (Exception ex)
		{

		}
	}

	private void tcpAcceptFailure(TcpAcceptFailureArgs e) {

	}

	/**
	 * Each completed accept starts the next one while the server runs.
	 */
	private void tcpAcceptComplete(TcpAcceptCompleteArgs e) {
		if (_running) {
			this.doTcpAccept(e.getSocket(), TcpOutputArgsExtensions.getVirtualSocket(e));
		}
	}

	/**
	 * Takes the next port from a counter that starts at RelayPortMin and wraps back to it after
	 * RelayPortMax; e.g. with range 49152 to 49153 the ports go 49152, 49153, 49152. Returns true
	 * only when createTcpSocket produced a socket.
	 */
	private boolean tryAllocateTcpSocket(TransportAddress localAddress, TransportAddress remoteAddress, Holder<TcpSocket> relaySocket, Holder<VirtualTcpSocket> virtualRelaySocket) throws Exception {
		boolean success = false;

		int localPort;
		synchronized (_nextTcpPortLock) {
			if (_nextTcpPort == 0) {
				_nextTcpPort = this.getRelayPortMin();
			}
			if (_nextTcpPort > this.getRelayPortMax()) {
				_nextTcpPort = this.getRelayPortMin();
			}

			localPort = _nextTcpPort;
			_nextTcpPort++;
		}

		createTcpSocket(localAddress.getIPAddress(), localPort, relaySocket, virtualRelaySocket);

		if (relaySocket.getValue() != null || virtualRelaySocket.getValue() != null) {
			if (Log.getIsDebugEnabled()) {
				Log.debugFormat("TCP socket allocated on port {0} for {1}.", new String[] { IntegerExtensions.toString(localPort), remoteAddress.toString() });
			}

			success = true;
		}

		return success;
	}

	/**
	 * One args object shared by every UDP receive on every listening socket, built lazily on first
	 * use.
	 */
	private UdpReceiveArgs _udpReceiveArgs = null;
	private SingleAction<UdpReceiveSuccessArgs> _udpReceiveSuccessEvent;
	private SingleAction<UdpReceiveFailureArgs> _udpReceiveFailureEvent;
	private SingleAction<UdpReceiveCompleteArgs> _udpReceiveCompleteEvent;

	/**
	 * Retries with successive ports until tryAllocateUdpSocket succeeds, including the reservation
	 * of the next higher port when EVEN-PORT asks for it.
	 */
	private void allocateUdpSocket(TransportAddress localAddress, STUNEvenPortAttribute evenPort, TransportAddress remoteAddress, Holder<UdpSocket> relaySocket, Holder<VirtualUdpSocket> virtualRelaySocket, Holder<byte[]> reservation) throws Exception {
		boolean success = false;
		while (!success) {
			success = tryAllocateUdpSocket(localAddress, evenPort, remoteAddress, relaySocket, virtualRelaySocket, reservation);
		}
	}

	/**
	 * Builds a listening socket for start; a bind error becomes an exception that start logs and
	 * skips.
	 */
	private UdpSocket createUdpSocket(String localAddress, int localPort) throws Exception {
		boolean error = false;
		UdpSocket relaySocket = null;

		boolean isIPv6 = Global.equals(LocalNetwork.getAddressType(localAddress), AddressType.IPv6);
		relaySocket = new UdpSocket(isIPv6);
		BooleanHolder errorHolder = new BooleanHolder(error);
		relaySocket.bind(localAddress, localPort, errorHolder);
		error = errorHolder.getValue();
		if (error) {
			throw new Exception("UDP address is in use.");
		}

		return relaySocket;
	}

	/**
	 * Builds a relay socket of the same family as the listening sockets. In real mode a failed
	 * bind is logged and leaves both holders null rather than throwing; in virtual mode the socket
	 * is bound to the adapter's address, not localAddress.
	 */
	private void createUdpSocket(String localAddress, int localPort, Holder<UdpSocket> relaySocket, Holder<VirtualUdpSocket> virtualRelaySocket) throws Exception {
		if (_udpSockets != null) {
			boolean error = false;
			boolean isIPv6 = Global.equals(LocalNetwork.getAddressType(localAddress), AddressType.IPv6);
			relaySocket.setValue(new UdpSocket(isIPv6));
			virtualRelaySocket.setValue(null);
			try
			{
				BooleanHolder errorHolder = new BooleanHolder(error);
				relaySocket.getValue().bind(localAddress, localPort, errorHolder);
				error = errorHolder.getValue();
			}
			catch (Exception ex)
			{
				Log.warn("Could not bind UDP relay socket.", ex);
				relaySocket.setValue(null);
			}
			if (error) {
				relaySocket.setValue(null);
			}
		}
		else {
			relaySocket.setValue(null);
			virtualRelaySocket.setValue(new VirtualUdpSocket(getVirtualAdapter()));
			virtualRelaySocket.getValue().bind(getVirtualAdapter().getIPAddress(), localPort);
		}
	}

	/**
	 * Virtual listening socket bound to the adapter's address at the given port.
	 */
	private VirtualUdpSocket createVirtualUdpSocket(int localPort) throws Exception {
		VirtualUdpSocket relaySocket = new VirtualUdpSocket(this.getVirtualAdapter());
		relaySocket.bind(this.getVirtualAdapter().getIPAddress(), localPort);
		return relaySocket;
	}

	/**
	 * Fires 30 seconds after a reservation was made. If allocate already redeemed the token, the
	 * map has no entry and nothing happens; otherwise the entry is removed under the lock and the
	 * socket closed outside it.
	 */
	private void expireReservedUdpSocket(Object state) {
		String reservation = (String)state;

		UdpSocket reservedSocket = null;
		VirtualUdpSocket virtualReservedSocket = null;

		synchronized (_reservationsLock) {
			if (_udpSockets != null) {
				if (HashMapExtensions.tryGetValue(_reservations, reservation, new Holder<UdpSocket>(reservedSocket))) {
					reservedSocket = _reservations.get(reservation);
					HashMapExtensions.remove(_reservations, reservation);
				}
			}

			else {
				if (HashMapExtensions.tryGetValue(_virtualReservations, reservation, new Holder<VirtualUdpSocket>(virtualReservedSocket))) {
					virtualReservedSocket = _virtualReservations.get(reservation);
					HashMapExtensions.remove(_virtualReservations, reservation);
				}
			}
		}

		if (reservedSocket != null || virtualReservedSocket != null) {
			try {
				if (_udpSockets != null) {
					reservedSocket.close();
				}
				else {
					virtualReservedSocket.close();
				}
			}
			catch (Exception ex) {
			}
			finally {
				if (Log.getIsWarnEnabled()) {
					Log.warnFormat("UDP socket reservation {0} has expired and been removed.", new String[] { reservation });
				}
			}
		}
	}

	/**
	 * Forwards data a peer sent to the relay socket on to the client. A channel binding for the
	 * peer's address takes priority and uses channel-data framing without events; otherwise a
	 * permission for the peer's IP leads to a Data indication wrapped in before and after events;
	 * otherwise the data is dropped.
	 */
	private void onUdpDataReceived(TURNUdpAllocation allocation, TransportAddress remoteAddress, byte[] data) throws Exception {
		int channelNumber = allocation.hasChannelBindingAddress(remoteAddress);
		// 0 means no binding for this address, since valid channel numbers start at 16384.
		if (channelNumber != 0) {
			// channel data: 2-byte channel number, 2-byte length, then the payload
			byte[] channelData = new byte[ArrayExtensions.getLength(data) + 4];
			// e.g. a 100-byte payload on channel 16384 becomes 104 bytes: the channel number in
			// bytes 0 and 1, 100 in bytes 2 and 3, written with the same byte-order flag
			// processBuffer reads with, then the payload.
			Binary.toBytes16(channelNumber, false, channelData, 0);
			Binary.toBytes16(ArrayExtensions.getLength(data), false, channelData, 2);
			BitAssistant.copy(data, 0, channelData, 4, ArrayExtensions.getLength(data));
			// Replies go out through the listening socket the allocate arrived on, real or
			// virtual.
			if (allocation.getServerSocket() != null) {
				allocation.getServerSocket().send(channelData, allocation.getClientAddress().getIPAddress(), allocation.getClientAddress().getPort());
			}
			else {
				allocation.getVirtualServerSocket().send(channelData, allocation.getClientAddress().getIPAddress(), allocation.getClientAddress().getPort());
			}
		}
		else if (allocation.hasPermission(remoteAddress.getIPAddress())) {
			STUNDataIndication dataIndication = new STUNDataIndication();
			dataIndication.setXorPeerAddress(new STUNXorPeerAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort(), dataIndication.getTransactionId()));
			dataIndication.setData(new STUNDataAttribute(data));

			ServerEventArgs p = new ServerEventArgs(this, remoteAddress);
			p.setReceiveInfo(new ReceiveInfo(dataIndication, allocation));

			// A cancelled before-event drops the data silently; no error goes to the client.
			if (raiseBeforeEvent(EventType.BeforeReceive, ProtocolType.Udp, p)) {
				if (allocation.getServerSocket() != null) {
					allocation.getServerSocket().send(dataIndication.getBytes(), allocation.getClientAddress().getIPAddress(), allocation.getClientAddress().getPort());
				}
				else {
					allocation.getVirtualServerSocket().send(dataIndication.getBytes(), allocation.getClientAddress().getIPAddress(), allocation.getClientAddress().getPort());
				}

				raiseAfterEvent(EventType.AfterReceive, ProtocolType.Udp, p);
			}
		}
	}

	/**
	 * Base64 form of a fresh GUID's bytes, so every renewal yields a new value.
	 */
	private String generateNonce() {
		return Convert.toBase64String(Guid.newGuid().toByteArray());
	}

	private String generateRealm() {
		return fm.StringExtensions.substring(Convert.toBase64String(Guid.newGuid().toByteArray()), 0, 16);
	}

	/**
	 * Reason phrase for each error code createExceptionResponse can produce; codes not listed get
	 * null.
	 */
	private String getReason(int errorCode) {
		switch (errorCode) {
			case 300:
				return "Try Alternate";
			case 400:
				return "Bad Request";
			case 401:
				return "Unauthorized";
			case 403:
				return "Forbidden";
			case 404:
				return "Not Found";
			case 420:
				return "Unknown Attribute";
			case 437:
				return "Allocation Mismatch";
			case 438:
				return "Stale Nonce";
			case 441:
				return "Wrong Credentials";
			case 442:
				return "Unsupported Transport Protocol";
			case 446:
				return "Connection Already Exists";
			case 447:
				return "Connection Timeout or Failure";
			case 486:
				return "Allocation Quote Reached";
			case 487:
				return "Role Conflict";
			case 500:
				return "Server Error";
			case 508:
				return "Insufficient Capacity";
		}

		return null;
	}

	/**
	 * Only used in log messages.
	 */
	private String getRelayOperationName(RelayOperation operation) {
		if (operation == RelayOperation.Allocate) {
			return "Allocate";
		}
		if (operation == RelayOperation.CreatePermission) {
			return "Create-Permission";
		}
		if (operation == RelayOperation.Refresh) {
			return "Refresh";
		}
		if (operation == RelayOperation.ChannelBind) {
			return "Channel-Bind";
		}
		return "Unknown";
	}

	/**
	 * Requires username, realm and MESSAGE-INTEGRITY and checks that the username and realm equal
	 * those stored on the allocation; the integrity value itself was already checked by
	 * authenticate.
	 */
	private boolean authorize(TURNAllocation allocation, STUNMessage request) {
		STUNUsernameAttribute username = request.getUsername();
		STUNRealmAttribute realm = request.getRealm();
		STUNMessageIntegrityAttribute messageIntegrity = request.getMessageIntegrity();

		if (username != null && realm != null && messageIntegrity != null) {
			if (Global.equals(allocation.getUsername(), username.getValue()) && Global.equals(allocation.getRealm(), realm.getValue())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Reports the relayed address (the public address when set, else the relay socket's local
	 * one), the granted lifetime, a reservation token when one was made, and the client's source
	 * address both XOR-encoded and plain.
	 */
	private STUNAllocateResponse createAllocateResponse(STUNAllocateRequest allocateRequest, TURNAllocation allocation, TransportAddress remoteAddress) throws Exception {
		STUNAllocateResponse allocateResponse = new STUNAllocateResponse(allocateRequest.getTransactionId(), true);

		String relayAddress = fm.StringExtensions.isNullOrEmpty(this.getPublicIPAddress()) ? allocation.getLocalIPAddress() : this.getPublicIPAddress();
		int relayPort = allocation.getLocalPort();
		allocateResponse.setXorRelayedAddress(new STUNXorRelayedAddressAttribute(relayAddress, relayPort, allocateRequest.getTransactionId()));
		allocateResponse.setLifetime(new STUNLifetimeAttribute(allocation.getLastLifetime()));
		if (allocation.getReservation() != null) {
			allocateResponse.setReservationToken(new STUNReservationTokenAttribute(allocation.getReservation()));
		}
		allocateResponse.setXorMappedAddress(new STUNXorMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort(), allocateRequest.getTransactionId()));
		allocateResponse.setMappedAddress(new STUNMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort()));

		return allocateResponse;

	}

	/**
	 * Wraps the cancellation text in a plain Exception so it takes the same path as a thrown
	 * exception.
	 */
	STUNMessage createErrorResponse(STUNMessage message, TransportAddress remoteAddress, String error) throws Exception {
		return createExceptionResponse(message, remoteAddress, new Exception(error));
	}

	/**
	 * Builds an error response of the same message class and transaction id. The code comes from
	 * the exception class; 0 means it is not a STUN error, so it is logged and sent as 500. For
	 * 401 and 438 the current nonce and realm are attached so the client can retry with
	 * credentials.
	 */
	STUNMessage createExceptionResponse(STUNMessage message, TransportAddress remoteAddress, Exception ex) throws Exception {
		STUNMessage responseMessage = STUNMessage.createSiblingMessage(message.getClass(), STUNMessageType.ErrorResponse, message.getTransactionId());

		int errorCode = fm.icelink.STUNException.getCode(ex.getClass());
		if (errorCode == 0) {
			if (Log.getIsErrorEnabled()) {
				Log.error(fm.StringExtensions.format("An exception occurred while processing request from {0}.", remoteAddress.toString()), ex);
			}
			errorCode = 500;
		}
		responseMessage.setErrorCode(new STUNErrorCodeAttribute(errorCode, getReason(errorCode)));

		switch (errorCode) {
			case 401:
			case 438:
				if (_nonce != null) {
					responseMessage.setNonce(new STUNNonceAttribute(_nonce));
				}
				if (this.getRealm() != null) {
					responseMessage.setRealm(new STUNRealmAttribute(this.getRealm()));
				}
				break;
		}

		return responseMessage;
	}

	/**
	 * Client address string to allocation; every access holds _allocationsLock.
	 */
	private HashMap<String, TURNAllocation> _allocations = new HashMap<String, TURNAllocation>();
	private Object _allocationsLock = new Object();
	/**
	 * Reservation token in Base64 form to the held relay socket; only the map matching the socket
	 * family is used, guarded by _reservationsLock.
	 */
	private HashMap<String, UdpSocket> _reservations = new HashMap<String, UdpSocket>();
	private HashMap<String, VirtualUdpSocket> _virtualReservations = new HashMap<String, VirtualUdpSocket>();
	private Object _reservationsLock = new Object();

	/**
	 * Keyed by the decimal string of the connection id, the same form removeTcpConnection and
	 * tryGetTcpConnection use.
	 */
	void addTcpConnection(TURNTcpConnection tcpConnection) {
		synchronized (_tcpConnectionsLock) {
			HashMapExtensions.add(_tcpConnections, LongExtensions.toString(tcpConnection.getConnectionId()), tcpConnection);
		}
	}

	/**
	 * Turns a failed tryAuthenticate into 401. The warning is logged only when credentials were
	 * present but rejected, since a first request without credentials is an expected step before
	 * the client learns the nonce and realm.
	 */
	void authenticate(STUNMessage request, TransportAddress remoteAddress, RelayOperation operation, Holder<byte[]> longTermKeyBytes) throws Exception {
		boolean missingCredentials = false;

		BooleanHolder missingCredentialsHolder = new BooleanHolder(missingCredentials);
		boolean result = this.tryAuthenticate(request, operation, missingCredentialsHolder, longTermKeyBytes);
		missingCredentials = missingCredentialsHolder.getValue();

		if (!result) {
			if (!missingCredentials) {
				if (Log.getIsWarnEnabled()) {
					Log.warnFormat("Could not process {0} request for {1} - authentication failed.", new String[] { this.getRelayOperationName(operation), remoteAddress.toString() });
				}
			}

			throw new STUNUnauthorizedException();
		}
	}

	/**
	 * With stale-nonce security off this always returns true. Otherwise a missing nonce sets the
	 * flag and fails, and a present nonce passes only if it equals the current one.
	 */
	boolean checkNonce(STUNMessage request, BooleanHolder missingNonce) throws Exception {
		boolean result = true;

		if (!this.getStaleNonceSecurity()) {
			missingNonce.setValue(false);
		}
		else {
			STUNNonceAttribute nonce = request.getNonce();
			if (nonce == null) {
				missingNonce.setValue(true);
				result = false;
			}
			else {
				missingNonce.setValue(false);
				result = Global.equals(nonce.getValue(), _nonce);
			}
		}

		return result;
	}

	/**
	 * A missing nonce gives 401 and a mismatched one 438; both error responses carry the current
	 * nonce and realm.
	 */
	void checkNonce(STUNMessage request, TransportAddress remoteAddress, RelayOperation operation) throws Exception {
		boolean missingNonce = false;

		BooleanHolder missingNonceHolder = new BooleanHolder(missingNonce);
		boolean result = this.checkNonce(request, missingNonceHolder);
		missingNonce = missingNonceHolder.getValue();

		if (!result) {
			if (missingNonce) {
				if (Log.getIsDebugEnabled()) {
					Log.debugFormat("Could not process {0} request for {1} - missing nonce.", new String[] { this.getRelayOperationName(operation), remoteAddress.toString() });
				}

				throw new STUNUnauthorizedException();
			}
			else {
				if (Log.getIsDebugEnabled()) {
					Log.debugFormat("Could not process {0} request for {1} - stale nonce.", new String[] { this.getRelayOperationName(operation), remoteAddress.toString() });
				}

				throw new STUNStaleNonceException();
			}
		}
	}

	void removeTcpConnection(long connectionID) {
		synchronized (_tcpConnectionsLock) {
			HashMapExtensions.remove(_tcpConnections, LongExtensions.toString(connectionID));
		}
	}

	/**
	 * The entry is removed before the allocation is closed, and close errors are swallowed, so a
	 * failing close never leaves a stale entry. The lock is reentrant, so callers already holding
	 * it can call this.
	 */
	private void removeAllocation(TURNAllocation allocation) {
		synchronized (_allocationsLock) {
			_allocations.remove(allocation.getClientAddress().toString());
			try {
				allocation.close();
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Keys are copied first because removeAllocation changes the map while the loop runs.
	 */
	private void removeAllocations() {
		synchronized (_allocationsLock) {
			ArrayList<String> transportAddresses = new ArrayList<String>();
			for (String transportAddress : HashMapExtensions.getKeys(_allocations)) {
				transportAddresses.add(transportAddress);
			}

			for (String transportAddress : transportAddresses) {
				this.removeAllocation(_allocations.get(transportAddress));
			}
		}
	}

	/**
	 * Keys are copied before closing each reserved socket; close errors are swallowed so one
	 * failure does not stop the rest.
	 */
	private void removeReservations() {
		synchronized (_reservationsLock) {
			ArrayList<String> udpReservations = new ArrayList<String>();
			for (String udpReservation : HashMapExtensions.getKeys(_reservations)) {
				udpReservations.add(udpReservation);
			}

			for (String udpReservation : udpReservations) {
				try
				{
					_reservations.get(udpReservation).close();
				}
				catch (Exception ex)
				{
				}
			}

			ArrayList<String> virtualUdpReservations = new ArrayList<String>();
			for (String virtualUdpReservation : HashMapExtensions.getKeys(_virtualReservations)) {
				virtualUdpReservations.add(virtualUdpReservation);
			}

			for (String virtualUdpReservation : virtualUdpReservations) {
				try
				{
					_virtualReservations.get(virtualUdpReservation).close();
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	/**
	 * Replies through the same socket the request arrived on, to the request's source address.
	 */
	private void sendResponse(UdpSocket udpSocket, VirtualUdpSocket virtualUdpSocket, STUNMessage response, TransportAddress remoteAddress) throws Exception {
		if (udpSocket != null) {
			udpSocket.send(response.getBytes(), remoteAddress.getIPAddress(), remoteAddress.getPort());
		}
		else {
			virtualUdpSocket.send(response.getBytes(), remoteAddress.getIPAddress(), remoteAddress.getPort());
		}
	}

	/**
	 * The port-counter locks are static, so every Server instance shares them, while each instance
	 * keeps its own counter.
	 */
	private static Object _nextUdpPortLock = new Object();
	private int _nextUdpPort = 0;
	private static Object _nextTcpPortLock = new Object();
	private HashMap<String, TURNTcpConnection> _tcpConnections = new HashMap<String, TURNTcpConnection>();
	private Object _tcpConnectionsLock = new Object();

	/**
	 * Picks the next port from the rotating counter and binds a relay socket there. With EVEN-PORT
	 * an odd counter is first raised to even, e.g. 49153 becomes 49154, and the wrap check runs
	 * after that bump. If the reserve-next-higher flag is set, port + 1 must also bind, otherwise
	 * the first socket is closed and false makes allocateUdpSocket try again.
	 */
	private boolean tryAllocateUdpSocket(TransportAddress localAddress, STUNEvenPortAttribute evenPort, TransportAddress remoteAddress, Holder<UdpSocket> relaySocket, Holder<VirtualUdpSocket> virtualRelaySocket, Holder<byte[]> reservation) throws Exception {
		boolean success = false;

		int localPort;
		synchronized (_nextUdpPortLock) {
			if (_nextUdpPort == 0) {
				_nextUdpPort = this.getRelayPortMin();
			}

			if (evenPort != null) {
				if (_nextUdpPort % 2 != 0) {
					_nextUdpPort++;
				}
			}

			if (_nextUdpPort > this.getRelayPortMax()) {
				_nextUdpPort = this.getRelayPortMin();
			}

			localPort = _nextUdpPort;
			_nextUdpPort++;
		}

		createUdpSocket(localAddress.getIPAddress(), localPort, relaySocket, virtualRelaySocket);

		// A failed bind returns false with no reservation, so the caller retries on the following
		// port.
		if (relaySocket.getValue() == null && virtualRelaySocket.getValue() == null) {
			reservation.setValue(null);
		}
		else {
			if (Log.getIsDebugEnabled()) {
				Log.debugFormat("UDP socket allocated on port {0} for {1}.", new String[] { IntegerExtensions.toString(localPort), remoteAddress.toString() });
			}

			if (evenPort != null && evenPort._reserveNextHigher) {
				success = this.tryAllocateUdpSocketReservation(localAddress, remoteAddress, localPort + 1, relaySocket.getValue(), virtualRelaySocket.getValue(), reservation);
			}
			else {
				reservation.setValue(null);
				success = true;
			}
		}

		return success;
	}

	/**
	 * Binds a second relay socket on the given port and holds it under a random 8-byte token for
	 * 30 seconds. If that bind fails, the already bound primary socket is closed and false
	 * returned, so no half-made pair is kept.
	 */
	private boolean tryAllocateUdpSocketReservation(TransportAddress localAddress, TransportAddress remoteAddress, int port, UdpSocket relaySocket, VirtualUdpSocket virtualRelaySocket, Holder<byte[]> reservation) throws Exception {
		boolean success = false;

		UdpSocket temporaryRelaySocket = null;
		VirtualUdpSocket virtualTemporaryRelaySocket = null;
		Holder<UdpSocket> temporaryRelaySocketHolder = new Holder<UdpSocket>(temporaryRelaySocket);
		Holder<VirtualUdpSocket> virtualTemporaryRelaySocketHolder = new Holder<VirtualUdpSocket>(virtualTemporaryRelaySocket);
		createUdpSocket(localAddress.getIPAddress(), port, temporaryRelaySocketHolder, virtualTemporaryRelaySocketHolder);

		temporaryRelaySocket = temporaryRelaySocketHolder.getValue();
		virtualTemporaryRelaySocket = virtualTemporaryRelaySocketHolder.getValue();

		if (temporaryRelaySocket == null && virtualTemporaryRelaySocket == null) {
			try {
				if (_udpSockets != null) {
					relaySocket.close();
				}
				else {
					virtualRelaySocket.close();
				}
			}
			catch (Exception ex) {
			}
			reservation.setValue(null);
		}
		else {
			reservation.setValue(new byte[8]);
			LockedRandomizer.nextBytes(reservation.getValue());
			// The Base64 string is the map key; allocate later converts the client's token bytes
			// the same way to find it.
			final String udpSocketReservation = Convert.toBase64String(reservation.getValue());
			if (Log.getIsDebugEnabled()) {
				Log.debugFormat("UDP socket reservation {0} created on port {1} for {2}.", new String[] { udpSocketReservation, IntegerExtensions.toString(port), remoteAddress.toString() });
			}
			synchronized (_reservationsLock) {
				if (_udpSockets != null) {
					_reservations.put(udpSocketReservation, temporaryRelaySocket);
				}
				else {
					_virtualReservations.put(udpSocketReservation, virtualTemporaryRelaySocket);
				}
			}

			final fm.icelink.Server server = this;
			// reservations expire after 30 seconds
			new TimeoutTimer(new SingleAction<Object>() { public void invoke(Object p) { try { server.expireReservedUdpSocket(p); } catch (Exception ex) { } } }, udpSocketReservation).start(30000);
			success = true;
		}

		return success;
	}

	/**
	 * Fails with the missing flag set when username, realm or MESSAGE-INTEGRITY is absent.
	 * Otherwise it asks the relay callback for credentials: a password is turned into a long-term
	 * key from username, realm and password, else the returned key bytes are used, and the result
	 * is whether the message integrity validates with that key. No callback or a null answer
	 * fails.
	 */
	boolean tryAuthenticate(STUNMessage request, RelayOperation operation, BooleanHolder missingCredentials, Holder<byte[]> longTermKeyBytes) {
		boolean result = false;

		STUNUsernameAttribute username = request.getUsername();
		STUNRealmAttribute realm = request.getRealm();
		STUNMessageIntegrityAttribute messageIntegrity = request.getMessageIntegrity();

		if (username == null || realm == null || messageIntegrity == null) {
			missingCredentials.setValue(true);
			longTermKeyBytes.setValue(null);
		}
		else {
			missingCredentials.setValue(false);

			SingleFunction<RelayAuthenticateArgs, RelayAuthenticateResult> relayAuthenticate = _relayAuthenticate;
			if (relayAuthenticate != null) {
				RelayAuthenticateResult p = relayAuthenticate.invoke(new RelayAuthenticateArgs(username.getValue(), realm.getValue(), operation));
				if (p == null) {
					longTermKeyBytes.setValue(null);
				}
				else {
					if (p.getPassword() != null) {
						longTermKeyBytes.setValue(STUN.createLongTermKey(username.getValue(), realm.getValue(), p.getPassword()));
					}
					else {
						longTermKeyBytes.setValue(p.getLongTermKeyBytes());
					}

					result = messageIntegrity.isValid(longTermKeyBytes.getValue());
				}
			}
			else {
				longTermKeyBytes.setValue(null);
			}
		}

		return result;
	}

	/**
	 * Looks up by client address and prunes lazily: an expired entry is removed and closed and
	 * reported as not found, so callers never see an expired allocation.
	 */
	private boolean tryGetAllocation(TransportAddress remoteAddress, Holder<TURNAllocation> allocation) {
		allocation.setValue(null);
		boolean result = false;

		synchronized (_allocationsLock) {
			if (HashMapExtensions.tryGetValue(_allocations, remoteAddress.toString(), allocation)) {
				if (allocation.getValue().getIsExpired()) {
					this.removeAllocation(allocation.getValue());

					if (Log.getIsWarnEnabled()) {
						Log.warnFormat("Socket allocation for {0} has expired and been removed.", new String[] { remoteAddress.toString() });
					}

					allocation.setValue(null);
				}
				else {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Looks up by the decimal string of the id, under the connection lock.
	 */
	boolean tryGetTcpConnection(long connectionID, Holder<TURNTcpConnection> tcpConnection) {
		synchronized (_tcpConnectionsLock) {
			return HashMapExtensions.tryGetValue(_tcpConnections, LongExtensions.toString(connectionID), tcpConnection);
		}
	}

	/**
	 * Keeps receiving while each receive completes synchronously, handling the data inline; a
	 * pending receive returns false and its completion callback calls back in here later. The loop
	 * also stops once the socket is closed.
	 */
	private void doUdpReceive(UdpSocket udpSocket, VirtualUdpSocket virtualUdpSocket) {
		while (
			(udpSocket == null || !udpSocket.getIsClosed()) &&
			(virtualUdpSocket == null || !virtualUdpSocket.getIsClosed()) &&
			this.udpReceive(udpSocket, virtualUdpSocket)
		) {
			/* Intentional wrapper for while-loop. */
		}
	}

	/**
	 * For real sockets receiveAsync reports whether it finished at once; then the success or
	 * failure handler runs here and true is returned, and the loop in doUdpReceive takes the place
	 * of the complete handler. Virtual sockets always return false and continue through the
	 * callbacks. Any exception closes the socket, which ends its receive chain.
	 */
	private boolean udpReceive(UdpSocket udpSocket, VirtualUdpSocket virtualUdpSocket) {
		boolean success = false;

		try
		{
			if (_udpReceiveArgs == null) {
				UdpReceiveArgs args = new UdpReceiveArgs(null);
				args.setOnSuccess(_udpReceiveSuccessEvent);
				args.setOnFailure(_udpReceiveFailureEvent);
				args.setOnComplete(_udpReceiveCompleteEvent);
				_udpReceiveArgs = args;
			}

			UdpReceiveSuccessArgs successArgs = null;
			UdpReceiveFailureArgs failureArgs = null;
			UdpReceiveCompleteArgs completeArgs = null;

			if (udpSocket != null) {
				Holder<UdpReceiveSuccessArgs> successArgsHolder = new Holder<UdpReceiveSuccessArgs>(successArgs);
				Holder<UdpReceiveFailureArgs> failureArgsHolder = new Holder<UdpReceiveFailureArgs>(failureArgs);
				Holder<UdpReceiveCompleteArgs> completeArgsHolder = new Holder<UdpReceiveCompleteArgs>(completeArgs);
				boolean completedSynchronously = udpSocket.receiveAsync(_udpReceiveArgs, successArgsHolder, failureArgsHolder, completeArgsHolder);
				successArgs = successArgsHolder.getValue();
				failureArgs = failureArgsHolder.getValue();
				completeArgs = completeArgsHolder.getValue();
				if (completedSynchronously) {
					if (successArgs != null) {
						_udpReceiveSuccessEvent.invoke(successArgs);
					}
					else {
						_udpReceiveFailureEvent.invoke(failureArgs);
					}

					success = true;
				}
			}
			else {
				virtualUdpSocket.receiveAsync(_udpReceiveArgs);
			}
		}
		catch (Exception ex) {
			if (Log.getIsDebugEnabled()) {
				Log.debug(fm.StringExtensions.format("Could not receive on server UDP socket. {0}", ex.getMessage()));
			}
			if (udpSocket != null) {
				udpSocket.close();
			}
			else {
				virtualUdpSocket.close();
			}
		}

		return success;
	}

	/**
	 * Every exception from handling one datagram is swallowed, so a bad packet never stops the
	 * receive chain.
	 */
	private void udpReceiveSuccess(UdpReceiveSuccessArgs e) throws Exception, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNBadRequestException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException {
		try
		{
			processBuffer(e.getSocket(), VirtualUdpSocketExtensions.getVirtualSocket(e), e.getBuffer(), new TransportAddress(e.getRemoteIPAddress(), e.getRemotePort()));
		}
		catch (Exception ex)
		{

		}
	}

	private void udpReceiveFailure(UdpReceiveFailureArgs e) {

	}

	/**
	 * Each asynchronous completion restarts the receive loop for the socket that completed, while
	 * the server runs.
	 */
	private void udpReceiveComplete(UdpReceiveCompleteArgs e) {
		if (_running) {
			this.doUdpReceive(e.getSocket(), VirtualUdpSocketExtensions.getVirtualSocket(e));
		}
	}

	/**
	 * Datagrams of length 0 are ignored. The mask 192 keeps the two top bits of the first byte: 0
	 * means a STUN message and 64 means channel data; e.g. a first byte of 1 gives 0 and a first
	 * byte of 65 gives 64. Anything else, including first bytes of 128 or more, is dropped.
	 */
	private void processBuffer(UdpSocket udpSocket, VirtualUdpSocket virtualUdpSocket, byte[] buffer, TransportAddress remoteAddress) throws Exception, fm.icelink.STUNUnauthorizedException, fm.icelink.STUNStaleNonceException, fm.icelink.STUNAllocationMismatchException, fm.icelink.STUNBadRequestException, fm.icelink.STUNUnsupportedTransportProtocolException, fm.icelink.STUNWrongCredentialsException {
		if (ArrayExtensions.getLength(buffer) > 0) {
			int firstByte = buffer[0];

			// the two leading bits tell STUN messages (00) from channel data (01)
			boolean stunMessage = (firstByte & _requestBitmask) == 0;
			boolean channelData = (firstByte & _requestBitmask) == 64;
			if (stunMessage) {
				// Unparseable messages give null and are dropped without a reply.
				STUNMessage request = STUNMessage.parseBytes(buffer);
				if (request != null) {
					STUNMessage response = this.process(request, udpSocket, virtualUdpSocket, remoteAddress);
					if (response != null) {
						this.sendResponse(udpSocket, virtualUdpSocket, response, remoteAddress);
					}
				}
			}
			else if (channelData && ArrayExtensions.getLength(buffer) >= 4) {
				int channelNumber = Binary.fromBytes16(buffer, 0, false);
				int messageLength = Binary.fromBytes16(buffer, 2, false);
				// The declared length must fit after the 4-byte header; e.g. a 104-byte datagram
				// accepts lengths up to 100 and drops 101. Bytes past the declared length are
				// ignored.
				if (messageLength >= 0 && messageLength <= ArrayExtensions.getLength(buffer) - 4) {
					this.processChannelData(buffer, 4, messageLength, channelNumber, remoteAddress);
				}
			}
		}
	}
}
