package fm.icelink.webrtc;

/**
 * Arguments for preparing a data-channel capture provider.
 */
public class DataChannelCaptureInitializeArgs {
}
