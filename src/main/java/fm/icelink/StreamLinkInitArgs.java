package fm.icelink;

/**
 * Arguments for a link starting, as a webrtc stream sees it: the link, its peer and the stream's
 * index among the link's streams of its type.
 */
public class StreamLinkInitArgs {

    private Conference _conference;
    private Link _link;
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

    public String getPeerId() {
        return _link.getPeerId();
    }

    public Object getPeerState() {
        return _link.getPeerState();
    }

    public int getStreamIndex() {
        return _streamIndex;
    }

    public void setStreamIndex(int value) {
        _streamIndex = value;
    }
}
