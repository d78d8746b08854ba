package fm.icelink;

/**
 * An in-progress or completed connect operation.
 */
public class ConnectInfo extends RelayInfo
{
    ConnectInfo(STUNMessage request)
    {
        this(request, null);
    }

    ConnectInfo(STUNMessage request, STUNMessage response)
    {
        super(request, response);
    }
}
