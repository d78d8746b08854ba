package fm.icelink.webrtc;

/**
 * Stand-in for the desktop sound-card capture: no sound device is opened. It starts and stops
 * and raises no frames, so code built on the default providers runs without a device.
 */
public class SoundAudioCaptureProvider extends AudioCaptureProvider {

    @Override
    public String getLabel() {
        return "Sound Audio Capture (stand-in)";
    }

    @Override
    public String[] getDeviceNames() {
        return new String[0];
    }

    @Override
    public void initialize(AudioCaptureInitializeArgs captureArgs) {
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public void stop() {
    }

    @Override
    public void destroy() {
    }
}
