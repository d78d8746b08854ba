package fm.icelink;

/**
 * Arguments for a link coming up, with the streams both sides agreed on.
 */
public class LinkUpArgs extends BaseLinkArgs
{
    private Stream[] _negotiatedStreams;

    public Stream[] getNegotiatedStreams()
    {
        return _negotiatedStreams;
    }

    public void setNegotiatedStreams(Stream[] value)
    {
        _negotiatedStreams = value;
    }
}
