package fm.icelink;

import fm.ArrayExtensions;
import fm.Dynamic;
import fm.Global;
import fm.Holder;
import fm.IntegerExtensions;
import fm.IntegerHolder;
import fm.Log;
import fm.ParseAssistant;

import java.util.ArrayList;

/**
 * Base configuration shared by conferences.
 */
public abstract class BaseConference extends Dynamic
{
    protected BaseConference()
    {
        super();

        // Initialize defaults.

        __keepAliveInterval = const_defaultKeepAliveInterval;
        __deadStreamTimeout = const_defaultDeadStreamTimeout;
        __dtlsCipherSuites = const_defaultDtlsCipherSuites;
        __dtlsServerMinVersion = const_defaultDtlsServerMinVersion;
        __dtlsServerMaxVersion = const_defaultDtlsServerMaxVersion;
        __dtlsClientVersion = const_defaultDtlsClientVersion;
        __rtpPortMin = const_defaultRtpPortMin;
        __sctpPortMin = const_defaultSctpPortMin;
        __rtpPortMax = const_defaultRtpPortMax;
        __sctpPortMax = const_defaultSctpPortMax;
        __candidateMode = const_defaultCandidateMode;
        __earlyCandidatesTimeout = const_defaultEarlyCandidatesTimeout;
    }

    /**
     * Copy the configuration of another link.
     * 
     * @param baseLink Link.
     */
    void copyFrom(BaseConference baseLink) throws Exception
    {
        setSuppressPrivateCandidates(baseLink.getSuppressPrivateCandidates());
        setSuppressPublicCandidates(baseLink.getSuppressPublicCandidates());
        setSuppressRelayCandidates(baseLink.getSuppressRelayCandidates());
        setDisableAutomaticReports(baseLink.getDisableAutomaticReports());
        setKeepAliveInterval(baseLink.getKeepAliveInterval());
        setDeadStreamTimeout(baseLink.getDeadStreamTimeout());
        setDtlsCertificate(baseLink.getDtlsCertificate());
        setDtlsCipherSuites(baseLink.getDtlsCipherSuites());
        setDtlsServerMinVersion(baseLink.getDtlsServerMinVersion());
        setDtlsServerMaxVersion(baseLink.getDtlsServerMaxVersion());
        setDtlsClientVersion(baseLink.getDtlsClientVersion());
        setIceUsernameFragment(baseLink.getIceUsernameFragment());
        setIcePassword(baseLink.getIcePassword());
        setCname(baseLink.getCname());
        setRtpPortMin(baseLink.getRtpPortMin());
        setRtpPortMax(baseLink.getRtpPortMax());
        setSctpPortMin(baseLink.getSctpPortMin());
        setSctpPortMax(baseLink.getSctpPortMax());
        setCandidateMode(baseLink.getCandidateMode());
        setEarlyCandidatesTimeout(baseLink.getEarlyCandidatesTimeout());
        setPublicIPAddress(baseLink.getPublicIPAddress());
        setPrivateIPAddress(baseLink.getPrivateIPAddress());
        setVirtualAdapters(baseLink.getVirtualAdapters());
    }

    /**
     * Get or set the conference id.
     */
    private String _id;
    public String getId() { return _id; }
    public void setId(String value) { _id = value; }

    /**
     * Get or set the mode of candidate gathering for all streams.
     */
    private CandidateMode __candidateMode;
    public CandidateMode getCandidateMode() { return __candidateMode; }
    public void setCandidateMode(CandidateMode value) { __candidateMode = value; }

    /**
     * Get a value indicating whether or not any stream within the conference has the
     * <b>ReceiveOnly</b> or <b>SendReceive</b> direction.
     */
    public boolean getCanReceive()
    {
        boolean sendOnly = false;
        for (Stream stream : getStreams())
        {
            sendOnly = (sendOnly || Global.equals(stream.getDirection(), Direction.SendReceive) || Global.equals(stream.getDirection(), Direction.ReceiveOnly));
        }
        return sendOnly;
    }

    /**
     * Get a value indicating whether or not any stream within the conference has the
     * <b>SendOnly</b> or <b>SendReceive</b> direction.
     */
    public boolean getCanSend()
    {
        boolean receiveOnly = false;
        for (Stream stream : getStreams())
        {
            receiveOnly = (receiveOnly || Global.equals(stream.getDirection(), Direction.SendReceive) || Global.equals(stream.getDirection(), Direction.SendOnly));
        }
        return receiveOnly;
    }

    /**
     * Get or set the CNAME.
     */
    private String _cname;
    public String getCname() { return _cname; }
    public void setCname(String value) { _cname = value; }

    /**
     * Gets or sets the keep-alive interval, in milliseconds.
     * The default value is 1,000 (1 second).
     */
    private int __keepAliveInterval;
    public int getKeepAliveInterval() { return __keepAliveInterval; }
    public void setKeepAliveInterval(int value) { __keepAliveInterval = value; }

    /**
     * Gets or sets the timeout, in milliseconds, after which a stream is
     * considered dead. The default value is 15,000 (15 seconds).
     */
    private int __deadStreamTimeout;
    public int getDeadStreamTimeout() { return __deadStreamTimeout; }
    public void setDeadStreamTimeout(int value) { __deadStreamTimeout = value; }

    /**
     * Get or set a value indicating whether or not automatic reports are disabled.
     */
    private boolean _disableAutomaticReports;
    public boolean getDisableAutomaticReports() { return _disableAutomaticReports; }
    public void setDisableAutomaticReports(boolean value) { _disableAutomaticReports = value; }

    /**
     * Get or set the local DTLS certificate.
     */
    private Certificate _dtlsCertificate;
    public Certificate getDtlsCertificate() { return _dtlsCertificate; }
    public void setDtlsCertificate(Certificate value) { _dtlsCertificate = value; }

    /**
     * Get or set enabled DTLS cipher suites.
     */
    private CipherSuite[] __dtlsCipherSuites;
    public CipherSuite[] getDtlsCipherSuites() { return __dtlsCipherSuites; }
    public void setDtlsCipherSuites(CipherSuite[] value) { __dtlsCipherSuites = value; }

    /**
     * Get or set the client DTLS version.
     */
    private ProtocolVersion __dtlsClientVersion;
    public ProtocolVersion getDtlsClientVersion() { return __dtlsClientVersion; }
    public void setDtlsClientVersion(ProtocolVersion value) { __dtlsClientVersion = value; }

    /**
     * Get or set the maximum server DTLS version.
     */
    private ProtocolVersion __dtlsServerMaxVersion;
    public ProtocolVersion getDtlsServerMaxVersion() { return __dtlsServerMaxVersion; }
    public void setDtlsServerMaxVersion(ProtocolVersion value) { __dtlsServerMaxVersion = value; }

    /**
     * Get or set the minimum server DTLS version.
     */
    private ProtocolVersion __dtlsServerMinVersion;
    public ProtocolVersion getDtlsServerMinVersion() { return __dtlsServerMinVersion; }
    public void setDtlsServerMinVersion(ProtocolVersion value) { __dtlsServerMinVersion = value; }

    /**
     * Get or set the period of time, in milliseconds, that Early ICE candidates will
     * be gathered in.
     */
    private int __earlyCandidatesTimeout;
    public int getEarlyCandidatesTimeout() { return __earlyCandidatesTimeout; }
    public void setEarlyCandidatesTimeout(int value) { __earlyCandidatesTimeout = value; }

    /**
     * Gets or sets the password for the ICE session.
     */
    private String _icePassword;
    public String getIcePassword() { return _icePassword; }
    public void setIcePassword(String value) { _icePassword = value; }

    /**
     * Gets or sets the username fragment for the ICE session.
     */
    private String _iceUsernameFragment;
    public String getIceUsernameFragment() { return _iceUsernameFragment; }
    public void setIceUsernameFragment(String value) { _iceUsernameFragment = value; }

    /**
     * Get a value indicating whether or not to suppress all private ICE candidates during the connection process.
     */
    private boolean _suppressPrivateCandidates;
    public boolean getSuppressPrivateCandidates() { return _suppressPrivateCandidates; }
    public void setSuppressPrivateCandidates(boolean value) { _suppressPrivateCandidates = value; }

    /**
     * Get or set a value indicating whether or not to suppress all public ICE candidates during the connection process.
     */
    private boolean _suppressPublicCandidates;
    public boolean getSuppressPublicCandidates() { return _suppressPublicCandidates; }
    public void setSuppressPublicCandidates(boolean value) { _suppressPublicCandidates = value; }

    /**
     * Get a value indicating whether or not to suppress all relay-type ICE candidates during the connection process.
     */
    private boolean _suppressRelayCandidates;
    public boolean getSuppressRelayCandidates() { return _suppressRelayCandidates; }
    public void setSuppressRelayCandidates(boolean value) { _suppressRelayCandidates = value; }

    /**
     * Get or set the public IP address used to construct ICE candidates.
     */
    public String getPublicIPAddress()
    {
        String[] publicIPAddresses = getPublicIPAddresses();
        return publicIPAddresses != null && ArrayExtensions.getLength(publicIPAddresses) > 0 ? publicIPAddresses[0] : null;
    }

    public void setPublicIPAddress(String value)
    {
        if (value == null)
        {
            setPublicIPAddresses(null);
        }
        else
        {
            setPublicIPAddresses(new String[] { value });
        }
    }

    /**
     * Get or set the public IP addresses used to construct ICE candidates.
     */
    private String[] _publicIPAddresses;
    public String[] getPublicIPAddresses() { return _publicIPAddresses; }
    public void setPublicIPAddresses(String[] value) { _publicIPAddresses = value; }

    /**
     * Get the private IP address used to construct ICE candidates.
     */
    public String getPrivateIPAddress()
    {
        String[] privateIPAddresses = getPrivateIPAddresses();
        return privateIPAddresses != null && ArrayExtensions.getLength(privateIPAddresses) > 0 ? privateIPAddresses[0] : null;
    }

    public void setPrivateIPAddress(String value)
    {
        if (value == null)
        {
            setPrivateIPAddresses(null);
        }
        else
        {
            setPrivateIPAddresses(new String[] { value });
        }
    }

    /**
     * Get the private IP addresses used to construct ICE candidates.
     */
    private String[] _privateIPAddresses;
    public String[] getPrivateIPAddresses() { return _privateIPAddresses; }
    public void setPrivateIPAddresses(String[] value) { _privateIPAddresses = value; }

    /**
     * Get or set the relay username.
     */
    public String getRelayUsername()
    {
        String[] relayUsernames = getRelayUsernames();
        return relayUsernames != null && ArrayExtensions.getLength(relayUsernames) > 0 ? relayUsernames[0] : null;
    }

    public void setRelayUsername(String value)
    {
        if (value == null)
        {
            setRelayUsernames(null);
        }
        else
        {
            setRelayUsernames(new String[] { value });
        }
    }

    /**
     * Get or set the relay usernames.
     */
    private String[] _relayUsernames;
    public String[] getRelayUsernames() { return _relayUsernames; }
    public void setRelayUsernames(String[] value) { _relayUsernames = value; }

    /**
     * Get the relay password.
     */
    public String getRelayPassword()
    {
        String[] relayPasswords = getRelayPasswords();
        return relayPasswords != null && ArrayExtensions.getLength(relayPasswords) > 0 ? relayPasswords[0] : null;
    }

    public void setRelayPassword(String value)
    {
        if (value == null)
        {
            setRelayPasswords(null);
        }
        else
        {
            setRelayPasswords(new String[] { value });
        }
    }

    /**
     * Get the relay passwords.
     */
    private String[] _relayPasswords;
    public String[] getRelayPasswords() { return _relayPasswords; }
    public void setRelayPasswords(String[] value) { _relayPasswords = value; }

    /**
     * Get or set the relay realm.
     */
    public String getRelayRealm()
    {
        String[] relayRealms = getRelayRealms();
        return relayRealms != null && ArrayExtensions.getLength(relayRealms) > 0 ? relayRealms[0] : null;
    }

    public void setRelayRealm(String value)
    {
        if (value == null)
        {
            setRelayRealms(null);
        }
        else
        {
            setRelayRealms(new String[] { value });
        }
    }

    /**
     * Get or set the relay realms.
     */
    private String[] _relayRealms;
    public String[] getRelayRealms() { return _relayRealms; }
    public void setRelayRealms(String[] value) { _relayRealms = value; }

    /**
     * Get the server address.
     */
    public String getServerAddress()
    {
        String[] serverAddresses = getServerAddresses();
        return serverAddresses != null && ArrayExtensions.getLength(serverAddresses) > 0 ? serverAddresses[0] : null;
    }

    public void setServerAddress(String value)
    {
        if (value == null)
        {
            setServerAddresses(null);
        }
        else
        {
            setServerAddresses(new String[] { value });
        }
    }

    /**
     * Get or set the server addresses.
     */
    private String[] _serverAddresses;
    public String[] getServerAddresses() { return _serverAddresses; }
    public void setServerAddresses(String[] value) { _serverAddresses = value; }

    /**
     * Get or set the server IP address.
     */
    public String getServerIPAddress()
    {
        return getServerAddress();
    }
    public void setServerIPAddress(String value)
    {
        setServerAddress(value);
    }

    /**
     * Get the server port, if specified in the server address. If no port was
     * specified in the server address, the default port of 3478 is used.
     */
    public int getServerPort()
    {
        int serverPort = 3478;
        String serverAddress = getServerAddress();
        if (serverAddress != null)
        {
            Holder<String> serverHost = new Holder<String>(null);
            IntegerHolder tempInt = new IntegerHolder(0);
            boolean extractSucceeded = parseAddress(serverAddress, serverHost, tempInt);
            serverPort = tempInt.getValue();
            if (extractSucceeded)
            {
                return serverPort;
            }
        }
        return 3478;
    }

    /**
     * Set the server port in the server address.
     */
    public void setServerPort(int value)
    {
        String serverHost = null;
        String serverAddress = getServerAddress();
        if (serverAddress != null)
        {
            Holder<String> tempHolderServerHost = new Holder<String>(serverHost);
            IntegerHolder tempIntHolder = new IntegerHolder(0);
            boolean extractSucceeded = parseAddress(serverAddress, tempHolderServerHost, tempIntHolder);
            serverHost = tempHolderServerHost.getValue();
            tempIntHolder.getValue();
            if (!extractSucceeded)
            {
                Log.error("Could not parse existing server address.");
            }
        }
        if (serverHost == null)
        {
            serverHost = "";
        }
        setServerAddress(fm.StringExtensions.format(serverHost.contains(":") ? "[{0}]:{1}" : "{0}:{1}", serverHost, IntegerExtensions.toString(Integer.valueOf(value))));
    }

    /**
     * Parses an address into its host and port. The port defaults to 3478.
     */
    static boolean parseAddress(String address, Holder<String> host, IntegerHolder port)
    {
        boolean method = false;
        host.setValue(null);
        port.setValue(3478);
        if (address != null)
        {
            String[] parts = null;
            if (address.startsWith("["))
            {
                parts = fm.StringExtensions.split(fm.StringExtensions.substring(address, 1, fm.StringExtensions.getLength(address) - 1).replace("]:", "]"), new char[] { ']' });
            }
            else
            {
                parts = fm.StringExtensions.split(address, new char[] { ':' });
            }
            if (ArrayExtensions.getLength(parts) > 0)
            {
                host.setValue(parts[0]);
            }
            if (ArrayExtensions.getLength(parts) > 1)
            {
                port.setValue(parseServerPort(parts[1]));
            }
            method = true;
        }
        return method;
    }

    /**
     * Get the server port from a string, falling back to 3478.
     */
    private static int parseServerPort(String value)
    {
        int serverPortValue = 3478;
        int serverPort = 0;
        IntegerHolder tempInt = new IntegerHolder(serverPort);
        boolean parseSucceeded = ParseAssistant.tryParseIntegerValue(value, tempInt);
        serverPort = tempInt.getValue();
        if (parseSucceeded)
        {
            serverPortValue = serverPort;
        }
        else
        {
            serverPortValue = 3478;
        }
        return serverPortValue;
    }

    /**
     * Get or set the lower bound of the configured range of UDP ports.
     */
    private int __rtpPortMin;
    public int getRtpPortMin() { return __rtpPortMin; }
    public void setRtpPortMin(int value) throws Exception
    {
        if (value % 2 == 1)
        {
            throw new Exception("RTP port numbers must be even.");
        }
        else if (value < 1024 || value > 65534)
        {
            throw new Exception("Value must be greater than or equal to 1024 and less than or equal to 65,534.");
        }
        else
        {
            __rtpPortMin = value;
        }
    }

    /**
     * Get or set the upper bound of the configured range of UDP ports.
     */
    private int __rtpPortMax;
    public int getRtpPortMax() { return __rtpPortMax; }
    public void setRtpPortMax(int value) throws Exception
    {
        if (value % 2 == 1)
        {
            throw new Exception("RTP port numbers must be even.");
        }
        else if (value < 1024 || value > 65534)
        {
            throw new Exception("Value must be greater than or equal to 1024 and less than or equal to 65,534.");
        }
        else
        {
            __rtpPortMax = value;
        }
    }

    /**
     * Get or set the upper bound of the configured range of SCTP ports.
     */
    private int __sctpPortMax;
    public int getSctpPortMax() { return __sctpPortMax; }
    public void setSctpPortMax(int value) throws Exception
    {
        if (value < 1024 || value > 65534)
        {
            throw new Exception("Value must be greater than or equal to 1024 and less than or equal to 65,534.");
        }
        else
        {
            __sctpPortMax = value;
        }
    }

    /**
     * Get or set the lower bound of the configured range of SCTP ports.
     */
    private int __sctpPortMin;
    public int getSctpPortMin() { return __sctpPortMin; }
    public void setSctpPortMin(int value) throws Exception
    {
        if (value < 1024 || value > 65534)
        {
            throw new Exception("Value must be greater than or equal to 1024 and less than or equal to 65,534.");
        }
        else
        {
            __sctpPortMin = value;
        }
    }

    /**
     * Get or set the streams that will be negotiated when the link is connected.
     * Audio streams are ordered first, then video streams, then all others.
     */
    private Stream[] __streams;
    public Stream[] getStreams() { return __streams; }
    public void setStreams(Stream[] value) throws Exception
    {
        if (value == null)
        {
            throw new Exception("Streams cannot be null.");
        }
        else
        {
            ArrayList<Stream> orderedStreams = new ArrayList<Stream>();
            for (StreamType type : new StreamType[] { StreamType.Audio, StreamType.Video })
            {
                for (Stream stream : value)
                {
                    if (Global.equals(stream.getType(), type))
                    {
                        orderedStreams.add(stream);
                    }
                }
            }
            for (Stream stream2 : value)
            {
                if (!Global.equals(stream2.getType(), StreamType.Audio) && !Global.equals(stream2.getType(), StreamType.Video))
                {
                    orderedStreams.add(stream2);
                }
            }
            __streams = orderedStreams.toArray(new Stream[0]);
        }
    }

    /**
     * Get / set the virtual adapters.
     */
    private VirtualAdapter[] _virtualAdapters;
    public VirtualAdapter[] getVirtualAdapters() { return _virtualAdapters; }
    public void setVirtualAdapters(VirtualAdapter[] value) { _virtualAdapters = value; }

    /** @internal 
    * @constant 
    */
    private static final int const_defaultKeepAliveInterval = 1000;
    /** @internal 
    * @constant 
    */
    private static final int const_defaultDeadStreamTimeout = 15000;
    /** @internal 
    * @constant 
    */
    private static final CipherSuite[] const_defaultDtlsCipherSuites = new CipherSuite[] { CipherSuite.Aes128Sha, CipherSuite.DhRsaAes128Sha, CipherSuite.EcdhRsaAes128Sha, CipherSuite.DheRsaAes128Sha, CipherSuite.EcdheRsaAes128Sha, CipherSuite.EcdheEcdsaAes128Sha, CipherSuite.Aes128GcmSha256, CipherSuite.DhRsaAes128GcmSha256, CipherSuite.EcdhRsaAes128GcmSha256, CipherSuite.DheRsaAes128GcmSha256, CipherSuite.EcdheRsaAes128GcmSha256, CipherSuite.EcdheEcdsaAes128GcmSha256 };
    /** @internal 
    * @constant 
    */
    private static final ProtocolVersion const_defaultDtlsServerMinVersion = ProtocolVersion.Dtls10;
    /** @internal 
    * @constant 
    */
    private static final ProtocolVersion const_defaultDtlsServerMaxVersion = ProtocolVersion.Dtls12;
    /** @internal 
    * @constant 
    */
    private static final ProtocolVersion const_defaultDtlsClientVersion = ProtocolVersion.Dtls10;
    /** @internal 
    * @constant 
    */
    private static final int const_defaultRtpPortMin = 1024;
    /** @internal 
    * @constant 
    */
    private static final int const_defaultSctpPortMin = 1024;
    /** @internal 
    * @constant 
    */
    private static final int const_defaultRtpPortMax = 65534;
    /** @internal 
    * @constant 
    */
    private static final int const_defaultSctpPortMax = 65534;
    /** @internal 
    * @constant 
    */
    private static final CandidateMode const_defaultCandidateMode = CandidateMode.Late;
    /** @internal 
    * @constant 
    */
    private static final int const_defaultEarlyCandidatesTimeout = 500;
}
