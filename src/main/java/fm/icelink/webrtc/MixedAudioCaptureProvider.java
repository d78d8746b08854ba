package fm.icelink.webrtc;

import fm.SingleAction;

/**
 * Represents a custom audio capture provider that raises frames from an audio mixer.
 */
public class MixedAudioCaptureProvider extends AudioCaptureProvider {

    private AudioMixer mixer;

    // A single handler instance, so the one added in start can be removed again.
    private final SingleAction<AudioBuffer> mixerFrameHandler = new SingleAction<AudioBuffer>() { public void invoke(AudioBuffer frame) {
        // Any exception from raising the frame is discarded here, so it never reaches the mixer
        // that invoked this handler.
        try {
            onMixerFrame(frame);
        }
        catch (Exception ex) { }
    }};

    /**
     * Performs application-defined tasks when releasing resources.
     */
    @Override
    public void destroy() {
        // Only the reference is dropped, so start or stop after destroy throws a
        // NullPointerException until initialize runs again.
        mixer = null;
    }

    /**
     * Gets a set of device names for audio capture.
     * @return The audio capture device names.
     */
    @Override
    public String[] getDeviceNames() {
        // The single device name is the provider label.
        return new String[] { getLabel() };
    }

    /**
     * Gets the provider label.
     * @return The provider label.
     */
    @Override
    public String getLabel() {
        return "Mixed Audio Capture";
    }

    /**
     * Gets the active Mixer instance.
     * @return The active Mixer instance.
     */
    public AudioMixer getMixer() {
        return mixer;
    }

    /**
     * Performs application-defined tasks associated with preparing for capture.
     * @param captureArgs Initialization arguments.
     */
    @Override
    public void initialize(AudioCaptureInitializeArgs captureArgs) {
        // The mixer exists only from here on, so start and stop require initialize to have run
        // first.
        mixer = new AudioMixer(super.getDesiredClockRate(), super.getDesiredChannels(), 20);
    }

    private void onMixerFrame(AudioBuffer frame) {
        super.raiseFrame(frame);
    }

    /**
     * Start capturing media.
     * @return Whether or not start was successful.
     */
    @Override
    public boolean start() {

        // Removing first keeps the handler from being added twice.
        mixer.removeOnFrame(mixerFrameHandler);

        mixer.addOnFrame(mixerFrameHandler);

        mixer.start();

        return true;

    }

    /**
     * Stop capturing media.
     */
    @Override
    public void stop() {

        mixer.stop();

        mixer.removeOnFrame(mixerFrameHandler);

    }

}
