/*
 * Receives application-stream RTP and RTCP from a link and turns the RTP payloads into
 * data-channel frames. The constructor indexes the codecs by payload type and builds two handler
 * objects once. start attaches those handlers to the link and stop detaches them. Each matching
 * RTP packet is looked up by payload type, depacketized, decoded and raised as a frame. RTCP
 * packets go to every codec and to the render provider, if one was given.
 */
package fm.icelink.webrtc;

import fm.ByteExtensions;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTCPArgs;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.StreamType;

import java.util.HashMap;

class RemoteDataChannelCaptureProvider extends DataChannelCaptureProvider {
	private DataChannelCodec[] _codecs;
	private Link _link;
	private RemoteDataChannelRenderProvider _renderProvider;
	private int _streamIndex;

	/**
	 * Filled once in the constructor, keyed by each codec's payload type as a string, so an
	 * incoming packet finds its codec without scanning the array.
	 */
	private HashMap<String, DataChannelCodec> _codecHash = new HashMap<String, DataChannelCodec>();

	public void destroy() {
		// Destroy the codecs.
		for (DataChannelCodec codec : getCodecs()) {
			Log.infoFormat("Destroying data-channel decoder: {0}", new String[] { codec.getKey() });
			// Each codec is destroyed in its own try block, so one failing codec is logged and the
			// rest are still destroyed.
			try {
				codec.destroyInternal();
			}
			catch (Exception ex) {
				Log.error(StringExtensions.format("Could not destroy data-channel decoder: {0}", codec.getKey()), ex);
			}
		}
	}

	public DataChannelCodec[] getCodecs() {
		return _codecs;
	}

	public String getLabel() {
		java.util.ArrayList<String> encodingNames = new java.util.ArrayList<String>();
		for (DataChannelCodec codec : getCodecs()) {
			encodingNames.add(codec.getEncodingName());
		}
		// With codecs whose encoding names are A and B, this yields "Remote Data Channel Capture
		// (A, B)".
		return StringExtensions.format("Remote Data Channel Capture ({0})", StringExtensions.join(", ", encodingNames.toArray(new String[0])));
	}

	public Link getLink() {
		return _link;
	}

	public RemoteDataChannelRenderProvider getRenderProvider() {
		return _renderProvider;
	}

	public int getStreamIndex() {
		return _streamIndex;
	}

	public void initialize(DataChannelCaptureInitializeArgs captureArgs) {
		// Do nothing.
	}

	private void onLinkReceiveRTCP(LinkReceiveRTCPArgs e) {
		try {
			// Unlike RTP, RTCP is not filtered by stream index, so every application stream's RTCP
			// reaches all codecs.
			if (Global.equals(e.getStream().getType(), StreamType.Application)) {
				// Process RTCP packets.
				for (DataChannelCodec codec : getCodecs()) {
					codec.processRTCP(e.getPackets());
				}

				if (getRenderProvider() != null) {
					getRenderProvider().enqueueRtcpPackets(e.getPackets());
				}
			}
		}
		catch (Exception ex) {
			Log.error("Could not capture remote data channel RTCP frame.", ex);
		}
	}

	private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTPEvent;
	private void onLinkReceiveRTP(LinkReceiveRTPArgs e) {
		try {
			// Only packets on an application stream whose index matches this provider's index are
			// handled; all others are ignored here.
			if (Global.equals(e.getStream().getType(), StreamType.Application) && e.getStreamIndex() == getStreamIndex()) {
				DataChannelCodec codec = null;
				Holder<DataChannelCodec> codecHolder = new Holder<DataChannelCodec>(codec);
				// A payload type with no registered codec leaves codecFound false, and the packet
				// is dropped without logging.
				boolean codecFound = HashMapExtensions.tryGetValue(_codecHash, ByteExtensions.toString(e.getPacket().getPayloadType()), codecHolder);
				codec = codecHolder.getValue();
				if (codecFound) {
					byte[] compressedMessageData = codec.depacketize(e.getPacket());
					// A null result from depacketize means there is no message to decode for this
					// packet, so nothing is raised.
					if (compressedMessageData != null) {
						DataChannelBuffer buffer = codec.decodeInternal(compressedMessageData, e.getPacket());
						if (buffer != null) {
							super.raiseFrame(buffer);
						}
					}
				}
			}
		}
		catch (Exception ex) {
			Log.error("Could not capture remote data channel frame.", ex);
		}
	}
	private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCPEvent;

	/**
	 * Initializes a new IceLink.RemoteDataChannelCaptureProvider instance.
	 * @param link The link.
	 * @param streamIndex The stream index.
	 * @param codecs The codecs.
	 * @param renderProvider The render provider.
	 */
	public RemoteDataChannelCaptureProvider(Link link, int streamIndex, DataChannelCodec[] codecs, RemoteDataChannelRenderProvider renderProvider) {
		setLink(link);
		setStreamIndex(streamIndex);
		setCodecs(codecs);
		setRenderProvider(renderProvider);

		for (DataChannelCodec codec : codecs) {
			HashMapExtensions.getItem(_codecHash).put(IntegerExtensions.toString(codec.getPayloadType()), codec);
		}

		// The handlers are created once and kept in fields so that stop and start can remove the
		// same instances they added.
		final RemoteDataChannelCaptureProvider provider = this;
		_onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>() {
			public void invoke(LinkReceiveRTPArgs e) {
				try {
					provider.onLinkReceiveRTP(e);
				}
				catch (Exception ex)
				{
				}
			}
		};

		_onLinkReceiveRTCPEvent = new SingleAction<LinkReceiveRTCPArgs>() {
			public void invoke(LinkReceiveRTCPArgs e) {
				try {
					provider.onLinkReceiveRTCP(e);
				}
				catch (Exception ex)
				{
				}
			}
		};
	}

	private void setCodecs(DataChannelCodec[] value) {
		_codecs = value;
	}

	private void setLink(Link value) {
		_link = value;
	}

	private void setRenderProvider(RemoteDataChannelRenderProvider value) {
		_renderProvider = value;
	}

	private void setStreamIndex(int value) {
		_streamIndex = value;
	}

	public void start() {
		// The handlers are removed before being added so that calling start twice does not attach
		// them a second time.
		getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
		getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
		getLink().addOnReceiveRTP(_onLinkReceiveRTPEvent);
		getLink().addOnReceiveRTCP(_onLinkReceiveRTCPEvent);
	}

	public void stop() {
		getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
		getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
	}
}
