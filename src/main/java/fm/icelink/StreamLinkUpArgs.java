package fm.icelink;

/**
 * Arguments for a link coming up, as a webrtc stream sees it: the link, the stream as both peers
 * agreed on it (null if the peer left it out) and the stream's index among the link's streams
 * of its type.
 */
public class StreamLinkUpArgs {

    private Conference _conference;
    private Link _link;
    private Stream _negotiatedStream;
    private int _streamIndex;

    public Conference getConference() {
        return _conference;
    }

    public void setConference(Conference value) {
        _conference = value;
    }

    public Link getLink() {
        return _link;
    }

    public void setLink(Link value) {
        _link = value;
    }

    public Stream getNegotiatedStream() {
        return _negotiatedStream;
    }

    public void setNegotiatedStream(Stream value) {
        _negotiatedStream = value;
    }

    public int getStreamIndex() {
        return _streamIndex;
    }

    public void setStreamIndex(int value) {
        _streamIndex = value;
    }
}
