package fm.icelink.webrtc;

/**
 * Arguments for preparing an audio capture provider.
 */
public class AudioCaptureInitializeArgs {
}
