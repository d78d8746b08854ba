package fm.icelink;

/**
 * The kind of media a stream carries. It gives the SDP media type of the stream.
 */
public enum StreamType
{
    Audio,
    Video,
    Application,
    Message,
    Text
}
