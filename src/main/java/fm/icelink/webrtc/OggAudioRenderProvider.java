package fm.icelink.webrtc;

import fm.Log;

/**
 * Represents a custom audio render provider that records to an Ogg container.
 */
public class OggAudioRenderProvider extends AudioRenderProvider {

    private AudioCodec _Codec;
    private OggAudioRecorder _Recorder;
    private Resampler _Resampler;

    /**
     * Performs application-defined tasks associated with freeing, releasing, or resetting resources.
     * @throws Exception Exception thrown during destroy.
     */
    @Override
    public void destroy() throws Exception {
        // Closes the recorder created in the constructor.
        _Recorder.close();
    }

    public AudioCodec getCodec() {
        return _Codec;
    }

    public OggAudioRecorder getRecorder() {
        return _Recorder;
    }

    /**
     * Performs application-defined tasks associated with preparing for rendering.
     * @param renderArgs Initialization arguments.
     * @throws Exception Exception thrown during initialize.
     */
    @Override
    public void initialize(AudioRenderInitializeArgs renderArgs) throws Exception {
        // A resampler is created only when the render clock rate differs from the codec's capture
        // rate. Otherwise _Resampler stays null for render.
        if (super.getClockRate() != AudioCodec.getCaptureClockRate()) {
            _Resampler = new Resampler(super.getClockRate(), AudioCodec.getCaptureClockRate());
        }
        // The recorder is built in the constructor but opened only here, so render must not run
        // before initialize.
        _Recorder.open();
    }

    /**
     * Initializes a new instance.
     * @param path The path to write.
     * @param codec The audio codec.
     * @throws Exception Exception thrown during construction.
     */
    public OggAudioRenderProvider(String path, AudioCodec codec) throws Exception {
        // The recorder below takes its encoding name, clock rate and channels from the codec, so
        // an uninitialized codec is rejected up front.
        if (!codec.getInitialized()) throw new Exception("Codec must be initialized first (AudioCodec.Initialize).");
        _Codec = codec;
        _Recorder = new OggAudioRecorder(
            path, codec.getEncodingName(), codec.getClockRate(), codec.getChannels()
        );
    }

    /**
     * Render a frame.
     * @param frame The frame to render.
     * @throws Exception Exception thrown during render frame.
     */
    @Override
    public void render(AudioBuffer frame) throws Exception {
        // If resampling or conversion fails, the frame is logged and dropped, and nothing is
        // written.
        if (Resampler.resampleAndConvert(frame, _Resampler, super.getChannels(), AudioCodec.getCaptureChannels())) {
            byte[][] bufferArray = frame.encode(getCodec());
            // A null encode result writes nothing for this frame.
            if (bufferArray != null) {
                for (byte[] buffer : bufferArray) {
                    _Recorder.write(buffer);
                }
            }
        }
        else {
            Log.error("Could not resample audio for writing to Ogg container.");
        }
    }
}
