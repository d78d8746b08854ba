/*
 * Models one negotiated media line as ICE components and carries it from SDP to live traffic.
 * There is a single component when RTP and RTCP are multiplexed or the protocol is SCTP; otherwise
 * there is an RTP component with id 1 and an RTCP component with id 2. fromSDPMediaDescription and
 * toSDPMediaDescription translate between SDP attributes and the stream's settings, and each
 * setter that affects transport pushes the stream-wide settings into the components through
 * updateComponentProps. discoverCandidates binds UDP or virtual sockets, ranks the host candidates
 * by adapter speed, then asks the configured servers for server-reflexive and relayed candidates;
 * the STUN and TURN retries run inside the request callbacks. Outgoing RTP is numbered, encrypted,
 * counted and kept for NACK resends, while incoming RTP and RTCP arrive through the callbacks that
 * setComponentCallbacks installs and feed loss, jitter and round-trip statistics into the periodic
 * reports sendRTCP builds.
 */
package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.Action5;
import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.Binary;
import fm.BitAssistant;
import fm.BooleanHolder;
import fm.CallbackState;
import fm.DateExtensions;
import fm.DoubleAction;
import fm.Dynamic;
import fm.EmptyAction;
import fm.Global;
import fm.Guid;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.IntegerHolder;
import fm.LockedRandomizer;
import fm.Log;
import fm.LongExtensions;
import fm.ManagedThread;
import fm.MathAssistant;
import fm.NetworkBuffer;
import fm.ParseAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.UdpSocket;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

class ICEMediaStream extends Dynamic {
  /**
   * Weight of the old value in the round-trip-time moving average: new = 0.75 * old + 0.25 *
   * sample, so an old 0.2 s and a sample of 0.4 s give 0.25 s.
   */
  private static double _roundTripTimeAlpha = 0.75;
	private String __cname;
  private int __deadStreamTimeout;
  private boolean __disableKeepAliveThread;
  private String __dtlsLocalFingerprint;
  private String __dtlsLocalFingerprintAlgorithm;
  private String __dtlsRemoteFingerprint;
  private String __dtlsRemoteFingerprintAlgorithm;
  private int __index;
  private int __keepAliveInterval;
  private String __password;
  private String __peerCname;
  private String __peerPassword;
  private String __peerUsername;
  private StreamProtocol __protocol;
  private ICEAgentRole __role;
  /**
   * Set from the constructor argument; fromSDPMediaDescription always passes 65535, the number of
   * inbound SCTP streams this side accepts.
   */
  private int __sctpChannelCount;
  private long __sctpMaxMessageSize;
  private int __sctpPort;
  private String __sctpProtocol;
  private String __sdpMediaType;
  private boolean __suppressPrivateCandidates;
  private boolean __suppressPublicCandidates;
  private boolean __suppressRelayCandidates;
  private long __tieBreaker;
  private boolean __useDtls;
  private String __username;
  /**
   * The sent byte and packet counters for RTP and RTCP are kept modulo 2^32: each increment
   * subtracts 4294967296 once that value is reached, so they roll over to 0 like 32-bit RTCP
   * counters.
   */
  private long _bytesSentRTCP;
  private long _bytesSentRTP;
  private boolean _completed;
  /**
   * Index 0 holds the component with id 1 (RTP or SCTP) and index 1, when present, the component
   * with id 2 (RTCP); fetchComponentById depends on this id-minus-one layout.
   */
  private ICEComponent[] _components;
  private Direction _direction;
  private boolean _disableAutomaticReports;
  private boolean _disabled;
  private Certificate _dtlsCertificate;
  private CipherSuite[] _dtlsCipherSuites;
  private ProtocolVersion _dtlsClientVersion;
  private ProtocolVersion _dtlsServerMaxVersion;
  private ProtocolVersion _dtlsServerMinVersion;
  private EncryptionRole _encryptionRole;
  private int _inboundPacketsLostRTP;
  private boolean _multiplexRtpRtcp;
  private boolean _offerDtls;
  private EmptyAction _onDTLSFinished;
  private SingleAction<byte[]> _onDTLSRemoteCertificate;
  private SingleAction<ICEMediaStream> _onDeadStream;
  private SingleAction<ICECandidate> _onLocalCandidate;
  private SingleAction<String> _onPeerClose;
  private Action4<RTCPPacket[], ICECandidate, TransportAddress, ICEMediaStream> _onRTCPPackets;
  private Action5<RTPPacket, ICECandidate, TransportAddress, ICEMediaFormat, ICEMediaStream> _onRTPPacket;
  private SingleAction<ICEMediaStream> _onRelayFailure;
  private EmptyAction _onSCTPFinished;
  private Action3<SCTPMessage, Integer, ICEMediaStream> _onSCTPMessage;
  private Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> _onSTUNRequest;
  private DoubleAction<RTCPPacket[], ICEMediaStream> _onSendRTCPPackets;
  private int _outboundPacketsLostRTP;
  private long _packetsSentRTCP;
  private long _packetsSentRTP;
  /**
   * Each address here yields a server-reflexive candidate with the host candidate's port,
   * synthesized in startHostCandidates without contacting any server.
   */
  private String[] _publicIPAddresses;
  private double _roundTripTime;
  private RtpMode _rtpMode;
  /**
   * Number of slots in the __sentPackets ring that answers NACKs; the constructor replaces a
   * negative value with 100.
   */
  private int _sendNackBufferLength;
  private TransportAddress[] _serverAddresses;
  private long _synchronizationSource;
	/**
	 * TURN credentials stored by discoverCandidates and handed to every allocate request that
	 * startHostCandidates issues; they must be set before host candidates are started.
	 */
	private String[] _turnPasswords;
	private String[] _turnRealms;
	private String[] _turnUsernames;
  /**
   * When not null, createSocket binds virtual sockets on the adapter whose IP address matches
   * instead of real UDP sockets.
   */
  private VirtualAdapter[] _virtualAdapters;

  /**
   * Passed unchanged to each real UdpSocket created in createSocket.
   */
  int _maxQueuedPackets = -1;
  /**
   * Port range for host candidates; gatherHostCandidates reads it each time it chooses a port, so
   * the owner sets it before candidates are gathered.
   */
  int _portMin = -1;
  int _portMax = -1;
  /**
   * Keys under which the server bind or allocate arguments ride on each outgoing request, so the
   * success and failure handlers can recover them and then unset them.
   */
  private String _serverAllocateArgsKey = "fm.icelink.icemediastream.serverallocateargs";
  private String _serverBindArgsKey = "fm.icelink.icemediastream.serverbindArgs";

  private ArrayList<EncryptionMode> __encryptionModes = new ArrayList<EncryptionMode>();
  private ArrayList<SDPCryptoAttribute> __cryptoAttributes = new ArrayList<SDPCryptoAttribute>();
  private ArrayList<ICEMediaFormat> __mediaFormats = new ArrayList<ICEMediaFormat>();
  /**
   * Starts from a random value; doSendRTP hands it to each new packet, increments it and wraps it
   * at 65536 to stay within RTP's 16-bit sequence space.
   */
  private int _sendSequenceNumber = LockedRandomizer.next(64512) + 512;
  /**
   * Counts of RTP packets and payload octets sent, guarded by _sentCountsLock because doSendRTP
   * writes them while validateSrPacket reads them for sender reports.
   */
  private long _sentPacketCount = 0;
  private long _sentOctetCount = 0;
  private Object _sentCountsLock = new Object();
  /**
   * Anchor captured on the first send: the first packet's RTP timestamp, the clock ticks at that
   * moment, and RTP clock cycles per 100 ns tick, which validateSrPacket uses to extrapolate the
   * current RTP timestamp.
   */
  private long _firstSendRTPTimestamp = -1;
  private long _firstSendTicks = -1;
  private double _sendRTPCyclesPerTick = -1;
  /**
   * Time of the last automatic report in ticks; the interval of 10,000,000 ticks equals one second
   * at 10,000 ticks per millisecond.
   */
  private long _lastReportSent = -1;
  private Object _lastReportLock = new Object();
  private int _reportIntervalInTicks = 10000000;
  /**
   * Scratch flags for one generic NACK: slot 0 is the reported packet and slots 1 to 16 the
   * packets flagged in its bitmask.
   */
  private boolean[] _sequenceNumberPlus = new boolean[17];
  /**
   * Ring of encrypted RTP packets indexed by sequence number modulo its length; the constructor
   * allocates it with _sendNackBufferLength slots.
   */
  private byte[][] __sentPackets = (byte[][])null;
  /**
   * Highest sequence number sent so far; -1 until the first successful send, and sendRTP uses it
   * to bound the accepted window.
   */
  private int _highestSentSequenceNumber = -1;
  /**
   * SDES item type that getSdes writes and validateSdesPacket looks for when it fills in the CNAME
   * text.
   */
  private byte _sdesCnameType = 1;
  /**
   * Remote synchronization source, taken from the first RTP packet received; -1 means nothing has
   * been received, which also decides whether reports carry a report block.
   */
  private long _remoteSynchronizationSource = -1;
  /**
   * Lowest and highest extended packet indexes seen, from which validateReportPacket derives the
   * expected packet count.
   */
  private long _minReceivedPacketIndex = -1;
  private long _maxReceivedPacketIndex = -1;
  /**
   * Received packet total plus the received and expected totals at the previous report, so each
   * report can compute loss over its own interval.
   */
  private long _receivedPacketCount = 0;
  private long _lastReceivedPacketCount = 0;
  private long _lastExpectedPacketCount = 0;
  /**
   * Previous transit time in RTP clock units and the running interarrival jitter estimate updated
   * by processRTPPacket.
   */
  private long _lastReceiveTransit = 0;
  private double _receiveJitter = 0;
  /**
   * NTP timestamp of the last sender report received and the local ticks at its arrival; reports
   * echo the first and compute their delay from the second.
   */
  private long _lastSenderReportNTPTimestamp = 0;
  private long _lastSenderReportTicks = 0;
  /**
   * Baseline of the first RTP packet received, mapping local ticks to the remote RTP clock for the
   * jitter calculation.
   */
  private long _minReceivedRTPTimestamp = -1;
  private long _minReceivedTicks = -1;
  private double _receiveRTPCyclesPerTick = -1;
  private Object _receiveRTPLock = new Object();
  private Object _receiveRTCPLock = new Object();
  /**
   * State for the debug-only summary of how many generic NACKs arrived per interval of at least
   * one second.
   */
  private int _nackReportingInterval = 1000; // ms
  private int _nacksReceivedDuringInterval = 0;
  private long _lastNackReportTicks = -1;
  private int _ticksPerMillisecond = 10000;
  /**
   * Highest received 16-bit sequence number and the roll-over count, which getReceivedPacketIndex
   * combines into an extended index.
   */
  private long _receivedHighestSequenceNumber = -1;
  private long _receivedROC = 0;
  /**
   * Number of components whose close has not completed yet, decremented under _closeLock.
   */
  private int _closeRemaining = 0;
  private Object _closeLock = new Object();

  /**
   * Adds a format to the list and refreshes only the RTP component, since that component is the
   * one that carries media formats for RTP.
   */
  public void addMediaFormat(ICEMediaFormat format) {
    __mediaFormats.add(format);

    // Update component.
    updateComponentProps(getRtpComponent());
  }

  /**
   * Spreads local preferences from 0 to 65535 in proportion to adapter speed, so faster adapters
   * rank higher, and then makes every value unique. An empty array leaves min and max at -1, gives
   * a span of 0 and changes nothing.
   */
  private void assignLocalPreferencesToHostCandidates(ICEUdpHostCandidate[] hostCandidates) throws Exception {
    // Compute the range of link speeds and the ideal
    // steps between each link speed.
    long[] adapterSpeeds = new long[ArrayExtensions.getLength(hostCandidates)];

    // -1 marks "not set yet", so the first candidate seeds both the minimum and the maximum.
    long minSpeed = -1, maxSpeed = -1;
    for (int i = 0; i < ArrayExtensions.getLength(hostCandidates); ++i) {
      long adapterSpeed = hostCandidates[i].getAdapterSpeed();
      adapterSpeeds[i] = adapterSpeed;
      if (minSpeed == -1 || adapterSpeed < minSpeed) minSpeed = adapterSpeed;
      if (maxSpeed == -1 || adapterSpeed > maxSpeed) maxSpeed = adapterSpeed;
    }

    int maxPreference = 65535;
    // For speeds 10, 100 and 1000 the span is 990 and the step is 65535 / 990 ≈ 66.2, giving
    // preferences 0, about 5957, and 65535.
    long speedSpan = maxSpeed - minSpeed;

    // Adjust local preferences.
    double preferenceStep = 0;
    if (speedSpan > 0) preferenceStep = (double)maxPreference / (double)speedSpan;
    HashMap<String, Object> dictionary = new HashMap<String, Object>();
    for (ICEUdpHostCandidate candidate : hostCandidates) {
      long speedOffset = candidate.getAdapterSpeed() - minSpeed;

      // A step of 0 means every adapter has the same speed, or there is only one candidate.
      if (preferenceStep == 0) {
        // We cannot differentiate by link speed, so just set
        // all local preferences to the highest value and
        // the foundationId will be all that differentiates the
        // candidates.
        candidate.setLocalPreference(maxPreference);
      }
      else {
        // We can differentiate by link speed.
        double scaledPreference = speedOffset * preferenceStep;
        // The cast truncates the fraction, which is one reason two candidates can land on the same
        // value.
        candidate.setLocalPreference((int)scaledPreference);
      }

			// Guarantee there is no collision due to lossy conversion.
			boolean searchDown = true;
			// Walks away from a preference already taken: three candidates with equal speed get
			// 65535, 65534 and 65533. Keys are the preferences as strings.
			while (dictionary.containsKey(IntegerExtensions.toString(candidate.getLocalPreference()))) {
				// Counting down reaches 0 only if every lower value is taken; from there it
				// switches to counting up for this candidate.
				if (candidate.getLocalPreference() == 0) searchDown = false;
				candidate.setLocalPreference(searchDown ? candidate.getLocalPreference() - 1 : candidate.getLocalPreference() + 1);
      }
			// Records the final preference so later candidates avoid it.
			HashMapExtensions.getItem(dictionary).put(IntegerExtensions.toString(candidate.getLocalPreference()), new Object());
    }
  }

  /**
   * Sends an RTCP goodbye for RTP streams while the sockets are still open, then closes each
   * component. The caller's callbackState runs once, after the last component reports completion.
   */
  public void close(final String reason, boolean peerClosed, final CallbackState callbackState) throws Exception {
    if (Global.equals(getProtocol(), StreamProtocol.Rtp)) {
      sendBye(reason);
    }

    // Close all components.
  	_closeRemaining = ArrayExtensions.getLength(getComponents());
  	// The counter is set before any close starts, so a component that completes at once cannot
  	// bring it to zero early.
  	for (ICEComponent component : getComponents()) {
  		final ICEMediaStream stream = this;
  		// Each component gets a wrapper whose state is the caller's callbackState, and
  		// closeComplete receives that state back; exceptions from it are dropped.
  		component.close(reason, peerClosed, new CallbackState(
  			new SingleAction<Object>() { public void invoke(Object state) { try {
  				stream.closeComplete(state);
  			} catch (Exception ex) { } } },
  			callbackState
  		));
  	}
  }

  /**
   * Only the call that brings the counter to zero proceeds, so the caller's callback runs exactly
   * once, outside the lock.
   */
  private void closeComplete(Object state) {
    synchronized (_closeLock) {
      --_closeRemaining;
      if (_closeRemaining > 0) return;
    }

    // The last component has closed.
    if (state != null) {
      ((CallbackState)state).execute();
    }
  }

	/**
	 * Returns its results through the holders: exactly one of socket and virtualSocket is set, and
	 * addressInUse reports whether a real bind found the port taken.
	 */
	private void createSocket(
    boolean ipv6,
    String ipAddress,
    int port,
    Holder<UdpSocket> socket,
    Holder<VirtualUdpSocket> virtualSocket,
    BooleanHolder addressInUse
  ) throws Exception {
    // Create a socket that is bound to this local address and
    // port, or if there is a virtual adapter, create a virtual socket.
    if (getVirtualAdapters() != null) {
      // In virtual mode the real socket holder is cleared so the caller cannot see a stale value.
      socket.setValue(null);

      VirtualAdapter matchingAdapter = null;
      for (VirtualAdapter virtualAdapter : getVirtualAdapters()) {
        if (Global.equals(virtualAdapter.getIPAddress(), ipAddress)) {
          matchingAdapter = virtualAdapter;
          break;
        }
      }

      // With virtual adapters configured, an IP address that none of them owns is a hard error,
      // not a busy port.
      if (matchingAdapter == null) throw new Exception("Could not find matching virtual adapter.");

      // Virtual binds never report a port as in use, so the caller's port search ends on its first
      // draw.
      addressInUse.setValue(false);
      virtualSocket.setValue(new VirtualUdpSocket(matchingAdapter));
      virtualSocket.getValue().bind(ipAddress, port);
    }
    else {
      virtualSocket.setValue(null);

      // The real socket is created for the address family of the local address and told the queue
      // limit before it binds.
      socket.setValue(new UdpSocket(ipv6));
      socket.getValue().setMaxQueuedPackets(_maxQueuedPackets);
      socket.getValue().bind(ipAddress, port, addressInUse);
    }
  }

	/**
	 * Gathers host candidates on every local address, ranks them, and starts them, which in turn
	 * launches the server bind and allocate requests.
	 */
	public void discoverCandidates(
		ICELocalAddress[] localAddresses,
		String[] turnUsernames,
		String[] turnRealms,
		String[] turnPasswords
	) throws Exception {
    // Kept in fields because the allocate requests are built later, in startHostCandidates.
    _turnUsernames = turnUsernames;
    _turnRealms = turnRealms;
    _turnPasswords = turnPasswords;

    ArrayList<ICEUdpHostCandidate> list = new ArrayList<ICEUdpHostCandidate>();
    for (ICELocalAddress address : localAddresses) {
      // A failure on one address is logged and skipped, so the other addresses still contribute
      // candidates.
      try {
	      ArrayListExtensions.addRange(list, gatherHostCandidates(address));
      }
      catch (Exception ex) {
        Log.warn(StringExtensions.format("Could not gather host candidates from {0}.", address.toString()), ex);
      }
    }
    ICEUdpHostCandidate[] hostCandidates = list.toArray(new ICEUdpHostCandidate[0]);

    // Preferences must be assigned before the candidates are started, since starting adds them to
    // components and raises them to the handler.
    assignLocalPreferencesToHostCandidates(hostCandidates);
    startHostCandidates(hostCandidates);
  }

  /**
   * Adds the server-reflexive and relayed candidates from a TURN allocation to the host
   * candidate's component and announces each one, skipping any whose redundancy key the component
   * already has.
   */
  private void discoverCandidatesServerAllocateSuccess(ICEServerAllocateSuccessArgs e) throws Exception {
		ICEComponent component = fetchComponentById(e.getHostCandidate().getComponentId());

		// Several servers or host candidates can report the same reflexive address; the redundancy
		// check keeps it from being announced twice.
		if (!isRedundant(e.getServerReflexiveCandidate(), component)) {
	    component.addCandidate(e.getServerReflexiveCandidate(), getRole());
	    raiseLocalCandidate(e.getServerReflexiveCandidate());
	  }

	  if (!isRedundant(e.getRelayedCandidate(), component)) {
	    component.addCandidate(e.getRelayedCandidate(), getRole());
	    raiseLocalCandidate(e.getRelayedCandidate());
	  }
  }

  /**
   * Same as the allocate case but only for the server-reflexive candidate a STUN binding yields.
   */
  private void discoverCandidatesServerBindSuccess(ICEServerBindSuccessArgs e) throws Exception {
		ICEComponent component = fetchComponentById(e.getHostCandidate().getComponentId());

		if (!isRedundant(e.getServerReflexiveCandidate(), component)) {
	    component.addCandidate(e.getServerReflexiveCandidate(), getRole());
	    raiseLocalCandidate(e.getServerReflexiveCandidate());
	  }
  }

  /**
   * Numbers, stamps, encrypts, stores and sends one RTP packet. It returns -1 when there is no
   * component, no encryptor or no encrypted output, and getSocketClosed() when the socket is
   * closed; otherwise it returns sendRaw's count less the estimated header and authentication
   * overhead.
   */
  private int doSendRTP(RTPPacket packet) throws Exception {
    ICEComponent rtpComponent = getRtpComponent();
    if (rtpComponent == null) return -1;

    Encryptor encryptor = rtpComponent.getEncryptor();
    if (encryptor == null) return -1;

    // A negative sequence number marks a new packet; resends keep theirs so the receiver sees the
    // original number.
    if (packet.getSequenceNumber() < 0) {
      // Assign sequence number this is not a resend.
      packet.setSequenceNumber(_sendSequenceNumber);

      ++_sendSequenceNumber;
      // Wraps 65535 to 0, keeping the counter within 16 bits.
      if (_sendSequenceNumber == 0x00010000) _sendSequenceNumber = 0;
    }

    // Assign a synchronization source if it is not already defined.
    if (packet.getSynchronizationSource() == 0) {
      packet.setSynchronizationSource(getSynchronizationSource());
    }

    // If this is the first call, set timestamps to help map
    // between local and remote timespaces.
    if (_firstSendRTPTimestamp == -1) {
      // The first packet's payload type must map to a known media format, since its clock rate
      // sets the send timing.
      ICEMediaFormat mediaFormat = getMediaFormatFromPayloadType(packet.getPayloadType());

      _firstSendRTPTimestamp = packet.getTimestamp();
      _firstSendTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
      // Clock cycles per 100 ns tick: a 90000 Hz clock gives 0.009 cycles per tick, an 8000 Hz
      // clock 0.0008.
      _sendRTPCyclesPerTick = mediaFormat.getClockRate() / 1E07;
    }

    int packetCount = 1;
    // Measured before encryption, so the sender report's octet count covers payload bytes only.
    int payloadLength = ArrayExtensions.getLength(packet.getPayload());

    // A null result means the encryptor produced nothing to send, and counters and buffers are
    // left as they were.
    byte[] buffer = encryptor.encryptRTP(packet);
    if (buffer == null) return -1;
    // The buffer is stored before it is sent, so a NACK that arrives right away can already find
    // it.
    writeSentPacket(buffer);
    long bytesSent = getBytesSentRTP() + ArrayExtensions.getLength(buffer);
    // Byte and packet totals count the encrypted datagrams and wrap at 2^32.
    if (bytesSent >= 4294967296L) bytesSent -= 4294967296L;
    setBytesSentRTP(bytesSent);
    long packetsSent = getPacketsSentRTP() + 1;
    if (packetsSent >= 4294967296L) packetsSent -= 4294967296L;
    setPacketsSentRTP(packetsSent);
    // sendRaw returns -1 for a closed socket, which is turned into the distinct closed code; other
    // values pass through with overhead removed.
    int sendRaw = rtpComponent.sendRaw(buffer);
    if (sendRaw == -1) {
      return getSocketClosed();
    }
    else if (sendRaw > 0) {
      // Subtract header overhead.
      sendRaw -= 12;

      // Subtract encryption overhead.
      EncryptionMode encryptionMode = encryptor.getEncryptionMode();
      // Default and NullStrong carry a 10-byte authentication tag and Aes128Weak and NullWeak a
      // 4-byte tag, on top of the 12-byte RTP header; with Default, 1172 bytes sent become 1150.
      if (encryptionMode == EncryptionMode.Default || encryptionMode == EncryptionMode.NullStrong) {
        sendRaw -= 10;
      }
      else if (encryptionMode == EncryptionMode.Aes128Weak || encryptionMode == EncryptionMode.NullWeak) {
        sendRaw -= 4;
      }
    }


    synchronized (_sentCountsLock) {
      // Each send adds one packet and its payload length, both wrapping at 2^32 like the RTCP
      // sender report fields.
      long sentPackets = _sentPacketCount + packetCount;
      if (sentPackets >= 4294967296L) sentPackets -= 4294967296L;
      _sentPacketCount = sentPackets;

      long sentOctets = _sentOctetCount + payloadLength;
      if (sentOctets >= 4294967296L) sentOctets -= 4294967296L;
      _sentOctetCount = sentOctets;
    }

    // See if we should send a periodic report.
    sendReportIfNeeded();

    // Sending RTP may also trigger the periodic RTCP report before this returns.
    return sendRaw;
  }

  /**
   * Component ids start at 1, so id 1 maps to index 0 and id 2 to index 1.
   */
  ICEComponent fetchComponentById(int id) {
  	return getComponents()[id - 1];
  }

  /**
   * Builds a stream from a remote SDP media section. Session-level attributes are read first and
   * media-level ones second, so a media-level value of the same kind replaces the session one,
   * while crypto attributes from both levels are kept.
   */
  public static ICEMediaStream fromSDPMediaDescription(
		SDPMediaDescription mediaDescription,
		SDPMessage message,
		TransportAddress[] serverAddresses,
		int index,
		int sendNackBufferLength
	) throws Exception {
    // Collectors for the attributes found; the single-valued ones keep whichever attribute of
    // their kind came last.
    ArrayList<SDPRtpMapAttribute> rtpMapAttributes = new ArrayList<SDPRtpMapAttribute>();
    ArrayList<SDPCryptoAttribute> cryptoAttributes = new ArrayList<SDPCryptoAttribute>();
    SDPFingerprintAttribute fingerprintAttribute = null;
    SDPIceUfragAttribute iceUfragAttribute = null;
    SDPIcePasswordAttribute icePasswordAttribute = null;
    SDPSetupAttribute setupAttribute = null;
    SDPAttribute rtcpMuxAttribute = null;
    SDPSctpMapAttribute sctpMapAttribute = null;
    SDPSctpMaxMessageSizeAttribute sctpMaxMessageSizeAttribute = null;
    SDPSsrcAttribute cnameAttribute = null;
    // Applies when neither level names a direction.
    Direction direction = Direction.SendReceive;

    // Session attributes.
    for (SDPAttribute attribute : message.getSessionAttributes()) {
      // Session level: only crypto, fingerprint, ICE credentials, setup and direction are read
      // here.
      if (attribute instanceof SDPCryptoAttribute) {
        cryptoAttributes.add((SDPCryptoAttribute)attribute);
      }
      else if (attribute instanceof SDPFingerprintAttribute) {
        fingerprintAttribute = (SDPFingerprintAttribute)attribute;
      }
      else if (attribute instanceof SDPIceUfragAttribute) {
        iceUfragAttribute = (SDPIceUfragAttribute)attribute;
      }
      else if (attribute instanceof SDPIcePasswordAttribute) {
        icePasswordAttribute = (SDPIcePasswordAttribute)attribute;
      }
      else if (attribute instanceof SDPSetupAttribute) {
        setupAttribute = (SDPSetupAttribute)attribute;
      }
      else if (attribute instanceof SDPSendReceiveAttribute) {
        direction = Direction.SendReceive;
      }
      else if (attribute instanceof SDPSendOnlyAttribute) {
        direction = Direction.SendOnly;
      }
      else if (attribute instanceof SDPReceiveOnlyAttribute) {
        direction = Direction.ReceiveOnly;
      }
      else if (attribute instanceof SDPInactiveAttribute) {
        direction = Direction.Inactive;
      }
    }

    // Media attributes.
    for (SDPAttribute attribute : mediaDescription.getMediaAttributes()) {
      // Media level: adds rtpmap, rtcp-mux, SCTP and ssrc attributes to what the session level
      // reads.
      if (attribute instanceof SDPRtpMapAttribute) {
        rtpMapAttributes.add((SDPRtpMapAttribute)attribute);
      }
      else if (attribute instanceof SDPCryptoAttribute) {
        cryptoAttributes.add((SDPCryptoAttribute)attribute);
      }
      else if (attribute instanceof SDPFingerprintAttribute) {
        fingerprintAttribute = (SDPFingerprintAttribute)attribute;
      }
      else if (attribute instanceof SDPIceUfragAttribute) {
        iceUfragAttribute = (SDPIceUfragAttribute)attribute;
      }
      else if (attribute instanceof SDPIcePasswordAttribute) {
        icePasswordAttribute = (SDPIcePasswordAttribute)attribute;
      }
      else if (attribute instanceof SDPSetupAttribute) {
        setupAttribute = (SDPSetupAttribute)attribute;
      }
      else if (attribute instanceof SDPRtcpMuxAttribute) {
        rtcpMuxAttribute = attribute;
      }
      else if (attribute instanceof SDPSendReceiveAttribute) {
        direction = Direction.SendReceive;
      }
      else if (attribute instanceof SDPSendOnlyAttribute) {
        direction = Direction.SendOnly;
      }
      else if (attribute instanceof SDPReceiveOnlyAttribute) {
        direction = Direction.ReceiveOnly;
      }
      else if (attribute instanceof SDPInactiveAttribute) {
        direction = Direction.Inactive;
      }
      else if (attribute instanceof SDPSctpPortAttribute) {
        // Ignored.
      }
      else if (attribute instanceof SDPSctpMaxMessageSizeAttribute) {
        sctpMaxMessageSizeAttribute = (SDPSctpMaxMessageSizeAttribute)attribute;
      }
      else if (attribute instanceof SDPSctpMapAttribute) {
        sctpMapAttribute = (SDPSctpMapAttribute)attribute;
      }
      else if (attribute instanceof SDPSsrcAttribute) {
        SDPSsrcAttribute ssrcAttribute = (SDPSsrcAttribute)attribute;
        // Only the ssrc attribute named "cname" is kept, since it supplies both the
        // synchronization source and the CNAME.
        if (Global.equals(ssrcAttribute.getAttributeName(), "cname")) cnameAttribute = ssrcAttribute;
      }
    }

    // Determine protocol.
    StreamProtocol protocol = StreamProtocol.Rtp;
    // Default SCTP protocol label and inbound stream limit, used unless an sctpmap attribute says
    // otherwise.
    String sctpProtocol = "icelink";
    int inboundStreamCount = 65535;
    // Any transport protocol containing "SCTP" makes this a data stream; everything else is
    // treated as RTP.
    if (StringExtensions.indexOf(mediaDescription.getMedia().getTransportProtocol(), "SCTP") >= 0) {
      protocol = StreamProtocol.Sctp;
    }

    // Load media formats.
    ICEMediaFormat[] mediaFormats;
    if (Global.equals(protocol, StreamProtocol.Sctp)) {
      if (sctpMapAttribute != null) {
        sctpProtocol = sctpMapAttribute.getSctpProtocol();
      }
      // SCTP streams carry no media formats.
      mediaFormats = new ICEMediaFormat[0];
    }
    else {
      // Each numeric payload type on the m-line that has no rtpmap gets the registered static
      // mapping, if one exists.
      if (mediaDescription.getMedia().getFormatDescription() != null) {
        String[] formatTokens = StringExtensions.split(mediaDescription.getMedia().getFormatDescription(), new char[] { ' ' });
        for (String token : formatTokens) {
          int intResult = -1;
          IntegerHolder intHolder = new IntegerHolder(intResult);
          boolean tryResult = ParseAssistant.tryParseIntegerValue(token, intHolder);
          intResult = intHolder.getValue();
          // Tokens that do not parse as integers are skipped without a warning.
          if (tryResult && !hasRtpMap(rtpMapAttributes, intResult)) {
            SDPRtpMapAttribute rtpMapAttribute = SDPRtpMapAttribute.fromRegisteredPayloadType(intResult);

            if (rtpMapAttribute != null) {
              rtpMapAttributes.add(rtpMapAttribute);
            }
            else {
              // A payload type with neither an rtpmap nor a registered mapping is dropped after
              // this warning.
              Log.warn(StringExtensions.format(
                "Remote media stream ({0}) has unknown RTP payload type and no corresponding RTP mapping.",
                mediaDescription.getMedia().getMediaType()
              ));
            }
          }
        }
      }

      // Load rtp maps.
      mediaFormats = new ICEMediaFormat[ArrayListExtensions.getCount(rtpMapAttributes)];
      // Formats keep list order: explicit rtpmap attributes first, then the static mappings added
      // above.
      for (int i = 0; i < ArrayListExtensions.getCount(rtpMapAttributes); ++i) {
        SDPRtpMapAttribute rtpMapAttribute = (SDPRtpMapAttribute)ArrayListExtensions.getItem(rtpMapAttributes).get(i);
        mediaFormats[i] = new ICEMediaFormat(
          rtpMapAttribute.getPayloadType(),
          rtpMapAttribute.getEncodingName(),
          rtpMapAttribute.getClockRate(),
          rtpMapAttribute.getEncodingParameters()
        );
      }
    }

    // Load crypto attributes.
    ArrayList<EncryptionMode> encryptionModes = new ArrayList<EncryptionMode>();
    // A fingerprint attribute alone is what marks the remote as offering DTLS.
    boolean offerDtls = (fingerprintAttribute != null);
    // Maps each known SDES suite to its encryption mode; unknown suites add no mode.
    for (SDPCryptoAttribute cryptoAttribute : cryptoAttributes) {
      if (Global.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA180())) {
        encryptionModes.add(EncryptionMode.Default);
      }
      else if (Global.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA132())) {
        encryptionModes.add(EncryptionMode.Aes128Weak);
      }
      else if (Global.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA180())) {
        encryptionModes.add(EncryptionMode.NullStrong);
      }
			else if (Global.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA132())) {
				encryptionModes.add(EncryptionMode.NullWeak);
			}
    }

    // With no usable suite and no fingerprint the remote is taken to be unencrypted, so Null is
    // the only mode.
    if (ArrayListExtensions.getCount(encryptionModes) == 0 && !offerDtls) {
      encryptionModes.add(EncryptionMode.Null);
    }

    // Load setup attribute.
    EncryptionRole encryptionRole = EncryptionRole.Default;
    // active and passive map directly; any other setup value, such as actpass, leaves the role at
    // Default.
    if (setupAttribute != null) {
      if (Global.equals(setupAttribute.getSetup(), SDPSetup.getActive())) {
        encryptionRole = EncryptionRole.Active;
      }
      else if (Global.equals(setupAttribute.getSetup(), SDPSetup.getPassive())) {
        encryptionRole = EncryptionRole.Passive;
      }
    }

    // Load rtp mode.
    RtpMode rtpMode = RtpMode.Extended;

    // Load rtcp mux.
    boolean multiplexRtpRtcp = false;

    // Load SCTP settings.
    int sctpPort = 5000;
    // Defaults of port 5000 and a 65536-byte message limit apply when the remote omits sctpmap or
    // max-message-size.
    long sctpMaxMessageSize = 65536L;
    if (Global.equals(protocol, StreamProtocol.Sctp)) {
      if (sctpMapAttribute != null) {
        // The remote's sctpmap port replaces the default; its stream count is only compared for
        // the warning below.
        sctpPort = sctpMapAttribute.getPort();

        // A request for more streams than 65535 is only logged; the stream is still created.
        if (inboundStreamCount < sctpMapAttribute.getStreams()) {
          Log.warn(StringExtensions.format(
            "Remote client requests {0} inbound streams, while this client is setup to accept {1} streams.",
            sctpMapAttribute.getStreams(),
            inboundStreamCount
          ));
        }
      }

      if (sctpMaxMessageSizeAttribute != null) {
        sctpMaxMessageSize = sctpMaxMessageSizeAttribute.getMaxMessageSize();
      }
    }
    else {
      // Load rtcp mux.
      if (rtcpMuxAttribute != null) {
        multiplexRtpRtcp = true;
      }

      // For RTP the RTP mode comes from the m-line's transport protocol string.
      rtpMode = SDPRtpAvpMedia.toRtpMode(mediaDescription.getMedia().getTransportProtocol());
    }

    // Load synchronization source.
    long synchronizationSource = 0;
    // A synchronization source of 0 makes the constructor pick a random one.
    if (cnameAttribute != null) synchronizationSource = cnameAttribute.getSynchronizationSource();

    // Create media stream.
    ICEMediaStream stream = new ICEMediaStream(
      serverAddresses,
      mediaFormats,
      mediaDescription.getMedia().getMediaType(),
      protocol,
      rtpMode,
      direction,
      encryptionModes.toArray(new EncryptionMode[0]),
      encryptionRole,
      offerDtls,
      multiplexRtpRtcp,
      sctpProtocol,
      inboundStreamCount,
      sctpPort,
      sctpMaxMessageSize,
      synchronizationSource,
      index,
      sendNackBufferLength
    );

    // Assign crypto attributes.
    stream.setCryptoAttributes(cryptoAttributes);

    // Load fingerprint attribute.
    if (fingerprintAttribute != null) stream.setFingerprintAttribute(fingerprintAttribute);

    // Turn off streams with no RTP port.
    if (mediaDescription.getMedia().getTransportPort() == 0) stream.setDisabled(true);

    // Load CNAME.
    if (cnameAttribute != null) stream.setCname(cnameAttribute.getAttributeValue());

    // Load username.
    if (iceUfragAttribute != null) stream.setUsername(iceUfragAttribute.getUfrag());

    // Load password.
    if (icePasswordAttribute != null) stream.setPassword(icePasswordAttribute.getPassword());

    // The returned stream keeps the SDP fingerprint in its local-fingerprint fields, so its
    // getFingerprintAttribute yields the remote's fingerprint. A transport port of 0 leaves it
    // disabled.
    return stream;
  }

  /**
   * Converts each media section in order, so a stream's index equals its position in the SDP.
   */
  public static ICEMediaStream[] fromSDPMediaDescriptions(
    SDPMediaDescription[] mediaDescriptions,
    SDPMessage message,
    TransportAddress[] serverAddresses
  ) throws Exception {
    int index = 0;
    ArrayList<ICEMediaStream> list = new ArrayList<ICEMediaStream>();
    for (SDPMediaDescription mediaDescription : mediaDescriptions) {
      // A NACK buffer length of 0 is passed for every parsed stream.
      list.add(fromSDPMediaDescription(mediaDescription, message, serverAddresses, index++, 0));
    }
    return list.toArray(new ICEMediaStream[0]);
  }

  /**
   * Binds host candidates on one local address, retrying random ports until a bind succeeds. It
   * returns one candidate for a single-component stream or an RTP/RTCP pair on consecutive ports
   * otherwise, and throws once the recorded failures reach half the port span.
   */
  private ICEUdpHostCandidate[] gatherHostCandidates(ICELocalAddress localAddress) throws Exception {
    ArrayList<ICEUdpHostCandidate> list = new ArrayList<ICEUdpHostCandidate>();

    // Starts true so the loop runs at least once; each createSocket call overwrites it.
    boolean addressInUse = true;
		ArrayList<String> usedPorts = new ArrayList<String>();
    boolean isIPv6 = Global.equals(LocalNetwork.getAddressType(localAddress.getIPAddress()), AddressType.IPv6);

    // Each pass draws a number between _portMin/2 and _portMax/2 and doubles it, so the RTP port
    // is always even and RTCP can take the odd port after it. Ports already known to be busy skip
    // the bind.
    while (addressInUse) {
      // Choose RTP port.
      int port = LockedRandomizer.next(_portMin / 2, (_portMax / 2) + 1) * 2;

      // Check if port has already been used.
      if (!usedPorts.contains(IntegerExtensions.toString(port))) {
        // Create a socket that is bound to this local address and
        // port, or if there is a virtual adapter, create a virtual socket.
        UdpSocket rtpSocket = null;
        VirtualUdpSocket rtpVirtualSocket = null;
        // createSocket reports its results through holders, which are read back right after the
        // call.
        Holder<UdpSocket> socketHolder = new Holder<UdpSocket>(rtpSocket);
        Holder<VirtualUdpSocket> virtualSocketHolder = new Holder<VirtualUdpSocket>(rtpVirtualSocket);
        BooleanHolder addressInUseHolder = new BooleanHolder(addressInUse);
        createSocket(isIPv6, localAddress.getIPAddress(), port, socketHolder, virtualSocketHolder, addressInUseHolder);
        rtpSocket = socketHolder.getValue();
        rtpVirtualSocket = virtualSocketHolder.getValue();
        addressInUse = addressInUseHolder.getValue();

        // A busy RTP port is recorded so it is not drawn again.
        if (addressInUse) {
          // Port is in use.
          usedPorts.add(IntegerExtensions.toString(port));
        }
        else if (getMultiplexRtpRtcp() || Global.equals(getProtocol(), StreamProtocol.Sctp)) {
          // Create host candidate.
          list.add(new ICEUdpHostCandidate(
            rtpSocket,
            rtpVirtualSocket,
            getComponents()[0].getId(),
            getComponents()[0].getSdpMediaType(),
            getComponents()[0].getMediaStreamIndex(),
            localAddress.getAdapterSpeed(),
            localAddress.getMask(),
            getProtocol()
          ));
        }
        else {
          // The RTCP port must be the next consecutive port.
          UdpSocket rtcpSocket = null;
          VirtualUdpSocket rtcpVirtualSocket = null;

          // Choose RTCP port.
          int rtcpPort = port + 1;

          // Create a socket that is bound to this local address and
          // port, or if there is a virtual adapter, create a virtual socket.
          Holder<UdpSocket> rtcpSocketHolder = new Holder<UdpSocket>(rtcpSocket);
          Holder<VirtualUdpSocket> rtcpVirtualSocketHolder = new Holder<VirtualUdpSocket>(rtcpVirtualSocket);
          BooleanHolder rtcpAddressInUseHolder = new BooleanHolder(addressInUse);
          // The RTCP socket is bound on the RTP port plus one.
          createSocket(isIPv6, localAddress.getIPAddress(), rtcpPort, rtcpSocketHolder, rtcpVirtualSocketHolder, rtcpAddressInUseHolder);
          rtcpSocket = rtcpSocketHolder.getValue();
          rtcpVirtualSocket = rtcpVirtualSocketHolder.getValue();
          addressInUse = rtcpAddressInUseHolder.getValue();

          // When the RTCP port is busy, the RTP socket is closed and the loop draws again. The RTP
          // port is not added to usedPorts in this case.
          if (addressInUse) {
            if (rtpSocket != null) rtpSocket.close();
            if (rtpVirtualSocket != null) rtpVirtualSocket.close();
          }
          else {
            // Create host candidates.
            list.add(new ICEUdpHostCandidate(
              rtpSocket,
              rtpVirtualSocket,
              getComponents()[0].getId(),
              getComponents()[0].getSdpMediaType(),
              getComponents()[0].getMediaStreamIndex(),
              localAddress.getAdapterSpeed(),
              localAddress.getMask(),
              getProtocol()
            ));
            // The RTCP candidate uses the second component's id, so fetchComponentById later
            // routes it to index 1.
            list.add(new ICEUdpHostCandidate(
              rtcpSocket,
              rtcpVirtualSocket,
              getComponents()[1].getId(),
              getComponents()[1].getSdpMediaType(),
              getComponents()[1].getMediaStreamIndex(),
              localAddress.getAdapterSpeed(),
              localAddress.getMask(),
              getProtocol()
            ));
          }
        }
      }

      // With _portMin 10000 and _portMax 10010 the limit is 5 failed ports, checked after every
      // pass.
      if (ArrayListExtensions.getCount(usedPorts) == ((_portMax - _portMin) / 2)) {
        throw new Exception("All ports are in use.");
      }
    }

    return list.toArray(new ICEUdpHostCandidate[0]);
  }

  long getBytesReceivedRTCP() {
    return getRtcpComponent().getBytesReceivedRTCP();
  }

  long getBytesReceivedRTP() {
    return getRtpComponent().getBytesReceivedRTP();
  }

  long getBytesSentRTCP() {
    return _bytesSentRTCP;
  }

  long getBytesSentRTP() {
    return _bytesSentRTP;
  }

  String getCname() {
    return __cname;
  }

  public boolean getCompleted() {
    return _completed;
  }

  ICEComponent[] getComponents() {
    return _components;
  }

  public SDPCryptoAttribute[] getCryptoAttributes() {
    return __cryptoAttributes.toArray(new SDPCryptoAttribute[0]);
  }

  int getDeadStreamTimeout() {
    return __deadStreamTimeout;
  }

  Direction getDirection() {
    return _direction;
  }

  boolean getDisableAutomaticReports() {
    return _disableAutomaticReports;
  }

  public boolean getDisabled() {
    return _disabled;
  }

  boolean getDisableKeepAliveThread() {
    return __disableKeepAliveThread;
  }

  Certificate getDtlsCertificate() {
    return _dtlsCertificate;
  }

  CipherSuite[] getDtlsCipherSuites() {
    return _dtlsCipherSuites;
  }

  ProtocolVersion getDtlsClientVersion() {
    return _dtlsClientVersion;
  }

  String getDtlsLocalFingerprint() {
    return __dtlsLocalFingerprint;
  }

  String getDtlsLocalFingerprintAlgorithm() {
    return __dtlsLocalFingerprintAlgorithm;
  }

  String getDtlsRemoteFingerprint() {
    return __dtlsRemoteFingerprint;
  }

  String getDtlsRemoteFingerprintAlgorithm() {
    return __dtlsRemoteFingerprintAlgorithm;
  }

  ProtocolVersion getDtlsServerMaxVersion() {
    return _dtlsServerMaxVersion;
  }

  ProtocolVersion getDtlsServerMinVersion() {
    return _dtlsServerMinVersion;
  }

  public EncryptionMode[] getEncryptionModes() {
    return __encryptionModes.toArray(new EncryptionMode[0]);
  }

  public EncryptionRole getEncryptionRole() {
    return _encryptionRole;
  }

  public SDPFingerprintAttribute getFingerprintAttribute() {
    return (getDtlsLocalFingerprintAlgorithm() != null && getDtlsLocalFingerprint() != null)
      ? new SDPFingerprintAttribute(getDtlsLocalFingerprintAlgorithm(), getDtlsLocalFingerprint())
      : null;
  }

  int getInboundPacketsLostRTP() {
    return _inboundPacketsLostRTP;
  }

	int getIndex() {
		return __index;
	}

	int getKeepAliveInterval() {
    return __keepAliveInterval;
  }

  private ICEMediaFormat getMediaFormatFromPayloadType(byte payloadType) {
    for (ICEMediaFormat format : getMediaFormats()) {
      if (format.getRtpPayloadType() == payloadType) return format;
    }
    return null;
  }

  public ICEMediaFormat[] getMediaFormats() {
    return __mediaFormats.toArray(new ICEMediaFormat[0]);
  }

  boolean getMultiplexRtpRtcp() {
    return _multiplexRtpRtcp;
  }

  public boolean getOfferDtls() {
    return _offerDtls;
  }

  SingleAction<ICEMediaStream> getOnDeadStream() {
    return _onDeadStream;
  }

  EmptyAction getOnDTLSFinished() {
    return _onDTLSFinished;
  }

  SingleAction<byte[]> getOnDTLSRemoteCertificate() {
    return _onDTLSRemoteCertificate;
  }

  SingleAction<ICECandidate> getOnLocalCandidate() {
    return _onLocalCandidate;
  }

  SingleAction<String> getOnPeerClose() {
    return _onPeerClose;
  }

  SingleAction<ICEMediaStream> getOnRelayFailure() {
    return _onRelayFailure;
  }

  Action4<RTCPPacket[], ICECandidate, TransportAddress, ICEMediaStream> getOnRTCPPackets() {
    return _onRTCPPackets;
  }

  Action5<RTPPacket, ICECandidate, TransportAddress, ICEMediaFormat, ICEMediaStream> getOnRTPPacket() {
    return _onRTPPacket;
  }

  EmptyAction getOnSCTPFinished() {
    return _onSCTPFinished;
  }

  Action3<SCTPMessage, Integer, ICEMediaStream> getOnSCTPMessage() {
    return _onSCTPMessage;
  }

  DoubleAction<RTCPPacket[], ICEMediaStream> getOnSendRTCPPackets() {
    return _onSendRTCPPackets;
  }

  Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> getOnSTUNRequest() {
    return _onSTUNRequest;
  }

  int getOutboundPacketsLostRTP() {
    return _outboundPacketsLostRTP;
  }

  long getPacketsReceivedRTCP() {
    return getRtcpComponent().getPacketsReceivedRTCP();
  }

  long getPacketsReceivedRTP() {
    return getRtpComponent().getPacketsReceivedRTP();
  }

  long getPacketsSentRTCP() {
    return _packetsSentRTCP;
  }

  long getPacketsSentRTP() {
    return _packetsSentRTP;
  }

  String getPassword() {
    return __password;
  }

  String getPeerCname() {
  	return __peerCname;
  }

  String getPeerPassword() {
    return __peerPassword;
  }

  String getPeerUsername() {
    return __peerUsername;
  }

  StreamProtocol getProtocol() {
    return __protocol;
  }

  String[] getPublicIPAddresses() {
    return _publicIPAddresses;
  }

  /**
   * Extends a 16-bit sequence number into a packet index of roll-over count * 65536 + sequence
   * number. It uses half the sequence space, 0x8000, to tell a wrap-around from a late packet.
   * Only the wrap case stores a new roll-over count.
   */
  private long getReceivedPacketIndex(int sequenceNumber) {
    // The first packet sets the reference and its index is its plain sequence number.
    if (_receivedHighestSequenceNumber == -1) {
      _receivedHighestSequenceNumber = sequenceNumber;
      return sequenceNumber;
    }

    long receivedROC = _receivedROC;

    // The highest number is in the lower half, so a much larger number must be a late packet from
    // before the last wrap.
    if (_receivedHighestSequenceNumber < 0x8000) {
      if ((sequenceNumber - _receivedHighestSequenceNumber) > 0x8000) {
        // A late packet is indexed in the previous cycle without changing the stored count: with
        // the count at 1 and the highest at 3, a late 65533 gets index 65533.
        receivedROC = (receivedROC - 1) % 4294967296L;
      }
      else {
        _receivedHighestSequenceNumber = MathAssistant.max(_receivedHighestSequenceNumber, sequenceNumber);
      }
    }
    else {
      // The highest number is in the upper half, so a number more than 0x8000 below it means the
      // counter wrapped: highest 65530 and then 3 give a count of 1 and index 65539.
      if ((_receivedHighestSequenceNumber - 0x8000) > sequenceNumber) {
        receivedROC = (receivedROC + 1) % 4294967296L;
        _receivedHighestSequenceNumber = sequenceNumber;
        _receivedROC = receivedROC;
      }
      else {
        _receivedHighestSequenceNumber = MathAssistant.max(_receivedHighestSequenceNumber, sequenceNumber);
      }
    }

    // The index grows by one per packet across wraps, which is what the loss and expected-count
    // arithmetic in validateReportPacket relies on.
    return (receivedROC * 0x00010000) + sequenceNumber;
  }

  /**
   * Builds a bare report whose fields sendRTCP's validation fills later: a receiver report for
   * receive-only streams and a sender report otherwise.
   */
  private RTCPReportPacket getReport() {
    RTCPReportPacket packet;
    if (Global.equals(getDirection(), Direction.ReceiveOnly)) {
      Log.debug("Generating RTCP receiver report.");
      packet = new RTCPRrPacket();
    }
    else {
      Log.debug("Generating RTCP sender report.");
      packet = new RTCPSrPacket();
    }

    // One report block is attached only once RTP has been received, since there is nothing to
    // report on before that.
    if (_maxReceivedPacketIndex > -1) {
      packet.setReportBlocks(new RTCPReportBlock[] { new RTCPReportBlock() });
    }

    return packet;
  }

  ICEAgentRole getRole() {
    return __role;
  }

  double getRoundTripTime() {
    return _roundTripTime;
  }

  /**
   * With a single component RTCP shares the RTP component, which is the multiplexed and SCTP
   * layout.
   */
  private ICEComponent getRtcpComponent() {
    return ArrayExtensions.getLength(getComponents()) == 1
      ? getComponents()[0]
      : getComponents()[1];
  }

  private ICEComponent getRtpComponent() {
    return getComponents()[0];
  }

  RtpMode getRtpMode() {
    return _rtpMode;
  }

  int getSctpChannelCount() {
    return __sctpChannelCount;
  }

  private ICEComponent getSctpComponent() {
    return getComponents()[0];
  }

  long getSctpMaxMessageSize() {
    return __sctpMaxMessageSize;
  }

  int getSctpPort() {
    return __sctpPort;
  }

  String getSctpProtocol() {
    return __sctpProtocol;
  }

  /**
   * Builds an SDES packet with one chunk for the local synchronization source and one CNAME item.
   */
  private RTCPSdesPacket getSdes() {
    RTCPSdesPacket packet = new RTCPSdesPacket();

    RTCPSourceDescriptionChunk chunk = new RTCPSourceDescriptionChunk();
    chunk.setSynchronizationSource(getSynchronizationSource());

    RTCPSourceDescriptionItem item = new RTCPSourceDescriptionItem();
    item.setType(_sdesCnameType);
    item.setText(getCname());

    chunk.setSourceDescriptionItems( new RTCPSourceDescriptionItem[] { item } );
    packet.setSourceDescriptionChunks( new RTCPSourceDescriptionChunk[] { chunk } );

    return packet;
  }

	String getSdpMediaType() {
		return __sdpMediaType;
	}

	int getSendNackBufferLength() {
    return _sendNackBufferLength;
  }

  TransportAddress[] getServerAddresses() {
    return _serverAddresses;
  }

  // Value returned when the socket is closed.
  public static int getSocketClosed() {
    // Distinct from the -1 that the send paths return for "nothing sent", so callers can tell a
    // closed socket apart.
    return -2;
  }

  boolean getSuppressPrivateCandidates() {
    return __suppressPrivateCandidates;
  }

  boolean getSuppressPublicCandidates() {
    return __suppressPublicCandidates;
  }

  boolean getSuppressRelayCandidates() {
    return __suppressRelayCandidates;
  }

  long getSynchronizationSource() {
    return _synchronizationSource;
  }

  long getTieBreaker() {
    return __tieBreaker;
  }

  boolean getUseDtls() {
    return __useDtls;
  }

  String getUsername() {
    return __username;
  }

  VirtualAdapter[] getVirtualAdapters() {
    return _virtualAdapters;
  }

  /**
   * Linear search; the lists here hold one entry per payload type on an m-line.
   */
  private static boolean hasRtpMap(ArrayList<SDPRtpMapAttribute> rtpMapAttributes, int rtpPayloadType) {
    for (SDPRtpMapAttribute attribute : rtpMapAttributes) {
      if (attribute.getPayloadType() == rtpPayloadType) return true;
    }
    return false;
  }

	/**
	 * Validates its inputs, settles encryption and synchronization source, copies the settings and
	 * creates the components. The setters it calls invoke updateComponentProps before any
	 * component exists; the null check in updateComponentProps(ICEComponent[]) lets that pass, and
	 * the final call pushes everything at once.
	 */
	public ICEMediaStream(
		TransportAddress[] serverAddresses,
		ICEMediaFormat[] mediaFormats,
		String sdpMediaType,
		StreamProtocol protocol,
		RtpMode rtpMode,
		Direction direction,
		EncryptionMode[] encryptionModes,
		EncryptionRole encryptionRole,
		boolean offerDtls,
		boolean multiplexRtpRtcp,
	  String sctpProtocol,
		int sctpChannelCount,
	  int sctpPort,
	  long sctpMaxMessageSize,
		long synchronizationSource,
		int index,
	  int sendNackBufferLength
	) throws Exception {
    // These three are required; the other references are stored as given.
    if (serverAddresses == null) throw new Exception("serverAddresses cannot be null.");
    if (mediaFormats == null) throw new Exception("mediaFormats cannot be null.");
		if (sdpMediaType == null) throw new Exception("sdpMediaType cannot be null.");

    // Remove DTLS as option if any encryption mode is not the default.
    if (offerDtls) for (EncryptionMode mode : encryptionModes) {
      // DTLS is offered only when every listed mode is Default: modes Default and NullWeak turn it
      // off. An empty list keeps the offer.
      if (!Global.equals(mode, EncryptionMode.Default)) offerDtls = false;
    }

		// Assign a synchronization source if it is not already defined.
		if (synchronizationSource <= 0) {
			// Four random bytes give a 32-bit source, replacing 0 or a negative value.
			byte[] buffer = new byte[4];
      LockedRandomizer.nextBytes(buffer);
      synchronizationSource = BitAssistant.toLongFromIntegerNetwork(buffer, 0);
		}

		// Called in this order before the components exist, so each update reaches no component
		// until the end of the constructor.
		setSynchronizationSource(synchronizationSource);
    setServerAddresses(serverAddresses);
		setSdpMediaType(sdpMediaType);
		setIndex(index);
    setRtpMode(rtpMode);
    setDirection(direction);
    setProtocol(protocol);

    if (Global.equals(protocol, StreamProtocol.Sctp)) {
      // Checked after the DTLS offer may have been turned off, so an SCTP stream with a
      // non-Default mode throws here.
      if (!offerDtls) throw new Exception("SCTP streams require DTLS.");
    }

    ArrayListExtensions.addRange(__encryptionModes, encryptionModes);
	  ArrayListExtensions.addRange(__mediaFormats, mediaFormats);
		setEncryptionRole(encryptionRole);
    setOfferDtls(offerDtls);
    setMultiplexRtpRtcp(multiplexRtpRtcp);

    // Copy SCTP settings.
    setSctpProtocol(sctpProtocol);
    setSctpChannelCount(sctpChannelCount);
    setSctpPort(sctpPort);
    setSctpMaxMessageSize(sctpMaxMessageSize);

    // Ensure default parameters.
    if (sendNackBufferLength < 0) sendNackBufferLength = 100;

    setSendNackBufferLength(sendNackBufferLength);
    // Allocated once; its length fixes the modulus that writeSentPacket and readSentPacket use.
    __sentPackets = new byte[sendNackBufferLength][];

    // An empty mode list falls back to Default.
    if (ArrayListExtensions.getCount(__encryptionModes) == 0) {
      __encryptionModes.add(EncryptionMode.Default);
    }

    // Create components.
    if (getMultiplexRtpRtcp() || Global.equals(getProtocol(), StreamProtocol.Sctp)) {
  	  // Multiplexed and SCTP streams need only one component; plain RTP gets separate RTP and RTCP
  	  // components with ids 1 and 2.
  	  setComponents(
        new ICEComponent[] {
          new ICEComponent(1)
        }
      );
    }
    else {
  	  setComponents(
        new ICEComponent[] {
          new ICEComponent(1),
          new ICEComponent(2)
        }
      );
    }

		// Pushes all the stream settings gathered above into the new components.
		updateComponentProps();
  }

	/**
	 * Settles encryption against the remote stream's offer; exceptions from the negotiation
	 * propagate to the caller.
	 */
	public void initialize(ICEMediaStream remoteMediaStream) throws Exception {
		// Initialize encryption.
		initializeEncryption(remoteMediaStream);
	}

  /**
   * Records whether DTLS is used and, if so, sets up each component's DTLS with the stream's
   * certificate, cipher suites and versions and publishes the certificate's SHA-256 fingerprint.
   * It also creates a fresh SDES key for each SRTP mode. The certificate must be set beforehand
   * when DTLS is used.
   */
  public void initializeEncryption(boolean useDtls) throws Exception {
    // Generate options.
    setUseDtls(useDtls);

    if (getUseDtls()) {
      // Create encryptors.
      for (ICEComponent component : getComponents()) {
        // Each component receives its own copy of the certificate.
        component.initializeDtls(
          getEncryptionRole(),
          getRole(),
          getEncryptionModes(),
          getDtlsCertificate().clone(),
          getDtlsCipherSuites(),
          getDtlsServerMinVersion(),
          getDtlsServerMaxVersion(),
          getDtlsClientVersion()
        );
      }

      // Set fingerprint.
      setDtlsLocalFingerprintAlgorithm("sha-256");
      // The fingerprint setters push the new values to the components.
      setDtlsLocalFingerprint(getDtlsCertificate().toX509().getSha256FingerprintString());
    }

    // Create keys.
    ArrayList<SDPCryptoAttribute> cryptoAttributes = new ArrayList<SDPCryptoAttribute>();
		// Null mode produces no crypto attribute; the four SRTP modes each get one, all with tag
		// 1.
		for (EncryptionMode mode : getEncryptionModes()) {
			if (mode == EncryptionMode.Default || mode == EncryptionMode.Aes128Weak
					|| mode == EncryptionMode.NullStrong || mode == EncryptionMode.NullWeak) {
        // A GUID without dashes is 32 hex digits, giving a 16-byte key; the second GUID is cut to
        // 14 bytes for the salt.
        byte[] randomBytes = BitAssistant.getHexBytes(Guid.newGuid().toString().replace("-", ""));
        byte[] randomBytes2 = BitAssistant.subArray(BitAssistant.getHexBytes(Guid.newGuid().toString().replace("-", "")), 0, 14);
        String cryptoSuite = SDPCryptoSuite.getCryptoSuite(mode);

        cryptoAttributes.add(
          new SDPCryptoAttribute(1, cryptoSuite)
            .setKeySalt(
              randomBytes,
              randomBytes2
            )
        );
			}
		}

		// Appended, not replaced, so calling this twice leaves two sets of keys.
		ArrayListExtensions.addRange(__cryptoAttributes, cryptoAttributes.toArray(new SDPCryptoAttribute[0]));
  }

  /**
   * Decides how the two sides encrypt. It installs a Null encryptor when neither side offers
   * crypto, returns for DTLS when both offer DTLS, and installs an SRTP encryptor for the first
   * suite both sides list. It throws when no common suite exists or only one side offers crypto.
   */
  private void initializeEncryption(ICEMediaStream remoteMediaStream) throws Exception {
    // See if local encryption is allowed.
    boolean hasLocalCrypto = (ArrayExtensions.getLength(getCryptoAttributes()) > 0 || getOfferDtls());
    boolean hasRemoteCrypto = (ArrayExtensions.getLength(remoteMediaStream.getCryptoAttributes()) > 0 || remoteMediaStream.getOfferDtls());

    // Both unencrypted: one Null encryptor is shared by every component.
    if (!hasLocalCrypto && !hasRemoteCrypto) {
      Encryptor encryptor = new Encryptor(getProtocol(), EncryptionMode.Null, null, null, null, null);

      // Create encryptors.
      for (ICEComponent component : getComponents()) {
        component.setEncryptor(encryptor);
      }
    }
    else if (hasLocalCrypto && hasRemoteCrypto) {
      // Returning here leaves the components without an encryptor from this method; their DTLS
      // handshake supplies it.
      if (getOfferDtls() && remoteMediaStream.getOfferDtls()) {
        // Everything is good. DTLS will do the rest.
        return;
      }

      // Find encryption mode that we have in common.
      Encryptor encryptor;
      // Local order wins: the first local suite that the remote also lists is chosen.
      for (SDPCryptoAttribute localAttribute : getCryptoAttributes()) {
        for (SDPCryptoAttribute remoteAttribute : remoteMediaStream.getCryptoAttributes()) {
          if (Global.equals(localAttribute.getCryptoSuite(), remoteAttribute.getCryptoSuite())) {
            if (Global.equals(localAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA180()) ||
                Global.equals(localAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA132()) ||
                Global.equals(localAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA180()) ||
                Global.equals(localAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA132()))
            {
              // Pairs the local key and salt with the remote's and shares one encryptor across all
              // components.
              encryptor = new Encryptor(
                getProtocol(),
                SDPCryptoSuite.getEncryptionMode(localAttribute.getCryptoSuite()),
                localAttribute.getKey(), localAttribute.getSalt(),
                remoteAttribute.getKey(), remoteAttribute.getSalt()
              );

              // Create encryptors.
              for (ICEComponent component : getComponents()) {
                component.setEncryptor(encryptor);
              }

              return;
            }
            else {
              // A suite both sides list but this code cannot use is logged and the search
              // continues.
              Log.warnFormat("A common encryption standard was detected but not recognized: {0}", new String[] { localAttribute.getCryptoSuite() });
            }
          }
        }
      }

      // No common encryption standard was found.
      throw new Exception("A common encryption standard could not be negotiated.");
    }
    else if (hasLocalCrypto && !hasRemoteCrypto) {
      // The remote stream does not have encryption.
      throw new Exception("Remote stream is not secure.");
    }
    else if (!hasLocalCrypto && hasRemoteCrypto) {
      // The remote stream does have encryption.
      // Local streams must allow encryption.
      if (remoteMediaStream.getOfferDtls()) {
        throw new Exception("Remote stream requires a secure connection using DTLS.");
      }
      else {
        ArrayList<String> remoteCryptoSuites = new ArrayList<String>();
        for (SDPCryptoAttribute remoteAttribute : remoteMediaStream.getCryptoAttributes()) {
          remoteCryptoSuites.add(remoteAttribute.getCryptoSuite());
        }
        throw new Exception(StringExtensions.format(
          "Remote stream requires a secure connection using one of the following crypto suites: {0}",
          StringExtensions.join(", ", remoteCryptoSuites.toArray(new String[0]))
        ));
      }
    }
  }

  /**
   * Two candidates are redundant when their redundancy keys are equal.
   */
  private boolean isRedundant(ICECandidate candidate, ICEComponent component) {
    for (ICECandidate componentCandidate : component.getCandidates()) {
      if (Global.equals(componentCandidate.getRedundancyKey(), candidate.getRedundancyKey())) return true;
    }
    return false;
  }

  /**
   * Sends a keep-alive on each active pair, but only where the local candidate has its keep-alive
   * thread disabled, so this is how those pairs stay alive.
   */
  public void keepAlive() throws Exception {
    for (ICEComponent component : getComponents()) {
      ICECandidatePair pair = component.getActiveCandidatePair();
      if (pair != null) {
        ICECandidate candidate = pair.getLocalCandidate();
        if (candidate != null && candidate.getDisableKeepAliveThread()) {
          pair.keepAlive();
        }
      }
    }
  }

  /**
   * The process methods below forward component events to the stream handlers; those handlers must
   * be set, because they are invoked without a null check.
   */
  void processDeadComponent() {
    getOnDeadStream().invoke(this);
  }

  private void processDTLSEncryptionMode(EncryptionMode encryptionMode) {
    // Modes reported by the DTLS handshake are appended, so the same mode can appear more than
    // once.
    __encryptionModes.add(encryptionMode);
  }

  private void processDTLSFinished() {
    getOnDTLSFinished().invoke();
  }

  private void processDTLSRemoteCertificate(byte[] remoteCertificate) {
    // We received the remote certificate during
    // the DTLS handshake.
    getOnDTLSRemoteCertificate().invoke(remoteCertificate);
  }

  /**
   * Resends every packet a generic NACK reports and marks each one whose bytes were still in the
   * send ring as handled.
   */
  private void processGenericNACK(RTCPGenericNackPacket genericNackPacket) throws Exception {
    // Resend the packets reported as lost.
    for (RTCPFbGenericNack nack : genericNackPacket.getGenericNACKs()) {
      int packetId = nack.getPacketId();

      // Attempt to resend the base packet.
      _sequenceNumberPlus[0] = true;
      for (int j = 1; j <= 16; ++j) {
        // Bit j of the NACK's bitmask reports packet id + j as lost too.
        _sequenceNumberPlus[j] = nack.getLostPacketIdPlus(j);
      }

      // Ids wrap at 65536: packet id 65535 with j = 2 resends 1.
      for (int j = 0; j < ArrayExtensions.getLength(_sequenceNumberPlus); ++j) {
        if (_sequenceNumberPlus[j]) {
          // Resend this exact packet.
          if (resendPacket((packetId + j) % 65536)) {
            // Mark packet as handled.
            nack.setLostPacketIdPlusHandled(j, true);
          }
        }
      }
    }
  }

  void processRelayFailure() {
    getOnRelayFailure().invoke(this);
  }

  /**
   * Handles a compound RTCP packet. A goodbye raises peer close, sender and receiver reports
   * update round-trip time and loss, and generic NACKs trigger resends; the other types are only
   * logged. The whole array then goes to the RTCP handler.
   */
  private void processRTCPPackets(
    RTCPPacket[] packets,
    ICECandidate localCandidate,
    TransportAddress remoteAddress
  ) throws Exception {
    for (RTCPPacket packet : packets) {
      if (packet instanceof RTCPByePacket) {
        if (Log.getIsDebugEnabled()) Log.debugFormat(
          "Received RTCP goodbye for {0} stream.",
          new String[] { getSdpMediaType() }
        );
        // The reason text comes from the goodbye packet and may be null when the peer sent none.
        raisePeerClose(((RTCPByePacket)packet).getReasonForLeaving());
      }
      else if (packet instanceof RTCPSrPacket) {
        if (Log.getIsDebugEnabled()) Log.debugFormat(
          "Received RTCP sender report for {0} stream.",
          new String[] { getSdpMediaType() }
        );

        RTCPSrPacket srPacket = (RTCPSrPacket)packet;

        synchronized (_receiveRTCPLock) {
          // The arrival time is kept so the next report block can state the delay since this
          // sender report.
          _lastSenderReportNTPTimestamp = srPacket.getNTPTimestamp();
          _lastSenderReportTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
          RTCPReportBlock reportBlock = srPacket.getReportBlock();
          // Only the first report block of the packet is processed.
          if (reportBlock != null) processRTCPReportBlock(reportBlock);
        }
      }
      else if (packet instanceof RTCPRrPacket) {
        if (Log.getIsDebugEnabled()) Log.debugFormat(
          "Received RTCP receiver report for {0} stream.",
          new String[] { getSdpMediaType() }
        );

        RTCPRrPacket rrPacket = (RTCPRrPacket)packet;
        synchronized (_receiveRTCPLock) {
          RTCPReportBlock block = rrPacket.getReportBlock();
          if (block != null) processRTCPReportBlock(block);
        }
      }
      else if (packet instanceof RTCPAppPacket) {
        if (Log.getIsDebugEnabled()) Log.debugFormat(
          "Received RTCP application-specific message for {0} stream.",
          new String[] { getSdpMediaType() }
        );
      }
      else if (packet instanceof RTCPSdesPacket) {
        if (Log.getIsDebugEnabled()) Log.debugFormat(
          "Received RTCP source description for {0} stream.",
          new String[] { getSdpMediaType() }
        );
      }
      else if (packet instanceof RTCPAfbPacket) {
        if (Log.getIsDebugEnabled()) Log.debugFormat(
          "Received RTCP application feedback for {0} stream.",
          new String[] { getSdpMediaType() }
        );
      }
      else if (packet instanceof RTCPPliPacket) {
        if (Log.getIsDebugEnabled()) Log.debugFormat(
          "Received RTCP picture loss indication for {0} stream.",
          new String[] { getSdpMediaType() }
        );
      }
      else if (packet instanceof RTCPSliPacket) {
        if (Log.getIsDebugEnabled()) Log.debugFormat(
          "Received RTCP slice loss indication for {0} stream.",
          new String[] { getSdpMediaType() }
        );
      }
      else if (packet instanceof RTCPRpsiPacket) {
        if (Log.getIsDebugEnabled()) Log.debugFormat(
          "Received RTCP reference picture selection indication for {0} stream.",
          new String[] { getSdpMediaType() }
        );
      }
      else if (packet instanceof RTCPGenericNackPacket) {
        // Resending happens whether or not debug logging is on; only the counting below depends on
        // it.
        processGenericNACK((RTCPGenericNackPacket)packet);

        // Counting starts with the first NACK seen while debug logging is enabled.
        if (Log.getIsDebugEnabled()) {
          ++_nacksReceivedDuringInterval;
          if (_lastNackReportTicks == -1) {
            _lastNackReportTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
          }

          long ticks = DateExtensions.getTicks(DateExtensions.getUtcNow());
          long nackIntervalMs = (ticks - _lastNackReportTicks) / _ticksPerMillisecond;

          // Once more than 1000 ms have passed, for example 12 NACKs over 1500 ms, one summary
          // line is logged and the count restarts from now.
          if (nackIntervalMs > _nackReportingInterval) {
            Log.debugFormat("Received {0} generic NACKs in the last {1}ms.", new String[] {
              IntegerExtensions.toString(_nacksReceivedDuringInterval),
              LongExtensions.toString(nackIntervalMs)
            });

            _nacksReceivedDuringInterval = 0;
            _lastNackReportTicks = ticks;
          }
        }
      }
    }

    // The handler sees every packet of the compound, including those only logged above.
    getOnRTCPPackets().invoke(packets, localCandidate, remoteAddress, this);
  }

  /**
   * Derives a round-trip time from a report block the peer sent, as now minus the echoed
   * last-sender-report time minus the peer's delay, and records the peer's cumulative loss count
   * as outbound loss.
   */
  private void processRTCPReportBlock(RTCPReportBlock block) {
    // A timestamp of 0 means the peer had no sender report from this side to echo, so no round
    // trip can be measured.
    if (block.getLastSenderReportTimestamp() > 0) {
      long lastSentMs = DateExtensions.getTicks(
        NetworkTimeProtocol.compactNTPToDateTime(block.getLastSenderReportTimestamp())
      ) / _ticksPerMillisecond;

      // The delay is in units of 1/65536 s: 32768 units give 500 ms.
      long delayMs = (block.getDelaySinceLastSenderReport() * 1000) / 65536;

      // Now is passed through the same compact NTP conversion as the echoed timestamp, so both
      // have the same precision before they are subtracted.
      long nowMs = DateExtensions.getTicks(
        NetworkTimeProtocol.compactNTPToDateTime(NetworkTimeProtocol.dateTimeToCompactNTP(DateExtensions.getUtcNow()))
      ) / _ticksPerMillisecond;

      // Echoed send at 10.000 s, now 10.750 s and a 500 ms delay give 0.25 s.
      double roundTrip = (nowMs - lastSentMs - delayMs) / 1000.0;

      // The first sample is taken as is; later ones are blended with the 0.75 weight.
      if (getRoundTripTime() == 0) {
        setRoundTripTime(roundTrip);
      }
      else {
      	setRoundTripTime((_roundTripTimeAlpha * getRoundTripTime()) + ((1 - _roundTripTimeAlpha) * roundTrip));
			}
    }

    // The count is the peer's own cumulative figure and replaces any earlier value.
    setOutboundPacketsLostRTP(block.getCumulativeNumberOfPacketsLost());
  }

  /**
   * Tracks receive statistics for one RTP packet and passes it with its media format to the RTP
   * handler, then checks whether a report is due. A packet whose payload type matches no media
   * format is dropped before any of this.
   */
  public void processRTPPacket(
		RTPPacket packet,
		ICECandidate localCandidate,
		TransportAddress remoteAddress
	) throws Exception {
    // The extended index is computed outside the lock and before the format check, so a dropped
    // packet still advances the roll-over state.
    long receivedPacketIndex = getReceivedPacketIndex(packet.getSequenceNumber());

    // Get the correct media format from list.
    ICEMediaFormat mediaFormat = getMediaFormatFromPayloadType(packet.getPayloadType());
    if (mediaFormat == null) return;

    synchronized (_receiveRTPLock) {
      long ticks = DateExtensions.getTicks(DateExtensions.getUtcNow());

      // The first accepted packet fixes the remote source and the receive baselines; later changes
      // of source are not tracked.
      if (_remoteSynchronizationSource == -1) {
        _remoteSynchronizationSource = packet.getSynchronizationSource();
        _minReceivedRTPTimestamp = packet.getTimestamp();
        _minReceivedTicks = ticks;
        _minReceivedPacketIndex = receivedPacketIndex;
        _maxReceivedPacketIndex = receivedPacketIndex;
        _receiveRTPCyclesPerTick = mediaFormat.getClockRate() / 1E07;
      }

      // Baselines keep their minima, so an earlier-stamped late packet moves the reference back.
      _minReceivedRTPTimestamp = MathAssistant.min(packet.getTimestamp(), _minReceivedRTPTimestamp);
      _minReceivedTicks = MathAssistant.min(ticks, _minReceivedTicks);
      _minReceivedPacketIndex = MathAssistant.min(receivedPacketIndex, _minReceivedPacketIndex);
      _maxReceivedPacketIndex = MathAssistant.max(receivedPacketIndex, _maxReceivedPacketIndex);
      ++_receivedPacketCount;

      // Calculate jitter.
      long now = (long)((ticks - _minReceivedTicks) * _receiveRTPCyclesPerTick) + _minReceivedRTPTimestamp;
      // Arrival time is converted into RTP clock units from the baseline, so transit compares like
      // with like. For the first packet both sides are equal and transit is 0.
      long transit = now - packet.getTimestamp();
      long d = transit - _lastReceiveTransit;
      _lastReceiveTransit = transit;
      if (d < 0) d = -d;
      // Interarrival jitter moves 1/16 of the way toward each new transit difference: a jitter of
      // 0 and a difference of 160 give 10.
      _receiveJitter += (d - _receiveJitter) / 16;
    }

    // The handler runs outside the lock.
    getOnRTPPacket().invoke(packet, localCandidate, remoteAddress, mediaFormat, this);

    // See if we should send a periodic report.
    sendReportIfNeeded();
  }

  private void processSCTPFinished() {
    getOnSCTPFinished().invoke();
  }

  private void processSCTPMessage(
    SCTPMessage message,
    int channelIndex
  ) {
    getOnSCTPMessage().invoke(message, channelIndex, this);
  }

  /**
   * Answers a connectivity check only if it carries a username equal to the local ufrag, a colon
   * and the peer's ufrag, and passes the integrity check with the local password. Checks that fail
   * are dropped after an optional debug line, with no error response.
   */
  private void processSTUNRequest(
    STUNMessage request,
    ICECandidate localCandidate,
    TransportAddress remoteAddress,
    boolean relayed
  ) throws Exception {
    // Verify connectivity check.
    STUNUsernameAttribute username = request.getUsername();
    if (username == null) {
      if (Log.getIsDebugEnabled()) Log.debugFormat(
        "Ignoring request from {0}. Username required.",
        new String[] { remoteAddress.toString() }
      );
      return;
    }

    // With local ufrag "abc" and peer ufrag "xyz" the expected value is "abc:xyz".
    String expectedUsername = StringExtensions.format("{0}:{1}", getUsername(), getPeerUsername());
    if (!Global.equals(username.getValue(), expectedUsername)) {
      if (Log.getIsDebugEnabled()) Log.debugFormat(
        "Ignoring request from {0}. Username '{1}' does not match expected value '{2}'.",
        new String[] {
          remoteAddress.toString(),
          username.getValue(),
          expectedUsername
        }
      );
      return;
    }

    // Uses the short-term key derived from this side's password, the one the peer signs checks
    // with.
    if (!request.getMessageIntegrity().isValid(STUN.createShortTermKey(getPassword()))) {
      if (Log.getIsDebugEnabled()) Log.debugFormat(
        "Ignoring request from {0}. Message integrity check failed.",
        new String[] { remoteAddress.toString() }
      );
      return;
    }

    // Send STUN response.
    STUNBindingResponse response = new STUNBindingResponse(request.getTransactionId(), true);
    // The response echoes the source address as seen here and is signed with the same key and
    // fingerprinted.
    response.setXorMappedAddress(
        new STUNXorMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort(), request.getTransactionId())
    );
    response.setMessageIntegrity(
        new STUNMessageIntegrityAttribute(STUN.createShortTermKey(getPassword()))
    );
    response.setFingerprint(new STUNFingerprintAttribute());

    TransportAddress serverAddress = null;
    // Responses for a relayed candidate carry the TURN server address so the broker can route them
    // through the relay.
    if (localCandidate instanceof ICEUdpRelayedCandidate) {
      serverAddress = ((ICEUdpRelayedCandidate)localCandidate).getServerAddress();
    }

    ICESendResponseArgs sendResponseArgs = new ICESendResponseArgs(response, remoteAddress);
    sendResponseArgs.setTurnRelay(serverAddress);

    ((ICEUdpCandidate)localCandidate).getMessageBroker().sendResponse(sendResponseArgs);

    // Raise the request callback.
    getOnSTUNRequest().invoke(request, localCandidate, remoteAddress, relayed);
  }

  private void raiseLocalCandidate(ICECandidate candidate) {
    getOnLocalCandidate().invoke(candidate);
  }

  private void raisePeerClose(final String reason) {
    getOnPeerClose().invoke(reason);
  }

  /**
   * The raise methods below copy the request arguments and this stream into an event object and
   * invoke the matching callback only when one is set.
   */
  private void raiseServerAllocateComplete(ICEServerAllocateArgs serverAllocateArgs) {
    if (serverAllocateArgs.getOnComplete() != null) {
      ICEServerAllocateCompleteArgs p = new ICEServerAllocateCompleteArgs();
      p.setServerAddress(serverAllocateArgs.getServerAddress());
      p.setHostCandidate(serverAllocateArgs.getHostCandidate());
      p.setUsername(serverAllocateArgs.getUsername());
      p.setRealm(serverAllocateArgs.getRealm());
      p.setPassword(serverAllocateArgs.getPassword());
      p.setDynamicProperties(serverAllocateArgs.getDynamicProperties());
      p.setMediaStream(this);
      serverAllocateArgs.getOnComplete().invoke(p);
    }
  }

  private void raiseServerAllocateFailure(ICEServerAllocateArgs serverAllocateArgs, Exception ex) {
    if (serverAllocateArgs.getOnFailure() != null) {
      ICEServerAllocateFailureArgs p = new ICEServerAllocateFailureArgs();
      p.setServerAddress(serverAllocateArgs.getServerAddress());
      p.setHostCandidate(serverAllocateArgs.getHostCandidate());
      p.setUsername(serverAllocateArgs.getUsername());
      p.setRealm(serverAllocateArgs.getRealm());
      p.setPassword(serverAllocateArgs.getPassword());
      p.setDynamicProperties(serverAllocateArgs.getDynamicProperties());
      p.setMediaStream(this);
      p.setException(ex);
      serverAllocateArgs.getOnFailure().invoke(p);
    }
  }

  private void raiseServerAllocateSuccess(
    ICEServerAllocateArgs serverAllocateArgs,
    ICEUdpServerReflexiveCandidate serverReflexiveCandidate,
    ICEUdpRelayedCandidate relayedCandidate
  ) {
    if (serverAllocateArgs.getOnSuccess() != null) {
      ICEServerAllocateSuccessArgs p = new ICEServerAllocateSuccessArgs();
      p.setServerAddress(serverAllocateArgs.getServerAddress());
      p.setHostCandidate(serverAllocateArgs.getHostCandidate());
      p.setUsername(serverAllocateArgs.getUsername());
      p.setRealm(serverAllocateArgs.getRealm());
      p.setPassword(serverAllocateArgs.getPassword());
      p.setDynamicProperties(serverAllocateArgs.getDynamicProperties());
      p.setMediaStream(this);
      p.setServerReflexiveCandidate(serverReflexiveCandidate);
      p.setRelayedCandidate(relayedCandidate);
      serverAllocateArgs.getOnSuccess().invoke(p);
    }
  }

  private void raiseServerBindComplete(ICEServerBindArgs serverBindArgs) {
    if (serverBindArgs.getOnComplete() != null) {
      ICEServerBindCompleteArgs p = new ICEServerBindCompleteArgs();
      p.setServerAddress(serverBindArgs.getServerAddress());
      p.setHostCandidate(serverBindArgs.getHostCandidate());
      p.setDynamicProperties(serverBindArgs.getDynamicProperties());
      p.setMediaStream(this);
      serverBindArgs.getOnComplete().invoke(p);
    }
  }

  private void raiseServerBindFailure(ICEServerBindArgs serverBindArgs, Exception ex) {
    if (serverBindArgs.getOnFailure() != null) {
      ICEServerBindFailureArgs p = new ICEServerBindFailureArgs();
      p.setServerAddress(serverBindArgs.getServerAddress());
      p.setHostCandidate(serverBindArgs.getHostCandidate());
      p.setDynamicProperties(serverBindArgs.getDynamicProperties());
      p.setMediaStream(this);
      p.setException(ex);
      serverBindArgs.getOnFailure().invoke(p);
    }
  }

  private void raiseServerBindSuccess(
    ICEServerBindArgs serverBindArgs,
    ICEUdpServerReflexiveCandidate serverReflexiveCandidate
  ) {
    if (serverBindArgs.getOnSuccess() != null) {
      ICEServerBindSuccessArgs p = new ICEServerBindSuccessArgs();
      p.setServerAddress(serverBindArgs.getServerAddress());
      p.setHostCandidate(serverBindArgs.getHostCandidate());
      p.setDynamicProperties(serverBindArgs.getDynamicProperties());
      p.setMediaStream(this);
      p.setServerReflexiveCandidate(serverReflexiveCandidate);
      serverBindArgs.getOnSuccess().invoke(p);
    }
  }

  /**
   * Returns the stored packet for a sequence number, or null when its slot is empty or now holds a
   * different packet.
   */
  private byte[] readSentPacket(int sequenceNumber) {
  	int index = sequenceNumber % ArrayExtensions.getLength(__sentPackets);
  	byte[] data = __sentPackets[index];
  	// Bytes 2 and 3 of an RTP packet hold its sequence number: with 100 slots, 1234 maps to slot
  	// 34, and a slot holding 1334 yields null.
  	if (data != null && NetworkBuffer.fromData16(data, 2) != sequenceNumber) {
  		data = null;
  	}
  	return data;
  }

  /**
   * Drops the mode and every crypto attribute whose suite maps to it; the loop walks a copied
   * array, so removing from the list inside it is allowed.
   */
  void removeEncryptionMode(final EncryptionMode encryptionMode) {
    __encryptionModes.remove(encryptionMode);
    for (SDPCryptoAttribute cryptoAttribute : getCryptoAttributes()) {
      if (Global.equals(encryptionMode, SDPCryptoSuite.getEncryptionMode(cryptoAttribute.getCryptoSuite()))) {
        __cryptoAttributes.remove(cryptoAttribute);
      }
    }
  }

  /**
   * Returns whether the format was present; the RTP component is refreshed either way.
   */
  public boolean removeMediaFormat(ICEMediaFormat format) {
    boolean removed = __mediaFormats.remove(format);

    // Update component.
    updateComponentProps(getRtpComponent());
    return removed;
  }

  /**
   * Resends the stored encrypted bytes unchanged, so the packet keeps its original number and
   * authentication, and the send counters are not updated. It returns true whenever the bytes were
   * still stored, which marks the NACK entry as handled.
   */
  private boolean resendPacket(int sequenceNumber) throws Exception {
    byte[] data = readSentPacket(sequenceNumber);

    if (data == null) return false;

    // With no highest sent number recorded there is no window to check against.
    if (_highestSentSequenceNumber == -1) {
      // Send the exact packet.
      getRtpComponent().sendRaw(data);
    }
    else {
      // Validate sequence number is not too old and
      // shouldn't have been sent yet.
      int sequenceNumberDelta = RTPPacket.getSequenceNumberDelta(sequenceNumber, _highestSentSequenceNumber);
      // Only packets less than 100 behind or 3000 ahead of the highest sent number are resent.
      if (sequenceNumberDelta > -100 && sequenceNumberDelta < 3000) {
        // Resend the exact packet.
        getRtpComponent().sendRaw(data);
      }
    }

    return true;
  }

  /**
   * Sends a compound of a fresh report and a goodbye for the local source; failures are only
   * logged, so closing continues.
   */
  private void sendBye(String reason) throws Exception {
  	try {
      RTCPByePacket packet = new RTCPByePacket(new long[] { getSynchronizationSource() });
      packet.setReasonForLeaving(reason);
      // sendRTCP also inserts an SDES after the report, so the datagram is report, SDES, goodbye.
      if (sendRTCP(new RTCPPacket[] { getReport(), packet }) == getSocketClosed()) {
        Log.debug("Could not send RTCP goodbye. Socket closed.");
      }
    }
    catch (Exception ex) {
      Log.debug("Could not send RTCP goodbye.", ex);
    }
  }

  /**
   * Sends a bare report unless automatic reports are disabled; errors and a closed socket are only
   * logged.
   */
  private void sendReport() throws Exception {
    try {
      if (!getDisableAutomaticReports()) {
        if (sendRTCP(new RTCPPacket[] { getReport() }) == getSocketClosed()) {
          Log.debug("Could not send RTCP report. Socket closed.");
        }
      }
    }
    catch (Exception ex) {
      Log.debug("Could not send RTCP report.", ex);
    }
  }

  /**
   * Called after each RTP send and receive, so reports go out at most once per second and only
   * while traffic flows.
   */
  private void sendReportIfNeeded() throws Exception {
    // The first call only starts the clock; no report is sent.
    if (_lastReportSent == -1) {
      _lastReportSent = DateExtensions.getTicks(DateExtensions.getUtcNow());
    }
    else {
      long ticks = DateExtensions.getTicks(DateExtensions.getUtcNow());

      if ((ticks - _lastReportSent) > _reportIntervalInTicks) {
        boolean shouldSend = false;

        // The second check under the lock lets only one of several racing threads claim the
        // interval, for example the first one seeing 1.2 s elapsed.
        synchronized (_lastReportLock) {
          if ((ticks - _lastReportSent) > _reportIntervalInTicks) {
            shouldSend = true;
            _lastReportSent = ticks;
          }
        }

        if (shouldSend) {
          sendReport();
        }
      }
    }
  }

  /**
   * Sends a compound RTCP packet. It adds a report in front and an SDES second when missing, fills
   * source ids and statistics in each packet, lets the send handler see the final array, then
   * encrypts and sends it. It returns -1 for an empty array, a missing component or encryptor, or
   * empty encrypted output; otherwise it returns sendRaw's count less the estimated overhead, or
   * getSocketClosed().
   */
  public int sendRTCP(RTCPPacket[] packets) throws Exception {
    if (ArrayExtensions.getLength(packets) > 0) {
      // If the first packet is not a sender or receiver report, add a report.
      if (ArrayExtensions.getLength(packets) < 1 ||
        (
          !(packets[0] instanceof RTCPSrPacket) &&
          !(packets[0] instanceof RTCPRrPacket)
        )
      )
      {
        // A compound must start with a report: [NACK] becomes [SR, NACK].
        RTCPReportPacket report = getReport();
        if (report != null) {
          ArrayList<RTCPPacket> list = new ArrayList<RTCPPacket>();
          for (RTCPPacket packet : packets) list.add(packet);
          ArrayListExtensions.insert(list, 0, report);
          packets = list.toArray(new RTCPPacket[0]);
        }
      }

      // If the second packet is not an SDES, add an SDES.
      if (ArrayExtensions.getLength(packets) < 2 || !(packets[1] instanceof RTCPSdesPacket)) {
        // The SDES goes at position 1, so [SR, NACK] becomes [SR, SDES, NACK].
        RTCPSdesPacket sdes = getSdes();
        if (sdes != null) {
          ArrayList<RTCPPacket> list = new ArrayList<RTCPPacket>();
          for (RTCPPacket packet : packets) list.add(packet);
          ArrayListExtensions.insert(list, 1, sdes);
          packets = list.toArray(new RTCPPacket[0]);
        }
      }

      // Fill in report blocks for each packet.
      for (RTCPPacket packet : packets) {
        // Validation overwrites each packet's sender source and fills report and SDES fields from
        // the stream's state.
        if (packet instanceof RTCPSrPacket) {
          validateSrPacket((RTCPSrPacket)packet);
        }
        else if (packet instanceof RTCPRrPacket) {
          validateRrPacket((RTCPRrPacket)packet);
        }
        else if (packet instanceof RTCPSdesPacket) {
          validateSdesPacket((RTCPSdesPacket)packet);
        }
        else if (packet instanceof RTCPFeedbackPacket) {
          validateFeedbackPacket((RTCPFeedbackPacket)packet);
        }
        else if (packet instanceof RTCPByePacket) {
          validateByePacket((RTCPByePacket)packet);
        }
        else if (packet instanceof RTCPAppPacket) {
          validateAppPacket((RTCPAppPacket)packet);
        }
      }

      ICEComponent rtcpComponent = getRtcpComponent();
      if (rtcpComponent != null) {
        Encryptor encryptor = rtcpComponent.getEncryptor();
        if (encryptor != null) {
          // The handler runs before encryption and must be set, since it is invoked without a null
          // check.
          getOnSendRTCPPackets().invoke(packets, this);
          byte[] data = encryptor.encryptRTCP(packets);

          // Nothing is counted when encryption yields no bytes.
          if (data == null) return -1;

          // One compound datagram counts as one RTCP packet.
          long bytesSent = getBytesSentRTCP() + ArrayExtensions.getLength(data);
          if (bytesSent >= 4294967296L) bytesSent -= 4294967296L;
          setBytesSentRTCP(bytesSent);
          long packetsSent = getPacketsSentRTCP() + 1;
          if (packetsSent >= 4294967296L) packetsSent -= 4294967296L;
          setPacketsSentRTCP(packetsSent);

          int sendRaw = rtcpComponent.sendRaw(data);

          if (sendRaw == -1) {
            return getSocketClosed();
          }
          else if (sendRaw > 0) {
            // Each packet costs 8 bytes of header, plus 14 when encrypted: 200 bytes for 3 packets
            // over SRTCP leave 134.
            for (int i = 0; i < ArrayExtensions.getLength(packets); i++) {
              // Subtract header overhead.
              sendRaw -= 8;

              // Subtract encryption overhead.
              if (!Global.equals(encryptor.getEncryptionMode(), EncryptionMode.Null)) {
                sendRaw -= 4;
                sendRaw -= 10;
              }
            }
          }

          return sendRaw;
        }
      }
    }

    // Reached for an empty array or when no RTCP component or encryptor is available.
    return -1;
  }

  /**
   * Returns doSendRTP's result, or -1 when the packet falls outside the window of the highest sent
   * number.
   */
  public int sendRTP(RTPPacket packet) throws Exception {
    int result = -1;

    // The first send has no reference point, and a new packet (no sequence number yet) is
    // numbered after the highest sent one: both always go out and, unless they fail with -1,
    // fix the highest sent sequence number.
    if (_highestSentSequenceNumber == -1 || packet.getSequenceNumber() < 0) {
      result = doSendRTP(packet);
      if (result != -1) _highestSentSequenceNumber = packet.getSequenceNumber();
    }
    else {
      // A packet that already has a sequence number is sent only when it is less than 100 behind
      // or less than 3000 ahead of the highest sent one.
      int sequenceNumberDelta = RTPPacket.getSequenceNumberDelta(packet.getSequenceNumber(), _highestSentSequenceNumber);
      if (sequenceNumberDelta > -100 && sequenceNumberDelta < 3000) {
        result = doSendRTP(packet);
        // An older packet, such as 950 after 1000, is sent but does not lower the highest number.
        if (result != -1 && sequenceNumberDelta > 0) _highestSentSequenceNumber = packet.getSequenceNumber();
      }
    }

    return result;
  }

  /**
   * SCTP traffic always goes through the single component.
   */
  public void sendSCTP(SendSCTPArgs sendArgs) throws Exception {
    getSctpComponent().sendSCTP(sendArgs);
  }

  /**
   * Once the stream is completed, no new allocation starts.
   */
  private boolean serverAllocate(ICEServerAllocateArgs serverAllocateArgs) throws Exception {
  	return !getCompleted()
  		? serverAllocate(serverAllocateArgs, 0, null, serverAllocateArgs.getRealm())
  		: false;
  }

  /**
   * Sends one TURN allocate attempt to the server at the args' current index, or moves to the next
   * server when this one cannot be used. Retries and server changes happen in
   * serverAllocateFailure. Returns true when a request went out or the next server was tried.
   */
  private boolean serverAllocate(
  	ICEServerAllocateArgs serverAllocateArgs,
  	int attempt,
  	String nonce,
  	String realm
  ) throws Exception {
    // A server that did not resolve, or one of a different IP family than the host candidate,
    // cannot be reached, so it is skipped.
    if (serverAllocateArgs.getServerAddress() == null ||
        !Global.equals(LocalNetwork.getAddressType(serverAllocateArgs.getHostCandidate().getIPAddress()),
                       LocalNetwork.getAddressType(serverAllocateArgs.getServerAddress().getIPAddress()))) {
      // Server address is unresolved or not reachable due to IP address type.
      return serverAllocateNext(serverAllocateArgs);
    }
    else if (StringExtensions.isNullOrEmpty(serverAllocateArgs.getUsername()) &&
             StringExtensions.isNullOrEmpty(serverAllocateArgs.getPassword())) {
      // With neither a username nor a password there is nothing to authenticate with, so this
      // server is skipped.
      return serverAllocateNext(serverAllocateArgs);
    }

    // Asks for a UDP relay without reserving an even port.
    STUNAllocateRequest request = new STUNAllocateRequest();
    request.setRequestedTransport(
      new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getUdpProtocol())
    );

    // An IPv6 server is asked for an IPv6 relayed address.
    if (Global.equals(LocalNetwork.getAddressType(serverAllocateArgs.getServerAddress().getIPAddress()), AddressType.IPv6)) {
      request.setRequestedAddressFamily(
        new STUNRequestedAddressFamilyAttribute(STUNAddressFamily.getIPv6())
      );
    }

    request.setEvenPort(
      new STUNEvenPortAttribute(false)
    );

    request.setUsername(
      new STUNUsernameAttribute(serverAllocateArgs.getUsername())
    );

    boolean realmSet = false;
    if (!StringExtensions.isNullOrEmpty(realm)) {
      realmSet = true;
      request.setRealm(
        new STUNRealmAttribute(realm)
      );
    }

    boolean nonceSet = false;
    if (!StringExtensions.isNullOrEmpty(nonce)) {
      nonceSet = true;
      request.setNonce(
        new STUNNonceAttribute(nonce)
      );
    }

    // Integrity is added only once both realm and nonce are known, which normally comes from an
    // earlier challenge handled in serverAllocateFailure.
    if (realmSet && nonceSet) {
      request.setMessageIntegrity(
        new STUNMessageIntegrityAttribute(
          STUN.createLongTermKey(
            serverAllocateArgs.getUsername(),
            realm,
            serverAllocateArgs.getPassword()
            )
          )
        );
      }

    ICESendRequestArgs requestArgs = new ICESendRequestArgs(
      request,
      serverAllocateArgs.getServerAddress()
    );

    // serverAllocateFailure compares the attempt against this limit of 5 to decide between
    // retrying and moving on.
    requestArgs.setAttempt(attempt);
    requestArgs.setMaxAttempts(5);

    final ICEMediaStream stream = this;
    // The callbacks drop any exception they raise.
    requestArgs.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>() { public void invoke(ICESendRequestSuccessArgs e) { try {
      stream.serverAllocateSuccess(e);
    } catch (Exception ex) { } } });
    requestArgs.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() { public void invoke(ICESendRequestFailureArgs e) { try {
      stream.serverAllocateFailure(e);
    } catch (Exception ex) { } } });

    // The args travel with the request so the callbacks know which host candidate and server list
    // it belongs to.
    requestArgs.setDynamicValue(_serverAllocateArgsKey, serverAllocateArgs);

    serverAllocateArgs.getHostCandidate().getMessageBroker().sendRequest(requestArgs);

    // True means a request was sent, not that an allocation succeeded.
    return true;
  }

  /**
   * Decides what a failed allocate does next: move to the next server, retry the same one with new
   * credentials or a new address, or, for a single-component stream with an allocation mismatch,
   * start a fresh host candidate. Failure and completion are raised only when no server is left.
   */
  private void serverAllocateFailure(ICESendRequestFailureArgs e) throws Exception {
    ICEServerAllocateArgs d = (ICEServerAllocateArgs)e.getDynamicValue(_serverAllocateArgsKey);
    // Unset at once so the args are not carried on into any later reuse of the request object.
    e.unsetDynamicValue(_serverAllocateArgsKey);

    // A completed stream stops all further allocation work.
    if (getCompleted()) return;

    // After the attempt limit the server is abandoned, not retried.
    if (e.getAttempt() >= e.getMaxAttempts()) {
      String message = StringExtensions.format(
        "TURN allocate request to {0} from {1} for {2} stream failed after several attempts. {3}",
        d.getServerAddress().toString(),
        d.getHostCandidate().getIPAddress(),
        getSdpMediaType(),
        e.getException().getMessage()
      );
      Log.debug(message);
      if (!serverAllocateNext(d)) {
        raiseServerAllocateFailure(d, new Exception(message, e.getException()));
        raiseServerAllocateComplete(d);
      }
    }
    else {
      String nonce = null;
      STUNNonceAttribute nonceAttribute = e.getRequest().getNonce();
      if (nonceAttribute != null) nonce = nonceAttribute.getValue();

      String realm = null;
      STUNRealmAttribute realmAttribute = e.getRequest().getRealm();
      if (realmAttribute != null) realm = realmAttribute.getValue();
  		boolean isStaleNonce = (e.getException() instanceof STUNStaleNonceException);
  		boolean isTryAlternate = (e.getException() instanceof STUNTryAlternateException);
  		boolean isServerError = (e.getException() instanceof STUNServerErrorException);
  		boolean isUnauthorized = (e.getException() instanceof STUNUnauthorizedException);

      // A mismatch is handled this way only for single-component streams; a stream with two
      // components falls into the non-retryable branch below.
      if ((e.getException() instanceof STUNAllocationMismatchException) &&
          (getMultiplexRtpRtcp() || Global.equals(getProtocol(), StreamProtocol.Sctp))) {
        // Try using a new host candidate on the same local address.
        ICEUdpHostCandidate hostCandidate = d.getHostCandidate();
        ICELocalAddress localAddress = new ICELocalAddress(
          hostCandidate.getIPAddress(),
          hostCandidate.getMask(),
          hostCandidate.getAdapterSpeed()
        );
  			ICEUdpHostCandidate[] hostCandidates = gatherHostCandidates(localAddress);
        String failureMessage = StringExtensions.format(
          "TURN allocate request to {0} from {1} for {2} stream failed: allocation mismatch detected.",
          d.getServerAddress().toString(),
          d.getHostCandidate().getIPAddress(),
          getSdpMediaType()
        );

        // Exactly one new candidate is expected for a single-component stream; otherwise the
        // mismatch is only logged.
        if (ArrayExtensions.getLength(hostCandidates) != 1) {
          Log.debug(failureMessage);
        }
        else {
          Log.debugFormat("{0} Trying again with a new host candidate...", new String[] { failureMessage });

          // Copy settings of old candidate to new candidate.
          hostCandidates[0].setLocalPreference(hostCandidate.getLocalPreference());
  				startHostCandidates(hostCandidates);
        }

        // The current args move on to the next server either way; the new candidate runs its own
        // bind and allocate.
        if (!serverAllocateNext(d)) {
          raiseServerAllocateFailure(d, new Exception(failureMessage));
          raiseServerAllocateComplete(d);
        }
      }
      else if (!isStaleNonce && !isTryAlternate && !isServerError && !isUnauthorized) {
        // Any other error that is not a stale nonce, a redirect, a server error or a challenge
        // fails this server.
        String failureMessage = StringExtensions.format(
          "TURN allocate request to {0} from {1} for {2} stream failed. {3}",
          d.getServerAddress().toString(),
          d.getHostCandidate().getIPAddress(),
          getSdpMediaType(),
          e.getException().getMessage()
        );
  			Log.debug(failureMessage);
        if (!serverAllocateNext(d)) {
  				raiseServerAllocateFailure(d, new Exception(failureMessage, e.getException()));
  				raiseServerAllocateComplete(d);
        }
      }
      else {
        // Retryable cases send the same request again with updated nonce, realm, server or attempt
        // count.
        int attempt = e.getAttempt();

        // Stale-nonce and unauthorized answers supply the nonce and realm to sign with and reset
        // the attempt count to 0.
        if (isStaleNonce) {
          STUNStaleNonceException staleNonce = (STUNStaleNonceException)e.getException();
          if (staleNonce.getNonce() != null) nonce = staleNonce.getNonce().getValue();
          if (staleNonce.getRealm() != null) realm = staleNonce.getRealm().getValue();
          attempt = 0;
        } else if (isTryAlternate) {
          STUNTryAlternateException tryAlternate = (STUNTryAlternateException)e.getException();
          // A redirect replaces this server's entry in the args' address list and restarts the
          // count at 0.
          d.getServerAddresses()[d.getIndex()] = new TransportAddress(
            tryAlternate.getAlternateServer().getIPAddress(),
            tryAlternate.getAlternateServer().getPort()
          );
          attempt = 0;
        } else if (isUnauthorized) {
          STUNUnauthorizedException unauthorized = (STUNUnauthorizedException)e.getException();
          if (unauthorized.getNonce() != null) nonce = unauthorized.getNonce().getValue();
          if (unauthorized.getRealm() != null) realm = unauthorized.getRealm().getValue();
          attempt = 0;
        } else {
          // A server error only increments the attempt, so repeated errors end at the limit.
          ++attempt;
        }

        // A 20 ms pause before the next attempt.
        ManagedThread.sleep(20);
  			serverAllocate(d, attempt, nonce, realm);
      }
    }
  }

  /**
   * Advances to the next server and tries it; returns false when the list is exhausted, which is
   * when callers raise failure.
   */
  private boolean serverAllocateNext(ICEServerAllocateArgs serverAllocateArgs) throws Exception {
    int nextIndex = serverAllocateArgs.getIndex() + 1;
    if (nextIndex >= ArrayExtensions.getLength(serverAllocateArgs.getServerAddresses())) return false;
    serverAllocateArgs.setIndex(nextIndex);
    serverAllocate(serverAllocateArgs);
    return true;
  }

  /**
   * Turns an allocate response into a server-reflexive and a relayed candidate and raises success
   * and completion. A response from an address other than the one targeted counts as a failure of
   * that server.
   */
  private void serverAllocateSuccess(ICESendRequestSuccessArgs e) throws Exception {
    ICEServerAllocateArgs d = (ICEServerAllocateArgs)e.getDynamicValue(_serverAllocateArgsKey);
    e.unsetDynamicValue(_serverAllocateArgsKey);

    if (e.getDiscardedPacketCount() > 0) Log.debugFormat(
      "{0} packets discarded while allocating for {1} stream.",
      new String[] {
        IntegerExtensions.toString(e.getDiscardedPacketCount()),
        getSdpMediaType()
      }
    );

    // Responses must come from the exact server address targeted.
    if (!e.getRemoteAddress().equals(d.getServerAddress())) {
      String message = StringExtensions.format(
        "TURN allocate response source {0} does not match targeted endpoint {1} for {2} stream.",
        e.getRemoteAddress().toString(),
        d.getServerAddress().toString(),
        getSdpMediaType()
      );
      Log.debug(message);
      if (!serverAllocateNext(d)) {
        raiseServerAllocateFailure(d, new Exception(message));
        raiseServerAllocateComplete(d);
      }
      return;
    }

    // The nonce and realm actually sent are kept on the relayed candidate for later authenticated
    // requests.
    STUNNonceAttribute nonce = e.getRequest().getNonce();
    STUNRealmAttribute realm = e.getRequest().getRealm();

    STUNLifetimeAttribute lifetime = e.getResponse().getLifetime();
    ICEUdpHostCandidate hostCandidate = d.getHostCandidate();
    STUNXorMappedAddressAttribute xorMappedAddress = e.getResponse().getXorMappedAddress();
    STUNXorRelayedAddressAttribute xorRelayedAddress = e.getResponse().getXorRelayedAddress();

    if (TransportAddress.isAny(xorRelayedAddress.getIPAddress())) {
      // Server assigned the relayed address as 0.0.0.0.
      // Set this to the address the allocate request was sent to.
      xorRelayedAddress.setIPAddress(d.getServerAddress().getIPAddress());
    }

    // The reflexive candidate is the host's public mapping as the TURN server saw it.
    ICEUdpServerReflexiveCandidate serverReflexiveCandidate =
    new ICEUdpServerReflexiveCandidate(
        xorMappedAddress.getIPAddress(),
        xorMappedAddress.getPort(),
        hostCandidate.getComponentId(),
        hostCandidate.getSdpMediaType(),
        hostCandidate.getMediaStreamIndex(),
        hostCandidate,
        d.getServerAddress()
    );

    // The relayed candidate carries credentials, lifetime and nonce; a missing realm falls back to
    // the args' realm and a missing nonce to an empty string.
    ICEUdpRelayedCandidate relayedCandidate = new ICEUdpRelayedCandidate(
        xorRelayedAddress.getIPAddress(),
        xorRelayedAddress.getPort(),
        hostCandidate.getComponentId(),
        hostCandidate.getSdpMediaType(),
        hostCandidate.getMediaStreamIndex(),
        hostCandidate,
        new TransportAddress(xorMappedAddress.getIPAddress(), xorMappedAddress.getPort()),
        d.getServerAddress(),
        lifetime.getLifetime(),
        d.getUsername(),
        (realm == null) ? d.getRealm() : realm.getValue(),
        d.getPassword(),
        (nonce == null) ? StringExtensions.empty : nonce.getValue()
    );

    // One successful server is enough; completion is raised right after success.
    raiseServerAllocateSuccess(d, serverReflexiveCandidate, relayedCandidate);

    // Only need to contact one server.
    raiseServerAllocateComplete(d);
  }

	/**
	 * Once the stream is completed, no new binding starts.
	 */
	private boolean serverBind(
		ICEServerBindArgs serverBindArgs
	) throws Exception {
		return !getCompleted()
			? serverBind(serverBindArgs, 0, null)
			: false;
	}

	/**
	 * Sends one STUN binding attempt to the server at the args' current index; unlike an
	 * allocation it needs no credentials, only a nonce when the server issued one.
	 */
	private boolean serverBind(
		ICEServerBindArgs serverBindArgs,
		int attempt,
		String nonce
	) throws Exception {
    if (serverBindArgs.getServerAddress() == null ||
        !Global.equals(LocalNetwork.getAddressType(serverBindArgs.getHostCandidate().getIPAddress()),
                       LocalNetwork.getAddressType(serverBindArgs.getServerAddress().getIPAddress()))) {
      // Server address is unresolved or not reachable due to IP address type.
      return serverBindNext(serverBindArgs);
    }

		// The request carries no username or integrity.
		STUNBindingRequest request = new STUNBindingRequest();

		if (!StringExtensions.isNullOrEmpty(nonce)) {
  		request.setNonce(
  			new STUNNonceAttribute(nonce)
  		);
		}

		ICESendRequestArgs requestArgs = new ICESendRequestArgs(
			request,
			serverBindArgs.getServerAddress()
		);

		requestArgs.setAttempt(attempt);
		requestArgs.setMaxAttempts(5);

		final ICEMediaStream stream = this;
		requestArgs.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>() { public void invoke(ICESendRequestSuccessArgs e) { try {
			stream.serverBindSuccess(e);
		} catch (Exception ex) { } } });
		requestArgs.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() { public void invoke(ICESendRequestFailureArgs e) { try {
			stream.serverBindFailure(e);
		} catch (Exception ex) { } } });

		requestArgs.setDynamicValue(_serverBindArgsKey, serverBindArgs);

		serverBindArgs.getHostCandidate().getMessageBroker().sendRequest(requestArgs);

    return true;
  }

  /**
   * Same decision logic as the allocate failure, except that challenges are not retried and there
   * is no allocation-mismatch case.
   */
  private void serverBindFailure(ICESendRequestFailureArgs e) throws Exception {
  	ICEServerBindArgs d = (ICEServerBindArgs)e.getDynamicValue(_serverBindArgsKey);
    e.unsetDynamicValue(_serverBindArgsKey);

    if (getCompleted()) return;

  	if (e.getAttempt() >= e.getMaxAttempts()) {
  		String message = StringExtensions.format(
  			"STUN bind request to {0} from {1} for {2} stream failed after several attempts. {3}",
        d.getServerAddress().toString(),
        d.getHostCandidate().getIPAddress(),
        getSdpMediaType(),
        e.getException().getMessage()
  		);
  		Log.debug(message);
  		if (!serverBindNext(d)) {
  			raiseServerBindFailure(d, new Exception(message, e.getException()));
  			raiseServerBindComplete(d);
  		}
  	}
  	else {
  		String nonce = null;
  		STUNNonceAttribute nonceAttribute = e.getRequest().getNonce();
  		if (nonceAttribute != null) nonce = nonceAttribute.getValue();
  		boolean isStaleNonce = (e.getException() instanceof STUNStaleNonceException);
  		boolean isTryAlternate = (e.getException() instanceof STUNTryAlternateException);
  		boolean isServerError = (e.getException() instanceof STUNServerErrorException);

  		// Anything other than a stale nonce, a redirect or a server error fails this server.
  		if (!isStaleNonce && !isTryAlternate && !isServerError) {
        String failureMessage = StringExtensions.format(
          "STUN bind request to {0} from {1} for {2} stream failed: {3}",
          d.getServerAddress().toString(),
          d.getHostCandidate().getIPAddress(),
          getSdpMediaType(),
          e.getException().getMessage()
        );
  			Log.debug(failureMessage);
  			if (!serverBindNext(d)) {
  				raiseServerBindFailure(d, new Exception(failureMessage, e.getException()));
  				raiseServerBindComplete(d);
  			}
  		}
  		else {
  			// Stale nonces and redirects restart the count at 0, while server errors count toward
  			// the limit of 5.
  			int attempt = e.getAttempt();

  			if (isStaleNonce) {
  				STUNStaleNonceException staleNonce = (STUNStaleNonceException)e.getException();
  				// The stale-nonce exception is expected to carry a nonce here.
  				nonce = staleNonce.getNonce().getValue();
  				attempt = 0;
  			}
  			else if (isTryAlternate) {
  				STUNTryAlternateException tryAlternate = (STUNTryAlternateException)e.getException();
  	      d.getServerAddresses()[d.getIndex()] = new TransportAddress(
  	        tryAlternate.getAlternateServer().getIPAddress(),
  	        tryAlternate.getAlternateServer().getPort()
  	      );
  	      attempt = 0;
  			}
  			else {
  				++attempt;
  			}

  			ManagedThread.sleep(20);
  			serverBind(d, attempt, nonce);
  		}
  	}
  }

  /**
   * Advances to the next server and tries it; false when none are left.
   */
  private boolean serverBindNext(ICEServerBindArgs serverBindArgs) throws Exception {
    int nextIndex = serverBindArgs.getIndex() + 1;
    if (nextIndex >= ArrayExtensions.getLength(serverBindArgs.getServerAddresses())) return false;
    serverBindArgs.setIndex(nextIndex);
    serverBind(serverBindArgs);
    return true;
  }

  /**
   * Builds a server-reflexive candidate from the binding response and raises success and
   * completion.
   */
  private void serverBindSuccess(ICESendRequestSuccessArgs e) throws Exception {
		ICEServerBindArgs d = (ICEServerBindArgs)e.getDynamicValue(_serverBindArgsKey);
    e.unsetDynamicValue(_serverBindArgsKey);

    if (e.getDiscardedPacketCount() > 0) Log.debugFormat(
      "{0} packets discarded while binding for {1} stream.",
      new String[] {
        IntegerExtensions.toString(e.getDiscardedPacketCount()),
        getSdpMediaType()
      }
    );

    if (!e.getRemoteAddress().equals(d.getServerAddress())) {
      String message = StringExtensions.format(
        "STUN bind response source {0} does not match targeted endpoint {1} for {2} stream.",
        e.getRemoteAddress().toString(),
        d.getServerAddress().toString(),
        getSdpMediaType()
      );
      Log.debug(message);
      if (!serverBindNext(d)) {
        raiseServerBindFailure(d, new Exception(message));
        raiseServerBindComplete(d);
      }
      return;
    }

  	String ipAddress = null;
  	int port = 0;
		ICEUdpHostCandidate hostCandidate = d.getHostCandidate();
  	STUNXorMappedAddressAttribute xorMappedAddress = e.getResponse().getXorMappedAddress();

  	// XOR-MAPPED-ADDRESS is preferred, then MAPPED-ADDRESS; with neither, the candidate gets a
  	// null address and port 0.
  	if (xorMappedAddress != null) {
  		ipAddress = xorMappedAddress.getIPAddress();
  		port = xorMappedAddress.getPort();
  	}
  	else {
  		STUNMappedAddressAttribute mappedAddress = e.getResponse().getMappedAddress();
  		if (mappedAddress != null) {
  			ipAddress = mappedAddress.getIPAddress();
  			port = mappedAddress.getPort();
  		}
  	}

    ICEUdpServerReflexiveCandidate serverReflexiveCandidate =
      new ICEUdpServerReflexiveCandidate(
        ipAddress,
        port,
        hostCandidate.getComponentId(),
        hostCandidate.getSdpMediaType(),
        hostCandidate.getMediaStreamIndex(),
        hostCandidate,
        d.getServerAddress()
      );

    raiseServerBindSuccess(d, serverReflexiveCandidate);

    // Only need to contact one server.
    raiseServerBindComplete(d);
  }

  void setBytesSentRTCP(long value) {
    _bytesSentRTCP = value;
  }

  void setBytesSentRTP(long value) {
    _bytesSentRTP = value;
  }

  /**
   * Pushes the new CNAME to the components, which use it when they send.
   */
  void setCname(String value) {
    __cname = value;
    updateComponentProps();
  }

  /**
   * Marks every component completed before the stream's own flag; after this, pending bind and
   * allocate handlers stop.
   */
  public void setCompleted() {
    for (ICEComponent component : getComponents()) {
      component.setCompleted();
    }
    setCompleted(true);
  }

  private void setCompleted(boolean value) {
    _completed = value;
  }

  /**
   * Routes each component event to the matching process method of this stream, dropping any
   * exception, and then lets the component wire its candidates. The constructor does not do this,
   * so it must be called before the component's events reach the stream.
   */
  private void setComponentCallbacks(ICEComponent component) throws Exception {
  	final ICEMediaStream stream = this;

    component.setOnRelayFailure(new EmptyAction() { public void invoke() { try {
      stream.processRelayFailure();
    } catch (Exception ex) { } } });

  	component.setOnDeadComponent(new EmptyAction() { public void invoke() { try {
  	  stream.processDeadComponent();
  	} catch (Exception ex) { } } });

  	component.setOnSTUNRequest(new Action4<STUNMessage, ICECandidate, TransportAddress, Boolean>() { public void invoke(STUNMessage request, ICECandidate localCandidate, TransportAddress remoteAddress, Boolean relayed) { try {
  		stream.processSTUNRequest(request, localCandidate, remoteAddress, relayed);
  	} catch (Exception ex) { } } });

  	component.setOnRTCPPackets(new Action3<RTCPPacket[], ICECandidate, TransportAddress>() { public void invoke(RTCPPacket[] packets, ICECandidate candidate, TransportAddress address) { try {
  		stream.processRTCPPackets(packets, candidate, address);
  	} catch (Exception ex) { } } });

  	component.setOnRTPPacket(new Action3<RTPPacket, ICECandidate, TransportAddress>() { public void invoke(RTPPacket packet, ICECandidate candidate, TransportAddress address) { try {
  		stream.processRTPPacket(packet, candidate, address);
  	} catch (Exception ex) { } } });

  	component.setOnSCTPMessage(new DoubleAction<SCTPMessage, Integer>() { public void invoke(SCTPMessage message, Integer channelIndex) { try {
  	  stream.processSCTPMessage(message, channelIndex);
  	} catch (Exception ex) { } } });

  	component.setOnDTLSEncryptionMode(new SingleAction<EncryptionMode>() { public void invoke(EncryptionMode encryptionMode) { try {
  		stream.processDTLSEncryptionMode(encryptionMode);
  	} catch (Exception ex) { } } });

  	component.setOnDTLSFinished(new EmptyAction() { public void invoke() { try {
  		stream.processDTLSFinished();
  	} catch (Exception ex) { } } });

  	component.setOnSCTPFinished(new EmptyAction() { public void invoke() { try {
  		stream.processSCTPFinished();
  	} catch (Exception ex) { } } });

  	component.setOnDTLSRemoteCertificate(new SingleAction<byte[]>() { public void invoke(byte[] remoteCertificate) { try {
  		stream.processDTLSRemoteCertificate(remoteCertificate);
  	} catch (Exception ex) { } } });

		// Candidate callbacks are wired after the component's own callbacks.
		component.setCandidateCallbacks();
  }

  /**
   * A null array is ignored.
   */
  public void setComponentCallbacks(ICEComponent[] components) throws Exception {
	  if (components != null) {
	    for (ICEComponent component : components) {
	      setComponentCallbacks(component);
	    }
	  }
	}

	public void setComponentCallbacks() throws Exception {
	  setComponentCallbacks(getComponents());
	}

  private void setComponents(ICEComponent[] value) {
    _components = value;
  }

  /**
   * Replaces the list reference, so later changes to the caller's list are seen here.
   */
  private void setCryptoAttributes(ArrayList<SDPCryptoAttribute> cryptoAttributes) {
    __cryptoAttributes = cryptoAttributes;
  }

  void setDeadStreamTimeout(int value) {
    __deadStreamTimeout = value;
    updateComponentProps();
  }

  private void setDirection(Direction value) {
    _direction = value;
  }

  void setDisableAutomaticReports(boolean value) {
    _disableAutomaticReports = value;
  }

  public void setDisabled(boolean value) {
  	_disabled = value;
  }

  void setDisableKeepAliveThread(boolean value) {
    __disableKeepAliveThread = value;
    updateComponentProps();
  }

  void setDtlsCertificate(Certificate value) {
    _dtlsCertificate = value;
  }

  void setDtlsCipherSuites(CipherSuite[] value) {
    _dtlsCipherSuites = value;
  }

  void setDtlsClientVersion(ProtocolVersion value) {
    _dtlsClientVersion = value;
  }

  private void setDtlsLocalFingerprint(String value) {
    __dtlsLocalFingerprint = value;
    updateComponentProps();
  }

  private void setDtlsLocalFingerprintAlgorithm(String value) {
    __dtlsLocalFingerprintAlgorithm = value;
    updateComponentProps();
  }

  private void setDtlsRemoteFingerprint(String value) {
    __dtlsRemoteFingerprint = value;
    updateComponentProps();
  }

  private void setDtlsRemoteFingerprintAlgorithm(String value) {
    __dtlsRemoteFingerprintAlgorithm = value;
    updateComponentProps();
  }

  void setDtlsServerMaxVersion(ProtocolVersion value) {
    _dtlsServerMaxVersion = value;
  }

  void setDtlsServerMinVersion(ProtocolVersion value) {
    _dtlsServerMinVersion = value;
  }

  private void setEncryptionRole(EncryptionRole value) {
    _encryptionRole = value;
  }

  /**
   * A null attribute withdraws the DTLS offer; otherwise the attribute fills the local-fingerprint
   * fields.
   */
  private void setFingerprintAttribute(SDPFingerprintAttribute fingerprintAttribute) {
    if (fingerprintAttribute == null) {
      setOfferDtls(false);
    }
    else {
      setDtlsLocalFingerprint(fingerprintAttribute.getFingerprint());
      setDtlsLocalFingerprintAlgorithm(fingerprintAttribute.getHashFunction());
    }
  }

  void setInboundPacketsLostRTP(int value) {
    _inboundPacketsLostRTP = value;
  }

	private void setIndex(int value) {
		__index = value;
		updateComponentProps();
	}

	void setKeepAliveInterval(int value) {
    __keepAliveInterval = value;
    updateComponentProps();
  }

  private void setMultiplexRtpRtcp(boolean value) {
    _multiplexRtpRtcp = value;
  }

  private void setOfferDtls(boolean value) {
    _offerDtls = value;
  }

  void setOnDeadStream(SingleAction<ICEMediaStream> value) {
    _onDeadStream = value;
  }

  void setOnDTLSFinished(EmptyAction value) {
    _onDTLSFinished = value;
  }

  void setOnDTLSRemoteCertificate(SingleAction<byte[]> value) {
    _onDTLSRemoteCertificate = value;
  }

  void setOnLocalCandidate(SingleAction<ICECandidate> value) {
    _onLocalCandidate = value;
  }

  void setOnPeerClose(SingleAction<String> value) {
    _onPeerClose = value;
  }

  void setOnRelayFailure(SingleAction<ICEMediaStream> value) {
    _onRelayFailure = value;
  }

  void setOnRTCPPackets(Action4<RTCPPacket[], ICECandidate, TransportAddress, ICEMediaStream> value) {
    _onRTCPPackets = value;
  }

  void setOnRTPPacket(Action5<RTPPacket, ICECandidate, TransportAddress, ICEMediaFormat, ICEMediaStream> value) {
    _onRTPPacket = value;
  }

  void setOnSCTPFinished(EmptyAction value) {
    _onSCTPFinished = value;
  }

  void setOnSCTPMessage(Action3<SCTPMessage, Integer, ICEMediaStream> value) {
    _onSCTPMessage = value;
  }

  void setOnSendRTCPPackets(DoubleAction<RTCPPacket[], ICEMediaStream> value) {
    _onSendRTCPPackets = value;
  }

  void setOnSTUNRequest(Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> value) {
    _onSTUNRequest = value;
  }

  void setOutboundPacketsLostRTP(int value) {
    _outboundPacketsLostRTP = value;
  }

  void setPacketsSentRTCP(long value) {
    _packetsSentRTCP = value;
  }

  void setPacketsSentRTP(long value) {
    _packetsSentRTP = value;
  }

  void setPassword(String value) {
    __password = value;
    updateComponentProps();
  }

  void setPeerCname(String value) {
    __peerCname = value;
    updateComponentProps();
  }

  void setPeerPassword(String value) {
    __peerPassword = value;
    updateComponentProps();
  }

  void setPeerUsername(String value) {
    __peerUsername = value;
    updateComponentProps();
  }

  private void setProtocol(StreamProtocol value) {
    __protocol = value;
    updateComponentProps();
  }

  void setPublicIPAddresses(String[] value) {
    _publicIPAddresses = value;
  }

  /**
   * A null attribute turns DTLS off; otherwise the remote fingerprint is recorded and pushed to
   * the components.
   */
  public void setRemoteFingerprintAttribute(SDPFingerprintAttribute fingerprintAttribute) {
    if (fingerprintAttribute == null) {
      setUseDtls(false);
    }
    else {
      setDtlsRemoteFingerprint(fingerprintAttribute.getFingerprint());
      setDtlsRemoteFingerprintAlgorithm(fingerprintAttribute.getHashFunction());
    }
  }

  void setRole(ICEAgentRole value) {
    __role = value;
    updateComponentProps();
  }

  void setRoundTripTime(double value) {
    _roundTripTime = value;
  }

  private void setRtpMode(RtpMode value) {
    _rtpMode = value;
  }

  private void setSctpChannelCount(int value) {
    __sctpChannelCount = value;
    updateComponentProps();
  }

  private void setSctpMaxMessageSize(long value) {
    __sctpMaxMessageSize = value;
    updateComponentProps();
  }

  private void setSctpPort(int value) {
    __sctpPort = value;
    updateComponentProps();
  }

  private void setSctpProtocol(String value) {
    __sctpProtocol = value;
    updateComponentProps();
  }

	private void setSdpMediaType(String value) {
		__sdpMediaType = value;
		updateComponentProps();
	}

	void setSendNackBufferLength(int value) {
    _sendNackBufferLength = value;
  }

  private void setServerAddresses(TransportAddress[] value) {
    _serverAddresses = value;
  }

  void setSuppressPrivateCandidates(boolean value) {
    __suppressPrivateCandidates = value;
    updateComponentProps();
  }

  void setSuppressPublicCandidates(boolean value) {
    __suppressPublicCandidates = value;
    updateComponentProps();
  }

  void setSuppressRelayCandidates(boolean value) {
    __suppressRelayCandidates = value;
    updateComponentProps();
  }

  void setSynchronizationSource(long value) {
    _synchronizationSource = value;
  }

  void setTieBreaker(long value) {
    __tieBreaker = value;
    updateComponentProps();
  }

  private void setUseDtls(boolean value) {
    __useDtls = value;
    updateComponentProps();
  }

  void setUsername(String value) {
    __username = value;
    updateComponentProps();
  }

  void setVirtualAdapters(VirtualAdapter[] value) {
  	_virtualAdapters = value;
  }

  /**
   * Starts host candidates in three passes: every candidate joins its component first, then every
   * candidate is announced, then each one starts listening and begins discovery. So all host
   * candidates are in place before any server response arrives.
   */
  private void startHostCandidates(ICEUdpHostCandidate[] hostCandidates) throws Exception {
		// Component ids on the candidates pick the component.
		for (ICEUdpHostCandidate candidate : hostCandidates) {
			fetchComponentById(candidate.getComponentId()).addCandidate(candidate, getRole());
		}
		// Announced only after all are added.
		for (ICEUdpHostCandidate candidate : hostCandidates) {
			raiseLocalCandidate(candidate);
		}
		// Listening starts before the server requests go out, so responses can be received.
		for (ICEUdpHostCandidate candidate : hostCandidates) {
			candidate.getMessageBroker().startListening();
			// Binding and allocation run only when server addresses exist, each over the full
			// server list starting at its first entry.
			if (ArrayExtensions.getLength(getServerAddresses()) > 0) {
				ICEServerBindArgs bindArgs = new ICEServerBindArgs(
					candidate,
					getServerAddresses()
				);
				final ICEMediaStream stream = this;
				bindArgs.setOnSuccess(new SingleAction<ICEServerBindSuccessArgs>() { public void invoke(ICEServerBindSuccessArgs e) { try {
					stream.discoverCandidatesServerBindSuccess(e);
				} catch (Exception ex) { } } });
				// The bind and the allocate for one candidate run side by side; either may
				// announce the same reflexive address, and the redundancy check drops the second.
				serverBind(bindArgs);

				ICEServerAllocateArgs allocateArgs = new ICEServerAllocateArgs(
					candidate,
					getServerAddresses(),
					_turnUsernames,
					_turnRealms,
					_turnPasswords
				);
				allocateArgs.setOnSuccess(new SingleAction<ICEServerAllocateSuccessArgs>() { public void invoke(ICEServerAllocateSuccessArgs e) { try {
					stream.discoverCandidatesServerAllocateSuccess(e);
				} catch (Exception ex) { } } });
				serverAllocate(allocateArgs);
			}
			// Each configured public address produces a reflexive candidate with the host's port,
			// without any network request.
			if (getPublicIPAddresses() != null) {
				for (String publicAddress : getPublicIPAddresses()) {
					TransportAddress serverAddress = new TransportAddress(
						publicAddress,
						candidate.getPort()
					);
					ICEServerBindArgs bindArgs = new ICEServerBindArgs(
						candidate,
						new TransportAddress[] { serverAddress }
					);
					final ICEMediaStream stream = this;
					bindArgs.setOnSuccess(new SingleAction<ICEServerBindSuccessArgs>() { public void invoke(ICEServerBindSuccessArgs e) { try {
						stream.discoverCandidatesServerBindSuccess(e);
					} catch (Exception ex) { } } });
					ICEUdpServerReflexiveCandidate serverReflexiveCandidate =
						new ICEUdpServerReflexiveCandidate(
							publicAddress,
							candidate.getPort(),
							candidate.getComponentId(),
							candidate.getSdpMediaType(),
							candidate.getMediaStreamIndex(),
							candidate,
							serverAddress
						);
					// Calling the success raise directly runs discoverCandidatesServerBindSuccess,
					// which adds and announces the candidate unless it is redundant.
					raiseServerBindSuccess(bindArgs, serverReflexiveCandidate);
				}
			}
		}
	}

  /**
   * Describes this stream as an SDP media section.
   */
  public SDPMediaDescription toSDPMediaDescription() throws Exception {
    return toSDPMediaDescription(this);
  }

  /**
   * Writes the stream's settings as an SDP media section. SCTP streams must have a fingerprint and
   * RTP streams list their formats; a disabled stream gets port 0.
   */
  public static SDPMediaDescription toSDPMediaDescription(ICEMediaStream mediaStream) throws Exception {
    SDPMedia media;
    if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Sctp)) {
      String dtlsSctpTransportProtocol = SDPSctpMedia.getDtlsSctpTransportProtocol();
      // An enabled SCTP stream advertises port 9.
      media = new SDPSctpMedia(
        mediaStream.getSdpMediaType(),
        mediaStream.getDisabled() ? 0 : 9,
        dtlsSctpTransportProtocol,
        IntegerExtensions.toString(mediaStream.getSctpPort())
      );
    }
    else {
      int[] rtpPayloadTypeNumbers = new int[ArrayExtensions.getLength(mediaStream.getMediaFormats())];
      for (int i = 0; i < ArrayExtensions.getLength(mediaStream.getMediaFormats()); i++) {
        rtpPayloadTypeNumbers[i] = mediaStream.getMediaFormats()[i].getRtpPayloadType();
      }

      // The transport protocol names an encrypted profile when a fingerprint or any crypto
      // attribute exists.
      boolean encrypted = (mediaStream.getFingerprintAttribute() != null || ArrayExtensions.getLength(mediaStream.getCryptoAttributes()) > 0);

      String dtlsSctpTransportProtocol = SDPRtpAvpMedia.fromRtpMode(mediaStream.getRtpMode(), encrypted);
      // An enabled RTP stream advertises port 1.
      media = new SDPRtpAvpMedia(
        mediaStream.getSdpMediaType(),
        mediaStream.getDisabled() ? 0 : 1,
        dtlsSctpTransportProtocol,
        rtpPayloadTypeNumbers
      );
    }
    SDPMediaDescription description = new SDPMediaDescription(media);

    if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Rtp)) {
      description.addMediaAttribute(new SDPRtcpAttribute(1, "0.0.0.0"));
    }

    description.setConnectionData(new SDPConnectionData("0.0.0.0"));
    description.addMediaAttribute(new SDPIceUfragAttribute(mediaStream.getUsername()));
    description.addMediaAttribute(new SDPIcePasswordAttribute(mediaStream.getPassword()));

    if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Rtp)) {
      // Direction.
			if (Global.equals(mediaStream.getDirection(), Direction.SendReceive)) {
        description.addMediaAttribute(new SDPSendReceiveAttribute());
      }
      else if (Global.equals(mediaStream.getDirection(), Direction.SendOnly)) {
        description.addMediaAttribute(new SDPSendOnlyAttribute());
      }
      else if (Global.equals(mediaStream.getDirection(), Direction.ReceiveOnly)) {
        description.addMediaAttribute(new SDPReceiveOnlyAttribute());
      }
      else if (Global.equals(mediaStream.getDirection(), Direction.Inactive)) {
        description.addMediaAttribute(new SDPInactiveAttribute());
      }

      // RTCP multiplexing.
      if (mediaStream.getMultiplexRtpRtcp()) {
        description.addMediaAttribute(new SDPRtcpMuxAttribute());
      }
    }

    // Get fingerprint attribute.
    SDPFingerprintAttribute fingerprintAttribute = mediaStream.getFingerprintAttribute();

    // With a fingerprint the setup attribute follows the encryption role: Default offers actpass,
    // Active and Passive state themselves.
    if (fingerprintAttribute != null) {
      description.addMediaAttribute(fingerprintAttribute);

      if (Global.equals(mediaStream.getEncryptionRole(), EncryptionRole.Default)) {
        description.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActPass()));
      }
      else if (Global.equals(mediaStream.getEncryptionRole(), EncryptionRole.Active)) {
        description.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActive()));
      }
      else if (Global.equals(mediaStream.getEncryptionRole(), EncryptionRole.Passive)) {
        description.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getPassive()));
      }
    }
    else {
      // An SCTP stream without a fingerprint cannot be described and throws.
      if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Sctp)) {
        throw new Exception("SCTP streams must have a fingerprint attribute.");
      }
    }

    // Crypto attributes.
    if (fingerprintAttribute == null) {
      // Crypto attributes are written only when DTLS is not offered, so the two never appear
      // together.
      for (SDPCryptoAttribute cryptoAttribute : mediaStream.getCryptoAttributes()) {
        description.addMediaAttribute(cryptoAttribute);
      }
    }

    // The sctpmap advertises 1024 streams.
    if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Sctp)) {
      // SCTP map.
      description.addMediaAttribute(
        new SDPSctpMapAttribute(
          mediaStream.getSctpPort(),
          mediaStream.getSctpProtocol(),
          1024
        )
      );
    }
    else {
      // An RTP stream without formats is logged as an error but still described.
      if (ArrayExtensions.getLength(mediaStream.getMediaFormats()) == 0) {
        Log.error(StringExtensions.format(
          "No media formats/codecs were defined for {0} stream!", mediaStream.getSdpMediaType()
        ));
      }

      // Media formats.
      for (ICEMediaFormat format : mediaStream.getMediaFormats()) {
        description.addMediaAttribute(
          new SDPRtpMapAttribute(format.getRtpPayloadType(), format.getEncodingName(), format.getClockRate(), format.getEncodingParameters())
        );
      }

      // Synchronization source.
      description.addMediaAttribute(
        new SDPSsrcAttribute(mediaStream.getSynchronizationSource(), "cname", mediaStream.getCname())
      );
    }

    return description;
  }

  /**
   * Keeps the input order, so positions line up with fromSDPMediaDescriptions indexes.
   */
  public static SDPMediaDescription[] toSDPMediaDescriptions(ICEMediaStream[] mediaStreams) throws Exception {
    ArrayList<SDPMediaDescription> list = new ArrayList<SDPMediaDescription>();
    for (ICEMediaStream mediaStream : mediaStreams) {
      list.add(toSDPMediaDescription(mediaStream));
    }
    return list.toArray(new SDPMediaDescription[0]);
  }

  @Override
  public String toString() {
    return getSdpMediaType();
  }

  /**
   * Called by many setters; before the components exist it does nothing.
   */
  public void updateComponentProps() {
  	updateComponentProps(getComponents());
	}

	/**
	 * Copies every stream-wide setting into one component and then refreshes its candidates;
	 * setters change the stream only, so skipping this leaves components with old values.
	 */
	private void updateComponentProps(ICEComponent component) {
    component.setRole(getRole());
    component.setUseDtls(getUseDtls());
    component.setMediaStreamIndex(getIndex());
    component.setCname(getCname());
    component.setUsername(getUsername());
    component.setPassword(getPassword());
    component.setTieBreaker(getTieBreaker());
    component.setDisableKeepAliveThread(getDisableKeepAliveThread());
    component.setSdpMediaType(getSdpMediaType());
    component.setDtlsLocalFingerprintAlgorithm(getDtlsLocalFingerprintAlgorithm());
    component.setDtlsLocalFingerprint(getDtlsLocalFingerprint());
    component.setDtlsRemoteFingerprintAlgorithm(getDtlsRemoteFingerprintAlgorithm());
    component.setDtlsRemoteFingerprint(getDtlsRemoteFingerprint());
    component.setProtocol(getProtocol());
    component.setSctpProtocol(getSctpProtocol());
    component.setSctpChannelCount(getSctpChannelCount());
    component.setSctpPort(getSctpPort());
    component.setSctpMaxMessageSize(getSctpMaxMessageSize());
    component.setSuppressPrivateCandidates(getSuppressPrivateCandidates());
    component.setSuppressPublicCandidates(getSuppressPublicCandidates());
    component.setSuppressRelayCandidates(getSuppressRelayCandidates());
    component.setKeepAliveInterval(getKeepAliveInterval());
    component.setDeadStreamTimeout(getDeadStreamTimeout());
    // Formats are copied to every component this is called on, including RTCP.
    component.setMediaFormats(getMediaFormats());

    // Update the host candidates as needed.
    component.updateCandidateProps();
  }

  /**
   * The null check is what lets the constructor's early setter calls pass.
   */
  public void updateComponentProps(ICEComponent[] components) {
    if (components != null) {
	    for (ICEComponent component : components) {
  	    updateComponentProps(component);
      }
    }
  }

  /**
   * Only for DTLS: the server side becomes passive and the client active, and each component's
   * DTLS is updated to match.
   */
  public void updateEncryption(boolean isServer) {
    if (getUseDtls()) {
      if (isServer) {
        setEncryptionRole(EncryptionRole.Passive);
      }
      else {
        setEncryptionRole(EncryptionRole.Active);
      }

      for (ICEComponent component : getComponents()) {
        component.updateDtls(getEncryptionRole());
      }
    }
  }

  private void validateAppPacket(RTCPAppPacket packet) {
    packet.setSynchronizationSource(getSynchronizationSource());
  }

  private void validateByePacket(RTCPByePacket packet) {
    packet.setSynchronizationAndContributingSources(new long[] { getSynchronizationSource() });
  }

  /**
   * Feedback names this side as sender and the remote source as the media source, -1 if nothing
   * was received yet.
   */
  private void validateFeedbackPacket(RTCPFeedbackPacket packet) {
    packet.setPacketSenderSynchronizationSource(getSynchronizationSource());
    packet.setMediaSourceSynchronizationSource(_remoteSynchronizationSource);
  }

  /**
   * Fills each report block of a sender or receiver report from receive statistics, but only
   * fields still at -1, so a caller can preset any of them. A report with blocks but no RTP
   * received loses its block.
   */
  private void validateReportPacket(RTCPReportPacket packet) {
    if (packet.getReportBlocks() != null) {
      // Nothing received yet, so the block is removed.
      if (_maxReceivedPacketIndex == -1) {
        // Nothing received yet.
        packet.setReportBlock(null);
      }
      else {
        for (RTCPReportBlock block : packet.getReportBlocks()) {
          block.setSynchronizationSource(_remoteSynchronizationSource);

          long lastSenderReportNTPTimestamp;
          long lastSenderReportTicks;

          synchronized (_receiveRTCPLock) {
            lastSenderReportNTPTimestamp = _lastSenderReportNTPTimestamp;
            lastSenderReportTicks = _lastSenderReportTicks;
          }

          long maxReceivedPacketIndex;
          long expectedPacketCount;
          long receivedPacketCount;
          long expectedSinceLast;
          long receivedSinceLast;
          long receiveJitter;

          synchronized (_receiveRTPLock) {
            maxReceivedPacketIndex = _maxReceivedPacketIndex;
            // Expected packets span the lowest to the highest extended index: 100 to 299 gives
            // 200.
            expectedPacketCount = maxReceivedPacketIndex - _minReceivedPacketIndex + 1;
            receivedPacketCount = _receivedPacketCount;
            // Interval values are differences from the previous report, and the totals are stored
            // for the next one.
            expectedSinceLast = expectedPacketCount - _lastExpectedPacketCount;
            _lastExpectedPacketCount = expectedPacketCount;
            receivedSinceLast = receivedPacketCount - _lastReceivedPacketCount;
            _lastReceivedPacketCount = receivedPacketCount;
            receiveJitter = (long)_receiveJitter;
          }

          // Cumulative loss is expected minus received since the first packet.
          int cumulativeLost = (int)(expectedPacketCount - receivedPacketCount);
          int lostSinceLast = (int)(expectedSinceLast - receivedSinceLast);

          short fractionLost = 0;
          if (expectedSinceLast != 0 && lostSinceLast > 0) {
            // Fraction lost is in 1/256 units: 10 lost of 200 expected gives 2560 / 200 = 12,
            // about 4.7%.
            fractionLost = (short)((lostSinceLast << 8) / expectedSinceLast);
          }

          // The middle 32 bits of the 64-bit NTP timestamp, bytes 2 to 5, form the compact form
          // echoed to the peer.
          long lastSrTimestamp = (long)Binary.fromBytes32(
            Binary.toBytes64(lastSenderReportNTPTimestamp, false), 2, false
          );

          long delaySinceLastSr = 0;
          if (lastSenderReportTicks > 0) {
            // Ticks since that sender report are converted to 1/65536 s: 10,000,000 ticks (one
            // second) give 65536.
            delaySinceLastSr = (long)((DateExtensions.getTicks(DateExtensions.getUtcNow()) - lastSenderReportTicks) * 0.0065536);
          }

          // Only unset fields are filled; inbound loss is recorded only when the cumulative count
          // is filled here.
          if (block.getFractionLost() == -1) block.setFractionLost(fractionLost);
          if (block.getCumulativeNumberOfPacketsLost() == -1) {
            block.setCumulativeNumberOfPacketsLost(cumulativeLost);
            setInboundPacketsLostRTP(cumulativeLost);
          }
          if (block.getExtendedHighestSequenceNumberReceived() == -1)
            block.setExtendedHighestSequenceNumberReceived(maxReceivedPacketIndex);
          if (block.getInterarrivalJitter() == -1) block.setInterarrivalJitter(receiveJitter);
          if (block.getLastSenderReportTimestamp() == -1) block.setLastSenderReportTimestamp(lastSrTimestamp);
          if (block.getDelaySinceLastSenderReport() == -1) block.setDelaySinceLastSenderReport(delaySinceLastSr);
        }
      }
    }
  }

  /**
   * Sets this side's source on the report, then fills its blocks.
   */
  private void validateRrPacket(RTCPRrPacket packet) {
    packet.setSynchronizationSource(getSynchronizationSource());
    validateReportPacket(packet);
  }

  /**
   * Every chunk is claimed for the local source and every CNAME item gets the current CNAME.
   */
  private void validateSdesPacket(RTCPSdesPacket packet) {
    if (packet.getSourceDescriptionChunks() != null) {
      for (RTCPSourceDescriptionChunk chunk : packet.getSourceDescriptionChunks()) {
        chunk.setSynchronizationSource(getSynchronizationSource());
        if (chunk.getSourceDescriptionItems() != null) {
          for (RTCPSourceDescriptionItem item : chunk.getSourceDescriptionItems()) {
            if (item.getType() == _sdesCnameType) item.setText(getCname());
          }
        }
      }
    }
  }

  /**
   * Fills a sender report's NTP time, RTP time and send counts when they are 0, then its report
   * blocks.
   */
  private void validateSrPacket(RTCPSrPacket packet) {
    Date utcNow = DateExtensions.getUtcNow();

    long sentPacketCount, sentOctetCount;

    synchronized (_sentCountsLock) {
      sentPacketCount = _sentPacketCount;
      sentOctetCount = _sentOctetCount;
    }

    packet.setSynchronizationSource(getSynchronizationSource());
    // The wall-clock NTP time is taken once and also used for the RTP timestamp.
    if (packet.getNTPTimestamp() == 0) packet.setNTPTimestamp(NetworkTimeProtocol.dateTimeToNTP(utcNow));
    if (packet.getRTPTimestamp() == 0) {
      // The RTP timestamp extrapolates from the first send: 20,000,000 ticks later at 0.009 cycles
      // per tick adds 180,000. With nothing sent it is 0.
      packet.setRTPTimestamp(
        sentPacketCount == 0
          ? 0
          : (long)((DateExtensions.getTicks(utcNow) - _firstSendTicks) * _sendRTPCyclesPerTick) + _firstSendRTPTimestamp
      );
    }
    // Counts come from the snapshot taken under _sentCountsLock.
    if (packet.getPacketCount() == 0) packet.setPacketCount(sentPacketCount);
    if (packet.getOctetCount() == 0) packet.setOctetCount(sentOctetCount);

    validateReportPacket(packet);
  }

  /**
   * The slot comes from bytes 2 and 3 of the encrypted buffer; SRTP leaves the RTP header in the
   * clear, so these still hold the sequence number. A newer packet with the same slot overwrites
   * the older one.
   */
  private void writeSentPacket(byte[] packet) {
    int index = NetworkBuffer.fromData16(packet, 2) % ArrayExtensions.getLength(__sentPackets);
    __sentPackets[index] = packet;
  }
}
