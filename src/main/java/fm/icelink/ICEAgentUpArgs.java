/*
 * Carries whether the local agent initiated and the media streams it runs; the array is stored and
 * returned as given, null until set.
 */
package fm.icelink;

/**
 * Arguments for an ICE agent coming up.
 */
class ICEAgentUpArgs extends fm.Dynamic
{
    private boolean _initiator;
    private ICEMediaStream[] _mediaStreams;

    public boolean getInitiator()
    {
        return _initiator;
    }

    public void setInitiator(boolean value)
    {
        _initiator = value;
    }

    public ICEMediaStream[] getMediaStreams()
    {
        return _mediaStreams;
    }

    public void setMediaStreams(ICEMediaStream[] value)
    {
        _mediaStreams = value;
    }
}
