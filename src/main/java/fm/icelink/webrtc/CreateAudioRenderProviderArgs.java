package fm.icelink.webrtc;

/**
 * Arguments for a factory of audio render providers.
 */
public class CreateAudioRenderProviderArgs {
}
