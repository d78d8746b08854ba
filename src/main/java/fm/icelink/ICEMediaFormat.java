package fm.icelink;

/**
 * An RTP payload format of an ICE media stream, as an SDP rtpmap line gives it: payload type,
 * encoding name, clock rate and encoding parameters (such as the channel count).
 */
class ICEMediaFormat
{
    private byte _rtpPayloadType;
    private String _encodingName;
    private int _clockRate;
    private String _encodingParameters;

    public ICEMediaFormat(int rtpPayloadType, String encodingName, int clockRate, String encodingParameters)
    {
        _rtpPayloadType = (byte)rtpPayloadType;
        _encodingName = encodingName;
        _clockRate = clockRate;
        _encodingParameters = encodingParameters;
    }

    public byte getRtpPayloadType()
    {
        return _rtpPayloadType;
    }

    public String getEncodingName()
    {
        return _encodingName;
    }

    public int getClockRate()
    {
        return _clockRate;
    }

    public String getEncodingParameters()
    {
        return _encodingParameters;
    }
}
