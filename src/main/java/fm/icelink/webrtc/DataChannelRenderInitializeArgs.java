package fm.icelink.webrtc;

/**
 * Arguments for preparing a data-channel render provider.
 */
public class DataChannelRenderInitializeArgs {
}
