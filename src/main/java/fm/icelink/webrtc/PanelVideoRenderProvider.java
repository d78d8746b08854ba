package fm.icelink.webrtc;

/**
 * Stand-in for the desktop video panel: no window is opened and frames given to render are
 * dropped, so code built on the default providers runs without a screen.
 */
public class PanelVideoRenderProvider extends VideoRenderProvider {

    private LayoutScale _scale;

    public PanelVideoRenderProvider(LayoutScale scale) {
        _scale = scale;
    }

    public LayoutScale getScale() {
        return _scale;
    }

    @Override
    public void initialize(VideoRenderInitializeArgs renderArgs) {
    }

    @Override
    public void render(VideoBuffer frame) {
    }

    @Override
    public void destroy() {
    }
}
