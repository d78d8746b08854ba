/*
 * Carries what a video render provider is prepared with: the clock rate, which initializeInternal
 * records before calling initialize, and the local and remote streams, each set by the caller
 * beforehand.
 */
package fm.icelink.webrtc;

/**
 * Arguments for preparing a video render provider.
 */
public class VideoRenderInitializeArgs {

    /**
     * Stays zero unless setClockRate is called, so the provider then reports a zero clock rate.
     */
    private int _clockRate;
    private LocalMediaStream _localStream;
    private MediaStream _remoteStream;

    public int getClockRate() {
        return _clockRate;
    }

    public void setClockRate(int value) {
        _clockRate = value;
    }

    public LocalMediaStream getLocalStream() {
        return _localStream;
    }

    public void setLocalStream(LocalMediaStream value) {
        _localStream = value;
    }

    public MediaStream getRemoteStream() {
        return _remoteStream;
    }

    public void setRemoteStream(MediaStream value) {
        _remoteStream = value;
    }
}
