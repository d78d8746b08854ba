package fm.icelink.webrtc;

/**
 * Base of the video sinks. A provider is prepared with initializeInternal, gets frames through
 * render from the tracks it was added to, and is released with destroyInternal.
 */
public abstract class VideoRenderProvider {

    private int _clockRate;

    public abstract void initialize(VideoRenderInitializeArgs renderArgs) throws Exception;

    public abstract void render(VideoBuffer frame) throws Exception;

    public abstract void destroy() throws Exception;

    /**
     * Records the clock rate, then calls initialize.
     */
    public void initializeInternal(VideoRenderInitializeArgs renderArgs) throws Exception {
        _clockRate = renderArgs.getClockRate();
        initialize(renderArgs);
    }

    public void destroyInternal() throws Exception {
        destroy();
    }

    /**
     * Gets the clock rate of the stream the provider renders for.
     */
    public int getClockRate() {
        return _clockRate;
    }
}
