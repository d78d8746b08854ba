package fm.icelink;

/**
 * An in-progress or completed channel-bind operation.
 */
public class ChannelBindInfo extends RelayInfo
{
    ChannelBindInfo(STUNMessage request)
    {
        this(request, null);
    }

    ChannelBindInfo(STUNMessage request, STUNMessage response)
    {
        super(request, response);
    }
}
