package fm.icelink;

/**
 * Base of the arguments that a link raises: the link the event comes from and the conference
 * that owns it, if any.
 */
public class BaseLinkArgs extends fm.Dynamic
{
    private Link _link;
    private Conference _conference;

    public Link getLink()
    {
        return _link;
    }

    public void setLink(Link value)
    {
        _link = value;
    }

    public Conference getConference()
    {
        return _conference;
    }

    public void setConference(Conference value)
    {
        _conference = value;
    }
}
