package fm.icelink.webrtc;

import fm.Delegate;
import fm.DoubleAction;

/**
 * Base of the data-channel sources. A started provider raises received messages to the
 * handlers added with addOnFrame.
 */
public abstract class DataChannelCaptureProvider {

    private DoubleAction<DataChannelCaptureProvider, DataChannelBuffer> _onFrame;

    public abstract String getLabel();

    public abstract void initialize(DataChannelCaptureInitializeArgs captureArgs);

    public abstract void start();

    public abstract void stop();

    public abstract void destroy();

    public void startInternal() {
        start();
    }

    public void addOnFrame(DoubleAction<DataChannelCaptureProvider, DataChannelBuffer> value) {
        _onFrame = Delegate.combine(_onFrame, value);
    }

    public void removeOnFrame(DoubleAction<DataChannelCaptureProvider, DataChannelBuffer> value) {
        _onFrame = Delegate.remove(_onFrame, value);
    }

    /**
     * Hands a message to the frame handlers.
     */
    public void raiseFrame(DataChannelBuffer buffer) {
        DoubleAction<DataChannelCaptureProvider, DataChannelBuffer> onFrame = _onFrame;
        if (onFrame != null) {
            onFrame.invoke(this, buffer);
        }
    }
}
