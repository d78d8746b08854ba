package fm.icelink.webrtc;

/**
 * A data-channel message and the RTP source (data channel) it is sent or was received on.
 */
public class DataChannelBuffer {

    private String _data;
    private long _synchronizationSource;

    public DataChannelBuffer(String data, long synchronizationSource) {
        _data = data;
        _synchronizationSource = synchronizationSource;
    }

    public String getData() {
        return _data;
    }

    public long getSynchronizationSource() {
        return _synchronizationSource;
    }
}
