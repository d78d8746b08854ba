package fm.icelink.webrtc;

import fm.Delegate;
import fm.DoubleAction;

/**
 * Base of the audio sources. A provider raises frames of 16-bit PCM at the desired clock rate
 * and channel count to the handlers added with addOnFrame.
 */
public abstract class AudioCaptureProvider {

    private DoubleAction<AudioCaptureProvider, AudioBuffer> _onFrame;

    public abstract String getLabel();

    public abstract String[] getDeviceNames();

    public abstract void initialize(AudioCaptureInitializeArgs captureArgs) throws Exception;

    public abstract boolean start() throws Exception;

    public abstract void stop() throws Exception;

    public abstract void destroy() throws Exception;

    /**
     * Gets the clock rate frames should have: the capture clock rate of the codecs.
     */
    public int getDesiredClockRate() {
        return AudioCodec.getCaptureClockRate();
    }

    /**
     * Gets the channel count frames should have: the capture channel count of the codecs.
     */
    public int getDesiredChannels() {
        return AudioCodec.getCaptureChannels();
    }

    public void addOnFrame(DoubleAction<AudioCaptureProvider, AudioBuffer> value) {
        _onFrame = Delegate.combine(_onFrame, value);
    }

    public void removeOnFrame(DoubleAction<AudioCaptureProvider, AudioBuffer> value) {
        _onFrame = Delegate.remove(_onFrame, value);
    }

    /**
     * Hands a captured frame to the frame handlers.
     */
    public void raiseFrame(AudioBuffer frame) {
        DoubleAction<AudioCaptureProvider, AudioBuffer> onFrame = _onFrame;
        if (onFrame != null) {
            onFrame.invoke(this, frame);
        }
    }
}
