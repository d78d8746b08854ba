package fm.icelink;

/**
 * An in-progress or completed allocate operation.
 */
public class AllocateInfo extends RelayInfo
{
    AllocateInfo(STUNMessage request)
    {
        this(request, null);
    }

    AllocateInfo(STUNMessage request, STUNMessage response)
    {
        super(request, response);
    }
}
