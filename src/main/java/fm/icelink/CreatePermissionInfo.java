/*
 * Pairs a create-permission STUN request with its response; the one-argument constructor leaves
 * the response null.
 */
package fm.icelink;

/**
 * An in-progress or completed create-permission operation.
 */
public class CreatePermissionInfo extends RelayInfo
{
    CreatePermissionInfo(STUNMessage request)
    {
        this(request, null);
    }

    CreatePermissionInfo(STUNMessage request, STUNMessage response)
    {
        super(request, response);
    }
}
