package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;

/**
 * A codec registered with a data-channel or video stream: its encoding name, clock rate, static
 * payload type (-1 for none), whether it is preferred, and the factory of its instances.
 */
abstract class CodecRegistration<T extends StreamCodec> {

    private String _encodingName;
    private int _clockRate;
    private int _staticPayloadType = -1;
    private boolean _preferred;
    private EmptyFunction<T> _createCodecCallback;

    public String getEncodingName() {
        return _encodingName;
    }

    public void setEncodingName(String value) {
        _encodingName = value;
    }

    public int getClockRate() {
        return _clockRate;
    }

    public void setClockRate(int value) {
        _clockRate = value;
    }

    /**
     * Registrations carry no encoding parameters.
     */
    public String getEncodingParameters() {
        return null;
    }

    public int getStaticPayloadType() {
        return _staticPayloadType;
    }

    public void setStaticPayloadType(int value) {
        _staticPayloadType = value;
    }

    public boolean getPreferred() {
        return _preferred;
    }

    public void setPreferred(boolean value) {
        _preferred = value;
    }

    public void setCreateCodecCallback(EmptyFunction<T> value) {
        _createCodecCallback = value;
    }

    /**
     * Gets the key a registration is stored under: the lower-case encoding name and the clock
     * rate, for example "jpeg/90000".
     */
    public String getKey() {
        return StringExtensions.format("{0}/{1}", StringExtensions.toLower(_encodingName), _clockRate);
    }

    /**
     * Makes a codec instance for a link's stream.
     */
    public T createCodec(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState) throws Exception {
        T codec = _createCodecCallback.invoke();
        if (codec == null) {
            throw new Exception(StringExtensions.format("The factory of codec {0} gave no codec.", getKey()));
        }
        codec.initialize(usage, _encodingName, _clockRate, getKey());
        return codec;
    }
}
