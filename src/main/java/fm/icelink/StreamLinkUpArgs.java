package fm.icelink;

/**
 * Arguments for a link coming up, as a webrtc stream sees it: the link, the stream as both peers
 * agreed on it (null if the peer left it out) and the stream's index among the link's streams
 * of its type.
 */
public class StreamLinkUpArgs extends StreamLinkArgs {

    private Stream _negotiatedStream;

    public Stream getNegotiatedStream() {
        return _negotiatedStream;
    }

    public void setNegotiatedStream(Stream value) {
        _negotiatedStream = value;
    }
}
