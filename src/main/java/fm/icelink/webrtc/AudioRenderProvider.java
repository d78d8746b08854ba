package fm.icelink.webrtc;

/**
 * Base of the audio sinks. A provider is prepared with initializeInternal, which records the
 * clock rate and channel count of the frames to come, then gets frames through render.
 */
public abstract class AudioRenderProvider {

    private int _clockRate;
    private int _channels;

    public abstract void initialize(AudioRenderInitializeArgs renderArgs) throws Exception;

    public abstract void render(AudioBuffer frame) throws Exception;

    public abstract void destroy() throws Exception;

    /**
     * Records the frame format from the arguments, then calls initialize.
     */
    public void initializeInternal(AudioRenderInitializeArgs renderArgs) throws Exception {
        _clockRate = renderArgs.getClockRate();
        _channels = renderArgs.getChannels();
        initialize(renderArgs);
    }

    /**
     * Gets the clock rate of the frames given to render.
     */
    public int getClockRate() {
        return _clockRate;
    }

    /**
     * Gets the channel count of the frames given to render.
     */
    public int getChannels() {
        return _channels;
    }
}
