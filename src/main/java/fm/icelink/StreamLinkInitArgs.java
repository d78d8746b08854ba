package fm.icelink;

/**
 * Arguments for a link starting, as a webrtc stream sees it: the link, its peer and the stream's
 * index among the link's streams of its type.
 */
public class StreamLinkInitArgs extends StreamLinkArgs {

    public String getPeerId() {
        return getLink().getPeerId();
    }

    public Object getPeerState() {
        return getLink().getPeerState();
    }
}
