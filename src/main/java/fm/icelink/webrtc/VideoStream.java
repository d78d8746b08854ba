/*
 * Builds the video media stream for a peer connection, advertising formats taken from a static,
 * lock-guarded registry of codec factories and configuring per-link providers from per-instance
 * settings. The constructor subscribes to the base stream's link init, up and down events. Init
 * hooks the link's offer/answer so VP8 and H.264 get NACK/PLI feedback and H.264 gets format
 * parameters, and asks the local stream's callback for a render provider. Link up matches
 * negotiated formats to registrations, attaches a remote render provider to the first local video
 * track, and builds decoders and a remote capture provider whose track joins the link's remote
 * stream. Link down undoes the render wiring.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.EmptyFunction;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.SingleFunction;
import fm.StringExtensions;
import fm.icelink.LinkOfferAnswerArgs;
import fm.icelink.SDPAttribute;
import fm.icelink.SDPFormatParametersAttribute;
import fm.icelink.SDPMediaDescription;
import fm.icelink.SDPMessage;
import fm.icelink.SDPRtcpFeedbackAttribute;
import fm.icelink.SDPRtpMapAttribute;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoStream extends BaseWebRTCStream {

    /**
     * Encoding names compared against rtpmap entries and registrations; both
     * getRegistrations(String) and the offer/answer hook lower-case both sides, so the case used
     * here does not affect matching.
     */
    private static String __jpegEncodingName = "JPEG";
    private static String __redEncodingName = "red";
    private static String __ulpFecEncodingName = "ulpfec";
    private static String __vp8EncodingName = "VP8";
    private static String __h264EncodingName = "H264";
    private static int __jpegPayloadType = 26;

    /**
     * Registry keyed by VideoRegistration.getKey(): the map detects re-registration, while the two
     * lists keep insertion order, with preferred entries read first. Every shown read and write of
     * these three happens inside _registrationsLock.
     */
    private static HashMap<String, VideoRegistration> _registrationsHash = new HashMap<String, VideoRegistration>();
    private static ArrayList<VideoRegistration> _registrationsList = new ArrayList<VideoRegistration>();
    private static ArrayList<VideoRegistration> _preferredRegistrationsList = new ArrayList<VideoRegistration>();
    private static Object _registrationsLock = new Object();

    static {
        // Runs at class load, so every stream built from the registry advertises red and ulpfec at
        // 90000 without a static payload type (the overload passes -1). JPEG is not registered
        // here; only registerJpegCodec adds it. The factories return null if construction throws.
        try {
            registerCodec(__redEncodingName, 90000,
                          new EmptyFunction<VideoCodec>() {
                @Override
                public VideoCodec invoke() {
                    VideoCodec result = null;
                    try { result = createRedCodec(); }
                    catch (Exception e) { }
                    return result;
                }
            }, false);
            registerCodec(__ulpFecEncodingName, 90000,
                          new EmptyFunction<VideoCodec>() {
                @Override
                public VideoCodec invoke() {
                    VideoCodec result = null;
                    try { result = createUlpFecCodec(); }
                    catch (Exception e) { }
                    return result;
                }
            }, false);
        }
        catch (Exception ex) { Log.fatal("Could not register default video stream formats.", ex); }
    }

    private static VideoCodec createJpegCodec() {
        return new JpegCodec();
    }
    private static VideoCodec createRedCodec() {
        return new RedCodec();
    }
    private static VideoCodec createUlpFecCodec() {
        return new UlpFecCodec();
    }

    public boolean getBurstyFEC() {
        return _burstyFEC;
    }
    /**
     * True when either direction is bypassed; setBypassCodec sets both flags together.
     */
    public boolean getBypassCodec() {
        return getBypassEncode() || getBypassDecode();
    }
    public boolean getBypassDecode() {
        return _bypassDecode;
    }
    public boolean getBypassEncode() {
        return _bypassEncode;
    }
    public boolean getDelayDecodeOnPendingKeyFrame() {
        return __delayDecodeOnPendingKeyFrame;
    }
    /**
     * The unprefixed delay and drop accessors are aliases for the outgoing settings, which link up
     * hands to the remote render provider.
     */
    public int getDelayPacketMaximum() {
        return getOutgoingDelayPacketMaximum();
    }
    public int getDelayPacketProbability() {
        return getOutgoingDelayPacketProbability();
    }
    public boolean getDisableFEC() {
        return _disableFEC;
    }
    public boolean getDisableJitterBuffer() {
        return _disableJitterBuffer;
    }
    public boolean getDisableNackBuffer() {
        return _disableNackBuffer;
    }
    public boolean getDisablePLI() {
        return _disablePLI;
    }
    public int getDropPacketProbability() {
        return getOutgoingDropPacketProbability();
    }
    public static String getH264EncodingName() {
        return __h264EncodingName;
    }
    public int getIncomingDelayPacketMaximum() {
        return __incomingDelayPacketMaximum;
    }
    public int getIncomingDelayPacketProbability() {
        return __incomingDelayPacketProbability;
    }
    public int getIncomingDropPacketProbability() {
        return __incomingDropPacketProbability;
    }
    public int getJitterBufferLength() {
        return __jitterBufferLength;
    }
    public int getJitterBufferMaxLength() {
        return __jitterBufferMaxLength;
    }
    public static String getJpegEncodingName() {
        return __jpegEncodingName;
    }
    public static int getJpegPayloadType() {
        return __jpegPayloadType;
    }
    public int getNackBufferLength() {
        return __nackBufferLength;
    }
    public int getOutgoingDelayPacketMaximum() {
        return __outgoingDelayPacketMaximum;
    }
    public int getOutgoingDelayPacketProbability() {
        return __outgoingDelayPacketProbability;
    }
    public int getOutgoingDropPacketProbability() {
        return __outgoingDropPacketProbability;
    }
    public int getPercentLossToTriggerFEC() {
        return __percentLossToTriggerFEC;
    }
    public static String getRedEncodingName() {
        return __redEncodingName;
    }
    /**
     * Copies the registry under the lock, preferred entries first and then the rest, each group in
     * insertion order, so callers can iterate the returned array without holding the lock or
     * seeing later registrations.
     */
    static VideoRegistration[] getRegistrations() {
        ArrayList<VideoRegistration> registrations = new ArrayList<VideoRegistration>();
        synchronized (_registrationsLock) {
            for (VideoRegistration preferredRegistration : _preferredRegistrationsList) {
                registrations.add(preferredRegistration);
            }
            for (VideoRegistration registration : _registrationsList) {
                registrations.add(registration);
            }
        }
        return registrations.toArray(new VideoRegistration[0]);
    }
    /**
     * Same ordering as the unfiltered overload, but keeps only entries whose encoding name equals
     * the argument case-insensitively. Several entries can share a name if their keys differ, so
     * link up still checks clock rate and encoding parameters itself.
     */
    static VideoRegistration[] getRegistrations(String encodingName) {
        ArrayList<VideoRegistration> registrations = new ArrayList<VideoRegistration>();
        synchronized (_registrationsLock) {
            for (VideoRegistration registration : _preferredRegistrationsList) {
                if (Global.equals(StringExtensions.toLower(registration.getEncodingName()), StringExtensions.toLower(encodingName))) {
                    registrations.add(registration);
                }
            }
            for (VideoRegistration registration : _registrationsList) {
                if (Global.equals(StringExtensions.toLower(registration.getEncodingName()), StringExtensions.toLower(encodingName))) {
                    registrations.add(registration);
                }
            }
        }
        return registrations.toArray(new VideoRegistration[0]);
    }
    /**
     * Turns each registration into a StreamFormat in registry order, carrying its static payload
     * type (-1 for registrations made through the overloads that omit it), clock rate and encoding
     * parameters. The default constructor passes the result to the base stream.
     */
    private static StreamFormat[] getStreamFormats() throws Exception {
        ArrayList<StreamFormat> streamFormats = new ArrayList<StreamFormat>();
        for (VideoRegistration registration : getRegistrations()) {
            streamFormats.add(new StreamFormat(registration.getStaticPayloadType(), registration.getEncodingName(), registration.getClockRate(), registration.getEncodingParameters()));
        }
        return streamFormats.toArray(new StreamFormat[0]);
    }
    public static String getUlpFecEncodingName() {
        return __ulpFecEncodingName;
    }
    public static String getVp8EncodingName() {
        return __vp8EncodingName;
    }
    /**
     * Runs for each offer or answer of a link that passed through link init. It parses the SDP,
     * and for every rtpmap whose encoding is VP8 or H264 appends two feedback attributes for that
     * payload type, one with "nack" and one with "nack" plus "pli". For example, an rtpmap of
     * payload type 100 for H264 gets both feedback lines and also an fmtp attribute for 100
     * holding the fixed parameter string below.
     */
    private void onLinkOfferAnswer(LinkOfferAnswerArgs e) throws Exception {
        SDPMessage sdpMessage = SDPMessage.parse(e.getOfferAnswer().getSdpMessage());
        for (SDPMediaDescription mediaDescription : sdpMessage.getMediaDescriptions()) {
            for (SDPAttribute attribute : mediaDescription.getMediaAttributes()) {
                if (attribute instanceof SDPRtpMapAttribute) {
                    SDPRtpMapAttribute rtpMapAttribute = (SDPRtpMapAttribute)attribute;
                    if (Global.equals(StringExtensions.toLower(rtpMapAttribute.getEncodingName()), StringExtensions.toLower(getVp8EncodingName()))) {
                        mediaDescription.addMediaAttribute(new SDPRtcpFeedbackAttribute(rtpMapAttribute.getPayloadType(), "nack"));
                        mediaDescription.addMediaAttribute(new SDPRtcpFeedbackAttribute(rtpMapAttribute.getPayloadType(), "nack", "pli"));
                    }
                    if (Global.equals(StringExtensions.toLower(rtpMapAttribute.getEncodingName()), StringExtensions.toLower(getH264EncodingName()))) {
                        mediaDescription.addMediaAttribute(new SDPRtcpFeedbackAttribute(rtpMapAttribute.getPayloadType(), "nack"));
                        mediaDescription.addMediaAttribute(new SDPRtcpFeedbackAttribute(rtpMapAttribute.getPayloadType(), "nack", "pli"));
                        mediaDescription.addMediaAttribute(new SDPFormatParametersAttribute(IntegerExtensions.toString(rtpMapAttribute.getPayloadType()), "profile-level-id=42e01f;level-asymmetry-allowed=1;in-band-parameter-sets=1;packetization-mode=1"));
                    }
                }
            }
        }
        // The edits were made on the parsed copy, so the message must be serialized back for them
        // to reach the link.
        e.getOfferAnswer().setSdpMessage(sdpMessage.toString());
    }
    /**
     * Tears down what link up built for this link and stream index. The link's remote stream is
     * removed and ended; the remote render provider is detached from the local track, unregistered
     * and only then destroyed, the reverse of link up, where it was initialized before being
     * attached. Errors are logged, not rethrown.
     */
    private void onStreamLinkDown(StreamLinkDownArgs e) {
        try {
            MediaStream remoteStream = LinkExtensions.getDeleteRemoteStream(e.getLink());
            if (remoteStream != null) {
                remoteStream.end();
            }
            // Only the first local video track is used, the same one link up attached the provider
            // to.
            if (ArrayExtensions.getLength(_localStream.getVideoTracks()) > 0) {
                MediaStreamTrack localTrack = _localStream.getVideoTracks()[0];
                RemoteVideoRenderProvider renderProvider = LinkExtensions.getRemoteVideoRenderProvider(e.getLink(), e.getStreamIndex());
                if (renderProvider != null) {
                    localTrack.removeVideoRender(renderProvider);
                    LinkExtensions.unsetRemoteVideoRenderProvider(e.getLink(), e.getStreamIndex());
                    renderProvider.destroyInternal();
                }
            }
            LinkExtensions.unsetLocalVideoRenderProvider(e.getLink(), e.getStreamIndex());
        }
        catch (Exception ex) { Log.error("Could not process video stream link down event.", ex); }
    }
    /**
     * Prepares a link before negotiation finishes: it hooks offer/answer rewriting and creates the
     * local render provider that link up later initializes. Failures are logged rather than
     * thrown.
     */
    private void onStreamLinkInit(StreamLinkInitArgs e) throws Exception {
        try {
            // Captures this for the anonymous handlers below, which call private methods of this
            // instance.
            fm.icelink.webrtc.VideoStream stream = this;
            e.getLink().removeOnOfferAnswer(new SingleAction<LinkOfferAnswerArgs>() {
                @Override
                public void invoke(LinkOfferAnswerArgs x) {
                    try { stream.onLinkOfferAnswer(x); }
                    catch (Exception e) { }
                }
            });
            // Errors from the SDP rewrite are logged here, so a bad offer/answer does not escape
            // into the link's event dispatch.
            e.getLink().addOnOfferAnswer(new SingleAction<LinkOfferAnswerArgs>() {
                @Override
                public void invoke(LinkOfferAnswerArgs x) {
                    try { stream.onLinkOfferAnswer(x); }
                    catch (Exception e) { Log.error("Could not process video stream offer/answer.", e); }
                }
            });
            // The callback comes from the local media stream; the log treats a null callback as
            // that stream having been stopped, and then no local render provider is stored.
            SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> func = _localStream.getCreateVideoRenderProvider();
            if (func == null) {
                Log.error("Video stream initialized for a new peer link, but local media stream has been stopped!");
            }
            else {
                // Peer id and state are passed so the application callback can build a renderer
                // specific to this peer.
                CreateVideoRenderProviderArgs args = new CreateVideoRenderProviderArgs();
                args.setPeerId(e.getPeerId());
                args.setPeerState(e.getPeerState());

                // A null provider means incoming video for this link is discarded; otherwise it is
                // stored under the link and stream index, where link up reads it back.
                VideoRenderProvider videoRenderProvider = func.invoke(args);
                if (videoRenderProvider == null) {
                    Log.warn("Video stream initialized for a new peer link, but no video render provider could be found. Incoming video will be discarded. GetMediaArgs.CreateVideoRenderProvider must be set to render video media (no default exists for this platform).");
                }
                else {
                    LinkExtensions.setLocalVideoRenderProvider(e.getLink(), videoRenderProvider, e.getStreamIndex());
                }
            }
        }
        catch (Exception ex) { Log.error("Could not process video stream link init event.", ex); }
    }
    /**
     * Builds the per-link media pipeline once negotiation has produced a stream. Nothing is
     * created if the peer negotiated no video or no negotiated format matches a registration.
     * Every failure is caught and logged.
     */
    private void onStreamLinkUp(StreamLinkUpArgs e) throws Exception {
        try {
            if (e.getNegotiatedStream() == null) {
                Log.error("Could not find negotiated video stream. Perhaps the peer did not include a video stream in their offer/answer.");
            }
            else {
                ArrayList<StreamFormat> negotiatedFormats = new ArrayList<StreamFormat>();
                ArrayList<VideoRegistration> negotiatedRegistrations = new ArrayList<VideoRegistration>();
                // Pairs each negotiated format with every registration of the same name, clock
                // rate and encoding parameters; the two lists grow together, so index i names one
                // format and its registration. With registrations for all three, negotiated
                // VP8/90000 (100), red/90000 (116) and ulpfec/90000 (117) give three pairs, and
                // VP8 becomes the primary.
                for (StreamFormat streamFormat : e.getNegotiatedStream().getFormats()) {
                    for (VideoRegistration registration : getRegistrations(streamFormat.getEncodingName())) {
                        if (registration.getClockRate() == streamFormat.getClockRate() &&
                            Global.equals(registration.getEncodingParameters(), streamFormat.getEncodingParameters())) {
                                negotiatedFormats.add(streamFormat);
                                negotiatedRegistrations.add(registration);
                        }
                    }
                }
                // An empty match list leaves the link without a remote stream, decoders or render
                // provider.
                if (ArrayListExtensions.getCount(negotiatedRegistrations) > 0) {
                    // The primary pair is the first match, so the order of the negotiated formats
                    // decides which codec drives the renderer and the clock rate.
                    StreamFormat negotiatedFormat = ArrayListExtensions.getItem(negotiatedFormats).get(0);
                    VideoRegistration negotiatedRegistration = ArrayListExtensions.getItem(negotiatedRegistrations).get(0);
                    MediaStream remoteStream = LinkExtensions.getInsertRemoteStream(e.getLink());
                    RemoteVideoRenderProvider renderProvider = null;
                    // Without a local video track no render provider is built and the capture
                    // provider below receives null in its place.
                    if (ArrayExtensions.getLength(_localStream.getVideoTracks()) > 0) {
                        // The render provider gets the primary format, all matched formats, the
                        // primary registration and the FEC flags; the outgoing drop, delay and
                        // encode-bypass settings are applied to it, not to the capture side.
                        renderProvider = new RemoteVideoRenderProvider(e.getConference(), e.getLink(), this, negotiatedFormat, negotiatedFormats.toArray(new StreamFormat[0]), negotiatedRegistration, getDisableFEC(), getBurstyFEC());
                        renderProvider.setDropPacketProbability(getOutgoingDropPacketProbability());
                        renderProvider.setDelayPacketProbability(getOutgoingDelayPacketProbability());
                        renderProvider.setDelayPacketMaximum(getOutgoingDelayPacketMaximum());
                        renderProvider.setBypassEncode(getBypassEncode());
                        renderProvider.setPercentLossToTriggerFEC(getPercentLossToTriggerFEC());
                        // Registered under the link and stream index so link down can find, detach
                        // and destroy it.
                        LinkExtensions.setRemoteVideoRenderProvider(e.getLink(), renderProvider, e.getStreamIndex());
                        // A failed initialization is logged, but the provider stays registered and
                        // is still attached to the track below.
                        try {
                            VideoRenderInitializeArgs initArgs = new VideoRenderInitializeArgs();
                            initArgs.setLocalStream(_localStream);
                            initArgs.setRemoteStream(remoteStream);
                            initArgs.setClockRate(negotiatedRegistration.getClockRate());
                            renderProvider.initializeInternal(initArgs);
                        } catch (Exception ex) { Log.error("Could not initialize remote video render provider.", ex); }
                        _localStream.getVideoTracks()[0].addVideoRender(renderProvider);
                    }

                    // One decoder per matched pair, each tagged with the payload type its peer
                    // negotiated. A failed creation skips only that decoder, so the decoder array
                    // can be shorter than negotiatedFormats and no longer line up with it by
                    // index.
                    ArrayList<VideoCodec> decoders = new ArrayList<VideoCodec>();
                    for (int i = 0; i < ArrayListExtensions.getCount(negotiatedRegistrations); i++) {
                        Log.infoFormat("Creating video decoder: {0}", new String[] { ArrayListExtensions.getItem(negotiatedRegistrations).get(i).getKey() });
                        try {
                            VideoCodec decoder = ArrayListExtensions.getItem(negotiatedRegistrations).get(i).createCodec(CodecUsage.Decoder, e.getConference(), e.getLink(), e.getLink().getPeerId(), e.getLink().getPeerState());
                            decoder.setPayloadType(ArrayListExtensions.getItem(negotiatedFormats).get(i).getPayloadType());
                            decoders.add(decoder);
                        }
                        catch (Exception ex) {
                            Log.error(StringExtensions.format("Could not create video decoder: {0}", ArrayListExtensions.getItem(negotiatedRegistrations).get(i).getKey()), ex);
                        }
                    }

                    // The capture provider receives the decoders, the possibly null render
                    // provider and the jitter and NACK buffer sizes set on this stream.
                    RemoteVideoCaptureProvider captureProvider = new RemoteVideoCaptureProvider(e.getLink(), e.getNegotiatedStream(), this, e.getStreamIndex(), decoders.toArray(new VideoCodec[0]), renderProvider, getJitterBufferLength(), getJitterBufferMaxLength(), getNackBufferLength());

                    // Incoming drop and delay settings, PLI, decode bypass and buffer switches go
                    // to the receiving side, mirroring the outgoing settings given to the render
                    // provider.
                    captureProvider.setDropPacketProbability(getIncomingDropPacketProbability());
                    captureProvider.setDelayPacketProbability(getIncomingDelayPacketProbability());
                    captureProvider.setDelayPacketMaximum(getIncomingDelayPacketMaximum());
                    captureProvider.setDisablePLI(getDisablePLI());
                    captureProvider.setBypassDecode(getBypassDecode());
                    captureProvider.setDisableJitterBuffer(getDisableJitterBuffer());
                    captureProvider.setDisableNackBuffer(getDisableNackBuffer());

                    captureProvider.setDelayDecodeOnPendingKeyFrame(getDelayDecodeOnPendingKeyFrame());

                    // Started before being wrapped in a track; a start failure is logged and the
                    // track is still built and added.
                    try { captureProvider.startInternal(); }
                    catch (Exception ex) { Log.error("Could not start remote video capture provider.", ex); }
                    // This is the provider stored at link init; it is initialized with the same
                    // streams and primary clock rate as the remote render provider.
                    VideoRenderProvider localRenderProvider = LinkExtensions.getLocalVideoRenderProvider(e.getLink(), e.getStreamIndex());
                    if (localRenderProvider != null) {
                        try {
                            VideoRenderInitializeArgs initArgs = new VideoRenderInitializeArgs();
                            initArgs.setLocalStream(_localStream);
                            initArgs.setRemoteStream(remoteStream);
                            initArgs.setClockRate(negotiatedRegistration.getClockRate());
                            localRenderProvider.initializeInternal(initArgs);
                        } catch (Exception ex) { Log.error("Could not initialize local video render provider.", ex); }
                    }
                    // The remote track wraps the capture provider and is added to the link's
                    // remote stream, with the local render provider attached when one exists.
                    MediaStreamTrack remoteVideoTrack = MediaStreamTrack.fromVideoCapture(captureProvider, false);
                    if (localRenderProvider != null) {
                        remoteVideoTrack.addVideoRender(localRenderProvider);
                    }
                    remoteStream.addVideoTrack(remoteVideoTrack);
                }
            }
        } catch (Exception ex) { Log.error("Could not process video stream link up event.", ex); }
    }
    /**
     * Validates before touching the registry: a null name, negative clock rate, payload type above
     * 127 or in 72-76 throws. Negative payload types such as the -1 default and a clock rate of 0
     * are accepted. A registration whose key already exists replaces the old one and is moved to
     * the list matching its new preferred flag.
     */
    public static void registerCodec(String encodingName, int clockRate, int staticPayloadType, EmptyFunction<VideoCodec> createCodec, boolean preferred) throws Exception {
        if (encodingName == null) {
            throw new Exception("Encoding name cannot be null.");
        }
        else if (clockRate < 0) {
            throw new Exception("Clock rate cannot be negative.");
        }
        else if (staticPayloadType > 127) {
            throw new Exception("Static payload types cannot be greater than 127.");
        }
        else if (staticPayloadType >= 72 && staticPayloadType <= 76) {
            throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");
        }

        VideoRegistration registration = new VideoRegistration();
        registration.setEncodingName(encodingName);
        registration.setClockRate(clockRate);
        registration.setStaticPayloadType(staticPayloadType);
        registration.setCreateCodecCallback(createCodec);
        registration.setPreferred(preferred);
        // Lookup, removal and insertion share one lock so concurrent registrations cannot leave
        // the map and lists disagreeing.
        synchronized (_registrationsLock) {
            VideoRegistration existingRegistration = null;
            // Holder acts as an out parameter for tryGetValue; the found entry is read back from
            // it on the next line.
            Holder<VideoRegistration> existingHolder = new Holder<VideoRegistration>(existingRegistration);
            boolean exists = HashMapExtensions.tryGetValue(_registrationsHash, registration.getKey(), existingHolder);
            existingRegistration = existingHolder.getValue();
            // Removing from both lists is needed because the old entry may sit in either.
            // Registering VP8 non-preferred and then preferred logs a warning, drops it from
            // _registrationsList and appends it to _preferredRegistrationsList.
            if (exists) {
                Log.warnFormat("Overwriting existing video codec registration ({0}).", new String[] { registration.getKey() });
                _registrationsList.remove(existingRegistration);
                _preferredRegistrationsList.remove(existingRegistration);
            }
            HashMapExtensions.getItem(_registrationsHash).put(registration.getKey(), registration);
            if (registration.getPreferred()) {
                _preferredRegistrationsList.add(registration);
            }
            else {
                _registrationsList.add(registration);
            }
        }
    }
    /**
     * Omits the static payload type, passing -1.
     */
    public static void registerCodec(String encodingName, int clockRate, EmptyFunction<VideoCodec> createCodec, boolean preferred) throws Exception {
        registerCodec(encodingName, clockRate, -1, createCodec, preferred);
    }
    /**
     * Defaults to a non-preferred registration.
     */
    public static void registerCodec(String encodingName, int clockRate, int staticPayloadType, EmptyFunction<VideoCodec> createCodec) throws Exception {
        registerCodec(encodingName, clockRate, staticPayloadType, createCodec, false);
    }
    /**
     * Defaults the clock rate to 90000 and leaves the static payload type at -1.
     */
    public static void registerCodec(String encodingName, EmptyFunction<VideoCodec> createCodec, boolean preferred) throws Exception {
        registerCodec(encodingName, 90000, createCodec, preferred);
    }
    public static void registerCodec(String encodingName, int clockRate, EmptyFunction<VideoCodec> createCodec) throws Exception {
        registerCodec(encodingName, clockRate, createCodec, false);
    }
    public static void registerCodec(String encodingName, EmptyFunction<VideoCodec> createCodec) throws Exception {
        registerCodec(encodingName, createCodec, false);
    }
    /**
     * Opt-in JPEG registration at 90000 with the static payload type held in __jpegPayloadType,
     * not preferred. Calling it again replaces the earlier entry and logs a warning.
     */
    public static void registerJpegCodec() throws Exception {
        registerCodec(__jpegEncodingName, 90000, __jpegPayloadType, new EmptyFunction<VideoCodec>() {
            @Override
            public VideoCodec invoke() {
                VideoCodec result = null;
                try { result = createJpegCodec(); }
                catch (Exception e) { }
                return result;
            }
        }, false);
    }
    public void setBurstyFEC(boolean value) {
        _burstyFEC = value;
    }
    public void setBypassCodec(boolean value) {
        setBypassEncode(value);
        setBypassDecode(value);
    }
    public void setBypassDecode(boolean value) {
        _bypassDecode = value;
    }
    public void setBypassEncode(boolean value) {
        _bypassEncode = value;
    }
    public void setDelayDecodeOnPendingKeyFrame(boolean value) {
        __delayDecodeOnPendingKeyFrame = value;
    }
    public void setDelayPacketMaximum(int value) {
        setOutgoingDelayPacketMaximum(value);
    }
    public void setDelayPacketProbability(int value) {
        setOutgoingDelayPacketProbability(value);
    }
    public void setDisableFEC(boolean value) {
        _disableFEC = value;
    }
    public void setDisableJitterBuffer(boolean value) {
        _disableJitterBuffer = value;
    }
    public void setDisableNackBuffer(boolean value) {
        _disableNackBuffer = value;
    }
    public void setDisablePLI(boolean value) {
        _disablePLI = value;
    }
    public void setDropPacketProbability(int value) {
        setOutgoingDropPacketProbability(value);
    }
    /**
     * Delay maximums are clamped to at least 0; the probability setters clamp to 0..100, so 150
     * becomes 100 and -5 becomes 0.
     */
    public void setIncomingDelayPacketMaximum(int value) {
        __incomingDelayPacketMaximum = MathAssistant.max(value, 0);
    }
    public void setIncomingDelayPacketProbability(int value) {
        __incomingDelayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }
    public void setIncomingDropPacketProbability(int value) {
        __incomingDropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }
    /**
     * Buffer lengths are clamped to at least 0 and are read when link up builds the capture
     * provider, so changes affect only links that come up afterwards.
     */
    public void setJitterBufferLength(int value) {
        __jitterBufferLength = MathAssistant.max(value, 0);
    }
    public void setJitterBufferMaxLength(int value) {
        __jitterBufferMaxLength = MathAssistant.max(value, 0);
    }
    public void setNackBufferLength(int value) {
        __nackBufferLength = MathAssistant.max(value, 0);
    }
    public void setOutgoingDelayPacketMaximum(int value) {
        __outgoingDelayPacketMaximum = MathAssistant.max(value, 0);
    }
    public void setOutgoingDelayPacketProbability(int value) {
        __outgoingDelayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }
    public void setOutgoingDropPacketProbability(int value) {
        __outgoingDropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }
    /**
     * Clamped to 0..100, so -10 becomes 0; passed to each remote render provider at link up.
     */
    public void setPercentLossToTriggerFEC(int value) {
        __percentLossToTriggerFEC = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }
    /**
     * Uses a snapshot of the registry taken now, so codecs registered after this call do not
     * change this stream's formats.
     */
    public VideoStream(LocalMediaStream localStream, boolean offerDtls) throws Exception {
        this(localStream, offerDtls, VideoStream.getStreamFormats());
    }
    /**
     * The base constructor runs before localStream is checked, so a null stream throws only after
     * the base is built. Handlers are registered once per instance; their own methods catch and
     * log failures.
     */
    public VideoStream(LocalMediaStream localStream, boolean offerDtls, StreamFormat[] streamFormats) throws Exception {
        super(StreamType.Video, StreamProtocol.Rtp, streamFormats, offerDtls);
        if (localStream == null) {
            throw new Exception("localStream cannot be null.");
        }
        _localStream = localStream;
        // Caps the base stream's packet queue at 30.
        super.setMaxQueuedPackets(30);
        fm.icelink.webrtc.VideoStream stream = this;
        super.addOnLinkInit(new SingleAction<StreamLinkInitArgs>() {
            @Override
            public void invoke(StreamLinkInitArgs x) {
                try { stream.onStreamLinkInit(x); }
                catch (Exception e) { }
            }
        });
        super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() {
            @Override
            public void invoke(StreamLinkUpArgs x) {
                try { stream.onStreamLinkUp(x); }
                catch (Exception e) { }
            }
        });
        super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>() {
            @Override
            public void invoke(StreamLinkDownArgs x) {
                try { stream.onStreamLinkDown(x); }
                catch (Exception e) { }
            }
        });

        // On mobile, bursty FEC starts enabled; callers can still change it with setBurstyFEC.
        if (DefaultProviders.isMobile()) {
            setBurstyFEC(true);
        }
    }
    /**
     * Offers DTLS by default.
     */
    public VideoStream(LocalMediaStream localStream) throws Exception {
        this(localStream, true);
    }
    /**
     * Codec bypass, FEC and buffer switches default to false, so FEC, jitter buffer, NACK buffer
     * and PLI are enabled unless turned off.
     */
    private boolean _burstyFEC;
    private boolean _bypassDecode;
    private boolean _bypassEncode;
    private boolean _disableFEC;
    private boolean _disableJitterBuffer;
    private boolean _disableNackBuffer;
    private boolean _disablePLI;

    /**
     * Defaults apply no simulated drop or delay, delay decoding while a key frame is pending, size
     * the jitter buffer at 100 up to 300 and the NACK buffer at 128, and set the FEC trigger at 5
     * percent loss.
     */
    private int __outgoingDropPacketProbability = 0;
    private int __incomingDropPacketProbability = 0;
    private int __outgoingDelayPacketProbability = 0;
    private int __incomingDelayPacketProbability = 0;
    private int __outgoingDelayPacketMaximum = 0;
    private int __incomingDelayPacketMaximum = 0;
    private boolean __delayDecodeOnPendingKeyFrame = true;
    private int __jitterBufferLength = 100;
    private int __jitterBufferMaxLength = 300;
    private int __nackBufferLength = 128;
    private int __percentLossToTriggerFEC = 5;

    /**
     * Set once in the constructor and never null afterwards; its first video track feeds every
     * link's remote render provider and its callback supplies each link's local render provider.
     */
    private LocalMediaStream _localStream;

}
