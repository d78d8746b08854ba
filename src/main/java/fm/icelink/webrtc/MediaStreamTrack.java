package fm.icelink.webrtc;

import fm.DoubleAction;
import fm.Log;

import java.util.ArrayList;

/**
 * A video track: the frames of one capture provider, handed to each render provider added to
 * the track.
 */
public class MediaStreamTrack {

    private VideoCaptureProvider _videoCapture;
    private final ArrayList<VideoRenderProvider> _videoRenders = new ArrayList<VideoRenderProvider>();
    private DoubleAction<VideoCaptureProvider, VideoBuffer> _onFrame;

    /**
     * Creates a track over a video capture provider.
     * @param videoCapture The source of the frames.
     * @param start Whether to start the provider now (false if it runs or is started elsewhere).
     */
    public static MediaStreamTrack fromVideoCapture(VideoCaptureProvider videoCapture, boolean start) throws Exception {
        final MediaStreamTrack track = new MediaStreamTrack();
        track._videoCapture = videoCapture;
        track._onFrame = new DoubleAction<VideoCaptureProvider, VideoBuffer>() {
            public void invoke(VideoCaptureProvider capture, VideoBuffer frame) {
                track.renderFrame(frame);
            }
        };
        videoCapture.addOnFrame(track._onFrame);
        if (start) {
            videoCapture.startInternal();
        }
        return track;
    }

    public VideoCaptureProvider getVideoCapture() {
        return _videoCapture;
    }

    public void addVideoRender(VideoRenderProvider videoRender) {
        synchronized (_videoRenders) {
            _videoRenders.add(videoRender);
        }
    }

    public void removeVideoRender(VideoRenderProvider videoRender) {
        synchronized (_videoRenders) {
            _videoRenders.remove(videoRender);
        }
    }

    public VideoRenderProvider[] getVideoRenders() {
        synchronized (_videoRenders) {
            return _videoRenders.toArray(new VideoRenderProvider[0]);
        }
    }

    private void renderFrame(VideoBuffer frame) {
        for (VideoRenderProvider videoRender : getVideoRenders()) {
            try {
                videoRender.render(frame);
            }
            catch (Exception ex) {
                Log.error("Could not render video frame.", ex);
            }
        }
    }

    /**
     * Stops the capture provider and destroys the render providers still added.
     */
    public void end() {
        _videoCapture.removeOnFrame(_onFrame);
        try {
            _videoCapture.stopInternal();
        }
        catch (Exception ex) {
            Log.error("Could not stop video capture provider.", ex);
        }
        for (VideoRenderProvider videoRender : getVideoRenders()) {
            removeVideoRender(videoRender);
            try {
                videoRender.destroyInternal();
            }
            catch (Exception ex) {
                Log.error("Could not destroy video render provider.", ex);
            }
        }
    }
}
