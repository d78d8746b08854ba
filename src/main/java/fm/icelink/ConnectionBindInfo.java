/*
 * Pairs a connection-bind STUN request with its response and hands both to RelayInfo.
 */
package fm.icelink;

/**
 * An in-progress or completed connection-bind operation.
 */
public class ConnectionBindInfo extends RelayInfo
{
    /**
     * The response stays null while the request awaits an answer.
     */
    ConnectionBindInfo(STUNMessage request)
    {
        this(request, null);
    }

    ConnectionBindInfo(STUNMessage request, STUNMessage response)
    {
        super(request, response);
    }
}
