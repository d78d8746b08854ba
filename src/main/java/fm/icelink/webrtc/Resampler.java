package fm.icelink.webrtc;

/**
 * Converts 16-bit PCM from one clock rate to another by linear interpolation. The position
 * between samples and the last input sample carry over from one buffer to the next, so a
 * resampler serves one stream of buffers.
 */
public class Resampler {

    private int _inputClockRate;
    private int _outputClockRate;
    private double _position;
    private short[] _lastSamples;

    /**
     * @param inputClockRate The clock rate of the buffers given.
     * @param outputClockRate The clock rate wanted.
     */
    public Resampler(int inputClockRate, int outputClockRate) {
        _inputClockRate = inputClockRate;
        _outputClockRate = outputClockRate;
    }

    public int getInputClockRate() {
        return _inputClockRate;
    }

    public int getOutputClockRate() {
        return _outputClockRate;
    }

    /**
     * Converts a buffer in place: first from inputChannels to outputChannels (one channel is
     * copied to all, several are averaged into one, otherwise channels are taken in turn), then
     * through the resampler if one is given.
     * @return false if the buffer does not hold whole frames of inputChannels, or a count or
     * clock rate is not positive; the buffer is then left as it was.
     */
    public static boolean resampleAndConvert(AudioBuffer buffer, Resampler resampler, int inputChannels, int outputChannels) {
        if (inputChannels < 1 || outputChannels < 1 || buffer.getLength() % (2 * inputChannels) != 0) {
            return false;
        }
        if (resampler != null && (resampler.getInputClockRate() <= 0 || resampler.getOutputClockRate() <= 0)) {
            return false;
        }
        int frames = buffer.getLength() / (2 * inputChannels);
        short[] samples = new short[frames * outputChannels];
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < outputChannels; c++) {
                int value;
                if (outputChannels == 1 && inputChannels > 1) {
                    int sum = 0;
                    for (int k = 0; k < inputChannels; k++) {
                        sum += buffer.getSample(i * inputChannels + k);
                    }
                    value = sum / inputChannels;
                }
                else {
                    value = buffer.getSample(i * inputChannels + (c % inputChannels));
                }
                samples[i * outputChannels + c] = (short)value;
            }
        }
        if (resampler != null && resampler.getInputClockRate() != resampler.getOutputClockRate()) {
            samples = resampler.resample(samples, outputChannels);
        }
        byte[] data = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            data[i * 2] = (byte)samples[i];
            data[i * 2 + 1] = (byte)(samples[i] >> 8);
        }
        buffer.setData(data, 0, data.length);
        return true;
    }

    private short[] resample(short[] input, int channels) {
        if (_lastSamples == null || _lastSamples.length != channels) {
            _lastSamples = new short[channels];
        }
        int frames = input.length / channels;
        double step = (double)_inputClockRate / _outputClockRate;
        java.util.ArrayList<Short> output = new java.util.ArrayList<Short>();
        // Position -1 is the last frame of the previous buffer; each output frame lies between
        // two input frames.
        double position = _position;
        while (frames > 0 && position < frames - 1) {
            int index = (int)Math.floor(position);
            double fraction = position - index;
            for (int c = 0; c < channels; c++) {
                double a = (index < 0) ? _lastSamples[c] : input[index * channels + c];
                double b = input[(index + 1) * channels + c];
                output.add((short)Math.round(a + (b - a) * fraction));
            }
            position += step;
        }
        if (frames > 0) {
            _position = position - frames;
            for (int c = 0; c < channels; c++) {
                _lastSamples[c] = input[(frames - 1) * channels + c];
            }
        }
        short[] result = new short[output.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = output.get(i);
        }
        return result;
    }
}
