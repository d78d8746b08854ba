package fm.icelink.webrtc;

import fm.SingleFunction;

/**
 * The local media: its video tracks are sent to each peer, and the factory set here makes the
 * render provider that shows a peer's video.
 */
public class LocalMediaStream extends MediaStream {

    private SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> _createVideoRenderProvider;

    public SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> getCreateVideoRenderProvider() {
        return _createVideoRenderProvider;
    }

    public void setCreateVideoRenderProvider(SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> value) {
        _createVideoRenderProvider = value;
    }

    /**
     * Ends the tracks; links made later get no render provider.
     */
    @Override
    public void end() {
        super.end();
        _createVideoRenderProvider = null;
    }
}
