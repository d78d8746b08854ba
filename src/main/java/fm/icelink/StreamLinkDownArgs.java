package fm.icelink;

/**
 * Arguments for a link going down, as a webrtc stream sees it: the link and the stream's index
 * among the link's streams of its type.
 */
public class StreamLinkDownArgs {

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

    public int getStreamIndex() {
        return _streamIndex;
    }

    public void setStreamIndex(int value) {
        _streamIndex = value;
    }
}
