package fm.icelink.webrtc;

import fm.Delegate;
import fm.DoubleAction;

/**
 * Base of the video sources. A started provider raises frames to the handlers added with
 * addOnFrame.
 */
public abstract class VideoCaptureProvider {

    private DoubleAction<VideoCaptureProvider, VideoBuffer> _onFrame;
    private boolean _started;

    public abstract boolean start() throws Exception;

    public abstract void stop() throws Exception;

    /**
     * Starts the provider unless it runs already.
     */
    public synchronized void startInternal() throws Exception {
        if (!_started) {
            _started = start();
        }
    }

    /**
     * Stops the provider if it runs.
     */
    public synchronized void stopInternal() throws Exception {
        if (_started) {
            _started = false;
            stop();
        }
    }

    public void addOnFrame(DoubleAction<VideoCaptureProvider, VideoBuffer> value) {
        _onFrame = Delegate.combine(_onFrame, value);
    }

    public void removeOnFrame(DoubleAction<VideoCaptureProvider, VideoBuffer> value) {
        _onFrame = Delegate.remove(_onFrame, value);
    }

    /**
     * Hands a captured frame to the frame handlers.
     */
    public void raiseFrame(VideoBuffer frame) {
        DoubleAction<VideoCaptureProvider, VideoBuffer> onFrame = _onFrame;
        if (onFrame != null) {
            onFrame.invoke(this, frame);
        }
    }
}
