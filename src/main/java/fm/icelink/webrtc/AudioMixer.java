package fm.icelink.webrtc;

import fm.Delegate;
import fm.DoubleAction;
import fm.ManagedThread;
import fm.SingleAction;

import java.util.ArrayList;

/**
 * Mixes audio sources into one stream of frames. Sources (audio capture providers) deliver
 * 16-bit PCM at the mixer's clock rate and channel count; while the mixer runs, it takes one
 * frame duration of samples from each source every frame duration, adds them (clipped to the
 * 16-bit range, a source without samples counts as silence) and raises the sum as a frame.
 */
public class AudioMixer {

    private int _clockRate;
    private int _channels;
    private int _frameDuration;
    private SingleAction<AudioBuffer> _onFrame;
    private final ArrayList<Source> _sources = new ArrayList<Source>();
    private volatile boolean _running;
    private volatile int _generation;
    private ManagedThread _thread;

    /**
     * @param clockRate The clock rate of the sources and the mixed frames.
     * @param channels The channel count of the sources and the mixed frames.
     * @param frameDuration The length of a mixed frame, in milliseconds.
     */
    public AudioMixer(int clockRate, int channels, int frameDuration) {
        _clockRate = clockRate;
        _channels = channels;
        _frameDuration = frameDuration;
    }

    public int getClockRate() {
        return _clockRate;
    }

    public int getChannels() {
        return _channels;
    }

    public int getFrameDuration() {
        return _frameDuration;
    }

    public void addOnFrame(SingleAction<AudioBuffer> value) {
        _onFrame = Delegate.combine(_onFrame, value);
    }

    public void removeOnFrame(SingleAction<AudioBuffer> value) {
        _onFrame = Delegate.remove(_onFrame, value);
    }

    /**
     * Adds a source; its frames are mixed from now on.
     */
    public void addSource(AudioCaptureProvider provider) {
        Source source = new Source(provider, _clockRate * _channels);
        synchronized (_sources) {
            _sources.add(source);
        }
        provider.addOnFrame(source);
    }

    /**
     * Removes a source; samples it had queued are dropped.
     */
    public void removeSource(AudioCaptureProvider provider) {
        synchronized (_sources) {
            for (int i = 0; i < _sources.size(); i++) {
                if (_sources.get(i).provider == provider) {
                    provider.removeOnFrame(_sources.remove(i));
                    return;
                }
            }
        }
    }

    public synchronized void start() {
        if (_running) {
            return;
        }
        _running = true;
        final int generation = ++_generation;
        final AudioMixer mixer = this;
        _thread = new ManagedThread(new SingleAction<ManagedThread>() {
            public void invoke(ManagedThread thread) {
                mixer.run(generation);
            }
        }, true);
        _thread.start();
    }

    public synchronized void stop() {
        _running = false;
    }

    private void run(int generation) {
        long next = System.nanoTime();
        while (_running && generation == _generation) {
            next += _frameDuration * 1000000L;
            AudioBuffer frame = mix();
            SingleAction<AudioBuffer> onFrame = _onFrame;
            if (onFrame != null && _running && generation == _generation) {
                onFrame.invoke(frame);
            }
            long wait = (next - System.nanoTime()) / 1000000L;
            if (wait > 0) {
                ManagedThread.sleep((int)wait);
            }
        }
    }

    private AudioBuffer mix() {
        int count = _clockRate * _frameDuration / 1000 * _channels;
        int[] sum = new int[count];
        synchronized (_sources) {
            for (Source source : _sources) {
                source.takeInto(sum);
            }
        }
        byte[] data = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            int value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum[i]));
            data[i * 2] = (byte)value;
            data[i * 2 + 1] = (byte)(value >> 8);
        }
        return new AudioBuffer(data, 0, data.length);
    }

    /**
     * The queued samples of one source, at most a second of them (older samples give way).
     */
    private static class Source implements DoubleAction<AudioCaptureProvider, AudioBuffer> {
        final AudioCaptureProvider provider;
        private final short[] _queue;
        private int _start;
        private int _count;

        Source(AudioCaptureProvider provider, int capacity) {
            this.provider = provider;
            _queue = new short[Math.max(capacity, 1)];
        }

        public synchronized void invoke(AudioCaptureProvider p, AudioBuffer frame) {
            int samples = frame.getLength() / 2;
            for (int i = 0; i < samples; i++) {
                if (_count == _queue.length) {
                    _start = (_start + 1) % _queue.length;
                    _count--;
                }
                _queue[(_start + _count) % _queue.length] = frame.getSample(i);
                _count++;
            }
        }

        synchronized void takeInto(int[] sum) {
            int n = Math.min(sum.length, _count);
            for (int i = 0; i < n; i++) {
                sum[i] += _queue[(_start + i) % _queue.length];
            }
            _start = (_start + n) % _queue.length;
            _count -= n;
        }
    }
}
