package fm.icelink;

/**
 * Base of the arguments for a link starting, coming up or going down, as a webrtc stream sees it:
 * the link and the stream's index among the link's streams of its type.
 */
public abstract class StreamLinkArgs {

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
