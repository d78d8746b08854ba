package fm.icelink.webrtc;

/**
 * Arguments for preparing an audio render provider: the format of the frames it will get.
 */
public class AudioRenderInitializeArgs {

    private int _clockRate;
    private int _channels;

    public int getClockRate() {
        return _clockRate;
    }

    public void setClockRate(int value) {
        _clockRate = value;
    }

    public int getChannels() {
        return _channels;
    }

    public void setChannels(int value) {
        _channels = value;
    }
}
