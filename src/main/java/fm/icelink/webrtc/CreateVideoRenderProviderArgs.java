package fm.icelink.webrtc;

/**
 * Arguments for a factory of video render providers: the peer whose video is to be shown.
 */
public class CreateVideoRenderProviderArgs {

    private String _peerId;
    private Object _peerState;

    public String getPeerId() {
        return _peerId;
    }

    public void setPeerId(String value) {
        _peerId = value;
    }

    public Object getPeerState() {
        return _peerState;
    }

    public void setPeerState(Object value) {
        _peerState = value;
    }
}
