package fm.icelink.webrtc;

import fm.icelink.Link;

import java.util.HashMap;

/**
 * What the webrtc streams keep per link, stored among the link's dynamic values: the remote
 * media stream, the video render providers per video stream index, and the data-channel
 * providers and SSRC map.
 */
public class LinkExtensions {

    private static final String _remoteStreamKey = "fm.icelink.webrtc.remoteStream";
    private static final String _localVideoRenderProviderKey = "fm.icelink.webrtc.localVideoRenderProvider.";
    private static final String _remoteVideoRenderProviderKey = "fm.icelink.webrtc.remoteVideoRenderProvider.";
    private static final String _remoteDataChannelRenderProviderKey = "fm.icelink.webrtc.remoteDataChannelRenderProvider";
    private static final String _remoteDataChannelCaptureProviderKey = "fm.icelink.webrtc.remoteDataChannelCaptureProvider";
    private static final String _dataChannelSsrcMapKey = "fm.icelink.webrtc.dataChannelSsrcMap";

    /**
     * Gets the media stream of the peer's tracks, made and stored on first use.
     */
    public static MediaStream getInsertRemoteStream(Link link) {
        synchronized (link) {
            MediaStream remoteStream = (MediaStream)link.getDynamicValue(_remoteStreamKey);
            if (remoteStream == null) {
                remoteStream = new MediaStream();
                link.setDynamicValue(_remoteStreamKey, remoteStream);
            }
            return remoteStream;
        }
    }

    /**
     * Gets and removes the media stream of the peer's tracks (null if there is none).
     */
    public static MediaStream getDeleteRemoteStream(Link link) {
        synchronized (link) {
            MediaStream remoteStream = (MediaStream)link.getDynamicValue(_remoteStreamKey);
            link.unsetDynamicValue(_remoteStreamKey);
            return remoteStream;
        }
    }

    /**
     * Gets the provider that shows the peer's video of a video stream.
     */
    public static VideoRenderProvider getLocalVideoRenderProvider(Link link, int streamIndex) {
        return (VideoRenderProvider)link.getDynamicValue(_localVideoRenderProviderKey + streamIndex);
    }

    public static void setLocalVideoRenderProvider(Link link, VideoRenderProvider value, int streamIndex) {
        link.setDynamicValue(_localVideoRenderProviderKey + streamIndex, value);
    }

    public static void unsetLocalVideoRenderProvider(Link link, int streamIndex) {
        link.unsetDynamicValue(_localVideoRenderProviderKey + streamIndex);
    }

    /**
     * Gets the provider that sends the local video of a video stream to the peer.
     */
    public static RemoteVideoRenderProvider getRemoteVideoRenderProvider(Link link, int streamIndex) {
        return (RemoteVideoRenderProvider)link.getDynamicValue(_remoteVideoRenderProviderKey + streamIndex);
    }

    public static void setRemoteVideoRenderProvider(Link link, RemoteVideoRenderProvider value, int streamIndex) {
        link.setDynamicValue(_remoteVideoRenderProviderKey + streamIndex, value);
    }

    public static void unsetRemoteVideoRenderProvider(Link link, int streamIndex) {
        link.unsetDynamicValue(_remoteVideoRenderProviderKey + streamIndex);
    }

    public static void setRemoteDataChannelRenderProvider(Link link, RemoteDataChannelRenderProvider value) {
        link.setDynamicValue(_remoteDataChannelRenderProviderKey, value);
    }

    public static void unsetRemoteDataChannelRenderProvider(Link link) {
        link.unsetDynamicValue(_remoteDataChannelRenderProviderKey);
    }

    public static void setRemoteDataChannelCaptureProvider(Link link, RemoteDataChannelCaptureProvider value) {
        link.setDynamicValue(_remoteDataChannelCaptureProviderKey, value);
    }

    public static void unsetRemoteDataChannelCaptureProvider(Link link) {
        link.unsetDynamicValue(_remoteDataChannelCaptureProviderKey);
    }

    /**
     * Gets the map from the peer's data-channel SSRCs to the local ones (both as decimal text).
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, String> getDataChannelSsrcMap(Link link) {
        return (HashMap<String, String>)link.getDynamicValue(_dataChannelSsrcMapKey);
    }

    public static void setDataChannelSsrcMap(Link link, HashMap<String, String> value) {
        link.setDynamicValue(_dataChannelSsrcMapKey, value);
    }

    public static void unsetDataChannelSsrcMap(Link link) {
        link.unsetDynamicValue(_dataChannelSsrcMapKey);
    }
}
