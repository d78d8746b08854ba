package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.DoubleAction;
import fm.EmptyFunction;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.Log;
import fm.LongExtensions;
import fm.LongHolder;
import fm.ParseAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.LinkOfferAnswerArgs;
import fm.icelink.SDPAttribute;
import fm.icelink.SDPMediaDescription;
import fm.icelink.SDPMediaType;
import fm.icelink.SDPMessage;
import fm.icelink.SDPRtpMapAttribute;
import fm.icelink.SDPSsrcAttribute;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents a data-channel stream. This class is also used to access static data-channel stream
 * informtion.
 */
public class DataChannelStream extends BaseWebRTCStream
{
    /**
     * Matched case-insensitively against rtpmap encoding names and registration names.
     */
    private static String __googleDataEncodingName = "google-data";

    private DataChannelInfo[] _channelInfos;

    /**
     * All three registration collections are guarded by _registrationsLock. The hash is keyed by
     * registration key, and each registration sits in exactly one of the two lists, depending on
     * its preferred flag.
     */
    private static HashMap<String, DataChannelRegistration> _registrationsHash = new HashMap<String, DataChannelRegistration>();
    private static ArrayList<DataChannelRegistration> _registrationsList = new ArrayList<DataChannelRegistration>();
    private static ArrayList<DataChannelRegistration> _preferredRegistrationsList = new ArrayList<DataChannelRegistration>();
    private static Object _registrationsLock = new Object();

    /**
     * Runs once at class load, so google-data is always registered before any stream is built. It
     * is not preferred, uses the default 90000 clock rate and has static payload type -1. A
     * registration failure is logged, not thrown, so class loading still succeeds.
     */
    static
    {
        try
        {
            DataChannelStream.registerCodec(
                DataChannelStream.getGoogleDataEncodingName(),
                new EmptyFunction<DataChannelCodec>() {
                    public DataChannelCodec invoke()
                    {
                        // If GoogleDataCodec construction throws, the factory returns null instead
                        // of propagating.
                        DataChannelCodec codec = null;

                        try
                        {
                            codec = DataChannelStream.createGoogleDataCodec();
                        }
                        catch (Exception ex)
                        {

                        }

                        return codec;
                    }
                },
                false);
        }
        catch (Exception ex)
        {
            Log.fatal("Could not register default data stream formats.", ex);
        }
    }

    private static DataChannelCodec createGoogleDataCodec()
    {
        return new GoogleDataCodec();
    }

    /**
     * Creates a new instance of a DataChannelStream object with DTLS
     * enabled for data stream encryption.
     * @param channelInfos Instances of {@link DataChannelInfo} representing the data-channels.
     */
    public DataChannelStream(final DataChannelInfo[] channelInfos) throws java.lang.Exception
    {
        this(channelInfos, true);
    }

    /**
     * Creates a new instance of a DataChannelStream object, optionally
     * enabling DTLS for data stream encryption.
     * @param channelInfo An instance of {@link DataChannelInfo} representing the data-channel.
     * @param offerDtls Optionally enable DTLS for data stream encryption.
     */
    public DataChannelStream(final DataChannelInfo channelInfo, boolean offerDtls) throws java.lang.Exception
    {
        this(new DataChannelInfo[] { channelInfo }, offerDtls);
    }

    /**
     * Creates a new instance of a DataChannelStream object with DTLS
     * enabled for data stream encryption.
     * @param channelInfo An instance of {@link DataChannelInfo} representing the data-channel.
     */
    public DataChannelStream(final DataChannelInfo channelInfo) throws java.lang.Exception
    {
        this(new DataChannelInfo[] { channelInfo });
    }

    /**
     * Creates a new instance of a DataChannelStream object, optionally
     * enabling DTLS for data stream encryption.
     * @param channelInfos Instances of {@link DataChannelInfo} representing the data-channels.
     * @param offerDtls Optionally enable DTLS for data stream encryption.
     */
    public DataChannelStream(final DataChannelInfo[] channelInfos, boolean offerDtls) throws java.lang.Exception
    {
        // Stream formats are a snapshot of the registrations at construction time. Codecs
        // registered later are not offered by this stream.
        super(StreamType.Application, StreamProtocol.Rtp, DataChannelStream.getStreamFormats(), offerDtls);

        // Checked after super() because Java requires super() to be the first statement.
        if (channelInfos == null)
        {
            throw new Exception("Data channel descriptions cannot be null.");
        }

        this.setChannelInfos(channelInfos);

        // Captured so the anonymous listeners call this instance's private handlers. Each listener
        // swallows exceptions so one failing handler cannot break the link event dispatch.
        final DataChannelStream stream = this;

        super.addOnLinkInit(new SingleAction<StreamLinkInitArgs>() {
            public void invoke(StreamLinkInitArgs e)
            {
                try
                {
                    stream.onStreamLinkInit(e);
                }
                catch (Exception ex) {}
            }
        });
        super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() {
            public void invoke(StreamLinkUpArgs e)
            {
                try
                {
                    stream.onStreamLinkUp(e);
                }
                catch (Exception ex) {}
            }
        });
        super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>() {
            public void invoke(StreamLinkDownArgs e)
            {
                try
                {
                    stream.onStreamLinkDown(e);
                }
                catch (Exception ex) {}
            }
        });
    }

    /**
     * Access the {@link DataChannelInfo} instances uses to create a {@link DataChannelStream} object.
     * @return An array of {@link DataChannelInfo} instances representing the data-channels.
     */
    public DataChannelInfo[] getChannelInfos()
    {
        return _channelInfos;
    }
    /**
     * Returns the first "application" media description that carries an rtpmap with the
     * google-data encoding, compared case-insensitively. Returns null if there is none, including
     * when the peer offered only other application formats.
     */
    private SDPMediaDescription getDataChannelMediaDescription(SDPMessage message)
    {
        for (SDPMediaDescription mediaDescription : message.getMediaDescriptions())
        {
            if (mediaDescription.getMedia() != null && Global.equals(mediaDescription.getMedia().getMediaType(), SDPMediaType.getApplication()))
                {
                for (SDPAttribute attribute : mediaDescription.getMediaAttributes())
                {
                    SDPRtpMapAttribute rtpMapAttribute = Global.tryCast(attribute, SDPRtpMapAttribute.class);
                    if (rtpMapAttribute != null)
                    {
                        String encodingName = StringExtensions.toLower(rtpMapAttribute.getEncodingName());
                        String googleEncodingName = StringExtensions.toLower(DataChannelStream.getGoogleDataEncodingName());
                        if (Global.equals(encodingName, googleEncodingName))
                        {
                            return mediaDescription;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Get the name of the Google data-channel encoding.
     * @return Google data-channel encoding name.
     */
    public static String getGoogleDataEncodingName()
    {
        return __googleDataEncodingName;
    }

    /**
     * Returns registrations whose name matches case-insensitively, with all preferred ones first
     * and then the rest, each group in registration order. An empty array means no match. Callers
     * take index 0 as the first choice.
     */
    static DataChannelRegistration[] getRegistrations(String encodingName)
    {
        ArrayList<DataChannelRegistration> sortedRegistrations = new ArrayList<DataChannelRegistration>();
        synchronized (_registrationsLock)
        {
            for (DataChannelRegistration preferredRegistration : _preferredRegistrationsList)
            {
                if (Global.equals(StringExtensions.toLower(preferredRegistration.getEncodingName()), StringExtensions.toLower(encodingName)))
                {
                    sortedRegistrations.add(preferredRegistration);
                }
            }

            for (DataChannelRegistration registration : _registrationsList)
            {
                if (Global.equals(StringExtensions.toLower(registration.getEncodingName()), StringExtensions.toLower(encodingName)))
                {
                    sortedRegistrations.add(registration);
                }
            }
        }

        return sortedRegistrations.toArray(new DataChannelRegistration[0]);
    }

    /**
     * Same ordering as above (preferred first, then the rest), without filtering. The copy is
     * built under the lock, so callers can iterate it without holding the lock.
     */
    static DataChannelRegistration[] getRegistrations()
    {
        ArrayList<DataChannelRegistration> sortedRegistrations = new ArrayList<DataChannelRegistration>();
        synchronized (_registrationsLock)
        {
            for (DataChannelRegistration preferredRegistration : _preferredRegistrationsList)
            {
                sortedRegistrations.add(preferredRegistration);
            }

            for (DataChannelRegistration registration : _registrationsList)
            {
                sortedRegistrations.add(registration);
            }
        }

        return sortedRegistrations.toArray(new DataChannelRegistration[0]);
    }

    private static StreamFormat[] getStreamFormats() throws java.lang.Exception
    {
        ArrayList<StreamFormat> formats = new ArrayList<StreamFormat>();

        for (DataChannelRegistration registration : DataChannelStream.getRegistrations())
        {
            // A static payload type of -1 is passed through unchanged for non-static codecs.
            formats.add(new StreamFormat(registration.getStaticPayloadType(), registration.getEncodingName(), registration.getClockRate(), registration.getEncodingParameters()));
        }

        return formats.toArray(new StreamFormat[0]);
    }

    /**
     * Rewrites the outgoing SDP in place. If parsing or rewriting throws, the error is logged and
     * the offer/answer is left as it was.
     */
    private void onLinkOfferAnswer(LinkOfferAnswerArgs e) throws java.lang.Exception
    {
        try
        {
            // Parse outgoing offer or answer.
            SDPMessage message = SDPMessage.parse(e.getOfferAnswer().getSdpMessage());

            // Retrieve data-channel media description.
            SDPMediaDescription latestDataChannelMediaDescription = this.getDataChannelMediaDescription(message);

            // Add data stream chunks to outgoing offer or answer.
            if (latestDataChannelMediaDescription != null)
            {
                // Add labels to SDP.
                for (DataChannelInfo channelInfo : this.getChannelInfos())
                {
                    // Each channel adds four ssrc attributes under its local SSRC. The remote side
                    // can find the label through any of label, mslabel or the first token of msid,
                    // which is what tryGetSynchronizationSourceForLabel accepts.
                    latestDataChannelMediaDescription.addMediaAttribute(new SDPSsrcAttribute(channelInfo.getSynchronizationSource(), "cname", channelInfo.getCname()));
                    // The label is repeated as both msid tokens, e.g. label "chat" gives "chat
                    // chat".
                    latestDataChannelMediaDescription.addMediaAttribute(new SDPSsrcAttribute(channelInfo.getSynchronizationSource(), "msid", StringExtensions.format("{0} {0}", channelInfo.getLabel())));
                    latestDataChannelMediaDescription.addMediaAttribute(new SDPSsrcAttribute(channelInfo.getSynchronizationSource(), "mslabel", channelInfo.getLabel()));
                    latestDataChannelMediaDescription.addMediaAttribute(new SDPSsrcAttribute(channelInfo.getSynchronizationSource(), "label", channelInfo.getLabel()));
                }
            }

            // Generate outgoing offer or answer.
            e.getOfferAnswer().setSdpMessage(message.toString());
        }
        catch (Exception ex)
        {
            Log.error("Could not process data-channel stream link offer/answer event.", ex);
        }
    }

    /**
     * Undoes everything onStreamLinkUp stored on the link, so a later link up starts with no stale
     * providers or SSRC map.
     */
    private void onStreamLinkDown(StreamLinkDownArgs e)
    {
        try
        {
            LinkExtensions.unsetRemoteDataChannelRenderProvider(e.getLink());
            LinkExtensions.unsetRemoteDataChannelCaptureProvider(e.getLink());
            LinkExtensions.unsetDataChannelSsrcMap(e.getLink());
        }
        catch (Exception ex)
        {
            Log.error("Could not process data-channel stream link down event.", ex);
        }
    }

    /**
     * Subscribes to offer/answer events on the link so outgoing SDP gets the per-channel ssrc
     * attributes.
     */
    private void onStreamLinkInit(StreamLinkInitArgs e) throws java.lang.Exception
    {
        try
        {
            final DataChannelStream stream = this;

            // Handle offer/answer events.
            e.getLink().removeOnOfferAnswer(new SingleAction<LinkOfferAnswerArgs>() {
                public void invoke(LinkOfferAnswerArgs e)
                {
                    try
                    {
                        stream.onLinkOfferAnswer(e);
                    }
                    catch(Exception ex) {}
                }
            });
            e.getLink().addOnOfferAnswer(new SingleAction<LinkOfferAnswerArgs>() {
                public void invoke(LinkOfferAnswerArgs e)
                {
                    try
                    {
                        stream.onLinkOfferAnswer(e);
                    }
                    catch(Exception ex) {}
                }
            });
        }
        catch (Exception ex)
        {
            Log.error("Could not process data-channel stream link init event.", ex);
        }
    }

    /**
     * Builds the remote SSRC map, then sets up render and capture providers from the negotiated
     * formats. Any failure is logged rather than thrown, so the link itself stays up.
     */
    private void onStreamLinkUp(StreamLinkUpArgs e) throws java.lang.Exception
    {
        try
        {
            if (e.getNegotiatedStream() == null)
            {
                Log.error("Could not find negotiated data-channel stream. Perhaps the peer did not include a data-channel stream in their offer/answer.");

                return;
            }

            // Get data stream encodings.
            ArrayList<StreamFormat> dataStreamFormats = new ArrayList<StreamFormat>();
            // Kept parallel to dataStreamFormats: index i pairs a negotiated format with one
            // matching registration. A format can appear more than once if several registrations
            // match it.
            ArrayList<DataChannelRegistration> dataEncodings = new ArrayList<DataChannelRegistration>();
            for (StreamFormat format : e.getNegotiatedStream().getFormats())
            {
                for (DataChannelRegistration dataEncoding : DataChannelStream.getRegistrations(format.getEncodingName()))
                {
                    // A registration counts only if its clock rate and encoding parameters both
                    // match the negotiated format, not just its name.
                    if (dataEncoding.getClockRate() == format.getClockRate() && 
                        Global.equals(dataEncoding.getEncodingParameters(), format.getEncodingParameters()))
                    {
                        dataStreamFormats.add(format);
                        dataEncodings.add(dataEncoding);
                    }
                }
            }

            // Parse incoming offer or answer.
            SDPMessage message = SDPMessage.parse(e.getLink().getRemoteOfferAnswer().getSdpMessage());
            // Keys are remote SSRCs and values are the local SSRCs of the channel with the same
            // label, both stored as decimal strings. remoteDataCapture_OnFrame reads it back in
            // that direction.
            HashMap<String, String> remoteDataSsrcMap = new HashMap<String, String>();

            // Retrieve data-channel media description.
            SDPMediaDescription latestDataChannelMediaDescription = this.getDataChannelMediaDescription(message);

            // Retrieve SSRC values.
            if (latestDataChannelMediaDescription != null)
            {
                for (DataChannelInfo channelInfo : this.getChannelInfos())
                {
                    // Stays 0 when the label is not found. It is only used when
                    // foundSynchronizationSource is true.
                    long remoteSynchronizationSource = 0;

                    LongHolder remoteSynchronizationSourceHolder = new LongHolder(remoteSynchronizationSource);
                    boolean foundSynchronizationSource = this.tryGetSynchronizationSourceForLabel(channelInfo.getLabel(), latestDataChannelMediaDescription, remoteSynchronizationSourceHolder);
                    remoteSynchronizationSource = remoteSynchronizationSourceHolder.getValue();

                    if (foundSynchronizationSource)
                    {
                        // Map the remote SSRC to the local SSRC of the matching channel.
                        HashMapExtensions.getItem(remoteDataSsrcMap).put(LongExtensions.toString((Long)remoteSynchronizationSource), LongExtensions.toString((Long)channelInfo.getSynchronizationSource()));
                    }
                    else
                    {
                        // A channel whose label is missing from the remote SDP just gets no map
                        // entry. Its incoming frames will not be delivered.
                        Log.warnFormat("Could not retrieve SSRC for data-channel '{0}' from media description:{1}{2}", new String[] { channelInfo.getLabel(), "\n", latestDataChannelMediaDescription.toString() });
                    }
                }
            }

            // Remember which SSRCs to pass through and which to translate.
            LinkExtensions.setDataChannelSsrcMap(e.getLink(), remoteDataSsrcMap);

            // With no matching registration, no render or capture provider is created and no
            // incoming data is delivered.
            if (ArrayListExtensions.getCount(dataEncodings) > 0)
            {
                // The first pair wins. Because getRegistrations lists preferred registrations
                // first, a preferred codec is chosen for rendering when it matches the first
                // format.
                StreamFormat dataStreamFormat = dataStreamFormats.get(0);
                DataChannelRegistration dataEncoding = dataEncodings.get(0);

                RemoteDataChannelRenderProvider remoteDataRender = new RemoteDataChannelRenderProvider(e.getConference(), e.getLink(), this, dataStreamFormat, dataEncoding);
                LinkExtensions.setRemoteDataChannelRenderProvider(e.getLink(), remoteDataRender);
                try
                {
                    // Initialization failure is logged, and the capture provider is still created
                    // with this render provider.
                    remoteDataRender.initializeInternal(new DataChannelRenderInitializeArgs());
                }
                catch (Exception ex)
                {
                    Log.error("Could not initialize remote data render provider.", ex);
                }

                ArrayList<DataChannelCodec> decoders = new ArrayList<DataChannelCodec>();
                // One decoder per format/registration pair, each set to that format's payload
                // type. A failed decoder is skipped, so the decoder array can be shorter than
                // dataEncodings.
                for (int i = 0; i < ArrayListExtensions.getCount(dataEncodings); i++)
                {
                    Log.infoFormat("Creating data-channel decoder: {0}", new String[] { dataEncodings.get(i).getKey() });
                    try
                    {
                        DataChannelCodec decoder = dataEncodings.get(i).createCodec(
                            CodecUsage.Decoder, e.getConference(), e.getLink(), e.getLink().getPeerId(), e.getLink().getPeerState());
                        decoder.setPayloadType(dataStreamFormats.get(i).getPayloadType());
                        decoders.add(decoder);
                    }
                    catch (Exception ex)
                    {
                        Log.error(StringExtensions.format("Could not create data-channel decoder: {0}", dataEncodings.get(i).getKey()), ex);
                    }
                }

                final DataChannelStream stream = this;

                // The capture provider is stored on the link before its frame handler is attached
                // and before it starts.
                RemoteDataChannelCaptureProvider remoteDataCapture = new RemoteDataChannelCaptureProvider(e.getLink(), e.getStreamIndex(), decoders.toArray(new DataChannelCodec[0]), remoteDataRender);
                LinkExtensions.setRemoteDataChannelCaptureProvider(e.getLink(), remoteDataCapture);

                remoteDataCapture.addOnFrame(new DoubleAction<DataChannelCaptureProvider, DataChannelBuffer>() {
                    public void invoke(DataChannelCaptureProvider dataCapture, DataChannelBuffer buffer)
                    {
                        try
                        {
                            stream.remoteDataCapture_OnFrame(dataCapture, buffer);
                        }
                        catch (Exception ex) {}
                    }
                });
                try
                {
                    // Starting happens last, after the frame handler is attached, so no early
                    // frame misses the handler.
                    remoteDataCapture.startInternal();
                }
                catch (Exception ex)
                {
                    Log.error("Could not start remote data capture provider.", ex);
                }
            }
        }
        catch (Exception ex)
        {
            Log.error("Could not process data-channel stream link up event.", ex);
        }
    }

    /**
     * Registers a data encoder/decoder with the data-channel stream. This encoder/decoder
     * is used for the specified encoder name using a clock rate of 90000.
     * @param encodingName Name of the data encoder/decoder.
     * @param createCodec A callback method responsible for returning new instances
     * of the encoder/decoder.
     */
    public static void registerCodec(String encodingName, EmptyFunction<DataChannelCodec> createCodec) throws java.lang.Exception
    {
        DataChannelStream.registerCodec(encodingName, createCodec, false);
    }

    /**
     * Registers a data encoder/decoder with the data-channel stream. This encoder/decoder
     * is used for the specified encoder name using a clock rate of 90000.
     * @param encodingName Name of the data encoder/decoder.
     * @param createCodec A callback method responsible for returning new instances
     * of the encoder/decoder.
     * @param preferred Prefer this encoder/decoder over similar, previously registered
     * encoder/decoders (<see cref="M:registerCodec" />).
     */
    public static void registerCodec(String encodingName, EmptyFunction<DataChannelCodec> createCodec, boolean preferred) throws java.lang.Exception
    {
        DataChannelStream.registerCodec(encodingName, 90000, createCodec, preferred);
    }

    /**
     * Registers a data encoder/decoder with the data-channel stream. This encoder/decoder
     * is used for the specified encoder name and clock rate.
     * @param encodingName Name of the data encoder/decoder.
     * @param clockRate Clock rate across which to use the encoder/decoder.
     * @param createCodec A callback method responsible for returning new instances
     * of the encoder/decoder.
     */
    public static void registerCodec(String encodingName, int clockRate, EmptyFunction<DataChannelCodec> createCodec) throws java.lang.Exception
    {
        DataChannelStream.registerCodec(encodingName, clockRate, createCodec, false);
    }

    /**
     * Registers a data encoder/decoder with the data-channel stream. This encoder/decoder
     * is used for the specified encoder name and clock rate.
     * @param encodingName Name of the data encoder/decoder.
     * @param clockRate Clock rate across which to use the encoder/decoder.
     * @param createCodec A callback method responsible for returning new instances
     * of the encoder/decoder.
     * @param preferred Prefer this encoder/decoder over similar, previously registered
     * encoder/decoders (<see cref="M:registerCodec" />).
     */
    public static void registerCodec(String encodingName, int clockRate, EmptyFunction<DataChannelCodec> createCodec, boolean preferred) throws java.lang.Exception
    {
        DataChannelStream.registerCodec(encodingName, clockRate, -1, createCodec, preferred);
    }

    /**
     * Registers a data encoder/decoder with the data-channel stream. This encoder/decoder
     * is used for the specified encoder name, clock rate and static payload type.
     * @param encodingName Name of the data encoder/decoder.
     * @param clockRate Clock rate across which to use the encoder/decoder.
     * @param staticPayloadType Static payload type represented by this codec (if static), or -1.
     * @param createCodec A callback method responsible for returning new instances
     * of the encoder/decoder.
     */
    public static void registerCodec(String encodingName, int clockRate, int staticPayloadType, EmptyFunction<DataChannelCodec> createCodec) throws java.lang.Exception
    {
        DataChannelStream.registerCodec(encodingName, clockRate, staticPayloadType, createCodec, false);
    }

    /**
     * Registers a data encoder/decoder with the data-channel stream. This encoder/decoder
     * is used for the specified encoder name, clock rate and static payload type.
     * @param encodingName Name of the data encoder/decoder.
     * @param clockRate Clock rate across which to use the encoder/decoder.
     * @param staticPayloadType Static payload type represented by this codec (if static), or -1.
     * @param createCodec A callback method responsible for returning new instances
     * of the encoder/decoder.
     * @param preferred Prefer this encoder/decoder over similar, previously registered
     * encoder/decoders (<see cref="M:registerCodec" />).
     */
    public static void registerCodec(String encodingName, int clockRate, int staticPayloadType, EmptyFunction<DataChannelCodec> createCodec, boolean preferred) throws java.lang.Exception
    {
        // Validation happens before the lock is taken, so rejected input never changes the
        // registry.
        if (encodingName == null)
        {
            throw new Exception("Encoding name cannot be null.");
        }

        if (clockRate < 0)
        {
            throw new Exception("Clock rate cannot be negative.");
        }

        // -1 means "no static payload type" and passes these checks.
        if (staticPayloadType > 127)
        {
            throw new Exception("Static payload types cannot be greater than 127.");
        }

        // Payload types 72 to 76 are refused because their RTP marker-bit form would collide with
        // RTCP packet types.
        if (staticPayloadType >= 72 && staticPayloadType <= 76)
        {
            throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");
        }

        DataChannelRegistration registration = new DataChannelRegistration();
        registration.setEncodingName(encodingName);
        registration.setClockRate(clockRate);
        registration.setStaticPayloadType(staticPayloadType);
        registration.setCreateCodecCallback(createCodec);
        registration.setPreferred(preferred);

        final DataChannelRegistration registrationToStore = registration;
        synchronized (_registrationsLock)
        {
            DataChannelRegistration previousRegistration = null;
            Holder<DataChannelRegistration> previousRegistrationHolder = new Holder<DataChannelRegistration>(previousRegistration);
            // Registering again with an existing key replaces the old registration. It is removed
            // from both lists, since its preferred flag may have changed, and the new one is
            // appended at the end of its list.
            boolean foundRegistration = HashMapExtensions.tryGetValue(_registrationsHash, registrationToStore.getKey(), previousRegistrationHolder);
            previousRegistration = previousRegistrationHolder.getValue();
            if (foundRegistration)
            {
                Log.warnFormat("Overwriting existing data channel codec registration ({0}).", new String[] { registrationToStore.getKey() });

                _registrationsList.remove(previousRegistration);
                _preferredRegistrationsList.remove(previousRegistration);
            }

            HashMapExtensions.getItem(_registrationsHash).put(registrationToStore.getKey(), registrationToStore);

            if (registrationToStore.getPreferred())
            {
                _preferredRegistrationsList.add(registrationToStore);
            }
            else
            {
                _registrationsList.add(registrationToStore);
            }
        }
    }

    /**
     * Maps the buffer's SSRC, as sent by the remote side, through the link's SSRC map to a local
     * SSRC. It then delivers the data to the first channel that has that local SSRC. Unmapped
     * SSRCs are dropped silently.
     */
    private void remoteDataCapture_OnFrame(DataChannelCaptureProvider dataCapture, DataChannelBuffer buffer) throws java.lang.Exception
    {
        // Retrieve SSRC for this buffer.
        HashMap<String, String> dataSsrcMap = LinkExtensions.getDataChannelSsrcMap(((RemoteDataChannelCaptureProvider)dataCapture).getLink());
        if (dataSsrcMap != null)
        {
            long synchronizationSource = buffer.getSynchronizationSource();
            String remoteSynchronizationSourceText = StringExtensions.empty;
            Holder<String> remoteSynchronizationSourceTextHolder = new Holder<String>(remoteSynchronizationSourceText);
            boolean foundSynchronizationSource = HashMapExtensions.tryGetValue(dataSsrcMap, LongExtensions.toString((Long)synchronizationSource), remoteSynchronizationSourceTextHolder);
            remoteSynchronizationSourceText = remoteSynchronizationSourceTextHolder.getValue();
            if (foundSynchronizationSource)
            {
                // Despite its name, this holds the local SSRC taken from the map value.
                long remoteSynchronizationSource = ParseAssistant.parseLongValue(remoteSynchronizationSourceText);

                for (DataChannelInfo channelInfo : this.getChannelInfos())
                {
                    if (channelInfo.getSynchronizationSource() == remoteSynchronizationSource)
                    {
                        channelInfo.raiseOnReceive(((RemoteDataChannelCaptureProvider)dataCapture).getLink(), buffer.getData());

                        break;
                    }
                }
            }
        }
    }

    private void setChannelInfos(DataChannelInfo[] value)
    {
        _channelInfos = value;
    }
    /**
     * Finds the first ssrc attribute naming this label, either directly through label or mslabel,
     * or as the first space-separated token of msid. The comparison is exact and case-sensitive.
     * On failure the holder is set to 0.
     */
    private boolean tryGetSynchronizationSourceForLabel(String label, SDPMediaDescription latestDataChannelMediaDescription, LongHolder synchronizationSource)
    {
        for (SDPAttribute attribute : latestDataChannelMediaDescription.getMediaAttributes())
        {
            SDPSsrcAttribute ssrcAttribute = Global.tryCast(attribute, SDPSsrcAttribute.class);
            if (ssrcAttribute != null)
            {
                String cursorLabel = null;

                if (Global.equals(ssrcAttribute.getAttributeName(), "label") || Global.equals(ssrcAttribute.getAttributeName(), "mslabel"))
                {
                    cursorLabel = ssrcAttribute.getAttributeValue();
                }
                else if (Global.equals(ssrcAttribute.getAttributeName(), "msid"))
                {
                    cursorLabel = StringExtensions.split(ssrcAttribute.getAttributeValue(), new char[] {' '})[0];
                }

                if (!StringExtensions.isNullOrEmpty(cursorLabel) && Global.equals(cursorLabel, label))
                {
                    synchronizationSource.setValue(ssrcAttribute.getSynchronizationSource());

                    return true;
                }
            }
        }

        synchronizationSource.setValue(0);

        return false;
    }
}
