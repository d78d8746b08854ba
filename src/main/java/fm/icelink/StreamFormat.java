package fm.icelink;

import fm.Global;
import fm.StringExtensions;

/**
 * An RTP payload format a stream can carry: payload type, encoding name, clock rate and
 * encoding parameters (such as the channel count of audio). A payload type of -1 leaves the
 * number to the link, which gives such formats dynamic payload types from 96 on.
 */
public class StreamFormat
{
    private int _payloadType = -1;
    private String _encodingName;
    private int _clockRate;
    private String _encodingParameters;

    public StreamFormat()
    {
    }

    public StreamFormat(int payloadType, String encodingName, int clockRate, String encodingParameters)
    {
        _payloadType = payloadType;
        _encodingName = encodingName;
        _clockRate = clockRate;
        _encodingParameters = encodingParameters;
    }

    public int getPayloadType()
    {
        return _payloadType;
    }

    public void setPayloadType(int value)
    {
        _payloadType = value;
    }

    public String getEncodingName()
    {
        return _encodingName;
    }

    public void setEncodingName(String value)
    {
        _encodingName = value;
    }

    public int getClockRate()
    {
        return _clockRate;
    }

    public void setClockRate(int value)
    {
        _clockRate = value;
    }

    public String getEncodingParameters()
    {
        return _encodingParameters;
    }

    public void setEncodingParameters(String value)
    {
        _encodingParameters = value;
    }

    /**
     * The first of the negotiated formats with this format's encoding name (in any case), clock
     * rate and encoding parameters, or null. Its payload type is the one to send with.
     */
    public StreamFormat getMatchingNegotiatedFormat(StreamFormat[] negotiatedFormats)
    {
        if (negotiatedFormats != null)
        {
            for (StreamFormat format : negotiatedFormats)
            {
                if (Global.equals(StringExtensions.toLower(format.getEncodingName()), StringExtensions.toLower(getEncodingName())) && format.getClockRate() == getClockRate() && Global.equals(format.getEncodingParameters(), getEncodingParameters()))
                {
                    return format;
                }
            }
        }
        return null;
    }
}
