package fm.icelink.webrtc;

/**
 * Stand-in for the desktop sound-card playback: no sound device is opened and frames given to
 * render are dropped, so code built on the default providers runs without a device.
 */
public class SoundAudioRenderProvider extends AudioRenderProvider {

    @Override
    public void initialize(AudioRenderInitializeArgs renderArgs) {
    }

    @Override
    public void render(AudioBuffer frame) {
    }

    @Override
    public void destroy() {
    }
}
